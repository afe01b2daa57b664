package zte.com.cn.photoeditor.filters;

import java.util.Arrays;

/**
 * A 4x4 colour matrix, row-major float[16]: out_r = m[0]*r + m[1]*g + m[2]*b + m[3], rows 4..7
 * give green and 8..11 blue, offsets in 0..255 units; the last row stays 0 0 0 1. This is the
 * layout the hue native reads.
 */
public class ColorSpaceMatrix {
    /**
     * Row-major: index row * 4 + column.
     */
    private final float[] mMatrix = new float[16];

    public ColorSpaceMatrix() {
        identity();
    }

    public void identity() {
        Arrays.fill(mMatrix, 0f);
        mMatrix[0] = 1f;
        mMatrix[5] = 1f;
        mMatrix[10] = 1f;
        mMatrix[15] = 1f;
    }

    /**
     * Rotates hues by degrees about the grey axis on top of the current matrix; greys and
     * luminance (weights 0.213, 0.715, 0.072) are kept. Positive degrees turn red towards green.
     */
    public void setHue(float degrees) {
        double rad = Math.toRadians(degrees);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        // Each row's coefficients sum to 1 for any angle, which keeps greys. At 0 degrees (c = 1,
        // s = 0) this is the identity, e.g. 0.213 + 0.787 = 1.
        float[] hue = {
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f,
                0.072f - c * 0.072f + s * 0.928f, 0f,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f,
                0.072f - c * 0.072f - s * 0.283f, 0f,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f,
                0.072f + c * 0.928f + s * 0.072f, 0f,
                0f, 0f, 0f, 1f
        };
        float[] result = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float sum = 0f;
                for (int k = 0; k < 4; k++) {
                    // result = hue × current. The current transform acts on a colour first, then
                    // the hue rotation.
                    sum += hue[i * 4 + k] * mMatrix[k * 4 + j];
                }
                result[i * 4 + j] = sum;
            }
        }
        // getMatrix hands out this array, so holders see every later change.
        System.arraycopy(result, 0, mMatrix, 0, 16);
    }

    public float[] getMatrix() {
        return mMatrix;
    }
}
