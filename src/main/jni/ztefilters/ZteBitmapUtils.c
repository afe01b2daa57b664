#include <stdlib.h>
#include "pixels.h"

/* dst = src blurred: box blur of radius level, three passes (about a Gaussian of sigma ~ level). */
JNIEXPORT void JNICALL Java_zte_com_cn_photoeditor_utils_ZteBitmapUtils_nativeCreateBlurImage(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint w, jint h, jint level)
{
    int *px = pix_get(env, src, w, h);
    if (px == NULL) return;
    box_blur(px, px, w, h, level, 3);
    pix_put(env, dst, px, w, h);
}
