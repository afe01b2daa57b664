#include "pixels.h"

/* saturation 0..2: c' = l + s*(c - l), l = Rec.601 luma; 0 = grey, 1 = unchanged, 2 = doubled. */
void saturate_apply(int *px, int w, int h, float s)
{
    for (int i = 0; i < w * h; i++) {
        int p = px[i], r = PR(p), g = PG(p), b = PB(p);
        float l = 0.299f * r + 0.587f * g + 0.114f * b;
        px[i] = argbf(p, l + s * (r - l), l + s * (g - l), l + s * (b - l));
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterSaturated_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat saturation)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    saturate_apply(px, w, h, saturation);
    pix_put(env, bitmap, px, w, h);
}
