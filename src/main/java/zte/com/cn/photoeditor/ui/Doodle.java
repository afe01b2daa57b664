package zte.com.cn.photoeditor.ui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;

/**
 * One stroke: its colour, brush size, erase flag and its points in the photo's 0..1 space.
 */
public class Doodle {
    /** Width of an eraser stroke, in the same units as the brush sizes. */
    private static final float ERASE_WIDTH = 30;

    private final int mColor;
    private final float mBrushSize;
    private final boolean mIsErase;
    private final ArrayList<PointF> mPoints = new ArrayList<PointF>();

    public Doodle(int color, float brushSize, PointF start, boolean isErase) {
        mColor = color;
        mBrushSize = brushSize;
        mIsErase = isErase;
        mPoints.add(start);
    }

    public void addControlPoint(PointF point) {
        mPoints.add(point);
    }

    /**
     * Resets out and fills it with the stroke's points mapped through m.
     */
    public void getDrawingPath(Matrix m, Path out) {
        out.reset();
        float[] pts = new float[mPoints.size() * 2];
        for (int i = 0; i < mPoints.size(); i++) {
            pts[2 * i] = mPoints.get(i).x;
            pts[2 * i + 1] = mPoints.get(i).y;
        }
        // The array is mapped in place, so m alone decides where the 0..1 photo points end up.
        m.mapPoints(pts);
        // The constructor always stores a start point, so pts holds at least one pair. A one-point
        // stroke gives a path with only a moveTo.
        out.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            out.lineTo(pts[i], pts[i + 1]);
        }
    }

    public boolean isErase() {
        return mIsErase;
    }

    public int getColor() {
        return mColor;
    }

    public float getBrushSize() {
        return mBrushSize;
    }

    public static Paint createPaint() {
        // Colour and width are left to the caller. Round caps and joins hide the corners between
        // the short line segments.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    public static Paint createErasePaint() {
        Paint paint = createPaint();
        // CLEAR turns the pixels under the stroke transparent instead of painting a colour. The
        // width is fixed, whatever brush size the stroke carries.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStrokeWidth(ERASE_WIDTH);
        return paint;
    }
}
