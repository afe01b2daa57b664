/*
 * Passes an integer exposure value unchanged, widened to float, to a native in-place routine over
 * the whole bitmap; a null bitmap is not checked.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterExposure {

    protected static native void nativeApplyFilter(Bitmap bitmap, int width, int height, float exposure);

    public static int getDefaultParameter() {
        return 0;
    }

    public static Bitmap apply(Bitmap bitmap, int exposure) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        nativeApplyFilter(bitmap, w, h, exposure);

        return bitmap;
    }
}
