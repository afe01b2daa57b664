/*
 * Applies a native in-place pass whose strength is (100 + value)/200, so -100 gives 0, the default
 * 0 gives 0.5 and 100 gives 1; a null bitmap is skipped.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterSharpen {

    static native void nativeApplyFilter(Bitmap bitmap, int width, int height, float sharpness);

    public static int getDefaultParameter() {
        return 0;
    }

    public static Bitmap apply(Bitmap bitmap, int value) {
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float sharpness = (float) (100 + value) / 200.0f;
            nativeApplyFilter(bitmap, w, h, sharpness);
        }
        return bitmap;
    }
}
