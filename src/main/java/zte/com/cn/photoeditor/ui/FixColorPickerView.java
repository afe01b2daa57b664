/*
 * Draws a fixed row of color cells inside a bordered strip and reports the cell under the finger
 * to a listener. The strip is inset by SELECTOR_SIZE on every side and split evenly among the
 * colors. onSizeChanged and setColors keep the cell width in step with the view width and the
 * palette length. A gesture counts only if it starts inside the strip. Each move or lift inside it
 * selects the cell under x, redraws the white selector and notifies the listener, flagging the
 * lift as the end.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 有默认颜色，但是不能增删颜色的颜色选择器
 */
public class FixColorPickerView extends View {

    public FixColorPickerView(Context context) {
        super(context);
        initView();
    }

    public FixColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private static final int[] DEFAULT_COLORS = { 0xffc00000, 0xffff0000, 0xffffc000, 0xffffff00,
            0xff92D050, 0xff00B050, 0xff00B0F0, 0xff0070C0, 0xff002060, 0xff7030A0, 0xffffffff,
            0xff000000 };

    private static final int SELECTOR_SIZE = 6;

    private static final int BORDER_SIZE = 4;

    private OnColorChangeListener mListener;

    private Paint mColorPaint;

    private Paint mSelectorPaint;

    private Paint mBorderPaint;

    /**
     * Width of one color cell: (view width - 2*SELECTOR_SIZE) / number of colors. A 612-pixel view
     * with 12 colors gives 50.
     */
    private float mColorWidth;

    private boolean mIsTouchInSelector;

    private int[] mColors;

    private float mWidth;

    private float mHeight;

    /**
     * Index into mColors of the highlighted cell; it starts at the first cell.
     */
    private int mCurrentSelectColor = 0;

    public void initView() {
        mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorPaint.setStyle(Style.FILL);

        mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectorPaint.setStyle(Style.STROKE);
        mSelectorPaint.setStrokeWidth(SELECTOR_SIZE);
        mSelectorPaint.setColor(Color.WHITE);

        mColors = DEFAULT_COLORS;

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Style.STROKE);
        mBorderPaint.setStrokeWidth(2);
        mBorderPaint.setColor(0x88FFFFFF);
        mBorderPaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    /**
     * The cell width can only be computed once the view has a width. Before layout, onSizeChanged
     * does it instead.
     */
    public void setColors(int[] colors) {
        mColors = colors;
        if (mColors != null && mColors.length > 0 && mWidth > 0) {
            mColorWidth = (mWidth - 2 * SELECTOR_SIZE) / mColors.length;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        if (mColors != null && mColors.length > 0) {
            mColorWidth = (mWidth - 2 * SELECTOR_SIZE) / mColors.length;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mColors == null || mWidth <= 0) {
            return;
        }

        int size = mColors.length;

        float left = SELECTOR_SIZE;
        for (int i = 0; i < size; i++) {
            mColorPaint.setColor(mColors[i]);
            canvas.drawRect(left, SELECTOR_SIZE, left + mColorWidth, mHeight - SELECTOR_SIZE,
                    mColorPaint);
            left += mColorWidth;
        }
        canvas.save();
        // The border rectangle is centered on the view and drawn at the SELECTOR_SIZE inset,
        // around the strip.
        float wr = mWidth / 2f - SELECTOR_SIZE;
        float hr = mHeight / 2f - SELECTOR_SIZE;
        canvas.translate(mWidth / 2, mHeight / 2);
        canvas.drawRect(-wr, -hr, wr, hr, mBorderPaint);
        canvas.restore();

        // The selector outline spans the current cell, widened on each side by half the stroke
        // width (integer 6/2 = 3).
        left = SELECTOR_SIZE + mCurrentSelectColor * mColorWidth;
        RectF rect = new RectF(left - SELECTOR_SIZE / 2, SELECTOR_SIZE / 2, left + mColorWidth
                + SELECTOR_SIZE / 2, mHeight - SELECTOR_SIZE / 2);
        canvas.drawRoundRect(rect, SELECTOR_SIZE / 2, SELECTOR_SIZE / 2, mSelectorPaint);
    }

    public interface OnColorChangeListener {
        /**
         * end is true for the color chosen on lift and false while dragging.
         */
        void onColorChange(int color, boolean end);
    }

    public void setOnColorChangeListener(OnColorChangeListener l) {
        mListener = l;
    }

    private boolean isTouchInSelector(float x, float y) {
        return x > SELECTOR_SIZE && x < mWidth - SELECTOR_SIZE && y > SELECTOR_SIZE
                && y < mHeight - SELECTOR_SIZE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean isInSelector = isTouchInSelector(x, y);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Remembers whether the gesture began inside the strip; a down alone never changes the
            // color.
            mIsTouchInSelector = isInSelector;
            break;
        case MotionEvent.ACTION_UP:
            if (mIsTouchInSelector && isInSelector) {
                if (updateColor(x)) {
                    if (mListener != null) {
                        mListener.onColorChange(mColors[mCurrentSelectColor], true);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mIsTouchInSelector && isInSelector) {
                if (updateColor(x)) {
                    if (mListener != null) {
                        mListener.onColorChange(mColors[mCurrentSelectColor], false);
                    }
                }
            }
            break;
        }

        invalidate();

        return true;

    }

    /**
     * Maps x to a cell by subtracting the inset, dividing by the cell width and truncating. For
     * example, x=140 with 50-pixel cells gives 2.68, which is cell 2. An index out of range leaves
     * the selection unchanged and returns false.
     */
    private boolean updateColor(float x) {

        float left = x - SELECTOR_SIZE;
        float index = left / mColorWidth;

        int iIndex = (int) index;
        if (iIndex >= 0 && iIndex < mColors.length) {
            mCurrentSelectColor = iIndex;
            return true;
        } else {
            return false;
        }
    }

}
