package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageFilterBwFilter {

    protected static native void nativeApplyFilter(Bitmap bitmap, int width, int height, int red, int green, int blue);

    public static int getDefaultParameter() {
        return 0;
    }

    /**
     * mParameter maps linearly to a hue: -100 gives 0°, 0 gives 180°, 100 gives 360°. A null
     * bitmap is not checked.
     */
    public static Bitmap apply(Bitmap bitmap, int mParameter) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float h_hsv = ((mParameter * 180) / 100 + 180);
        float h_hsv_array[] = new float[3];
        h_hsv_array[0] = h_hsv;
        h_hsv_array[1] = 1.f;
        h_hsv_array[2] = 1.f;

        // The hue at full saturation and value becomes an ARGB color, whose red, green and blue
        // bytes go to native code.
        int rgb_hsv = Color.HSVToColor(h_hsv_array);
        int red = (rgb_hsv >> 16) & 0xff;
        int green = (rgb_hsv >> 8) & 0xff;
        int blue = (rgb_hsv >> 0) & 0xff;

        nativeApplyFilter(bitmap, w, h, red, green, blue);

        return bitmap;
    }
}
