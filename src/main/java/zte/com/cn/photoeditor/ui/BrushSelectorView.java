package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.utils.BitmapUtils;

/**
 * The brush selector view.
 */
public class BrushSelectorView extends View {

    /** The different type of brush size. */
    private final static int[] BRUSH_SIZE = { 10, 20, 30, 40, 50 };

    /** The brush count for brush selector. */
    private final static int BRUSH_COUNT = 5;

    /** The width of the view. */
    private int mWidth;

    /** The height of the view */
    private int mHeight;

    /**
     * the first circle center margin, we don't want the circle's border is
     * out of the view
     */
    private int mFirstPadding;

    /** the distance between two circle */
    private int mInterval;

    /** user pressed position */
    private float mDragX;

    /** the region bg bitmap. */
    private Bitmap bg;

    /** the region indicator bitmap. */
    private Bitmap indicator;

    /** The radius of the circle. */
    private int mRadius;

    /** The brush paint for drawing the picture. */
    private Paint mBrushPaint;

    /**
     * This is an index into BRUSH_SIZE, so 2 means size 30. reset() sets it back to 0 without
     * notifying the listener.
     */
    private int mCurrentBrush = 2;

    /** if touch point is in the selector view. */
    private boolean mIsTouchInSelector;

    /** if user is draging. */
    private boolean mIsDraging;

    /** the listener for brush size changing. */
    private OnBrushSizeChangeListener mListener;

    public BrushSelectorView(Context context) {
        super(context);
        initView(context);
    }

    public BrushSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void reset() {
        mCurrentBrush = 0;
        invalidate();
    }

    /**
     * Init the view, here we init the paint and the sizes.
     */
    private void initView(Context context) {
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.brush_selector_width);
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.brush_selector_height);
        mFirstPadding = context.getResources().getDimensionPixelSize(R.dimen.brush_selector_padding);
        mInterval = context.getResources().getDimensionPixelSize(R.dimen.brush_selector_interval);

        mBrushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mRadius = mHeight / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measure specs from the parent are ignored, and the view always takes the size from
        // its dimension resources.
        int width = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(width, height);
    }

    /**
     * Set the photo which need to draw and the indicatorPhoto is the selector of the
     * bgPhoto.
     *
     * @param bgPhoto The brush selector bg bitmap.
     * @param indicatorPhoto The indicator bitmap.
     */
    public void setBrushPhoto(Bitmap bgPhoto, Bitmap indicatorPhoto) {
        bg = bgPhoto;
        indicator = indicatorPhoto;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap cannot be drawn, which matters after destory(). That call recycles
        // both bitmaps while keeping the references.
        if (bg != null && !bg.isRecycled() && indicator != null && !indicator.isRecycled()) {
            canvas.drawBitmap(bg, 0, 0, mBrushPaint);
            if (mIsDraging) {
                // While dragging, the indicator is drawn centred on the finger and not snapped to
                // a slot.
                canvas.drawBitmap(indicator, mDragX - mHeight / 2, 0, mBrushPaint);
            } else {
                float left = mCurrentBrush * mInterval;
                canvas.drawBitmap(indicator, left, 0, mBrushPaint);
            }
        }
    }

    /**
     * Release resources.
     */
    public void destory() {
        if (bg != null) {
            BitmapUtils.recycleSilently("Brush selector view release bg.", bg);
        }
        if (indicator != null) {
            BitmapUtils.recycleSilently("Brush selector view release indicator.", indicator);
        }
    }

    /**
     * Deal with the touch event to interact with circle view.
     *
     * @see View#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        final boolean inSelector = isTouchInSelector(x, y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (inSelector) {
                    mIsDraging = true;
                    mDragX = x;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDraging) {
                    mDragX = x;
                    // The indicator centre is kept at least half an indicator from each edge, so
                    // the bitmap always stays inside the view.
                    if (mDragX > (mWidth - mHeight / 2)) {
                        mDragX = mWidth - mHeight / 2;
                    }

                    if (mDragX < mHeight / 2) {
                        mDragX = mHeight / 2;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting the finger snaps to the nearest brush and notifies the listener even if
                // no drag was started.
                caculateIndex(x);
                mIsDraging = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mIsDraging) {
                    caculateIndex(mDragX);
                }
                mIsTouchInSelector = false;
                mIsDraging = false;
                break;

            default:
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Check the point is in the selector view area.
     *
     * @param x The x position of the point.
     * @param y The y position of the point.
     * @return True if the point is in the selector view area, false otherwise.
     */
    private boolean isTouchInSelector(float x, float y) {
        // Each indicator is mHeight wide and starts mCurrentBrush * mInterval from the left, so
        // only a touch on the current indicator starts a drag.
        float left = mCurrentBrush * mInterval;
        float right = left + mHeight;

        return x > left && x < right && y > 0 && y < mHeight;
    }

    /**
     * Compute the brush selected indicator's position to determine which brush
     * size is selected by user, and notify the listener the size has been
     * changed.
     *
     * @param x The selected point's x axis value.
     */
    private void caculateIndex(float x) {
        // Keep the fraction so the nearest brush can be picked.
        float index = (x - mHeight / 2.0F) / mInterval;
        // Casting rounds toward zero, and the fraction test then moves to the next brush above .5.
        // For example, 2.7 gives 3 and 2.5 gives 2.
        int indexInt = (int) index;
        if (index - indexInt > 0.5F) {
            mCurrentBrush = indexInt + 1;
        } else {
            mCurrentBrush = indexInt;
        }

        // The index is clamped to 0 to 4 to match BRUSH_SIZE, since the finger can be lifted
        // outside the track.
        if (mCurrentBrush > 4) {
            mCurrentBrush = 4;
        }

        if (mCurrentBrush < 0) {
            mCurrentBrush = 0;
        }

        if (mListener != null) {
            mListener.onBrushSizeChanged(BRUSH_SIZE[mCurrentBrush]);
        }
    }

    /**
     * Set the brush size change listener to notify the listener the brush size
     * has been changed.
     *
     * @param l The brush size change listener.
     */
    public void setBrushListener(OnBrushSizeChangeListener l) {
        mListener = l;
    }

    /** The listener for brush size change. */
    public interface OnBrushSizeChangeListener {
        /**
         * Notify the listener the new brush size.
         *
         * @param size The new brush size.
         */
        void onBrushSizeChanged(int size);
    }

}
