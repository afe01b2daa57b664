/*
 * Blends a blurred companion bitmap into the base in place through native code; neither argument
 * is null-checked, and the blur is read at the base's size.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterSoftLight {
    static native void nativeApplyFilter(Bitmap bitmap, Bitmap blurBitmap, int width, int height);

    public static Bitmap applyFilter(Bitmap bitmap, Bitmap blurBitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        nativeApplyFilter(bitmap, blurBitmap, w, h);
        return bitmap;
    }

}
