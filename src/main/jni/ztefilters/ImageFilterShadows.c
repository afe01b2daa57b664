#include "pixels.h"

/* shadows -1..1: the luma l (x = l/255) moves by 1.5*shadows*x*(1-x)^2*255, most near x = 1/3
 * and nothing at black or white, so the dark tones lift (positive) or deepen (negative) while the
 * highlights stay; the channels are scaled by the same ratio to keep the colour. 0 = unchanged. */
void shadows_apply(int *px, int w, int h, float shadows)
{
    for (int i = 0; i < w * h; i++) {
        int p = px[i], r = PR(p), g = PG(p), b = PB(p);
        float l = 0.299f * r + 0.587f * g + 0.114f * b;
        if (l <= 0.f || shadows == 0.f) continue;
        float x = l / 255.f, f = 1.f + 1.5f * shadows * (1.f - x) * (1.f - x);
        px[i] = argbf(p, r * f, g * f, b * f);
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterShadows_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat shadows)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    shadows_apply(px, w, h, shadows);
    pix_put(env, bitmap, px, w, h);
}
