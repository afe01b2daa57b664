/*
 * Draws a bitmap center-cropped to a square and scaled into a size-by-size box, with an outline
 * when focused. The index is kept for callers to read. The index constructor sets the box size and
 * the stroke paint, whose color depends on the current theme. The AttributeSet constructor sets
 * neither of these. focusIndicator and lostFocus toggle the outline and redraw.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import zte.com.cn.photoeditor.utils.Utils;

public class GifIndicatorView extends View {

    private boolean mFocused;
    private Bitmap mBitmap;
    private int mWidth;
    private Rect mSrcRect;
    private Rect mDstRect;
    private int mIndex;
    
    private Paint mPaint;
    
    public void focusIndicator() {
        mFocused = true;
        invalidate();
    }
    
    public void lostFocus() {
        mFocused = false;
        invalidate();
    }
    
    /**
     * Recomputes the crop for a new bitmap. If the bitmap is null, the old crop rectangle stays,
     * but onDraw skips drawing because mBitmap is null.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if(mBitmap != null) {
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            float scale = 1.0f * w / h;
            float srcLeft = 0;
            float srcTop = 0;
            float srcRight = 0;
            float srcBottom = 0;
            // The crop keeps the largest centered square. Example: a 400x300 bitmap gives a source
            // of 50..350 across by 0..300 down. A 300x400 bitmap gives 0..300 across by 50..350
            // down. A square bitmap takes the else branch and uses the whole bitmap.
            if(scale > 1) {
                srcLeft = (w - h) / 2f;
                srcRight = srcLeft + h;
                srcBottom = h;
                srcTop = 0;
            }else {
                srcLeft = 0;
                srcRight = w;
                srcTop = (h - w) / 2f;
                srcBottom = srcTop + w;
            }
            // Edges are truncated to int. Example: 401x300 gives a left of 50.5, which becomes 50,
            // and a right of 350.5, which becomes 350.
            mSrcRect = new Rect((int) (srcLeft), (int) (srcTop), (int) (srcRight), (int) (srcBottom));
        }
    }
    
    public GifIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GifIndicatorView(Context context,int index, int size, Bitmap bitmap) {
        super(context);
        mBitmap = bitmap;
        mWidth = size;
        // Same centered-square crop as setBitmap.
        if(mBitmap != null) {
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            float scale = 1.0f * w / h;
            float srcLeft = 0;
            float srcTop = 0;
            float srcRight = 0;
            float srcBottom = 0;
            if(scale > 1) {
                srcLeft = (w - h) / 2f;
                srcRight = srcLeft + h;
                srcBottom = h;
                srcTop = 0;
            }else {
                srcLeft = 0;
                srcRight = w;
                srcTop = (h - w) / 2f;
                srcBottom = srcTop + w;
            }
            mSrcRect = new Rect((int) (srcLeft), (int) (srcTop), (int) (srcRight), (int) (srcBottom));
        }
        // The destination box is based on the size passed in, not on the view's measured size.
        mDstRect = new Rect(0, 0, mWidth, mWidth);
        mIndex = index;
        mPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFF06BEF2);
        // The color set just above is always replaced by one of the two theme colors below.
        int theme = Utils.getCurrentThemeProperties(getResources());
        if (theme == Utils.getField_Theme_ZTE_Light()) {
            mPaint.setColor(0xFF62A800); // Green color in LightTheme
        }else {
            mPaint.setColor(0xFF06BEF2); // Blue color in DarkTheme
        }
        // The stroke style affects only the outline drawn with drawRect. The same paint is used
        // when drawing the bitmap, where its anti-alias flag applies.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2.0f);
    }
    

    
    /**
     * 
     * 
     * {@inheritDoc}
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Recycled bitmaps are skipped, so if the bitmap's owner recycles it, this view draws
        // nothing instead of drawing a recycled bitmap.
        if(mBitmap != null && !mBitmap.isRecycled() && mSrcRect != null && mDstRect != null) {
            canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, mPaint);
            if(mFocused) {
                canvas.drawRect(mDstRect, mPaint);
            }
        }
    }
    
    /**
     * 
     * 
     * {@inheritDoc}
     *
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt from mWidth, ignoring the new w and h. With the AttributeSet constructor mWidth
        // is 0, so the box is empty.
        mDstRect = new Rect(0, 0, mWidth, mWidth);
    }
    
    public int getIndex() {
        return mIndex;
    }
}
