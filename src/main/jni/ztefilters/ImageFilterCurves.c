#include "pixels.h"

/* Each channel through its own 256-entry table (values 0..255), alpha kept. */
void curves_apply(int *px, int w, int h, const int *red, const int *green, const int *blue)
{
    for (int i = 0; i < w * h; i++) px[i] = argb(PA(px[i]), red[PR(px[i])], green[PG(px[i])], blue[PB(px[i])]);
}

JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_filters_ImageFilterCurves_nativeApplyFilter(
        JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jintArray red, jintArray green,
        jintArray blue)
{
    int lut[3][256];
    jintArray tables[3] = { red, green, blue };
    for (int c = 0; c < 3; c++) {
        if (tables[c] == NULL) {
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "table is null");
            return;
        }
        (*env)->GetIntArrayRegion(env, tables[c], 0, 256, (jint *) lut[c]);
        if ((*env)->ExceptionCheck(env)) return;
        for (int v = 0; v < 256; v++) lut[c][v] = lut[c][v] < 0 ? 0 : lut[c][v] > 255 ? 255 : lut[c][v];
    }
    int *px = pix_get(env, bitmap, w, h);
    if (px == NULL) return;
    curves_apply(px, w, h, lut[0], lut[1], lut[2]);
    pix_put(env, bitmap, px, w, h);
}
