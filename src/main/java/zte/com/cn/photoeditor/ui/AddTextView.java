/*
 * Shows a piece of text, optionally drawn inside a bubble, over the display area kept by EditView,
 * and lets the user move, scale and rotate it. setText, setBubble, setColor and setAlpha rebuild
 * the text bitmap through BitmapUtils from the shared paint, padding and bubble. onDraw places
 * that bitmap using the center, scale and rotation fields. Touches pick between dragging the
 * corner handle (scale and rotate about the center), dragging the body (move) and a two-finger
 * pinch and twist. A single tap asks the listener for new input.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.Bubble;
import zte.com.cn.photoeditor.utils.DecodeUtils;

public class AddTextView extends EditView {	
    /**
     * Only single taps are acted on; every other callback returns false or does nothing.
     */
    class MyGestureListener implements GestureDetector.OnGestureListener {
	public boolean onDown(MotionEvent e) {
	    return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2,
		float velocityX, float velocityY) {
	    return false;
	}

	public void onLongPress(MotionEvent e) {
	    // do nothing
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
		float distanceX, float distanceY) {
	    return false;
	}

	public void onShowPress(MotionEvent e) {
	    //do nothing
	}

	/**
	 * Returns true only when a listener is set and has been asked for input.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
	    boolean ret = false;
	    if (null != mListener) {
		mListener.onRequest();
		ret = true;
	    }
	    return ret;
	}
    }
    
    public interface OnRequestInputListener {
	public void onRequest();
    }
    
    /**
     * One shared instance is handed to every BitmapUtils texture call in this class.
     */
    public static class TextPadding {
	public float mPaddingX;
	public float mPaddingY;
    }

    /**
     * 192 of 255, so the text and handle are drawn at roughly three-quarters opacity.
     */
    private int mAlpha = 192;

    private String mText;
    private Bitmap mTextBitmap;

    private Bubble mBubble;

    private TextPaint mPaint;

    // drag
    private static final int POSITION_RIGHT_BOTTOM = 0;
    private static final int POSITION_LEFT_BOTTOM = 1;
    private static final int POSITION_RIGHT_TOP = 2;
    private static final int POSITION_LEFT_TOP = 3;
    /**
     * Holds one of the POSITION_* values, which follow the corner order of the src array in
     * updateDragIconPosition (0 = +x+y, 1 = -x+y, 2 = +x-y, 3 = -x-y).
     */
    private int mDragPosition;
    private Bitmap mOperationBitmap;
    private int mOpWidth;
    private int mOpHeight;
    /**
     * Set on ACTION_DOWN; only one of the two flags is ever true, since the body test runs only
     * when the handle was missed.
     */
    private boolean mIsSelectOperation;
    private boolean mIsSelectDecoration;

    /**
     * Negative means the text has not been placed yet, so the next texture built by setText
     * centers it and resets rotation and scale.
     */
    private float mCenterX = -1;
    private float mCenterY = -1;
    private float mCurrentTouchX;
    private float mCurrentTouchY;
    private float mScale;
    private float mRotation;
    private boolean mIsMultiTouchEvent;
    /**
     * -1 in any of these four marks that no pinch baseline has been recorded for the current
     * two-finger gesture.
     */
    private float mLastMutilTouchX1;
    private float mLastMutilTouchY1;
    private float mLastMutilTouchX2;
    private float mLastMutilTouchY2;
    private GestureDetector mGestureDetector;

    // text padding
    private TextPadding mPaddings = new TextPadding();

    private Paint mBorderPaint;

    private OnRequestInputListener mListener;

    /**
     * Only stored and returned here; rendering in this class does not read it.
     */
    private int mFontSize;

    public AddTextView(Context context, AttributeSet attrs) {
	super(context, attrs);
	mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	mPaint.setStyle(Paint.Style.FILL);
	// Opaque dark red; the next line replaces the opacity with mAlpha.
	mPaint.setColor(Color.argb(0xff, 0xc0, 0x00, 0x00));
	mPaint.setAlpha(mAlpha);

	/* create operation bitmap */
	mOperationBitmap = DecodeUtils
		.decodeResource(
			"AddTextView create operation texture.",
			context.getResources(), R.drawable.single_touch);
	mOpWidth = mOperationBitmap.getWidth();
	mOpHeight = mOperationBitmap.getHeight();

	mGestureDetector = new GestureDetector(
		context,
		new MyGestureListener());

	mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	mBorderPaint.setColor(Color.WHITE);
	mBorderPaint.setStyle(Paint.Style.STROKE);
	mBorderPaint.setStrokeWidth(2);
    }

    /**
     * The stored alpha is given to the paint, and the texture is rebuilt with it, the bubble
     * texture taking precedence over plain text.
     */
    public void setAlpha(int a) {
	mAlpha = a;
	mPaint.setAlpha(mAlpha);
	// Rebuilds only when a texture exists. The bubble is reloaded first because setBubble may have
	// released it.
	if (null != mTextBitmap) {
	    if (null != mBubble) {
		if (!mBubble.isValid()) {
		    mBubble.reload(getContext());
		}
		if (isValid()) {
		    BitmapUtils.recycleSilently(
			"AddTextView setcolor release old invalid texture",
			mTextBitmap);
		}

		mTextBitmap = BitmapUtils.createTextBitmapWithFontSize(
			"AddTextView create texture with fontsize.", mBubble,
			mText, mPaint, mPaddings);
	    } else if (null != mText) {
		if (isValid()) {
		    BitmapUtils.recycleSilently(
			"AddTextView setcolor release old invalid texture.",
			mTextBitmap);
		}

		mTextBitmap = BitmapUtils.createTextBitmapWithFontSize(
			"AddTextView create texture with fontsize.", mText,
			(int) displayBounds.width(),
			(int) displayBounds.height(), mPaint, mPaddings);

	    }
	    updateDragIconPosition();
	}
	invalidate();
    }

    /**
     * The old texture is recycled before the checks, so empty text or empty bounds leave no
     * drawable texture and onDraw draws nothing.
     */
    public void setText(String text) {
	if (isValid()) {
	    BitmapUtils.recycleSilently(
		"AddTextView release invalid texture.", mTextBitmap);
	}

	mText = text;

	if (!TextUtils.isEmpty(mText) && null != displayBounds
		&& !(displayBounds.width() <= 0)
		&& !(displayBounds.height() <= 0)) {
	    /* gen new text photo */
	    if (null != mBubble) {
		if (!mBubble.isValid()) {
		    mBubble.reload(getContext());
		}

		mTextBitmap = BitmapUtils.createTextBitmap(
			"AddTextView create text photo.", mBubble,
			mText, mPaint, mPaddings);
	    } else {
		mTextBitmap = BitmapUtils.createTextBitmap(
			"AddTextView create text photo.", mText,
			(int) displayBounds.width(),
			(int) displayBounds.height(), mPaint, mPaddings);

	    }

	    /* change data for new created bitmap */
	    if (mCenterX < 0 || mCenterY < 0) {
		mCenterX = displayBounds.left + displayBounds.width() / 2;
		mCenterY = displayBounds.top + displayBounds.height() / 2;
		mRotation = 0.0f;
		mScale = Math.min(displayBounds.width()
			/ mTextBitmap.getWidth(),
			displayBounds.height()
				/ mTextBitmap.getHeight());
		mScale *= 0.5f;
	    }

	    updateDragIconPosition();
	    invalidate();
	}
    }

    /**
     * Keep with bubble
     */
    public void setBubble(Bubble bubble) {
	// With empty text the call is ignored entirely, and the new bubble is not even stored.
	if (!TextUtils.isEmpty(mText)) {
	    if (null != mBubble && mBubble.isValid()) {
		mBubble.release();
	    }

	    mBubble = bubble;

	    if (null == mBubble) {
		// A null bubble falls back to setText, which builds a plain texture from the display size.
		setText(mText);
	    } else {
		if (!mBubble.isValid()) {
		    mBubble.reload(getContext());
		}
		if (isValid()) {
		    BitmapUtils.recycleSilently(
			"AddTextView release old texture.", mTextBitmap);
		}

		mTextBitmap = BitmapUtils.createTextBitmap(
			"AddTextView create  text texture.", bubble,
			mText, mPaint, mPaddings);

		updateDragIconPosition();
		invalidate();
	    }
	}
    }

    public boolean isValid() {
	return null != mTextBitmap && !mTextBitmap.isRecycled();
    }

    /**
     * Works like setAlpha: it rebuilds only an existing texture, bubble first and plain text
     * otherwise, using the WithFontSize variants rather than the createTextBitmap calls used by
     * setText.
     */
    public void setColor(int color) {
	mPaint.setColor(color);
	/* check if need to update the bitmap immediatley */
	if (null != mTextBitmap) {
	    if (null != mBubble) {
		if (!mBubble.isValid()) {
		    mBubble.reload(getContext());
		}
		if (isValid()) {
		    BitmapUtils.recycleSilently(
			"AddTextView setcolor release old invalid texture",
			mTextBitmap);
		}
		mTextBitmap = BitmapUtils.createTextBitmapWithFontSize(
			"AddTextView create texture with fontsize.", mBubble,
			mText, mPaint, mPaddings);
		updateDragIconPosition();
		invalidate();
	    } else if (null != mText) {
		if (isValid()) {
		    BitmapUtils.recycleSilently(
			"AddTextView setcolor release old invalid texture.",
			mTextBitmap);
		}
		mTextBitmap = BitmapUtils.createTextBitmapWithFontSize(
			"AddTextView create texture with fontsize.", mText,
			(int) displayBounds.width(),
			(int) displayBounds.height(), mPaint, mPaddings);
		updateDragIconPosition();
		invalidate();
	    }
	}
    }
    
    public void setFontSize(int size) {
	mFontSize = size;
    }
    
    public int getFontSize() {
	return mFontSize;
    }

    /**
     * Maps the four corners of the scaled, rotated text into view coordinates. It picks the first
     * corner, in POSITION_* order, whose handle lies inside displayBounds with a half-handle
     * margin. If none fits, it keeps right-bottom. Example: a 48 px handle needs the corner more
     * than 24 px from every edge.
     */
    private void updateDragIconPosition() {
	if (null == mTextBitmap || mTextBitmap.isRecycled()
		|| null == displayBounds || displayBounds.width() <= 0
		|| displayBounds.height() <= 0) {
	    return;
	}

	int width = mTextBitmap.getWidth();
	int height = mTextBitmap.getHeight();

	Matrix matrix = new Matrix();
	float[] src = new float[8];
	float[] dst = new float[8];
	src[0] = width * mScale / 2;
	src[1] = height * mScale / 2;
	src[2] = -width * mScale / 2;
	src[3] = height * mScale / 2;
	src[4] = width * mScale / 2;
	src[5] = -height * mScale / 2;
	src[6] = -width * mScale / 2;
	src[7] = -height * mScale / 2;
	// Rotate about the origin (the text center), then move to mCenterX/mCenterY. This is the same
	// transform onDraw builds with translate and rotate.
	matrix.setRotate(mRotation);
	matrix.postTranslate(mCenterX, mCenterY);
	matrix.mapPoints(dst, src);

	mDragPosition = POSITION_RIGHT_BOTTOM;
	for (int i = 0; i <= 3; i++) {
	    if (dst[2 * i] > displayBounds.left + mOpWidth / 2
		    && dst[2 * i] < displayBounds.right - mOpWidth / 2
		    && dst[2 * i + 1] > displayBounds.top + mOpHeight / 2
		    && dst[2 * i + 1] < displayBounds.bottom - mOpHeight
			    / 2) {
		mDragPosition = i;
		return;
	    }
	}
    }

    /**
     * Draws the bitmap stretched to width*mScale by height*mScale and centered on the origin after
     * translating and rotating. It then draws a white border and the handle, offset by half its
     * size so it centers on the chosen corner. The handle also uses mPaint, so it takes the text
     * alpha.
     */
    protected void onDraw(Canvas canvas) {
	if (null == mTextBitmap || mTextBitmap.isRecycled()) {
	    return;
	}

	// Keeps the text and handle from spilling outside the image area.
	canvas.clipRect(displayBounds);
	int width = mTextBitmap.getWidth();
	int height = mTextBitmap.getHeight();

	canvas.save();
	canvas.translate(mCenterX, mCenterY);
	canvas.rotate(mRotation, 0, 0);
	canvas.drawBitmap(
		mTextBitmap,
		new Rect(0, 0, width, height),
		new RectF(-width * mScale / 2, -height * mScale / 2, width
			* mScale / 2, height * mScale / 2), mPaint);
	canvas.drawRect(new RectF(-width * mScale / 2, -height * mScale / 2,
		width * mScale / 2, height * mScale / 2), mBorderPaint);

	if (null != mOperationBitmap && !mOperationBitmap.isRecycled()) {
	    float dragX = 0;
	    float dragY = 0;
	    switch (mDragPosition) {
	    case POSITION_RIGHT_BOTTOM:
		dragX = width * mScale / 2 - mOpWidth / 2;
		dragY = height * mScale / 2 - mOpHeight / 2;
		break;
	    case POSITION_LEFT_BOTTOM:
		dragX = -width * mScale / 2 - mOpWidth / 2;
		dragY = height * mScale / 2 - mOpHeight / 2;
		break;
	    case POSITION_LEFT_TOP:
		dragX = -width * mScale / 2 - mOpWidth / 2;
		dragY = -height * mScale / 2 - mOpHeight / 2;
		break;
	    case POSITION_RIGHT_TOP:
		dragX = width * mScale / 2 - mOpWidth / 2;
		dragY = -height * mScale / 2 - mOpHeight / 2;
		break;
	    default:
		break;
	    }

	    canvas.drawBitmap(mOperationBitmap, dragX, dragY, mPaint);
	}
	canvas.restore();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	super.onSizeChanged(w, h, oldw, oldh);
	// Rebuilds the texture, since the plain texture is sized from displayBounds.
	if (null != mText) {
	    setText(mText);
	}
    }

    /**
     * Maps the current handle corner into view coordinates with the same rotate-then-translate
     * transform. A touch selects the handle when it falls within a circle of radius mOpWidth/2;
     * e.g. a 48 px handle gives a squared limit of 576.
     */
    private void checkOperation(float x, float y) {
	if (null == mTextBitmap) {
	    return;
	}

	int width = mTextBitmap.getWidth();
	int height = mTextBitmap.getHeight();

	float[] points = new float[2];
	float[] dst = new float[2];
	Matrix matrix = new Matrix();
	matrix.setRotate(mRotation);
	matrix.postTranslate(mCenterX, mCenterY);
	switch (mDragPosition) {
	case POSITION_RIGHT_BOTTOM:
	    points[0] = width * mScale / 2;
	    points[1] = height * mScale / 2;
	    break;
	case POSITION_LEFT_BOTTOM:
	    points[0] = -width * mScale / 2;
	    points[1] = height * mScale / 2;
	    break;
	case POSITION_RIGHT_TOP:
	    points[0] = width * mScale / 2;
	    points[1] = -height * mScale / 2;
	    break;
	case POSITION_LEFT_TOP:
	    points[0] = -width * mScale / 2;
	    points[1] = -height * mScale / 2;
	    break;
	default:
	    break;
	}

	matrix.mapPoints(dst, points);
	float dis = (x - dst[0]) * (x - dst[0]) + (y - dst[1]) * (y - dst[1]);
	if (dis <= mOpWidth * mOpWidth / 4) {
	    mIsSelectOperation = true;
	}
    }

    /**
     * Undoes the placement transform: it subtracts the center, then rotates by -mRotation. This
     * turns the touch into the text's unrotated frame, where the test is a plain comparison
     * against half the scaled width and height.
     */
    private void checkSelection(float x, float y) {
	if (null == mTextBitmap) {
	    return;
	}

	int width = mTextBitmap.getWidth();
	int height = mTextBitmap.getHeight();

	Matrix matrix = new Matrix();
	float[] points = new float[] { x, y };

	float leftBorder = -width * mScale / 2;
	float rightBorder = width * mScale / 2;
	float topBorder = -height * mScale / 2;
	float bottomBorder = height * mScale / 2;

	matrix.reset();
	points[0] -= mCenterX;
	points[1] -= mCenterY;

	matrix.reset();
	matrix.postRotate(-mRotation);
	matrix.mapPoints(points);

	if (points[0] > leftBorder && points[0] < rightBorder
		&& points[1] > topBorder && points[1] < bottomBorder) {
	    mIsSelectDecoration = true;
	}
	points[0] = x;
	points[1] = y;
    }

    public boolean onTouchEvent(MotionEvent event) {
	// Events outside displayBounds are consumed without changing any state or reaching the gesture
	// detector.
	if (event.getY() < displayBounds.top
		|| event.getY() > displayBounds.bottom
		|| event.getX() > displayBounds.right
		|| event.getX() < displayBounds.left) {
	    return true;
	}
	switch (event.getActionMasked()) {
	case MotionEvent.ACTION_DOWN:
	    mIsMultiTouchEvent = false;
	    mIsSelectDecoration = false;
	    mIsSelectOperation = false;

	    mCurrentTouchX = event.getX();
	    mCurrentTouchY = event.getY();

	    // The handle is tested before the body, so a touch on the handle scales and rotates
	    // instead of moving.
	    checkOperation(mCurrentTouchX, mCurrentTouchY);
	    if (!mIsSelectOperation) {
		checkSelection(mCurrentTouchX, mCurrentTouchY);
	    }
	    break;
	case MotionEvent.ACTION_UP:
	case MotionEvent.ACTION_CANCEL:
	    mIsMultiTouchEvent = false;
	    mIsSelectDecoration = false;
	    mIsSelectOperation = false;

	    // The handle corner is re-chosen only here and after texture or bounds changes, so it
	    // stays put while a drag is in progress.
	    updateDragIconPosition();
	    break;
	case MotionEvent.ACTION_POINTER_DOWN:
	    mIsMultiTouchEvent = true;
	    mIsSelectDecoration = false;
	    mIsSelectOperation = false;

	    // Clearing the baselines makes the first two-finger move record positions, so scale and
	    // rotation do not jump.
	    mLastMutilTouchX1 = -1;
	    mLastMutilTouchX2 = -1;
	    mLastMutilTouchY1 = -1;
	    mLastMutilTouchY2 = -1;
	    break;
	case MotionEvent.ACTION_POINTER_UP:
	    mIsMultiTouchEvent = false;
	    mIsSelectDecoration = false;
	    mIsSelectOperation = false;

	    mLastMutilTouchX1 = -1;
	    mLastMutilTouchX2 = -1;
	    mLastMutilTouchY1 = -1;
	    mLastMutilTouchY2 = -1;
	    break;
	case MotionEvent.ACTION_MOVE:
	    if (!mIsMultiTouchEvent) {
		if (mIsSelectOperation) {
		    editTextBitmap(event.getX(), event.getY());
		} else if (mIsSelectDecoration) {
		    moveDecoration(event.getX(), event.getY());
		}
	    } else if (event.getPointerCount() >= 2) {
		if (mLastMutilTouchX1 < 0 || mLastMutilTouchY1 < 0
			|| mLastMutilTouchX2 < 0 || mLastMutilTouchY2 < 0) {
		    mLastMutilTouchX1 = event.getX(0);
		    mLastMutilTouchY1 = event.getY(0);
		    mLastMutilTouchX2 = event.getX(1);
		    mLastMutilTouchY2 = event.getY(1);
		    break;
		}

		float xm1 = event.getX(0);
		float ym1 = event.getY(0);
		float xm2 = event.getX(1);
		float ym2 = event.getY(1);
		// Rotation comes from the change in angle of the line through the two fingers, and scale
		// from the ratio of their distances. Example: fingers 100 px apart moving to 150 px
		// multiply mScale by 1.5.
		float dRotation = getRotation(mLastMutilTouchX1,
			mLastMutilTouchY1, mLastMutilTouchX2,
			mLastMutilTouchY2, xm1, ym1, xm2, ym2);
		float preDis = (float) Math.sqrt(Math.pow(mLastMutilTouchX2
			- mLastMutilTouchX1, 2)
			+ Math.pow(mLastMutilTouchY2 - mLastMutilTouchY1, 2));
		float curDis = (float) Math.sqrt(Math.pow(xm2 - xm1, 2)
			+ Math.pow(ym2 - ym1, 2));
		mRotation += dRotation;
		// Java's % keeps the sign, so the angle stays within (-360, 360).
		mRotation %= 360;
		float scale = curDis / preDis;
		mScale *= scale;
		mLastMutilTouchX1 = xm1;
		mLastMutilTouchY1 = ym1;
		mLastMutilTouchX2 = xm2;
		mLastMutilTouchY2 = ym2;
	    }
	    break;
	default:
	}

	invalidate();
	// Runs after the view's own handling so that a single tap reaches mListener through
	// MyGestureListener.
	mGestureDetector.onTouchEvent(event);
	return true;
    }

    /**
     * Scales by how much farther from the center the finger now is, and rotates by the angle it
     * swept about the center. Example: moving from 100 px to 120 px away multiplies mScale by 1.2.
     * A zero starting distance is nudged to avoid dividing by zero.
     */
    private void editTextBitmap(float x, float y) {
	float preDis = (float) Math.sqrt(Math.pow(
		mCurrentTouchX - mCenterX, 2)
		+ Math.pow(mCurrentTouchY - mCenterY, 2));
	float curDis = (float) Math
		.sqrt(Math.pow(x - mCenterX, 2)
			+ Math.pow(y - mCenterY, 2));
	if (preDis == 0) {
	    preDis = 0.0000001f;
	}
	float scale = curDis / preDis;
	mScale *= scale;

	float rotation = getRotation(mCenterX, mCenterY, mCurrentTouchX,
		mCurrentTouchY, x, y);
	mRotation += rotation;

	mCurrentTouchX = x;
	mCurrentTouchY = y;
    }

    /**
     * Moves the center by the finger's delta and then clamps the center to displayBounds. Only the
     * center is kept inside; the rest of the text may extend past the edge and is clipped in
     * onDraw.
     */
    private void moveDecoration(float x, float y) {
	float dx = x - mCurrentTouchX;
	float dy = y - mCurrentTouchY;

	mCenterX += dx;
	mCenterY += dy;
	if (mCenterX > displayBounds.right) {
	    mCenterX = displayBounds.right;
	} else if (mCenterX < displayBounds.left) {
	    mCenterX = displayBounds.left;
	}

	if (mCenterY > displayBounds.bottom) {
	    mCenterY = displayBounds.bottom;
	} else if (mCenterY < displayBounds.top) {
	    mCenterY = displayBounds.top;
	}

	mCurrentTouchX = x;
	mCurrentTouchY = y;
    }

    /**
     * Angle in degrees between the lines from (x1,y1) to (x2,y2) and from (x1,y1) to (x3,y3),
     * using tan = (k1-k2)/(1+k1*k2) with the sign flipped. Example: k1 = 0 and k2 = 1 gives
     * atan(-1) = -45°, returned as 45. A vertical line yields 0, perpendicular lines yield 90, and
     * because slopes describe lines rather than directions, a half turn reads as 0.
     */
    private static float getRotation(float x1, float y1, float x2, float y2,
	    float x3, float y3) {
	float dRotation = 0;
	if (x2 == x1 || x3 == x1) {
	    return dRotation;
	}
	float k1 = (y2 - y1) / (x2 - x1);
	float k2 = (y3 - y1) / (x3 - x1);
	if (k1 * k2 + 1 == 0) {
	    dRotation = 90;
	} else {
	    double radians = Math.atan((k1 - k2) / (k1 * k2 + 1));
	    dRotation = (float) Math.toDegrees(-radians);
	}
	return dRotation;
    }

    /**
     * Same slope formula as the three-point version, applied to the line through the previous
     * finger pair and the line through the current pair.
     */
    private static float getRotation(float prev1X, float prev1Y,
	    float prev2X, float prev2Y, float cur1X, float cur1Y,
	    float cur2X, float cur2Y) {
	float dRotation = 0;
	if (prev2X == prev1X || cur2X == cur1X) {
	    return dRotation;
	}
	float k1 = (prev2Y - prev1Y) / (prev2X - prev1X);
	float k2 = (cur2Y - cur1Y) / (cur2X - cur1X);
	if (k1 * k2 + 1 == 0) {
	    dRotation = 90;
	} else {
	    double radians = Math.atan((k1 - k2) / (k1 * k2 + 1));
	    dRotation = (float) Math.toDegrees(-radians);
	}
	return dRotation;
    }

    /**
     * Recycles the handle and text bitmaps; the bubble is not released here.
     */
    public void release() {
	if (null != mOperationBitmap && !mOperationBitmap.isRecycled()) {
	    BitmapUtils.recycleSilently(
		"AddTextView release operation texture.",
		mOperationBitmap);
	}
	if (null != mTextBitmap && !mTextBitmap.isRecycled()) {
	    BitmapUtils.recycleSilently(
		"AddTextView release texture", mTextBitmap);
	}
    }

    /**
     * Together with the center, rotation and scale getters, this exposes everything onDraw uses to
     * place the text, so a caller can reproduce the placement.
     */
    public Bitmap getTextBitmap() {
	return mTextBitmap;
    }

    public float getTextRotation() {
	return mRotation;
    }

    public float getCenterX() {
	return mCenterX;
    }

    public float getCenterY() {
	return mCenterY;
    }

    public RectF getDisplayBounds() {
	return displayBounds;
    }

    public float getScale() {
	return mScale;
    }

    public void setRequestInputListener(OnRequestInputListener l) {
	mListener = l;
    }

    public String getAddedText() {
	return mText;
    }

    /**
     * The handle corner depends on the bounds, so it is re-chosen whenever they are refreshed.
     */
    protected void refreshDisplayBounds() {
	super.refreshDisplayBounds();
	updateDragIconPosition();
    }
}
