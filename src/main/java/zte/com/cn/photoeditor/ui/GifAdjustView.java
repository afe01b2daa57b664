/*
 * Full-area overlay that draws a floating copy of one SelectIndicatorView under the finger while
 * it is dragged. It reports edge-scroll requests and the final drop point to an AdjustListener.
 * The caller is expected to set the draw view and an initial position with initialDragPosition and
 * then make the overlay visible. On release or cancel it clears the draw view, hides itself, and
 * reports the last recorded point.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GifAdjustView extends View {

    private AdjustListener mListener;
    
    private SelectIndicatorView mDrawView;
    
    private float mDrawX;
    private float mDrawY;
    
    public void setDrawView(SelectIndicatorView view) {
        mDrawView = view;
    }
    
    public GifAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The point reported on release is the last position stored from an earlier event; the
        // coordinates of the UP or CANCEL event itself are not read.
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setDrawView(null);
            setVisibility(View.GONE);
            if(mListener != null) {
                mListener.onMoveTo(mDrawX, mDrawY);
            }
        }else {
            mDrawX = event.getX();
            mDrawY = event.getY();
            // A touch within 50 px of the top edge requests a scroll of -1, and one within 50 px
            // of the bottom edge requests +1. The request is repeated on every non-release event
            // while the finger stays in that band.
            if(mDrawY < 50 && mListener != null) {
                mListener.onStartScroll(-1f);
            }else if(mDrawY > getHeight() - 50 && mListener != null) {
                mListener.onStartScroll(1f);
            }
            invalidate();
        }
        return true;
    }
    
    @Override
    protected void onDraw(Canvas canvas){
        if(mDrawView != null) {
            float size = mDrawView.getSize();
            float cx = size / 2f;
            float cy = size / 2f;
            float indicatorSize = mDrawView.getSelectIndicator().getWidth();
            canvas.save();
            canvas.translate(mDrawX, mDrawY);
            // The copy is centered on the finger. Example: with size 180 and an indicator 40 px
            // wide, the image goes to (-90,-70)-(70,90) and the indicator's top-left corner sits
            // at (50,-70).
            RectF dstF = new RectF(-size / 2f, -size / 2f + indicatorSize / 2f, size / 2f - indicatorSize / 2f, size / 2f);
            canvas.drawBitmap(mDrawView.getBitmap(), mDrawView.getSrcRect(), dstF, null);
            if(mDrawView.isSelected()) {
                canvas.drawBitmap(mDrawView.getSelectIndicator(), size / 2f - indicatorSize, -size / 2f + indicatorSize / 2f, null);
            }else {
                canvas.drawBitmap(mDrawView.getUnSelectIndicator(), size / 2f - indicatorSize, -size / 2f + indicatorSize / 2f, null);
            }
        }
    }
    
    public void setAdjustListener(AdjustListener listener) {
        mListener = listener;
    }
    
    /**
     * Sets the point without notifying the listener. Without this call, the first frame would draw
     * at the previous drag's position.
     */
    public void initialDragPosition(int x, int y) {
        mDrawX = x;
        mDrawY = y;
        invalidate();
    }
    
    public interface AdjustListener {
        public void onMoveTo(float x, float y);
        public void onStartScroll(float direction);
    }
}
