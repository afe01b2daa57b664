/*
 * Wraps native routines that work on Android Bitmaps, passing each bitmap together with its
 * dimensions.
 */
package zte.com.cn.photoeditor.utils;

import android.graphics.Bitmap;

public class ZteBitmapUtils {
    static native void nativeCustomBlend(Bitmap bitmap1, int width1, int height1,
                                         Bitmap bitmap2, int width2, int height2);

    static native void nativeCreateBlurImage(Bitmap src, Bitmap dst, int width, int height, int level);

    static native void nativeTest(Bitmap bitmap, int width, int height);

    /**
     * Passes bitmap1 to both native calls and returns that same instance, so no new bitmap is
     * allocated. Both arguments must be non-null.
     */
    public static Bitmap blend(Bitmap bitmap1, Bitmap bitmap2) {
        nativeCustomBlend(bitmap1, bitmap1.getWidth(), bitmap1.getHeight(),
                bitmap2, bitmap2.getWidth(), bitmap2.getHeight());
        nativeTest(bitmap1, bitmap1.getWidth(), bitmap1.getHeight());
        return bitmap1;
    }

    /**
     * A null src yields null. Otherwise the native code receives an ARGB_8888 bitmap of the same
     * size as dst, along with level unchanged.
     */
    public static Bitmap createBlurImage(Bitmap src, int level) {
        Bitmap dst = null;
        if (src != null) {
            int width = src.getWidth();
            int height = src.getHeight();
            dst = BitmapUtils.createBitmap("Create blur image.", width, height, Bitmap.Config.ARGB_8888);
            nativeCreateBlurImage(src, dst, width, height, level);
        }
        return dst;
    }
}
