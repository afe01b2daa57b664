package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public class ImageFilterHue {
    private ColorSpaceMatrix mColorMatrix = null;

    protected static native void nativeApplyFilter(Bitmap bitmap, int width, int height, float[] matrix);

    public static int getDefaultParameter() {
        return 0;
    }

    public ImageFilterHue() {
        mColorMatrix = new ColorSpaceMatrix();
    }

    /**
     * value scales to degrees: 100 gives 180, -50 gives -90. The matrix is reset each call so
     * earlier settings do not accumulate.
     */
    public Bitmap apply(Bitmap bitmap, int value) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float hue = ((float) value * 180 / 100);
        mColorMatrix.identity();
        mColorMatrix.setHue(hue);

        nativeApplyFilter(bitmap, w, h, mColorMatrix.getMatrix());

        return bitmap;
    }
}
