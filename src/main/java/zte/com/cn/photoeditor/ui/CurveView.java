/*
 * Edits the tone curves interactively. setFilter supplies the splines, and setBitmap supplies the
 * histogram drawn behind them. A touch is turned into curve coordinates from 0 to 1 with y
 * pointing up, then used to pick, add or move a point of the selected channel's spline.
 * mCurrentPoint carries the dragged point's index from ACTION_DOWN through the moves until
 * release.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zte.com.cn.photoeditor.filters.ImageFilterCurves;

/**
 * Shows the curves of an ImageFilterCurves over the photo's histogram and lets the user drag the
 * points of one channel's curve (0 RGB, 1 R, 2 G, 3 B). Touching away from a point adds one there.
 * Every change of the curve is reported through the listener.
 */
public class CurveView extends View {

    public interface OnHistogramChangedListener {
        void onChange();
    }

    /**
     * Indexed by channel, in the same order as the splines and the histograms.
     */
    private static final int[] CHANNEL_COLORS = {
            Color.WHITE, Color.RED, Color.GREEN, Color.BLUE
    };

    private OnHistogramChangedListener mListener;
    private ImageFilterCurves mFilter;
    private int mChannel;
    // per channel 256 counts: luma for RGB, then red, green, blue
    private int[][] mHistogram;
    /**
     * -1 while no point is being dragged.
     */
    private int mCurrentPoint = -1;
    private final Paint mHistogramPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArea = new RectF();

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHistogramListener(OnHistogramChangedListener listener) {
        mListener = listener;
    }

    public void setFilter(ImageFilterCurves filter) {
        mFilter = filter;
        invalidate();
    }

    public void setChannel(int channel) {
        mChannel = channel;
        // The dragged index belongs to the old channel's spline, so it is dropped.
        mCurrentPoint = -1;
        invalidate();
    }

    /** Counts the photo's histograms, drawn behind the curves. */
    public void setBitmap(Bitmap bitmap) {
        mHistogram = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Every pixel is read at once, so this costs w*h ints of memory.
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            mHistogram = new int[4][256];
            for (int p : pixels) {
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);
                // The weights sum to 256, so the shift keeps luma within 0..255; white gives
                // 256*255 >> 8 = 255.
                mHistogram[0][(77 * r + 150 * g + 29 * b) >> 8]++;
                mHistogram[1][r]++;
                mHistogram[2][g]++;
                mHistogram[3][b]++;
            }
        }
        invalidate();
    }

    /** The curve area, inset by half a handle so the end points stay whole on screen. */
    private RectF getArea() {
        // With a handle of 20 px the area starts 10 px in from each edge.
        float pad = Spline.getCurveHandleSize() / 2f;
        mArea.set(pad, pad, getWidth() - pad, getHeight() - pad);
        return mArea;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF area = getArea();
        if (mHistogram != null) {
            int[] counts = mHistogram[mChannel];
            // Starting at 1 avoids dividing by zero on an empty histogram; the tallest bar reaches
            // the top of the area.
            int max = 1;
            for (int c : counts) {
                max = Math.max(max, c);
            }
            Path path = new Path();
            path.moveTo(area.left, area.bottom);
            for (int v = 0; v < 256; v++) {
                // Level v lies at v/255 of the width, so 0 is the left edge and 255 the right.
                path.lineTo(area.left + v * area.width() / 255f,
                        area.bottom - counts[v] * area.height() / max);
            }
            path.lineTo(area.right, area.bottom);
            path.close();
            mHistogramPaint.setColor(CHANNEL_COLORS[mChannel]);
            mHistogramPaint.setAlpha(0x40);
            canvas.drawPath(path, mHistogramPaint);
        }
        if (mFilter != null) {
            // the other channels faintly underneath, the edited one on top with its handles
            for (int c = 0; c < CHANNEL_COLORS.length; c++) {
                if (c != mChannel) {
                    // Keeps the channel's colour at alpha 0x80, half transparent.
                    mFilter.getSpline(c).draw(canvas, (CHANNEL_COLORS[c] & 0x00ffffff) | 0x80000000,
                            area, false);
                }
            }
            mFilter.getSpline(mChannel).draw(canvas, CHANNEL_COLORS[mChannel], area, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mFilter == null) {
            return false;
        }
        RectF area = getArea();
        // Before layout the area can be empty, and the divisions below would be by zero or less.
        if (area.width() <= 0 || area.height() <= 0) {
            return false;
        }
        Spline spline = mFilter.getSpline(mChannel);
        // The bottom-left of the area maps to (0, 0) and the top-right to (1, 1); touches in the
        // padding give values slightly outside 0..1.
        float x = (event.getX() - area.left) / area.width();
        float y = (area.bottom - event.getY()) / area.height();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentPoint = findPoint(spline, event.getX(), event.getY(), area);
                if (mCurrentPoint < 0) {
                    // addPoint's return value is used as the index of the new point for the drag
                    // that follows.
                    mCurrentPoint = spline.addPoint(x, y);
                }
                // Reported even when an existing point is only grabbed.
                changed();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentPoint >= 0) {
                    spline.movePoint(mCurrentPoint, x, y);
                    changed();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag, so later moves change nothing until the next touch down.
                mCurrentPoint = -1;
                return true;
            default:
                // Other actions are consumed too, so the view keeps receiving the rest of the
                // gesture.
                return true;
        }
    }

    /** The point within a handle's size of the touch, nearest first; -1 if none. */
    private int findPoint(Spline spline, float tx, float ty, RectF area) {
        // Gives a reach of at least 1 px even when the handle size is 0.
        float reach = Math.max(Spline.getCurveHandleSize(), 1);
        int found = -1;
        // Squared distances are compared, which avoids a square root; because of <=, a later point
        // wins a tie.
        float best = reach * reach;
        for (int i = 0; i < spline.getPointCount(); i++) {
            PointF p = spline.getPoint(i);
            // The inverse of onTouchEvent's mapping: the point's position in view pixels.
            float dx = area.left + p.x * area.width() - tx;
            float dy = area.bottom - p.y * area.height() - ty;
            float d = dx * dx + dy * dy;
            if (d <= best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    /**
     * Redraws first, then tells the listener that the curve changed.
     */
    private void changed() {
        invalidate();
        if (mListener != null) {
            mListener.onChange();
        }
    }
}
