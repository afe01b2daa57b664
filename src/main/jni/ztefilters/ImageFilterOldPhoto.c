#include <stdlib.h>
#include "pixels.h"

/* Sepia tone, then overlay with the texture's luminance, weighted by the texture's alpha. */
void oldphoto_apply(int *px, const int *tex, int w, int h)
{
    for (int i = 0; i < w * h; i++) {
        int p = px[i], t = tex[i];
        float r = PR(p), g = PG(p), b = PB(p);
        float s[3] = { 0.393f * r + 0.769f * g + 0.189f * b, 0.349f * r + 0.686f * g + 0.168f * b,
                       0.272f * r + 0.534f * g + 0.131f * b };
        float l = (0.299f * PR(t) + 0.587f * PG(t) + 0.114f * PB(t)) / 255.f, ta = PA(t) / 255.f;
        for (int k = 0; k < 3; k++) {
            float c = s[k] > 255.f ? 1.f : s[k] / 255.f;
            float o = c < 0.5f ? 2.f * c * l : 1.f - 2.f * (1.f - c) * (1.f - l);
            s[k] = 255.f * (c + ta * (o - c));
        }
        px[i] = argbf(p, s[0], s[1], s[2]);
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterOldPhoto_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jobject texture, jint w, jint h)
{
    int *px = pix_get(env, bitmap, w, h);
    int *tex = px ? pix_get(env, texture, w, h) : NULL;
    if (tex == NULL) { free(px); return; }
    oldphoto_apply(px, tex, w, h);
    free(tex);
    pix_put(env, bitmap, px, w, h);
}
