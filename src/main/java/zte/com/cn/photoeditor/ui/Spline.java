package zte.com.cn.photoeditor.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A tone curve: control points in 0..1 (x input, y output, y up), sorted by x, joined by a natural
 * cubic spline. The straight curve runs from (0, 0) to (1, 1).
 */
public class Spline {
    // Points closer than this in x are not kept apart, so the spline never divides by zero.
    private static final float MIN_GAP = 0.02f;
    private static Drawable sCurveHandle;
    private static int sCurveHandleSize;
    private static int sCurveWidth = 3;

    private final ArrayList<PointF> mPoints = new ArrayList<PointF>();

    public Spline() {
        reset();
    }

    public static void setCurveHandle(Drawable handle, int size) {
        sCurveHandle = handle;
        sCurveHandleSize = size;
    }

    public static void setCurveWidth(int width) {
        sCurveWidth = width;
    }

    public static int getCurveHandleSize() {
        return sCurveHandleSize;
    }

    /** Back to the straight line. */
    public void reset() {
        mPoints.clear();
        mPoints.add(new PointF(0f, 0f));
        mPoints.add(new PointF(1f, 1f));
    }

    public int getPointCount() {
        return mPoints.size();
    }

    public PointF getPoint(int index) {
        return mPoints.get(index);
    }

    /**
     * Inserts a point in x order and returns its index; a point too close in x to an existing
     * one moves that one instead.
     */
    public int addPoint(float x, float y) {
        // x is clamped before the search, so a point never lands outside 0..1.
        x = clamp(x, 0f, 1f);
        int index = 0;
        while (index < mPoints.size() && mPoints.get(index).x < x) {
            index++;
        }
        // The points are sorted, so only the neighbours on either side of the insertion place can
        // be closer than MIN_GAP.
        for (int i = Math.max(0, index - 1); i <= Math.min(mPoints.size() - 1, index); i++) {
            if (Math.abs(mPoints.get(i).x - x) < MIN_GAP) {
                // movePoint clamps y and keeps the point between its neighbours, so the returned
                // index stays valid.
                movePoint(i, x, y);
                return i;
            }
        }
        mPoints.add(index, new PointF(x, clamp(y, 0f, 1f)));
        return index;
    }

    /** Moves a point, kept in 0..1 and between its neighbours in x. */
    public void movePoint(int index, float x, float y) {
        // The first point may move down to 0 and the last up to 1. Inner points keep MIN_GAP from
        // both neighbours.
        float min = index > 0 ? mPoints.get(index - 1).x + MIN_GAP : 0f;
        float max = index < mPoints.size() - 1 ? mPoints.get(index + 1).x - MIN_GAP : 1f;
        mPoints.get(index).set(clamp(x, min, max), clamp(y, 0f, 1f));
    }

    /** The curve's value at x, in 0..1; flat before the first and after the last point. */
    public float getValue(float x) {
        int n = mPoints.size();
        PointF first = mPoints.get(0);
        PointF last = mPoints.get(n - 1);
        if (x <= first.x) {
            return first.y;
        }
        if (x >= last.x) {
            return last.y;
        }
        // Recomputed on every call, so getLookupTable solves the spline system 256 times.
        float[] d2 = secondDerivatives();
        int k = 0;
        // This stops before the last point, since x < last.x here.
        while (mPoints.get(k + 1).x < x) {
            k++;
        }
        PointF p0 = mPoints.get(k);
        PointF p1 = mPoints.get(k + 1);
        float h = p1.x - p0.x;
        float a = (p1.x - x) / h;
        float b = (x - p0.x) / h;
        // a + b = 1. At a control point the cubic term vanishes and y equals that point's output.
        float y = a * p0.y + b * p1.y
                + ((a * a * a - a) * d2[k] + (b * b * b - b) * d2[k + 1]) * h * h / 6f;
        // A cubic spline can overshoot between points, so the result is kept in 0..1.
        return clamp(y, 0f, 1f);
    }

    /** The curve as a table from input 0..255 to output 0..255. */
    public int[] getLookupTable() {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            // For example, v = 128 gives x = 0.502. On the straight curve that maps back to 128.
            table[v] = Math.round(getValue(v / 255f) * 255f);
        }
        return table;
    }

    /** Second derivatives of the natural cubic spline at each point (0 at both ends). */
    private float[] secondDerivatives() {
        int n = mPoints.size();
        float[] d2 = new float[n];
        float[] u = new float[n];
        for (int i = 1; i < n - 1; i++) {
            PointF prev = mPoints.get(i - 1);
            PointF cur = mPoints.get(i);
            PointF next = mPoints.get(i + 1);
            // Forward sweep of the tridiagonal system. d2 holds the elimination factor here until
            // the back sweep below. d2[0] and u[0] stay 0 for the natural end.
            float sig = (cur.x - prev.x) / (next.x - prev.x);
            float p = sig * d2[i - 1] + 2f;
            d2[i] = (sig - 1f) / p;
            float slope = (next.y - cur.y) / (next.x - cur.x) - (cur.y - prev.y) / (cur.x - prev.x);
            u[i] = (6f * slope / (next.x - prev.x) - sig * u[i - 1]) / p;
        }
        // Natural end: zero curvature at the last point, as at the first.
        d2[n - 1] = 0f;
        for (int i = n - 2; i >= 0; i--) {
            // Back substitution turns the factors into the second derivatives, from the end to the
            // start.
            d2[i] = d2[i] * d2[i + 1] + u[i];
        }
        return d2;
    }

    /**
     * Draws the curve into the area (input left to right, output bottom to top) in the colour,
     * with the handle drawable on each point when showHandles is set.
     */
    public void draw(Canvas canvas, int color, RectF area, boolean showHandles) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sCurveWidth);
        paint.setColor(color);
        Path path = new Path();
        // Roughly one segment per pixel of width, and never fewer than two.
        int steps = Math.max(2, (int) area.width());
        for (int i = 0; i <= steps; i++) {
            float x = (float) i / steps;
            float px = area.left + x * area.width();
            // Output 0 is at the bottom of the area and 1 at the top.
            float py = area.bottom - getValue(x) * area.height();
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        canvas.drawPath(path, paint);
        if (showHandles && sCurveHandle != null) {
            // Each handle is centred on its point, sCurveHandleSize across.
            int half = sCurveHandleSize / 2;
            for (PointF point : mPoints) {
                int cx = (int) (area.left + point.x * area.width());
                int cy = (int) (area.bottom - point.y * area.height());
                sCurveHandle.setBounds(cx - half, cy - half, cx + half, cy + half);
                sCurveHandle.draw(canvas);
            }
        }
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : v > max ? max : v;
    }
}
