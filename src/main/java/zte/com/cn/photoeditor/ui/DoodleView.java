/*
 * Records freehand brush and eraser strokes over the photo as a list of Doodle objects with an
 * undo/redo cursor. It renders them into an offscreen bitmap that onDraw copies to the screen.
 * mapPhotoPoint maps each touch into photo coordinates; a down starts a stroke, moves append
 * points, and up or cancel ends it. After each event and after prev or next, drawBitmap repaints
 * every stroke up to mCurrentIndex. Undone strokes therefore stay stored but unseen until a new
 * stroke drops them.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Vector;

public class DoodleView extends EditView {

    private final Paint doodlePaint = Doodle.createPaint();
    private final Paint erasePaint = Doodle.createErasePaint();
    private final PointF lastPoint = new PointF();
    private final Path drawingPath = new Path();
    private final Matrix drawingMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Doodle doodle;
    private DoodleChangedListener mListener;
    private float mDefaultBrushSize = 10;
    private boolean mIsErase = false;
    private int mCurrentIndex = -1;//当前绘图Index,如果为-1，表示Doodle中没有数据
    private int color = 0xffc00000;// 画笔颜色

    /**
     * Stroke history; entries after mCurrentIndex form the redo tail.
     */
    private Vector<Doodle> mDoodles = new Vector<Doodle>();

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBrushSize(float value) {
        mDefaultBrushSize = value;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //从照片坐标系到图像坐标系的变换
        RectF r = new RectF(0, 0, getPhotoWidth(), getPhotoHeight());
        if (!r.isEmpty()) {
            // drawingMatrix maps the unit square onto the photo's pixel size and is passed to
            // Doodle.getDrawingPath. displayMatrix then carries those photo pixels into
            // displayBounds.
            drawingMatrix.setRectToRect(new RectF(0, 0, 1, 1), r, Matrix.ScaleToFit.FILL);
        }
        //从照片坐标系到显示坐标系的变换
        displayMatrix.setRectToRect(r, displayBounds, Matrix.ScaleToFit.FILL);

        // The offscreen layer matches the view size and is rebuilt on every size change. Its
        // contents are redrawn from mDoodles on the next drawBitmap.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(Color.TRANSPARENT);
        mCanvas = new Canvas(mBitmap);
    }

    /**
     * Eraser strokes use erasePaint as it is. Brush strokes set the shared doodlePaint's color and
     * width from the stroke each time, so one paint serves every stroke.
     */
    private void drawDoodle(Canvas canvas, Doodle drawingDoodle) {
        if (canvas == null || drawingDoodle == null) {
            return;
        }
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);

        if (drawingDoodle.isErase()) {
            drawingDoodle.getDrawingPath(drawingMatrix, drawingPath);
            canvas.drawPath(drawingPath, erasePaint);
        } else {
            doodlePaint.setColor(drawingDoodle.getColor());
            doodlePaint.setStrokeWidth(drawingDoodle.getBrushSize());
            drawingDoodle.getDrawingPath(drawingMatrix, drawingPath);
            canvas.drawPath(drawingPath, doodlePaint);
        }
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Starts a stroke at lastPoint with the current color, size and erase mode. Strokes after
     * mCurrentIndex are dropped first. With five strokes and the cursor at 2, the loop removes
     * index 3 twice, leaving three, and the new stroke becomes index 3.
     */
    private void startDoodle() {

        doodle = new Doodle(color, mDefaultBrushSize, new PointF(lastPoint.x, lastPoint.y),
                mIsErase);

        int size = mDoodles.size();

        if (mCurrentIndex < (size - 1)) {
            for (int i = mCurrentIndex + 1; i < size; i++) {
                mDoodles.remove(mCurrentIndex + 1);
            }
        }

        mDoodles.add(doodle);
        mCurrentIndex++;
        if (mListener != null) {
            mListener.onDoolesChanged();
        }
    }

    /**
     * Only clears the active stroke; it stays in mDoodles.
     */
    private void finishDoodle() {
        doodle = null;
    }

    private void addLastPointIntoDoodle() {
        if (doodle != null) {
            doodle.addControlPoint(new PointF(lastPoint.x, lastPoint.y));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        final float x = event.getX();
        final float y = event.getY();

        if (x < displayBounds.left || x > displayBounds.right || y < displayBounds.top
                || y > displayBounds.bottom) {
            // A finger lifted outside the photo still ends the stroke, so the next touch starts
            // a new one rather than adding to this one.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                finishDoodle();
            }
            return true;
        }

        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN: {
            mapPhotoPoint(x, y, lastPoint);
            startDoodle();
            break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            // The end point is taken one pixel right of and below the lift position, so even a tap
            // with no moves ends at a point apart from its start.
            mapPhotoPoint(x + 1, y + 1, lastPoint);
            addLastPointIntoDoodle();
            finishDoodle();
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            // A move with no active stroke, for example after re-entering the bounds, starts a new
            // one at this point.
            mapPhotoPoint(x, y, lastPoint);
            if (doodle == null) {
                startDoodle();
            }
            addLastPointIntoDoodle();
            break;
        }

        }
        // Repaints the layer for every event inside the bounds, including the down.
        drawBitmap();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    /**
     * Needs mBitmap and mCanvas from onSizeChanged. It clears the layer, then draws strokes 0
     * through mCurrentIndex via displayMatrix; with the cursor at -1, nothing is drawn.
     */
    private void drawBitmap() {
        mBitmap.eraseColor(Color.TRANSPARENT);
        if (mDoodles != null && mDoodles.size() > 0) {

            mCanvas.clipRect(displayBounds);

            mCanvas.save();
            mCanvas.concat(displayMatrix);
            for (int i = 0; i <= mCurrentIndex; i++) {
                Doodle d = mDoodles.get(i);
                mCanvas.save();
                drawDoodle(mCanvas, d);
                mCanvas.restore();
            }
            mCanvas.restore();
        }
    }

    /**
     * Returns a new vector holding only the visible strokes, without the redo tail.
     */
    public Vector<Doodle> getDoodles() {
        Vector<Doodle> result = new Vector<Doodle>();
        for (int i = 0; i <= mCurrentIndex; i++) {
            result.add(mDoodles.get(i));
        }
        return result;
    }

    public void setEraseMode(boolean isErase) {
        mIsErase = isErase;
    }

    /**
     * Undo is possible while at least one stroke is visible. Redo is possible while stored strokes
     * lie past the cursor.
     */
    public boolean isPrevAvailable() {
        return (mCurrentIndex >= 0);
    }

    public boolean isNextAvailable() {
        int size = mDoodles == null ? 0 : mDoodles.size();
        return (size > 0 && (mCurrentIndex < size - 1));
    }

    /**
     * Moves the cursor only; no stroke is removed until startDoodle cuts off the tail.
     */
    public void prev() {
        if (isPrevAvailable()) {
            mCurrentIndex--;
            if (mListener != null) {
                mListener.onDoolesChanged();
            }

            drawBitmap();
            invalidate();
        }
    }

    public void next() {
        if (isNextAvailable()) {
            mCurrentIndex++;
            if (mListener != null) {
                mListener.onDoolesChanged();
            }
            drawBitmap();
            invalidate();
        }
    }

    public interface DoodleChangedListener {
        void onDoolesChanged();
    }

    public void setDoodleListener(DoodleChangedListener l) {
        mListener = l;
    }

}
