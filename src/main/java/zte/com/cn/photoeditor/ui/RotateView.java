package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import zte.com.cn.photoeditor.R;

/**
 * Lies over the photo and turns it: a drag around the view's centre turns the angle with the
 * finger. The angle is reported in the photo view's degrees (clockwise on screen); getAngle gives
 * the view's own angle, which has the opposite sign.
 */
public class RotateView extends EditView {
	/**
	 * Straighten angles are limited to plus or minus 45 degrees.
	 */
	protected static final float MIN_STRAIGHTEN_ANGLE = -45.0f;
	protected static final float MAX_STRAIGHTEN_ANGLE = 45.0f;

	private static final int GRID_CELLS = 6;

	public interface OnRotateChangeListener {
		void onStartTrackingTouch();

		void onAngleChanged(float curRotate, boolean isFromRotateView);

		void onStopTrackingTouch();
	}

	private OnRotateChangeListener mListener;
	private boolean mDrawGrids;
	private float mRotateSpan = 360;
	// The angle in the photo view's degrees.
	private float mDegrees;
	// The direction of the last touch from the centre, in degrees.
	private double mLastTouchAngle;
	private Paint mGridPaint;

	public RotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Resources.getColor with a theme argument needs API level 23 or later.
		mGridPaint.setColor(context.getResources().getColor(R.color.translucent_white, null));
		mGridPaint.setStrokeWidth(1);
	}

	public void setOnRotateChangeListener(OnRotateChangeListener listener) {
		mListener = listener;
	}

	public void setDrawGrids(boolean drawGrids) {
		mDrawGrids = drawGrids;
		invalidate();
	}

	/**
	 * Sets the angle in the photo view's degrees; the listener hears it as not from the user.
	 */
	public void setRotatedAngle(float degrees) {
		refreshAngle(degrees, false);
	}

	/**
	 * The range the angle may sweep: 90 keeps it within plus or minus 45 degrees, 360 turns freely.
	 */
	public void setRotateSpan(float span) {
		mRotateSpan = span;
	}

	/**
	 * Sets the angle in the photo view's degrees, limited by the span, and reports it.
	 */
	public void refreshAngle(float degrees, boolean fromUser) {
		// A span below 360 clamps the angle to half the span, capped at 45: span 60 gives plus or
		// minus 30, span 180 still gives 45. Otherwise Java's % keeps the sign, so -370 becomes
		// -10 and 725 becomes 5.
		if (mRotateSpan < 360) {
			float max = Math.min(mRotateSpan / 2, MAX_STRAIGHTEN_ANGLE);
			float min = Math.max(-mRotateSpan / 2, MIN_STRAIGHTEN_ANGLE);
			degrees = Math.max(min, Math.min(max, degrees));
		} else {
			// A free angle stays within one turn either way.
			degrees %= 360;
		}
		mDegrees = degrees;
		invalidate();
		if (mListener != null) {
			mListener.onAngleChanged(mDegrees, fromUser);
		}
	}

	/**
	 * The view's angle: the negated angle that refreshAngle was given.
	 */
	public float getAngle() {
		return -mDegrees;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Screen y grows downward, so this angle grows clockwise, in -180..180.
		double touchAngle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f,
				event.getX() - getWidth() / 2f));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchAngle = touchAngle;
			if (mListener != null) {
				mListener.onStartTrackingTouch();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// For example, from 170 to -170 the raw step is -340, which becomes +20.
			double delta = touchAngle - mLastTouchAngle;
			// The step is taken the short way round, across the -180/180 seam of atan2.
			if (delta > 180) {
				delta -= 360;
			} else if (delta < -180) {
				delta += 360;
			}
			// Updated even when refreshAngle clamps, so turning back moves the angle at once
			// instead of first unwinding the overshoot.
			mLastTouchAngle = touchAngle;
			refreshAngle((float) (mDegrees + delta), true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mDrawGrids || displayBounds.isEmpty()) {
			return;
		}
		float stepX = displayBounds.width() / GRID_CELLS;
		float stepY = displayBounds.height() / GRID_CELLS;
		// GRID_CELLS + 1 lines each way, so the outer edges of the photo are drawn too.
		for (int i = 0; i <= GRID_CELLS; i++) {
			float x = displayBounds.left + i * stepX;
			float y = displayBounds.top + i * stepY;
			canvas.drawLine(x, displayBounds.top, x, displayBounds.bottom, mGridPaint);
			canvas.drawLine(displayBounds.left, y, displayBounds.right, y, mGridPaint);
		}
	}

	/**
	 * The largest rectangle of the rect's shape, upright and centred, that stays inside the rect
	 * once the rect is turned by radians about its centre. It is given relative to the rect's own
	 * top left corner. For example, a 400x300 rect turned by 10 degrees keeps 328.9x246.7.
	 */
	public static RectF getUntranslatedStraightenCropBounds(RectF rect, float radians) {
		// Taking absolute values gives the same result for an angle and its negative, and across
		// all four quadrants.
		double sin = Math.abs(Math.sin(radians));
		double cos = Math.abs(Math.cos(radians));
		double width = rect.width();
		double height = rect.height();
		// A corner (w/2, h/2) * scale of the upright rect, turned back into the rect's frame,
		// must stay within both of its half sides.
		double scale = Math.min(width / (width * cos + height * sin),
				height / (width * sin + height * cos));
		float cropWidth = (float) (width * scale);
		float cropHeight = (float) (height * scale);
		// Offsets within the rect, not screen positions. The caller adds rect.left and rect.top
		// itself.
		float left = (float) (width - cropWidth) / 2f;
		float top = (float) (height - cropHeight) / 2f;
		return new RectF(left, top, left + cropWidth, top + cropHeight);
	}
}
