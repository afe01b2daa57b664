/*
 * Converts a slider value to a fraction, value/100, and passes it to a native in-place pass; 50
 * becomes 0.5 and the default 0 gives 0.0. The bitmap is not null-checked.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterVignette {
    protected static native void nativeApplyFilter(Bitmap bitmap, int width, int height, float vignette);

    public static int getDefaultParameter() {
        return 0;
    }

    public static Bitmap apply(Bitmap bitmap, int vignetteRadius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float vignette = (float) vignetteRadius / 100.0f;

        nativeApplyFilter(bitmap, w, h, vignette);

        return bitmap;
    }
}
