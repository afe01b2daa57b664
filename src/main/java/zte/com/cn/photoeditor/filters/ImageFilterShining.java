/*
 * Blends a second bitmap into the first in native code, in place, using the first's dimensions for
 * both; the call is skipped unless both bitmaps are non-null.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterShining {

    static native void nativeApplyFilter(Bitmap bitmap, Bitmap shining, int width, int height);

    public static Bitmap applyFilter(Bitmap bitmap, Bitmap shining) {
        if (bitmap != null && shining != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            nativeApplyFilter(bitmap, shining, w, h);
        }
        return bitmap;
    }

}
