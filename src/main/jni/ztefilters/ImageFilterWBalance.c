#include "pixels.h"

/* Automatic white balance (grey world): each channel is scaled so that its mean over the photo
 * becomes the mean of the three; a photo that already averages to grey is unchanged. */
void wbalance_apply(int *px, int w, int h)
{
    double sum[3] = { 0, 0, 0 };
    int lut[3][256];
    for (int i = 0; i < w * h; i++) { sum[0] += PR(px[i]); sum[1] += PG(px[i]); sum[2] += PB(px[i]); }
    double grey = (sum[0] + sum[1] + sum[2]) / 3;
    for (int c = 0; c < 3; c++) {
        float gain = sum[c] > 0 ? (float) (grey / sum[c]) : 1.f;
        for (int v = 0; v < 256; v++) lut[c][v] = clamp255(v * gain);
    }
    for (int i = 0; i < w * h; i++) px[i] = argb(PA(px[i]), lut[0][PR(px[i])], lut[1][PG(px[i])], lut[2][PB(px[i])]);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterWBalance_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    wbalance_apply(px, w, h);
    pix_put(env, bitmap, px, w, h);
}
