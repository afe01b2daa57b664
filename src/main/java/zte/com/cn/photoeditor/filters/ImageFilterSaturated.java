package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterSaturated {
    protected static native void nativeApplyFilter(Bitmap bitmap, int width, int height, float saturation);

    public static int getDefaultParameter() {
        return 0;
    }

    public static Bitmap apply(Bitmap bitmap, int mSaturation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int saturation_int = mSaturation;
        // Maps the parameter to a multiplier around 1: -100 gives 0.0, 0 gives 1.0, 100 gives 2.0.
        float saturation = (float) 1.0 + (float) saturation_int / 100.0f;

        nativeApplyFilter(bitmap, w, h, saturation);

        return bitmap;
    }
}
