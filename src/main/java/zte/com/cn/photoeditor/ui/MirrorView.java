/*
 * Shows the display bitmap mirrored horizontally, vertically or both. horizontalFlip and
 * verticalFlip toggle the flags directly. A drag gesture can also toggle them. The GestureDetector
 * sums the scroll distances, and on finger-up flip() toggles the horizontal mirror for a mostly
 * horizontal drag and the vertical mirror otherwise. A drag shorter than MIN_DRAG_SIZE on both
 * axes is ignored.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MirrorView extends ZteDisplayView implements GestureDetector.OnGestureListener{
	private boolean isHorizontalMirror;
	private boolean isVerticalMirror;
	private Paint mMirrorPaint = new Paint();
	private GestureDetector mDetector;
	/**
	 * Set by any MOVE event. The distances are running sums of the detector's scroll deltas since
	 * the last DOWN.
	 */
	private boolean mIsScroll;
	private float mDistanceX;
	private float mDistanceY;
	private static final int MIN_DRAG_SIZE = 25;

	public MirrorView(Context context) {
		super(context);
		initView(context);
	}
	
	public MirrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		mDetector = new GestureDetector(context, this);
	}
	
	public void horizontalFlip() {
		isHorizontalMirror = !isHorizontalMirror;
		invalidate();
	}
	
	public void verticalFlip() {
		isVerticalMirror = !isVerticalMirror;
		invalidate();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// State is reset before the detector sees the DOWN event, so the sums start from zero
			// for each gesture.
			mIsScroll = false;
            mDistanceX = 0;
            mDistanceY = 0;
			break;
		case MotionEvent.ACTION_UP:
			// flip runs before the UP event is passed to the detector. Scroll deltas arrive only
			// on MOVE events, so the sums are already complete at this point.
			flip();
			mIsScroll = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mIsScroll = true;
			break;
		}
		mDetector.onTouchEvent(event);
		return true;
	}
	
	public void flip() {
		if(mIsScroll) {
			float absx = Math.abs(mDistanceX);
			float absy = Math.abs(mDistanceY);
			// Example: totals of dx -60 and dy 10 give 60 > 10, so the horizontal mirror toggles.
			// Totals of 20 and 20 are both under 25 and are ignored.
			if(absx < MIN_DRAG_SIZE && absy < MIN_DRAG_SIZE) {
				return;
			}
			if(absx > absy) {
				isHorizontalMirror = !isHorizontalMirror;
			}else {
				isVerticalMirror = !isVerticalMirror;
			}
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The restore below runs whether or not the bitmap is drawn, so this save is always
		// closed.
		canvas.save();
		// The clip is set before scaling so the mirrored image stays inside mDstRect.
		canvas.clipRect(mDstRect);
		if (mDrawingBitmap != null && !mDrawingBitmap.isRecycled()) {
		    if(isHorizontalMirror) {
		        // Scaling about the rectangle's center keeps the flipped image in the same place.
		        // With both flags set, the result equals a 180-degree turn.
		        canvas.scale(-1, 1, mDstRect.centerX(), mDstRect.centerY());
		    }
		    if(isVerticalMirror) {
		        canvas.scale(1, -1, mDstRect.centerX(), mDstRect.centerY());
		    }
			canvas.drawBitmap(mDrawingBitmap, mSrcRect, mDstRect, mMirrorPaint);
		}
		canvas.restore();
	}
	
	public boolean getHorizontalMirror() {
		return isHorizontalMirror;
	}
	
	public boolean getVerticalMirror() {
		return isVerticalMirror;
	}

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // The detector's distance is the previous position minus the current one, so the sign is
        // opposite to the finger's motion. flip uses only the magnitudes.
        mDistanceX += distanceX;
        mDistanceY += distanceY;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
