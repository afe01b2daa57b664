/*
 * Offers two native blends of an original bitmap with a separately supplied blurred bitmap: a
 * circular region around a center point, and a band described by a center, two radii and a slope.
 * Both wrappers skip all work on a null original, put the two radii in order and pass the
 * original's dimensions through.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterBlur {

    public static final int CIRCLE_BLUR = 1;
    public static final int RECT_BLUR = 2;

    static native void nativeApplyCircleBlur(Bitmap bitmap, Bitmap blur, int width, int height,
                                             float centerX, float centerY, float radiusIn, float radiusOut);

    public static void applyCircleBlur(Bitmap original, Bitmap blur,
                                       float centerX, float centerY, float radiusIn, float radiusOut) {
        if (original != null) {
            // The radii are swapped when given in the wrong order, so native code always receives
            // inner ≤ outer; 80 and 40 arrive as 40 and 80.
            if (radiusIn > radiusOut) {
                float tmp = radiusOut;
                radiusOut = radiusIn;
                radiusIn = tmp;
            }
            nativeApplyCircleBlur(original, blur, original.getWidth(),
                    original.getHeight(), centerX, centerY, radiusIn, radiusOut);
        }
    }

    static native void nativeApplyRectBlur(Bitmap bitmap, Bitmap blur, int width, int height,
                                           float center, float radiusIn, float radiusOut, float slope);

    /**
     * Only the original is null-checked; the blur bitmap goes to native code as given.
     */
    public static void applyRectBlur(Bitmap original, Bitmap blur, float center,
                                     float radiusIn, float radiusOut, float slope) {
        if (original != null) {
            if (radiusIn > radiusOut) {
                float tmp = radiusOut;
                radiusOut = radiusIn;
                radiusIn = tmp;
            }
            int w = original.getWidth();
            int h = original.getHeight();
            nativeApplyRectBlur(original, blur, w, h, center, radiusIn, radiusOut, slope);
        }
    }
}
