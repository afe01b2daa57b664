#include <stdlib.h>
#include <string.h>
#include "pixels.h"

static jmethodID pixels_method(JNIEnv *env, jobject bmp, const char *name)
{
    if (bmp == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "bitmap is null");
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    return m;
}

int *pix_get(JNIEnv *env, jobject bmp, int w, int h)
{
    jmethodID m = pixels_method(env, bmp, "getPixels");
    if (m == NULL || w <= 0 || h <= 0) return NULL;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL) return NULL;
    int *px = NULL;
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
    if (!(*env)->ExceptionCheck(env) && (px = malloc(sizeof(int) * w * h)) != NULL)
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, (jint *) px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

void pix_put(JNIEnv *env, jobject bmp, int *px, int w, int h)
{
    jmethodID m = pixels_method(env, bmp, "setPixels");
    jintArray arr = m ? (*env)->NewIntArray(env, w * h) : NULL;
    if (arr != NULL) {
        (*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *) px);
        (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
        (*env)->DeleteLocalRef(env, arr);
    }
    free(px);
}

/* One running-sum box pass over n pixels spaced by stride, edges clamped. */
static void blur_line(const int *in, int *out, int n, int stride, int r)
{
    int d = 2 * r + 1, sr = 0, sg = 0, sb = 0, i, p, q;
    for (i = -r; i <= r; i++) {
        p = in[(i < 0 ? 0 : i >= n ? n - 1 : i) * stride];
        sr += PR(p); sg += PG(p); sb += PB(p);
    }
    for (i = 0; i < n; i++) {
        out[i * stride] = argb(PA(in[i * stride]), (sr + d / 2) / d, (sg + d / 2) / d, (sb + d / 2) / d);
        p = in[(i + r + 1 >= n ? n - 1 : i + r + 1) * stride];
        q = in[(i - r < 0 ? 0 : i - r) * stride];
        sr += PR(p) - PR(q); sg += PG(p) - PG(q); sb += PB(p) - PB(q);
    }
}

void box_blur(const int *src, int *dst, int w, int h, int radius, int passes)
{
    int *tmp = malloc(sizeof(int) * w * h);
    if (tmp == NULL) return;
    if (dst != src) memcpy(dst, src, sizeof(int) * w * h);
    for (int k = 0; k < passes && radius > 0; k++) {
        for (int y = 0; y < h; y++) blur_line(dst + y * w, tmp + y * w, w, 1, radius);
        for (int x = 0; x < w; x++) blur_line(tmp + x, dst + x, h, w, radius);
    }
    free(tmp);
}
