#include <math.h>
#include "pixels.h"

/* contrast -1..1: channels spread about mid-grey by 4^contrast (0.25..4); 0 = unchanged. */
void contrast_apply(int *px, int w, int h, float contrast)
{
    float gain = powf(4.f, contrast);
    int lut[256];
    for (int v = 0; v < 256; v++) lut[v] = clamp255((v - 127.5f) * gain + 127.5f);
    for (int i = 0; i < w * h; i++) px[i] = argb(PA(px[i]), lut[PR(px[i])], lut[PG(px[i])], lut[PB(px[i])]);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterContrast_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat contrast)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    contrast_apply(px, w, h, contrast);
    pix_put(env, bitmap, px, w, h);
}
