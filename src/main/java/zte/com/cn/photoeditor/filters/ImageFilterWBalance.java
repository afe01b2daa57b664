package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterWBalance {

    static native void nativeApplyFilter(Bitmap bitmap, int width, int height);

    /**
     * Automatic white balance, in place: the channels are scaled so that the photo averages to
     * grey. The whole bitmap is always filtered, so scaleFactor and highQuality change nothing.
     */
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        // A null bitmap is returned as null without reaching the native side.
        if (bitmap != null) {
            nativeApplyFilter(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
        return bitmap;
    }
}
