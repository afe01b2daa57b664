#include "pixels.h"

/* Levels stretch: the 0.5% and 99.5% luminance percentiles become 0 and 255 on every channel. */
void autoexp_apply(int *px, int w, int h)
{
    long hist[256] = { 0 }, n = (long) w * h, sum = 0;
    int lo = 0, hi = 255, lut[256];
    for (long i = 0; i < n; i++) hist[(77 * PR(px[i]) + 150 * PG(px[i]) + 29 * PB(px[i])) >> 8]++;
    while (lo < 255 && (sum += hist[lo]) <= n / 200) lo++;
    for (sum = 0; hi > 0 && (sum += hist[hi]) <= n / 200; ) hi--;
    if (hi <= lo) return;
    for (int v = 0; v < 256; v++) lut[v] = clamp255((v - lo) * 255.f / (hi - lo));
    for (long i = 0; i < n; i++) px[i] = argb(PA(px[i]), lut[PR(px[i])], lut[PG(px[i])], lut[PB(px[i])]);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterAutoExp_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    autoexp_apply(px, w, h);
    pix_put(env, bitmap, px, w, h);
}
