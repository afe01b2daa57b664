package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterFx {

    static native void nativeApplyFilter(Bitmap bitmap, int width, int height, Bitmap fx,
            int fxWidth, int fxHeight);

    /**
     * Maps the photo's colours through fx, a colour look-up table that is not scaled to the photo:
     * n levels per channel laid out n*n wide and n high, the entry for levels (r, g, b) at
     * x = b * n + r, y = g; colours between levels are interpolated. Filters photo in place and
     * returns it; fx is left for the caller to recycle.
     */
    public static Bitmap apply(Bitmap photo, Bitmap fx) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        // With n = 16 levels, fx is 256 wide and 16 high. Both bitmaps must be non-null.
        nativeApplyFilter(photo, w, h, fx, fx.getWidth(), fx.getHeight());
        return photo;
    }
}
