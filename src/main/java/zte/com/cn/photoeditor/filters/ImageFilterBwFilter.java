/*
 * Tints a bitmap in place by turning a slider value into a fully saturated, full-brightness color
 * and handing its red, green and blue bytes to native code.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageFilterBwFilter {

    protected static native void nativeApplyFilter(Bitmap bitmap, int width, int height, int red, int green, int blue);

    public static int getDefaultParameter() {
        return 0;
    }

    /**
     * parameter maps linearly to a hue: -100 gives 0°, 0 gives 180°, 100 gives 360°. A null
     * bitmap is not checked.
     */
    public static Bitmap apply(Bitmap bitmap, int parameter) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Integer division truncates toward zero before the float conversion, so -33 gives
        // -5940/100 = -59 and a hue of 121.
        float hue = ((parameter * 180) / 100 + 180);
        float hsv[] = new float[3];
        hsv[0] = hue;
        hsv[1] = 1.f;
        hsv[2] = 1.f;

        int color = Color.HSVToColor(hsv);
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = (color >> 0) & 0xff;

        nativeApplyFilter(bitmap, w, h, red, green, blue);

        return bitmap;
    }
}
