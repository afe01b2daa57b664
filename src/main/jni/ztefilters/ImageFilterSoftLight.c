#include <stdlib.h>
#include "pixels.h"

/* Soft light (pegtop formula) of the photo a with its blurred copy b: (1-2b)a^2 + 2ab, in 0..1. */
void softlight_apply(int *px, const int *blur, int w, int h)
{
    for (int i = 0; i < w * h; i++) {
        int p = px[i], q = blur[i];
        float a[3] = { PR(p) / 255.f, PG(p) / 255.f, PB(p) / 255.f };
        float b[3] = { PR(q) / 255.f, PG(q) / 255.f, PB(q) / 255.f };
        for (int k = 0; k < 3; k++) a[k] = 255.f * ((1.f - 2.f * b[k]) * a[k] * a[k] + 2.f * b[k] * a[k]);
        px[i] = argbf(p, a[0], a[1], a[2]);
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterSoftLight_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jobject blurBitmap, jint w, jint h)
{
    int *px = pix_get(env, bitmap, w, h);
    int *blur = px ? pix_get(env, blurBitmap, w, h) : NULL;
    if (blur == NULL) { free(px); return; }
    softlight_apply(px, blur, w, h);
    free(blur);
    pix_put(env, bitmap, px, w, h);
}
