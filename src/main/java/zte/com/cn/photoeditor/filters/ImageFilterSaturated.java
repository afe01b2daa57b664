/*
 * Maps a slider value to a saturation factor of 1 + value/100 and applies it in place natively;
 * -100 gives 0, 0 gives 1, 100 gives 2.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterSaturated {
    protected static native void nativeApplyFilter(Bitmap bitmap, int width, int height, float saturation);

    public static int getDefaultParameter() {
        return 0;
    }

    public static Bitmap apply(Bitmap bitmap, int value) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float saturation = 1.0f + (float) value / 100.0f;

        nativeApplyFilter(bitmap, w, h, saturation);

        return bitmap;
    }
}
