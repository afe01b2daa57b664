/*
 * Abstract base declaring a native gradient routine that receives a bitmap, its size, parallel
 * color and position arrays, and a center.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

public abstract class ImageFilter {
    protected native void nativeApplyGradientFilter(
            Bitmap bitmap, int width, int height, int[] gradientColors, int[] gradientPositions, int[] center);
}
