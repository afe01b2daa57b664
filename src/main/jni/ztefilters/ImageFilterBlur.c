#include <math.h>
#include <stdlib.h>
#include "pixels.h"

/* Photo kept where d <= rin, blurred pixel where d >= rout, linear mix between (alpha of photo kept). */
static void mix(int *px, const int *blur, int i, float d, float rin, float rout)
{
    if (d <= rin) return;
    float t = d >= rout ? 1.f : (d - rin) / (rout - rin);
    int p = px[i], q = blur[i];
    px[i] = argbf(p, PR(p) + t * (PR(q) - PR(p)), PG(p) + t * (PG(q) - PG(p)), PB(p) + t * (PB(q) - PB(p)));
}

/* d = distance of (x, y) from (cx, cy), in pixels. */
void circleblur_apply(int *px, const int *blur, int w, int h, float cx, float cy, float rin, float rout)
{
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) mix(px, blur, y * w + x, hypotf(x - cx, y - cy), rin, rout);
}

/* d = |y - (center + slope*x)|, the vertical distance from the line: BlurPage already divides the
 * perpendicular radii by cos(angle), turning them into vertical ones. */
void rectblur_apply(int *px, const int *blur, int w, int h, float center, float rin, float rout, float slope)
{
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) mix(px, blur, y * w + x, fabsf(y - center - slope * x), rin, rout);
}

static void apply(JNIEnv *env, jobject bitmap, jobject blurBitmap, int w, int h,
                  float a, float b, float rin, float rout, int circle)
{
    int *px = pix_get(env, bitmap, w, h);
    int *blur = px ? pix_get(env, blurBitmap, w, h) : NULL;
    if (blur == NULL) { free(px); return; }
    if (circle) circleblur_apply(px, blur, w, h, a, b, rin, rout);
    else rectblur_apply(px, blur, w, h, a, rin, rout, b);
    free(blur);
    pix_put(env, bitmap, px, w, h);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterBlur_nativeApplyCircleBlur(
        JNIEnv *env, jclass cls, jobject bitmap, jobject blur, jint w, jint h,
        jfloat cx, jfloat cy, jfloat rin, jfloat rout)
{
    apply(env, bitmap, blur, w, h, cx, cy, rin, rout, 1);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterBlur_nativeApplyRectBlur(
        JNIEnv *env, jclass cls, jobject bitmap, jobject blur, jint w, jint h,
        jfloat center, jfloat rin, jfloat rout, jfloat slope)
{
    apply(env, bitmap, blur, w, h, center, slope, rin, rout, 0);
}
