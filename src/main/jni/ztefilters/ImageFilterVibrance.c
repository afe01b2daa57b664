#include "pixels.h"

/* vibrance -1..1: saturation about the Rec.601 luma scaled by 1 + vibrance*(1 - s), s = (max -
 * min)/255 the pixel's own saturation, so muted colours change most and greys not at all;
 * 0 = unchanged. */
void vibrance_apply(int *px, int w, int h, float vibrance)
{
    for (int i = 0; i < w * h; i++) {
        int p = px[i], r = PR(p), g = PG(p), b = PB(p);
        int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
        float l = 0.299f * r + 0.587f * g + 0.114f * b, k = 1.f + vibrance * (1.f - (mx - mn) / 255.f);
        px[i] = argbf(p, l + k * (r - l), l + k * (g - l), l + k * (b - l));
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterVibrance_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat vibrance)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    vibrance_apply(px, w, h, vibrance);
    pix_put(env, bitmap, px, w, h);
}
