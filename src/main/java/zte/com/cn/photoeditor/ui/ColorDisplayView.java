/*
 * Shows one colour as a filled rounded rectangle with a white rounded outline. updateColor stores
 * the colour and repaints, and getColor returns the last one set, red at first. The rectangle
 * fills the view inside its padding and is recomputed on every size change.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorDisplayView extends View {

    private static final int BORDER_COLOR = Color.WHITE;

    /**
     * Package-private and empty until the first size change.
     */
    RectF mRect = new RectF();

    private Paint mPaint;
    private Paint mBoderPaint;
    private int mDisplayColor = Color.RED;

    public ColorDisplayView(Context context) {
        super(context);
        initView();
    }

    public ColorDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public int getColor() {
        return mDisplayColor;
    }
    
    private void initView() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDisplayColor);

        mBoderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoderPaint.setStyle(Paint.Style.STROKE);
        mBoderPaint.setStrokeWidth(2);
        mBoderPaint.setColor(BORDER_COLOR);
        // The black shadow draws a soft halo around the white outline.
        mBoderPaint.setShadowLayer(2f, 0, 0, Color.BLACK);
    }
    
    public void updateColor(int color) {
        mDisplayColor = color;
        mPaint.setColor(mDisplayColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mRect stays empty until onSizeChanged sets it, so a draw before the first size change
        // draws an empty rect.
        canvas.drawRoundRect(mRect, 8, 8, mPaint);

        canvas.save();
        // The outline rectangle is centred on the origin after translating to mRect's centre, so
        // it covers the same area as the fill.
        canvas.translate(mRect.centerX(), mRect.centerY());
        float rx = mRect.width() / 2;
        float ry = mRect.height() / 2;

        RectF rect = new RectF(-rx, -ry, rx, ry);

        canvas.drawRoundRect(rect, 8, 8, mBoderPaint);
        canvas.restore();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int l = getPaddingLeft();
        int r = w - getPaddingRight();
        int t = getPaddingTop();
        int b = h - getPaddingBottom();
        
        // Example: a 100 by 50 view with padding 4 on each side gives (4,4,96,46).
        if (mRect == null) {
            mRect = new RectF(l, t, r, b);
        } else {
            mRect.set(l, t, r, b);
        }
    }

}
