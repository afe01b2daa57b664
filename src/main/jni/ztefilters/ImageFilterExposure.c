#include <math.h>
#include "pixels.h"

/* exposure -100..100: channels multiplied by 2^(exposure/100), i.e. -1..+1 stop; 0 = unchanged. */
void exposure_apply(int *px, int w, int h, float exposure)
{
    float gain = powf(2.f, exposure / 100.f);
    int lut[256];
    for (int v = 0; v < 256; v++) lut[v] = clamp255(v * gain);
    for (int i = 0; i < w * h; i++) px[i] = argb(PA(px[i]), lut[PR(px[i])], lut[PG(px[i])], lut[PB(px[i])]);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterExposure_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat exposure)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    exposure_apply(px, w, h, exposure);
    pix_put(env, bitmap, px, w, h);
}
