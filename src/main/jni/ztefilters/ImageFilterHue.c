#include "pixels.h"

/* matrix: 4x4 row-major float[16], out_r = m[0]*r+m[1]*g+m[2]*b+m[3] (likewise rows 4..7 -> g,
 * 8..11 -> b; channels and offsets in 0..255, row 12..15 unused), clamped 0..255, alpha kept. */
void hue_apply(int *px, int w, int h, const float *m)
{
    for (int i = 0; i < w * h; i++) {
        int p = px[i];
        float r = PR(p), g = PG(p), b = PB(p);
        px[i] = argbf(p, m[0] * r + m[1] * g + m[2] * b + m[3], m[4] * r + m[5] * g + m[6] * b + m[7],
                      m[8] * r + m[9] * g + m[10] * b + m[11]);
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterHue_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloatArray matrix)
{
    float m[12];
    if (matrix == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "matrix is null");
        return;
    }
    (*env)->GetFloatArrayRegion(env, matrix, 0, 12, m);
    if ((*env)->ExceptionCheck(env)) return;
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    hue_apply(px, w, h, m);
    pix_put(env, bitmap, px, w, h);
}
