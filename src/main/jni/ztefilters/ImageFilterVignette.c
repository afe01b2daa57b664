#include "pixels.h"

/* vignette -1..1: each channel times 1 - 0.8*vignette*d^2, d = distance from centre / half
 * diagonal; positive darkens the corners, negative brightens them, 0 = unchanged. */
void vignette_apply(int *px, int w, int h, float vignette)
{
    float cx = (w - 1) / 2.f, cy = (h - 1) / 2.f, maxd = cx * cx + cy * cy + 1.f;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int p = px[y * w + x];
            float f = 1.f - 0.8f * vignette * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / maxd;
            px[y * w + x] = argbf(p, PR(p) * f, PG(p) * f, PB(p) * f);
        }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterVignette_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat vignette)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    vignette_apply(px, w, h, vignette);
    pix_put(env, bitmap, px, w, h);
}
