/*
 * Blends a second bitmap into the first in native code, in place, then recycles the second, so
 * callers must not use it afterwards. Both must be non-null, and the second is read using the
 * first's width and height.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

import zte.com.cn.photoeditor.utils.BitmapUtils;

public class ImageFilterOldPhoto {

    static native void nativeApplyFilter(Bitmap bitmap, Bitmap blurBitmap, int width, int height);

    public static Bitmap applyFilter(Bitmap bitmap, Bitmap blurBitmap) {
        if (bitmap != null && blurBitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            nativeApplyFilter(bitmap, blurBitmap, w, h);
            if (blurBitmap != null && !blurBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("After apply old photo release fx", blurBitmap);
            }
        }
        return bitmap;
    }
}
