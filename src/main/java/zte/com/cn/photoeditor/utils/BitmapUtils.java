package zte.com.cn.photoeditor.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * Creates, scales and releases bitmaps. The first argument of each method is a tag naming the
 * caller in the log.
 */
public class BitmapUtils {
    private static final int DEFAULT_JPEG_QUALITY = 90;

    /**
     * Returns a new mutable ARGB_8888 copy of src; src is recycled when recycleSrc is set.
     */
    public static Bitmap createBitmap(String tag, Bitmap src, boolean recycleSrc) {
        Bitmap result = src.copy(Config.ARGB_8888, true);
        Log.v(tag, "copy " + src.getWidth() + "x" + src.getHeight());
        if (recycleSrc) {
            recycleSilently(tag, src);
        }
        return result;
    }

    public static Bitmap createBitmap(String tag, int width, int height, Config config) {
        Log.v(tag, "create " + width + "x" + height);
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Like Bitmap.createBitmap with a subset and matrix, but always returns a new mutable bitmap;
     * src is left to the caller.
     */
    public static Bitmap createBitmap(String tag, Bitmap src, int x, int y, int width, int height,
            Matrix m, boolean filter) {
        Log.v(tag, "create from " + x + "," + y + " " + width + "x" + height);
        Bitmap result = Bitmap.createBitmap(src, x, y, width, height, m, filter);
        if (result == src || !result.isMutable()) {
            Bitmap copy = result.copy(Config.ARGB_8888, true);
            if (result != src) {
                result.recycle();
            }
            result = copy;
        }
        return result;
    }

    /**
     * Null and already recycled bitmaps are ignored.
     */
    public static void recycleSilently(String tag, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Log.v(tag, "recycle " + bitmap.getWidth() + "x" + bitmap.getHeight());
        bitmap.recycle();
    }

    /**
     * Rotates clockwise by degrees. With no rotation src itself is returned when recycle is set,
     * otherwise a copy, so the result is always the caller's to release.
     */
    public static Bitmap rotateBitmap(String tag, Bitmap src, int degrees, boolean recycle) {
        if (degrees % 360 == 0) {
            return recycle ? src : createBitmap(tag, src, false);
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap result = createBitmap(tag, src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (recycle) {
            recycleSilently(tag, src);
        }
        return result;
    }

    /**
     * Scales down so the longer side is at most maxSide. A bitmap already small enough is returned
     * itself when recycle is set (the caller hands it over), otherwise copied.
     */
    public static Bitmap resizeDownBySideLength(String tag, Bitmap src, int maxSide,
            boolean recycle) {
        int w = src.getWidth();
        int h = src.getHeight();
        float scale = Math.min((float) maxSide / w, (float) maxSide / h);
        if (scale >= 1.0f) {
            return recycle ? src : createBitmap(tag, src, false);
        }
        return resizeByScale(tag, src, scale, recycle);
    }

    /**
     * Limits the longer side to maxSide, as resizeDownBySideLength.
     */
    public static Bitmap resizeDownBitmap(String tag, Bitmap src, int maxSide, boolean recycle) {
        return resizeDownBySideLength(tag, src, maxSide, recycle);
    }

    /**
     * Scales so the shorter side is size and crops the centre to a size x size square.
     */
    public static Bitmap resizeAndCropCenter(String tag, Bitmap src, int size, boolean recycle) {
        int w = src.getWidth();
        int h = src.getHeight();
        if (w == size && h == size) {
            return recycle ? src : createBitmap(tag, src, false);
        }
        float scale = Math.max((float) size / w, (float) size / h);
        Bitmap result = createBitmap(tag, size, size, Config.ARGB_8888);
        int width = Math.round(scale * w);
        int height = Math.round(scale * h);
        Canvas canvas = new Canvas(result);
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            recycleSilently(tag, src);
        }
        return result;
    }

    public static byte[] compressToBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    public static byte[] compressBitmap(Bitmap bitmap) {
        return compressToBytes(bitmap, DEFAULT_JPEG_QUALITY);
    }

    private static Bitmap resizeByScale(String tag, Bitmap src, float scale, boolean recycle) {
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap result = createBitmap(tag, width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.scale((float) width / src.getWidth(), (float) height / src.getHeight());
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            recycleSilently(tag, src);
        }
        return result;
    }
}
