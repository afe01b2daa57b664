#include <stdlib.h>
#include "pixels.h"

/* Screen blend of the light overlay onto the photo, 255-(255-a)(255-b)/255, weighted by the
 * overlay's alpha; the photo's alpha is kept. */
void shining_apply(int *px, const int *light, int w, int h)
{
    for (int i = 0; i < w * h; i++) {
        int p = px[i], q = light[i];
        float t = PA(q) / 255.f, c[3] = { PR(p), PG(p), PB(p) }, l[3] = { PR(q), PG(q), PB(q) };
        for (int k = 0; k < 3; k++) c[k] += t * (255.f - (255.f - c[k]) * (255.f - l[k]) / 255.f - c[k]);
        px[i] = argbf(p, c[0], c[1], c[2]);
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterShining_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jobject shining, jint w, jint h)
{
    int *px = pix_get(env, bitmap, w, h);
    int *light = px ? pix_get(env, shining, w, h) : NULL;
    if (light == NULL) { free(px); return; }
    shining_apply(px, light, w, h);
    free(light);
    pix_put(env, bitmap, px, w, h);
}
