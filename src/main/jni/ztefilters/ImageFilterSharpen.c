#include <stdlib.h>
#include "pixels.h"

/* sharpness 0..1, 0.5 = unchanged: unsharp mask against a 3x3 box blur, out = c + k*(c - blur),
 * k = 4*(s-0.5) above 0.5 (up to 2), 2*(s-0.5) below (down to -1 = the blurred image). */
void sharpen_apply(int *px, int w, int h, float sharpness)
{
    float k = sharpness > 0.5f ? 4.f * (sharpness - 0.5f) : 2.f * (sharpness - 0.5f);
    int *b = malloc(sizeof(int) * w * h);
    if (k == 0.f || b == NULL) { free(b); return; }
    box_blur(px, b, w, h, 1, 1);
    for (int i = 0; i < w * h; i++) {
        int p = px[i], q = b[i];
        px[i] = argbf(p, PR(p) + k * (PR(p) - PR(q)), PG(p) + k * (PG(p) - PG(q)), PB(p) + k * (PB(p) - PB(q)));
    }
    free(b);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterSharpen_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat sharpness)
{
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    sharpen_apply(px, w, h, sharpness);
    pix_put(env, bitmap, px, w, h);
}
