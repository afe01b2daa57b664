package zte.com.cn.photoeditor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

import java.io.InputStream;

/**
 * Decodes bitmaps from streams, resources, byte arrays and files. The first argument of each
 * method is a tag naming the caller in the log; a failed decode gives null.
 */
public class DecodeUtils {

    public static Bitmap decodeStream(String tag, InputStream in) {
        // Null padding and options give BitmapFactory's defaults.
        return decodeStream(tag, in, null, null);
    }

    public static Bitmap decodeStream(String tag, InputStream in, Rect outPadding,
            Options options) {
        Bitmap bitmap = BitmapFactory.decodeStream(in, outPadding, options);
        if (bitmap == null) {
            Log.w(tag, "decode stream failed");
        }
        return bitmap;
    }

    public static Bitmap decodeResource(String tag, Resources res, int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        if (bitmap == null) {
            Log.w(tag, "decode resource failed: " + id);
        }
        return bitmap;
    }

    public static Bitmap decodeByteArray(String tag, byte[] data, int offset, int length) {
        return decodeByteArray(tag, data, offset, length, null);
    }

    public static Bitmap decodeByteArray(String tag, byte[] data, int offset, int length,
            Options options) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
        if (bitmap == null) {
            Log.w(tag, "decode byte array failed");
        }
        return bitmap;
    }

    /**
     * Reads the image bounds from in (which is used up; open a new stream for the decode) and
     * sets inSampleSize to the largest power of two that keeps the longer side at least target.
     * options may be null; the filled options are returned.
     */
    public static Options requestOptionFromStream(String tag, InputStream in, Options options,
            int target) {
        if (options == null) {
            options = new Options();
        }
        // In the bounds pass nothing is allocated; only outWidth and outHeight are filled. The
        // flag is cleared again so the same options serve the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        options.inJustDecodeBounds = false;
        // Example: a longer side of 4000 with target 1000 gives 4, because 4000 / 8 = 500 is below
        // 1000; the decode is 1000 pixels. A stream that is not an image leaves the sizes at -1,
        // and the sample stays 1.
        options.inSampleSize = computeSampleSize(
                Math.max(options.outWidth, options.outHeight), target);
        Log.v(tag, "bounds " + options.outWidth + "x" + options.outHeight + ", sample "
                + options.inSampleSize);
        return options;
    }

    /**
     * Decodes in with options. When options carry bounds but no sample size yet, one is chosen
     * for target as in requestOptionFromStream. Returns null when jc is cancelled.
     */
    public static Bitmap requestDecode(String tag, ThreadPool.JobContext jc, InputStream in,
            Options options, int target) {
        if (jc.isCancelled()) {
            return null;
        }
        if (options == null) {
            options = new Options();
        }
        options.inJustDecodeBounds = false;
        // A sample is chosen only when options came from a bounds pass. inSampleSize 0 or 1 counts
        // as unset, so an explicit 1 is recomputed too.
        if (options.inSampleSize <= 1 && options.outWidth > 0 && options.outHeight > 0) {
            options.inSampleSize = computeSampleSize(
                    Math.max(options.outWidth, options.outHeight), target);
        }
        // Cancellation is checked again after decoding, as the decode can take long. A bitmap
        // finished after cancellation is recycled.
        return checkCancelled(tag, jc, decodeStream(tag, in, null, options));
    }

    /**
     * Returns null when jc is cancelled.
     */
    public static Bitmap requestDecode(String tag, ThreadPool.JobContext jc, byte[] data,
            int offset, int length, Options options) {
        if (jc.isCancelled()) {
            return null;
        }
        return checkCancelled(tag, jc, decodeByteArray(tag, data, offset, length, options));
    }

    /**
     * Decodes data only when both sides are at least target, sampled down so the shorter side
     * stays at least target; otherwise, or when jc is cancelled, returns null.
     */
    public static Bitmap decodeIfBigEnough(String tag, ThreadPool.JobContext jc, byte[] data,
            Options options, int target) {
        if (options == null) {
            options = new Options();
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        if (jc.isCancelled()) {
            return null;
        }
        // Unlike requestOptionFromStream, the shorter side drives sampling. Example: 3000x2000
        // with target 500 gives 4, decoding 750x500.
        if (options.outWidth < target || options.outHeight < target) {
            return null;
        }
        options.inSampleSize = computeSampleSize(
                Math.min(options.outWidth, options.outHeight), target);
        return checkCancelled(tag, jc, decodeByteArray(tag, data, 0, data.length, options));
    }

    /**
     * Decodes the file at filePath sampled down so the shorter side stays at least target.
     * Returns null when the file cannot be decoded or jc is cancelled.
     */
    public static Bitmap decodeThumbnail(String tag, ThreadPool.JobContext jc, String filePath,
            Options options, int target) {
        if (options == null) {
            options = new Options();
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        if (jc.isCancelled()) {
            return null;
        }
        // A failed bounds pass leaves non-positive sizes such as -1, which would otherwise reach
        // computeSampleSize.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(tag, "no image at " + filePath);
            return null;
        }
        options.inSampleSize = computeSampleSize(
                Math.min(options.outWidth, options.outHeight), target);
        // This calls BitmapFactory directly, so a failed decode here is not logged. null passes
        // through checkCancelled unchanged.
        return checkCancelled(tag, jc, BitmapFactory.decodeFile(filePath, options));
    }

    /**
     * Largest power of two by which side can be divided and still be at least target.
     */
    private static int computeSampleSize(int side, int target) {
        int sample = 1;
        // A zero or negative target means no sampling.
        if (target <= 0) {
            return sample;
        }
        // Integer division. A side of 0 or less also ends at 1.
        while (side / (sample * 2) >= target) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap checkCancelled(String tag, ThreadPool.JobContext jc, Bitmap bitmap) {
        if (jc.isCancelled()) {
            // recycleSilently accepts null, so a failed decode needs no separate check.
            BitmapUtils.recycleSilently(tag, bitmap);
            return null;
        }
        return bitmap;
    }
}
