/*
 * ztegiflib: animated GIF writer behind zte.com.cn.giflib.GifEncoder.
 * One encoder at a time: the open file is static state. The gif_* functions work on ARGB ints
 * and carry no JNI; the Java_* wrappers at the end only fetch the arguments and call them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *g_fp;

static void put16(FILE *fp, int v)
{
    fputc(v & 0xff, fp);
    fputc((v >> 8) & 0xff, fp);
}

/* Seconds to GIF hundredths, e.g. 0.5 gives 50. */
static int to_cs(float delay)
{
    int cs = (int) (delay * 100.0f + 0.5f);
    return cs < 0 ? 0 : (cs > 0xffff ? 0xffff : cs);
}

/* ---- median cut quantiser over the distinct colours of a frame ---- */

typedef struct {
    int rgb;    /* 0xRRGGBB */
    int count;  /* pixels with this colour */
    int index;  /* palette index after mapping */
} Colour;

static int cmp_rgb(const void *a, const void *b)
{
    return ((const Colour *) a)->rgb - ((const Colour *) b)->rgb;
}

static int g_shift; /* channel that cmp_chan sorts by: 16 red, 8 green, 0 blue */

static int cmp_chan(const void *a, const void *b)
{
    return ((((const Colour *) a)->rgb >> g_shift) & 0xff)
            - ((((const Colour *) b)->rgb >> g_shift) & 0xff);
}

typedef struct {
    int start, n;   /* range in the colour array */
    double err;     /* weighted squared error of the widest channel */
    int shift;      /* widest channel */
} Box;

static void box_stats(Box *b, const Colour *c)
{
    int s, i;
    b->err = -1;
    for (s = 16; s >= 0; s -= 8) {
        double sum = 0, sq = 0, w = 0, e;
        for (i = b->start; i < b->start + b->n; i++) {
            double v = (c[i].rgb >> s) & 0xff;
            sum += v * c[i].count;
            sq += v * v * c[i].count;
            w += c[i].count;
        }
        e = sq - sum * sum / w;
        if (e > b->err) {
            b->err = e;
            b->shift = s;
        }
    }
    if (b->n < 2)
        b->err = 0;
}

/* Fills pal with at most maxc colours for the n distinct colours in c; returns the count. */
static int quantise(Colour *c, int n, int maxc, int *pal)
{
    Box box[256];
    int nbox = 1, i, j;

    if (n <= maxc) {
        for (i = 0; i < n; i++)
            pal[i] = c[i].rgb;
        return n;
    }
    box[0].start = 0;
    box[0].n = n;
    box_stats(&box[0], c);
    while (nbox < maxc) {
        int best = 0, half, acc, cut;
        Box *b;
        for (i = 1; i < nbox; i++)
            if (box[i].err > box[best].err)
                best = i;
        b = &box[best];
        if (b->err <= 0)
            break;
        g_shift = b->shift;
        qsort(c + b->start, b->n, sizeof(Colour), cmp_chan);
        half = 0;
        for (i = b->start; i < b->start + b->n; i++)
            half += c[i].count;
        half /= 2;
        acc = 0;
        for (cut = b->start; cut < b->start + b->n - 2; cut++) {
            acc += c[cut].count;
            if (acc >= half)
                break;
        }
        cut++; /* first colour of the second half; both halves keep at least one colour */
        box[nbox].start = cut;
        box[nbox].n = b->start + b->n - cut;
        b->n = cut - b->start;
        box_stats(b, c);
        box_stats(&box[nbox], c);
        nbox++;
    }
    for (i = 0; i < nbox; i++) {
        double r = 0, g = 0, bl = 0, w = 0;
        for (j = box[i].start; j < box[i].start + box[i].n; j++) {
            r += ((c[j].rgb >> 16) & 0xff) * (double) c[j].count;
            g += ((c[j].rgb >> 8) & 0xff) * (double) c[j].count;
            bl += (c[j].rgb & 0xff) * (double) c[j].count;
            w += c[j].count;
        }
        pal[i] = ((int) (r / w + 0.5) << 16) | ((int) (g / w + 0.5) << 8) | (int) (bl / w + 0.5);
    }
    return nbox;
}

static int nearest(int rgb, const int *pal, int n)
{
    int i, best = 0, bestd = 1 << 30;
    int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
    for (i = 0; i < n && bestd; i++) {
        int dr = r - ((pal[i] >> 16) & 0xff), dg = g - ((pal[i] >> 8) & 0xff),
                db = b - (pal[i] & 0xff);
        int d = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
        if (d < bestd) {
            bestd = d;
            best = i;
        }
    }
    return best;
}

/* ---- LZW with GIF sub-blocks ---- */

typedef struct {
    FILE *fp;
    unsigned char buf[255];
    int len;
    unsigned int bits;
    int nbits;
} BitOut;

static void put_code(BitOut *o, int code, int size)
{
    o->bits |= (unsigned int) code << o->nbits;
    o->nbits += size;
    while (o->nbits >= 8) {
        o->buf[o->len++] = o->bits & 0xff;
        o->bits >>= 8;
        o->nbits -= 8;
        if (o->len == 255) {
            fputc(255, o->fp);
            fwrite(o->buf, 1, 255, o->fp);
            o->len = 0;
        }
    }
}

#define HSIZE 8192

static void lzw(FILE *fp, const unsigned char *px, int n, int mincode)
{
    static int hkey[HSIZE], hcode[HSIZE];
    BitOut o;
    int clear = 1 << mincode, size = mincode + 1, next = clear + 2, prefix, i;

    memset(&o, 0, sizeof(o));
    o.fp = fp;
    fputc(mincode, fp);
    memset(hkey, -1, sizeof(hkey));
    put_code(&o, clear, size);
    prefix = px[0];
    for (i = 1; i < n; i++) {
        int key = (prefix << 8) | px[i];
        int h = (key * 2654435761u) >> 19 & (HSIZE - 1);
        while (hkey[h] != -1 && hkey[h] != key)
            h = (h + 1) & (HSIZE - 1);
        if (hkey[h] == key) {
            prefix = hcode[h];
            continue;
        }
        put_code(&o, prefix, size);
        hkey[h] = key;
        hcode[h] = next;
        if (next >= (1 << size))
            size++;
        if (next == 4095) {
            put_code(&o, clear, size);
            memset(hkey, -1, sizeof(hkey));
            size = mincode + 1;
            next = clear + 1;
        }
        next++;
        prefix = px[i];
    }
    put_code(&o, prefix, size);
    put_code(&o, clear + 1, size);
    if (o.nbits > 0)
        put_code(&o, 0, 8 - o.nbits);
    if (o.len > 0) {
        fputc(o.len, fp);
        fwrite(o.buf, 1, o.len, fp);
    }
    fputc(0, fp);
}

/* ---- file level ---- */

void gif_begin(const char *path, int w, int h)
{
    if (g_fp)
        fclose(g_fp);
    g_fp = fopen(path, "wb");
    if (!g_fp)
        return;
    fwrite("GIF89a", 1, 6, g_fp);
    put16(g_fp, w);
    put16(g_fp, h);
    fputc(0, g_fp); /* no global colour table */
    fputc(0, g_fp); /* background index */
    fputc(0, g_fp); /* aspect ratio */
    fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, g_fp); /* loop forever */
}

/*
 * Writes one w x h frame of ARGB pixels at (x, y). Pixels with alpha below 128 become the
 * transparent index. Returns 1 on success, 0 on failure.
 */
int gif_frame(const int *argb, int x, int y, int w, int h, float delay)
{
    int n = w * h, i, j, ncol = 0, nopaque, npal, trans = -1, bits = 1;
    int pal[256];
    Colour *c;
    unsigned char *px;

    if (!g_fp || w <= 0 || h <= 0)
        return 0;
    c = malloc(sizeof(Colour) * n);
    px = malloc(n);
    if (!c || !px) {
        free(c);
        free(px);
        return 0;
    }
    for (i = 0; i < n; i++) {
        if (((unsigned int) argb[i] >> 24) >= 128) {
            c[ncol].rgb = argb[i] & 0xffffff;
            c[ncol].count = 1;
            ncol++;
        }
    }
    nopaque = ncol;
    /* merge equal colours */
    qsort(c, ncol, sizeof(Colour), cmp_rgb);
    for (i = 0, j = -1; i < ncol; i++) {
        if (j >= 0 && c[j].rgb == c[i].rgb) {
            c[j].count++;
        } else {
            c[++j] = c[i];
        }
    }
    ncol = j + 1;
    npal = quantise(c, ncol, nopaque < n ? 255 : 256, pal);
    /* the quantiser reordered c; sort again for the lookups below */
    qsort(c, ncol, sizeof(Colour), cmp_rgb);
    for (i = 0; i < ncol; i++)
        c[i].index = nearest(c[i].rgb, pal, npal);
    if (nopaque < n)
        trans = npal;
    for (i = 0; i < n; i++) {
        int lo = 0, hi = ncol - 1, key = argb[i] & 0xffffff;
        if (((unsigned int) argb[i] >> 24) < 128) {
            px[i] = trans;
            continue;
        }
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (c[mid].rgb < key)
                lo = mid + 1;
            else
                hi = mid;
        }
        px[i] = c[lo].index;
    }
    free(c);
    while ((1 << bits) < npal + (trans >= 0))
        bits++;

    /* graphic control extension: leave in place, so transparent parts show earlier frames */
    fwrite("\x21\xf9\x04", 1, 3, g_fp);
    fputc((1 << 2) | (trans >= 0), g_fp);
    put16(g_fp, to_cs(delay));
    fputc(trans >= 0 ? trans : 0, g_fp);
    fputc(0, g_fp);
    /* image descriptor with local colour table */
    fputc(0x2c, g_fp);
    put16(g_fp, x);
    put16(g_fp, y);
    put16(g_fp, w);
    put16(g_fp, h);
    fputc(0x80 | (bits - 1), g_fp);
    for (i = 0; i < (1 << bits); i++) {
        int v = i < npal ? pal[i] : 0;
        fputc((v >> 16) & 0xff, g_fp);
        fputc((v >> 8) & 0xff, g_fp);
        fputc(v & 0xff, g_fp);
    }
    lzw(g_fp, px, n, bits < 2 ? 2 : bits);
    free(px);
    return ferror(g_fp) ? 0 : 1;
}

void gif_finish(void)
{
    if (!g_fp)
        return;
    fputc(0x3b, g_fp);
    fclose(g_fp);
    g_fp = NULL;
}

static int skip_blocks(FILE *fp)
{
    int len;
    while ((len = fgetc(fp)) > 0)
        if (fseek(fp, len, SEEK_CUR))
            return -1;
    return len;
}

/* Sets the delay of frame number frame (0-based) in the GIF at path. Returns 1 if written. */
int gif_modify_delay(const char *path, int frame, float delay)
{
    FILE *fp = fopen(path, "r+b");
    unsigned char hd[13];
    long gce = -1;
    int count = 0, ok = 0, t;

    if (!fp)
        return 0;
    if (fread(hd, 1, 13, fp) != 13 || memcmp(hd, "GIF", 3))
        goto out;
    if (hd[10] & 0x80)
        fseek(fp, 3L << ((hd[10] & 7) + 1), SEEK_CUR);
    while ((t = fgetc(fp)) != EOF && t != 0x3b) {
        if (t == 0x21) {
            long pos = ftell(fp) - 1;
            if (fgetc(fp) == 0xf9)
                gce = pos;
            if (skip_blocks(fp) < 0)
                break;
        } else if (t == 0x2c) {
            unsigned char d[9];
            if (fread(d, 1, 9, fp) != 9)
                break;
            if (count == frame) {
                if (gce >= 0) {
                    int cs = to_cs(delay);
                    fseek(fp, gce + 4, SEEK_SET);
                    fputc(cs & 0xff, fp);
                    fputc(cs >> 8, fp);
                    ok = 1;
                }
                break;
            }
            if (d[8] & 0x80)
                fseek(fp, 3L << ((d[8] & 7) + 1), SEEK_CUR);
            fgetc(fp); /* LZW minimum code size */
            if (skip_blocks(fp) < 0)
                break;
            gce = -1;
            count++;
        } else {
            break;
        }
    }
out:
    fclose(fp);
    return ok;
}

/* ---- JNI ---- */

JNIEXPORT void JNICALL Java_zte_com_cn_giflib_GifEncoder_beginDecode(JNIEnv *env, jobject thiz,
        jstring path, jint w, jint h)
{
    const char *p;
    if (!path)
        return;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    gif_begin(p, w, h);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jint JNICALL Java_zte_com_cn_giflib_GifEncoder_decodeFrame(JNIEnv *env, jobject thiz,
        jobject bmp, jint x, jint y, jint w, jint h, jfloat delay, jint q)
{
    jclass cls;
    jmethodID getPixels;
    jintArray arr;
    int *px, ret;

    /* q (quality) is not needed: the median cut always builds the full palette */
    if (!g_fp || !bmp || w <= 0 || h <= 0)
        return 0;
    cls = (*env)->GetObjectClass(env, bmp);
    getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    if (!getPixels)
        return 0;
    arr = (*env)->NewIntArray(env, w * h);
    if (!arr)
        return 0;
    (*env)->CallVoidMethod(env, bmp, getPixels, arr, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, arr);
        return 0;
    }
    px = malloc(sizeof(int) * w * h);
    if (!px) {
        (*env)->DeleteLocalRef(env, arr);
        return 0;
    }
    (*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
    (*env)->DeleteLocalRef(env, arr);
    ret = gif_frame(px, x, y, w, h, delay);
    free(px);
    return ret;
}

JNIEXPORT void JNICALL Java_zte_com_cn_giflib_GifEncoder_finishDecode(JNIEnv *env, jobject thiz)
{
    gif_finish();
}

JNIEXPORT void JNICALL Java_zte_com_cn_giflib_GifEncoder_modifyDelay(JNIEnv *env, jobject thiz,
        jstring path, jint frame, jfloat delay)
{
    const char *p;
    if (!path)
        return;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    gif_modify_delay(p, frame, delay);
    (*env)->ReleaseStringUTFChars(env, path, p);
}
