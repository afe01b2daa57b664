#include <stdlib.h>
#include "pixels.h"

/* Colour look-up through a 3D table of n levels per channel stored as an image n*n wide and n
 * high: the entry for levels (r, g, b) is at x = b * n + r, y = g. Each photo colour is placed
 * between the levels (c * (n - 1) / 255) and the eight entries around it are blended
 * (trilinear); the photo's alpha is kept. */
static void fx_apply(int *px, int w, int h, const int *lut, int lw, int lh)
{
    int n = lh, nb = lw / lh;
    if (nb < 1) nb = 1;
    for (int i = 0; i < w * h; i++) {
        int p = px[i];
        float pos[3] = { PR(p) * (n - 1) / 255.f, PG(p) * (n - 1) / 255.f, PB(p) * (nb - 1) / 255.f };
        int lo[3], hi[3];
        float f[3];
        for (int k = 0; k < 3; k++) {
            lo[k] = (int) pos[k];
            hi[k] = lo[k] + 1 < (k == 2 ? nb : n) ? lo[k] + 1 : lo[k];
            f[k] = pos[k] - lo[k];
        }
        float c[3] = { 0.f, 0.f, 0.f };
        for (int corner = 0; corner < 8; corner++) {
            int r = corner & 1 ? hi[0] : lo[0], g = corner & 2 ? hi[1] : lo[1], b = corner & 4 ? hi[2] : lo[2];
            float wt = (corner & 1 ? f[0] : 1.f - f[0]) * (corner & 2 ? f[1] : 1.f - f[1])
                    * (corner & 4 ? f[2] : 1.f - f[2]);
            int q = lut[g * lw + b * n + r];
            c[0] += wt * PR(q); c[1] += wt * PG(q); c[2] += wt * PB(q);
        }
        px[i] = argbf(p, c[0], c[1], c[2]);
    }
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterFx_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jobject fx, jint fw, jint fh)
{
    int *px = pix_get(env, bitmap, w, h);
    int *lut = px ? pix_get(env, fx, fw, fh) : NULL;
    if (lut == NULL) { free(px); return; }
    fx_apply(px, w, h, lut, fw, fh);
    free(lut);
    pix_put(env, bitmap, px, w, h);
}
