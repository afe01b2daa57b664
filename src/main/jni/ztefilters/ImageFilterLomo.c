#include "pixels.h"

/* Contrast x1.35 around mid grey, saturation x1.3, then corners darkened by up to 60%. */
void lomo_apply(int *px, int w, int h)
{
    float cx = (w - 1) / 2.f, cy = (h - 1) / 2.f, maxd = cx * cx + cy * cy + 1.f;
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int p = px[y * w + x];
            float c[3] = { PR(p), PG(p), PB(p) };
            float l = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
            float v = 1.f - 0.6f * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / maxd;
            for (int i = 0; i < 3; i++) {
                float s = l + 1.3f * (c[i] - l);
                c[i] = ((s - 128.f) * 1.35f + 128.f) * v;
            }
            px[y * w + x] = argbf(p, c[0], c[1], c[2]);
        }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterLomo_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    lomo_apply(px, w, h);
    pix_put(env, bitmap, px, w, h);
}
