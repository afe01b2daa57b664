package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterShadows {
    static native void nativeApplyFilter(Bitmap bitmap, int width, int height, float shadows);

    /**
     * Works in place; value -100..100 becomes -1..1 for the native side, 0 leaves the bitmap
     * unchanged.
     */
    public static Bitmap apply(Bitmap bitmap, int value) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // E.g. -30 becomes -0.3. Values outside -100..100 are passed on as they are.
        float shadows = (float) value / 100.0f;
        nativeApplyFilter(bitmap, w, h, shadows);
        return bitmap;
    }
}
