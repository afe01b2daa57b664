/* Shared pixel access for the filter natives: Bitmap pixels as ARGB ints via Bitmap.getPixels/setPixels. */
#ifndef ZTE_PIXELS_H
#define ZTE_PIXELS_H

#include <jni.h>

#define PA(p) (((unsigned) (p) >> 24) & 0xff)
#define PR(p) (((p) >> 16) & 0xff)
#define PG(p) (((p) >> 8) & 0xff)
#define PB(p) ((p) & 0xff)

static inline int clamp255(float v) { return v <= 0.f ? 0 : v >= 255.f ? 255 : (int) (v + 0.5f); }
static inline int argb(int a, int r, int g, int b) { return (int) (((unsigned) a << 24) | (r << 16) | (g << 8) | b); }
/* alpha of p, colour channels clamped from floats */
static inline int argbf(int p, float r, float g, float b)
{
    return argb(PA(p), clamp255(r), clamp255(g), clamp255(b));
}

/* Reads w*h pixels of bmp into a malloc'd array; NULL (Java exception pending) on failure. */
int *pix_get(JNIEnv *env, jobject bmp, int w, int h);
/* Writes px back into bmp with setPixels, then frees px. */
void pix_put(JNIEnv *env, jobject bmp, int *px, int w, int h);

/* Box blur of the colour channels (alpha of each pixel kept), given radius, repeated passes;
 * src and dst may be the same array. */
void box_blur(const int *src, int *dst, int w, int h, int radius, int passes);

/* Pixel algorithms, in place on px (second image, if any, is read only and of the same size). */
void lomo_apply(int *px, int w, int h);
void softlight_apply(int *px, const int *blur, int w, int h);
void oldphoto_apply(int *px, const int *tex, int w, int h);
void exposure_apply(int *px, int w, int h, float exposure);
void vignette_apply(int *px, int w, int h, float vignette);
void sharpen_apply(int *px, int w, int h, float sharpness);
void saturate_apply(int *px, int w, int h, float saturation);
void hue_apply(int *px, int w, int h, const float *m);
void autoexp_apply(int *px, int w, int h);
void shining_apply(int *px, const int *light, int w, int h);
void circleblur_apply(int *px, const int *blur, int w, int h, float cx, float cy, float rin, float rout);
void rectblur_apply(int *px, const int *blur, int w, int h, float center, float rin, float rout, float slope);

#endif
