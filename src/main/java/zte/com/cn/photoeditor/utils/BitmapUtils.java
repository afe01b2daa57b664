package zte.com.cn.photoeditor.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;

import zte.com.cn.photoeditor.ui.AddTextView;

/**
 * Creates, scales and releases bitmaps. The first argument of each method is a tag naming the
 * caller in the log.
 */
public class BitmapUtils {
    /**
     * Used by compressBitmap. JPEG quality runs from 0 to 100; higher values give larger output
     * with fewer artifacts.
     */
    private static final int DEFAULT_JPEG_QUALITY = 90;

    /**
     * Returns a new mutable ARGB_8888 copy of src; src is recycled when recycleSrc is set.
     */
    public static Bitmap createBitmap(String tag, Bitmap src, boolean recycleSrc) {
        // The copy is taken before src may be recycled below. The other order would read a
        // released bitmap.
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
        // Bitmap.createBitmap may return src itself (whole area, identity matrix) or an immutable
        // bitmap. Either one is copied, so the caller always gets a fresh mutable bitmap that it
        // alone owns.
        if (result == src || !result.isMutable()) {
            Bitmap copy = result.copy(Config.ARGB_8888, true);
            // src belongs to the caller and is never recycled here. Only the intermediate result
            // is released.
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
        // Also matches 360, -360, 720 and so on. Every other value, negative ones included, goes
        // through the matrix.
        if (degrees % 360 == 0) {
            return recycle ? src : createBitmap(tag, src, false);
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Rotating about the origin moves the image to negative coordinates. Bitmap.createBitmap
        // shifts the mapped bounds back to 0,0, so a 90 degree turn of 400x300 gives a 300x400
        // bitmap.
        Bitmap result = createBitmap(tag, src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        // src is recycled only after the rotated bitmap has been drawn from it.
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
        // Example: 4000x3000 with maxSide 1000 gives min(0.25, 0.333) = 0.25, so 1000x750. A scale
        // of 1 or more means both sides already fit. Nothing is ever scaled up.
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
        // Only an exact size x size input is passed through. A square of another size is still
        // redrawn.
        if (w == size && h == size) {
            return recycle ? src : createBitmap(tag, src, false);
        }
        // max, not min, so the shorter side becomes size and the longer side overflows and is
        // cropped. Example: 400x300 to 100 gives scale 0.333, drawn as 133x100 and shifted left by
        // 16.5.
        float scale = Math.max((float) size / w, (float) size / h);
        Bitmap result = createBitmap(tag, size, size, Config.ARGB_8888);
        int width = Math.round(scale * w);
        int height = Math.round(scale * h);
        Canvas canvas = new Canvas(result);
        // Translate comes before scale so the centring offset is in output pixels, not in scaled
        // source pixels.
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        // The filter flag gives bilinear sampling while scaling. Dither softens banding.
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            recycleSilently(tag, src);
        }
        return result;
    }

    public static byte[] compressToBytes(Bitmap bitmap, int quality) {
        // 64 KiB is only the starting capacity. The stream grows as the JPEG needs.
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        // Always JPEG, which has no alpha channel, so transparent pixels do not survive.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    public static byte[] compressBitmap(Bitmap bitmap) {
        return compressToBytes(bitmap, DEFAULT_JPEG_QUALITY);
    }


    /** Text size the fitting starts from; the fitted size is scaled from it. */
    private static final float TEXT_MEASURE_SIZE = 100f;

    /** Margin around the text, as a part of the text size, so its anti-aliased edges stay in. */
    private static final float TEXT_MARGIN = 0.1f;

    /**
     * Draws the text (one line per newline, centred) with the paint's colour into a transparent
     * bitmap no larger than maxW x maxH, setting the paint's text size to the largest that fits.
     * The text's offset inside the bitmap is written into padding.
     */
    public static Bitmap createTextBitmap(String tag, String text, int maxW, int maxH,
            TextPaint paint, AddTextView.TextPadding padding) {
        fitTextSize(text, maxW, maxH, paint);
        return createTextBitmapWithFontSize(tag, text, maxW, maxH, paint, padding);
    }

    /**
     * As createTextBitmap, keeping the paint's current text size; the bitmap is cut to maxW x
     * maxH.
     */
    public static Bitmap createTextBitmapWithFontSize(String tag, String text, int maxW,
            int maxH, TextPaint paint, AddTextView.TextPadding padding) {
        // The -1 limit keeps trailing empty strings, so "a\n" is two lines and the blank last line
        // still takes height. Empty text is one empty line.
        String[] lines = text.split("\n", -1);
        // Same ratio as fitTextSize. Example: text size 50 gives a margin of 5 on every side.
        float margin = paint.getTextSize() * TEXT_MARGIN;
        float width = Math.min(maxW, textWidth(lines, paint) + 2 * margin);
        float height = Math.min(maxH, textHeight(lines, paint) + 2 * margin);
        // ceil keeps the fractional pixels of the text. The floor of 1 stops a zero maxW or maxH
        // from reaching Bitmap.createBitmap, which rejects zero sizes.
        Bitmap bitmap = createBitmap(tag, Math.max(1, (int) Math.ceil(width)),
                Math.max(1, (int) Math.ceil(height)), Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        padding.mPaddingX = margin;
        padding.mPaddingY = margin;
        // Lines are centred on the bitmap's own width, so when maxW cuts the bitmap the overflow
        // is lost equally on both sides.
        drawLines(new Canvas(bitmap), lines, bitmap.getWidth() / 2f, margin, paint);
        return bitmap;
    }

    /**
     * A copy of the bubble's bitmap with the text drawn centred in its inset box (mLeft, mTop,
     * mRight, mBottom in from each edge), the paint's text size set to the largest that fits the
     * box. The text's offset inside the bitmap is written into padding.
     */
    public static Bitmap createTextBitmap(String tag, Bubble bubble, String text,
            TextPaint paint, AddTextView.TextPadding padding) {
        // When the insets are larger than the bitmap, boxW or boxH is zero or negative, and
        // fitTextSize then ends at its floor size of 1.
        int boxW = bubble.mBitmap.getWidth() - bubble.mLeft - bubble.mRight;
        int boxH = bubble.mBitmap.getHeight() - bubble.mTop - bubble.mBottom;
        fitTextSize(text, boxW, boxH, paint);
        return createTextBitmapWithFontSize(tag, bubble, text, paint, padding);
    }

    /**
     * As createTextBitmap with a bubble, keeping the paint's current text size.
     */
    public static Bitmap createTextBitmapWithFontSize(String tag, Bubble bubble, String text,
            TextPaint paint, AddTextView.TextPadding padding) {
        // Drawing goes onto a copy, so bubble.mBitmap stays unchanged for the next call.
        Bitmap bitmap = createBitmap(tag, bubble.mBitmap, false);
        String[] lines = text.split("\n", -1);
        float boxW = bitmap.getWidth() - bubble.mLeft - bubble.mRight;
        float boxH = bitmap.getHeight() - bubble.mTop - bubble.mBottom;
        // left and top fall outside the box when the text is larger than it. The clip below keeps
        // the overflow inside the box.
        float left = bubble.mLeft + (boxW - textWidth(lines, paint)) / 2;
        float top = bubble.mTop + (boxH - textHeight(lines, paint)) / 2;
        padding.mPaddingX = left;
        padding.mPaddingY = top;
        Canvas canvas = new Canvas(bitmap);
        // Limits drawing to the inset box, so oversized text never paints over the bubble outside
        // it.
        canvas.clipRect(bubble.mLeft, bubble.mTop, bubble.mLeft + boxW, bubble.mTop + boxH);
        drawLines(canvas, lines, bubble.mLeft + boxW / 2, top, paint);
        return bitmap;
    }

    private static void fitTextSize(String text, int maxW, int maxH, TextPaint paint) {
        String[] lines = text.split("\n", -1);
        // Text is measured once at a fixed size and then scaled, since width and font spacing grow
        // roughly in proportion to text size.
        paint.setTextSize(TEXT_MEASURE_SIZE);
        float margin = 2 * TEXT_MEASURE_SIZE * TEXT_MARGIN;
        float scale = Math.min(maxW / (textWidth(lines, paint) + margin),
                maxH / (textHeight(lines, paint) + margin));
        // floor by a hair so rounding never makes the text overflow the bounds
        paint.setTextSize(Math.max(1f, TEXT_MEASURE_SIZE * scale * 0.99f));
    }

    private static float textWidth(String[] lines, Paint paint) {
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        return width;
    }

    private static float textHeight(String[] lines, Paint paint) {
        // Each line takes one font spacing, with no extra gap after the last.
        return lines.length * paint.getFontSpacing();
    }

    /** Draws the lines centred on centerX, the first line's top at top. */
    private static void drawLines(Canvas canvas, String[] lines, float centerX, float top,
            Paint paint) {
        float spacing = paint.getFontSpacing();
        // ascent is negative, so this centres the glyph box inside the first line's spacing.
        // Example: spacing 120, ascent -90 and descent 25 put the baseline at top + 92.5, with
        // glyphs from 2.5 to 117.5.
        float baseline = top + (spacing - paint.descent() - paint.ascent()) / 2;
        for (String line : lines) {
            canvas.drawText(line, centerX - paint.measureText(line) / 2, baseline, paint);
            baseline += spacing;
        }
    }

    private static Bitmap resizeByScale(String tag, Bitmap src, float scale, boolean recycle) {
        // Rounded and kept at least 1, so a very small scale never asks for a zero-sized bitmap.
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap result = createBitmap(tag, width, height, Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Uses the rounded target size over the source size rather than scale, so the drawn image
        // fills the result exactly and leaves no empty edge row.
        canvas.scale((float) width / src.getWidth(), (float) height / src.getHeight());
        canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) {
            recycleSilently(tag, src);
        }
        return result;
    }
}
