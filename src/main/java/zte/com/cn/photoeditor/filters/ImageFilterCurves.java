package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

import zte.com.cn.photoeditor.ui.Spline;

/**
 * Tone curves: one for RGB (index 0) and one each for red, green and blue (1..3). A pixel goes
 * through the RGB curve first, then through its channel's curve.
 */
public class ImageFilterCurves {
    private final Spline[] mSplines = new Spline[4];

    static native void nativeApplyFilter(Bitmap bitmap, int width, int height, int[] red,
            int[] green, int[] blue);

    public ImageFilterCurves() {
        for (int i = 0; i < mSplines.length; i++) {
            mSplines[i] = new Spline();
        }
    }

    /** Every curve back to the straight line. */
    public void reset() {
        for (Spline spline : mSplines) {
            spline.reset();
        }
    }

    public Spline getSpline(int channel) {
        // channel must be 0..3, or the array access throws.
        return mSplines[channel];
    }

    /**
     * Works in place on the whole bitmap, so scaleFactor and highQuality change nothing.
     */
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        if (bitmap == null) {
            return null;
        }
        // Each channel's table is composed with the RGB table, so one look-up does both curves. If
        // RGB maps 100 to 120 and red maps 120 to 130, red 100 becomes 130. Tables need 256
        // entries of 0..255.
        int[] rgb = mSplines[0].getLookupTable();
        int[][] tables = new int[3][256];
        for (int c = 0; c < 3; c++) {
            int[] channel = mSplines[c + 1].getLookupTable();
            for (int v = 0; v < 256; v++) {
                tables[c][v] = channel[rgb[v]];
            }
        }
        nativeApplyFilter(bitmap, bitmap.getWidth(), bitmap.getHeight(), tables[0], tables[1],
                tables[2]);
        return bitmap;
    }
}
