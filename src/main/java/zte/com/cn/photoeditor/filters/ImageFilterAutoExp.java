/*
 * Runs a native in-place pass over the whole bitmap with no parameters and returns the same
 * bitmap; null skips the call.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterAutoExp {

    static native void nativeApplyFilter(Bitmap bitmap, int width, int height);

    public static Bitmap applyFilter(Bitmap bitmap) {
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            nativeApplyFilter(bitmap, w, h);
        }
        return bitmap;
    }
}
