/*
 * Runs a fixed native effect in place over the whole bitmap and returns it; null skips the native
 * call.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterLomo {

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
