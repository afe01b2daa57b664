/*
 * Draws the outline of a blur region over a displayed photo and turns touches into blur settings
 * sent to an OnBlurParamChangedListener. Circle mode draws two circles around the centre, and
 * rectangle mode draws two pairs of parallel lines rotated by mRotation. A drag that starts inside
 * the region moves the centre, and a tap inside displayBounds moves the centre to the tap. A
 * two-finger move scales the inner radius and, in rectangle mode, rotates the band. Positions and
 * radii sent to the listener are in photo pixels, from view pixels times getRatio.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import zte.com.cn.photoeditor.utils.Utils;

/*
 * Blur effect view.
 */
public class BlurView extends EditView {

    public static final int CIRCLE_MODE = 1;
    public static final int RECTANGLE_MODE = 2;
    /**
     * Lower bound for the inner radius after a pinch, and its starting value when the radius is
     * zero.
     */
    private static final int MIN_RADIUS = 5;

    private OnBlurParamChangedListener mBlurListener;
    /**
     * Centre in view pixels, not photo pixels.
     */
    private int mCenterX;
    private int mCenterY;
    private float mRadiusIn = 0;
    private float mRadiusOut = 0;
    /**
     * Lets onSizeChanged centre the region only once, so later size changes keep a centre the user
     * moved.
     */
    private boolean mIsCentered = false;
    /**
     * Gap between the inner and outer borders; it also widens the touch area of the region by the
     * same amount.
     */
    private float mInterval = 0f;
    private boolean mIsDrag = false;
    private Paint mPaint = new Paint();
    private int mMode;
    /**
     * Half the length of each rectangle line: twice the display diagonal, so rotated lines still
     * cross the whole display from any centre.
     */
    private int mRectMaxWidth;
    /**
     * Degrees, applied clockwise around the centre and kept within -360 to 360 by the modulo.
     */
    private float mRotation;
    private GestureDetector mGestureDetector;

    /**
     * Last positions of the first two pointers; -1 means there is no baseline yet, so the next
     * move only records positions.
     */
    private float mLastMutilTouchX1;
    private float mLastMutilTouchY1;
    private float mLastMutilTouchX2;
    private float mLastMutilTouchY2;
    private boolean mIsMultiTouchEvent;


    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        int curTheme = Utils.getCurrentThemeProperties(context.getResources());
        if (Utils.getField_Theme_ZTE_Light() == curTheme) {
            mPaint.setColor(0xFF62A800);
        } else {
            mPaint.setColor(Color.argb(0xFE, 0x00, 0xC4, 0xC4));
        }
        mPaint.setStyle(Paint.Style.STROKE);
        // Each outline is drawn with a small pink shadow offset by one pixel.
        mPaint.setShadowLayer(2f, 1f, 1f, 0xFFDE2C8C);
        mPaint.setStrokeWidth(2);
        mPaint.setDither(true);
        mMode = CIRCLE_MODE;

        mGestureDetector = new GestureDetector(context, new MyGuestureListener());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw border after display
        canvas.clipRect(displayBounds);
        if (mMode == CIRCLE_MODE) {
            canvas.drawCircle(mCenterX, mCenterY, mRadiusIn, mPaint);
            canvas.drawCircle(mCenterX, mCenterY, mRadiusOut, mPaint);
        } else if (mMode == RECTANGLE_MODE) {

            // save and restore limit the rotation to these four lines.
            canvas.save();
            // inner rect border
            canvas.rotate(mRotation, mCenterX, mCenterY);
            canvas.drawLine(mCenterX - mRectMaxWidth, mCenterY - mRadiusIn, mCenterX + mRectMaxWidth,
                    mCenterY - mRadiusIn, mPaint);
            canvas.drawLine(mCenterX - mRectMaxWidth, mCenterY + mRadiusIn, mCenterX + mRectMaxWidth,
                    mCenterY + mRadiusIn, mPaint);
            // outer rect border
            canvas.drawLine(mCenterX - mRectMaxWidth, mCenterY - mRadiusOut, mCenterX + mRectMaxWidth,
                    mCenterY - mRadiusOut, mPaint);
            canvas.drawLine(mCenterX - mRectMaxWidth, mCenterY + mRadiusOut, mCenterX + mRectMaxWidth,
                    mCenterY + mRadiusOut, mPaint);
            canvas.restore();
        }
    }

    public void setOnBlurParamChangedListener(OnBlurParamChangedListener l) {
        mBlurListener = l;
    }

    /**
     * In circle mode the check compares squared distances, so no square root is needed. The hit
     * area reaches the outer border at inner radius plus interval. Example: centre (100,100),
     * inner 50, interval 20; a touch at (160,100) gives 3600 < 4900, so it is inside. In rectangle
     * mode the touch is rotated back by -mRotation around the centre, and only y is tested because
     * the band runs the full line length in x.
     */
    private boolean isTouchInBlurArea(float x, float y) {
        if (mMode == CIRCLE_MODE) {
            float distance = (x - mCenterX) * (x - mCenterX) + (y - mCenterY) * (y - mCenterY);
            return distance < (mRadiusIn + mInterval) * (mRadiusIn + mInterval);
        } else {
            float[] points = new float[2];
            points[0] = x;
            points[1] = y;

            Matrix matrix = new Matrix();
            matrix.preRotate(-mRotation, mCenterX, mCenterY);
            matrix.mapPoints(points);

            if (
                    points[1] > (mCenterY - mRadiusIn - mInterval)
                            && points[1] < mCenterY + mRadiusIn + mInterval) {
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking with ACTION_MASK drops the pointer index bits, so a second finger shows up as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP instead of a bare code.
        int action = MotionEvent.ACTION_MASK & event.getAction();
        // Only a press inside the region starts a drag. A press elsewhere is still consumed, so
        // the gesture detector can see a tap.
        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            if (isTouchInBlurArea(x, y)) {
                mIsDrag = true;
            }
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
            mIsMultiTouchEvent = false;
            mIsDrag = false;
            mLastMutilTouchX1 = -1;
            mLastMutilTouchY1 = -1;
            mLastMutilTouchX2 = -1;
            mLastMutilTouchY2 = -1;
            if (mBlurListener != null) {
                mBlurListener.onTouchEnded();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            mIsMultiTouchEvent = false;
            mIsDrag = false;
            mLastMutilTouchX1 = -1;
            mLastMutilTouchY1 = -1;
            mLastMutilTouchX2 = -1;
            mLastMutilTouchY2 = -1;
            if (mBlurListener != null) {
                mBlurListener.onTouchEnded();
            }

        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger switches to pinching and cancels any drag in progress.
            mIsMultiTouchEvent = true;
            mIsDrag = false;
            mLastMutilTouchX1 = -1;
            mLastMutilTouchY1 = -1;
            mLastMutilTouchX2 = -1;
            mLastMutilTouchY2 = -1;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // This branch returns early, so these moves skip the gesture detector and the final
            // invalidate. It invalidates only when it applies a change.
            if (mIsMultiTouchEvent) {
                int cnt = event.getPointerCount();
                if (cnt >= 2) {
                    // The first move after a second finger goes down only records the baseline.
                    if (mLastMutilTouchX1 < 0 || mLastMutilTouchY1 < 0 || mLastMutilTouchX2 < 0
                            || mLastMutilTouchY2 < 0) {
                        mLastMutilTouchX1 = event.getX(0);
                        mLastMutilTouchY1 = event.getY(0);
                        mLastMutilTouchX2 = event.getX(1);
                        mLastMutilTouchY2 = event.getY(1);
                        return true;
                    }
                    float touchX1 = event.getX(0);
                    float touchY1 = event.getY(0);
                    float touchX2 = event.getX(1);
                    float touchY2 = event.getY(1);
                    // Rotation is the angle between the old and new lines through the two fingers.
                    float rotation = getRotation(mLastMutilTouchX1, mLastMutilTouchY1,
                            mLastMutilTouchX2, mLastMutilTouchY2, touchX1, touchY1, touchX2, touchY2);
                    float preDis = (float) Math.sqrt(Math.pow(mLastMutilTouchX2 - mLastMutilTouchX1, 2)
                            + Math.pow(mLastMutilTouchY2 - mLastMutilTouchY1, 2));
                    float curDis = (float) Math.sqrt(Math.pow(touchX2 - touchX1, 2) + Math.pow(touchY2 - touchY1, 2));
                    if (mMode == RECTANGLE_MODE) {
                        mRotation = (mRotation + rotation) % 360;
                        if (mBlurListener != null) {
                            mBlurListener.onRotationChanged(mRotation);
                        }
                    }

                    // Example: fingers 100 pixels apart move to 120, so scale is 1.2 and an inner
                    // radius of 50 becomes 60.
                    float scale = curDis / preDis;
                    // A zero radius could never grow by scaling, so it starts from MIN_RADIUS.
                    if (mRadiusIn == 0) {
                        mRadiusIn = MIN_RADIUS;
                    }
                    mRadiusIn *= scale;
                    if (mRadiusIn < MIN_RADIUS) {
                        mRadiusIn = MIN_RADIUS;
                    }
                    mRadiusOut = mRadiusIn + mInterval;

                    if (mBlurListener != null) {
                        // Example: with a ratio of 2, a view radius of 60 is reported as 120 photo
                        // pixels.
                        float photoRadius = mRadiusIn * getRatio();
                        mBlurListener.onInnerRadiusChanged(photoRadius);
                    }
                    mLastMutilTouchX1 = touchX1;
                    mLastMutilTouchY1 = touchY1;
                    mLastMutilTouchX2 = touchX2;
                    mLastMutilTouchY2 = touchY2;
                    invalidate();
                }
                return true;
            }

            // The centre jumps to the finger rather than keeping the offset from the press.
            // Example: displayBounds left 40 and top 100, touch (240,300), ratio 2 gives display
            // (200,200) and photo (400,400).
            if (mIsDrag) {
                mCenterX = (int) event.getX();
                mCenterY = (int) event.getY();
                float displayTop = displayBounds.top;
                float displayLeft = displayBounds.left;
                float displayX = mCenterX - displayLeft;
                float displayY = mCenterY - displayTop;
                float photoX = displayX * getRatio();
                float photoY = displayY * getRatio();
                if (mBlurListener != null) {
                    mBlurListener.onCenterChange((int) photoX, (int) photoY);
                }
            }
        }
        // The gesture detector gets every event not consumed by the pinch branch, which is how
        // taps reach onSingleTapUp.
        mGestureDetector.onTouchEvent(event);
        this.invalidate();
        return true;
    }

    /**
     * get the max display radius;
     */
    public int getMaxDisplayRadius() {
        // Half the diagonal of displayBounds: 300 by 400 gives a diagonal of 500 and a radius of
        // 250. The integer cast comes before the halving, so the result is rounded down.
        float width = displayBounds.width();
        float height = displayBounds.height();
        // have to devide 2.
        return (int) Math.sqrt(width * width + height * height) / 2;
    }

    public int getMaxPhotoRadius() {
        // Same half-diagonal, measured on the photo size instead of the display size.
        float width = getPhotoWidth();
        float height = getPhotoHeight();
        // have to devide 2.
        return (int) Math.sqrt(width * width + height * height) / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!mIsCentered) {
            // The centre is placed once. mRectMaxWidth is recomputed on every size change; 300 by
            // 400 gives 1000.
            mCenterX = (int) (displayBounds.left + displayBounds.width() / 2);
            mCenterY = (int) (displayBounds.top + displayBounds.height() / 2);
            mIsCentered = true;
        }

        float width = displayBounds.width();
        float height = displayBounds.height();

        mRectMaxWidth = (int) Math.sqrt(width * width + height * height) * 2;
        invalidate();

    }

    public PointF getCenter() {
        // Returns the middle of the photo in photo pixels, not the current blur centre. Example:
        // 800 by 600 gives (400,300).
        PointF p = new PointF();
        p.x = (float) (getPhotoWidth()) / 2;
        p.y = (float) (getPhotoHeight()) / 2;
        return p;
    }

    /**
     * Positions and the inner radius arrive in photo pixels and rotation in degrees. onTouchEnded
     * follows the end of each gesture and each tap that moves the centre.
     */
    public static abstract interface OnBlurParamChangedListener {
        void onCenterChange(int x, int y);

        void onInnerRadiusChanged(float innerRadius);

        void onTouchEnded();

        void onRotationChanged(float rotation);
    }

    /**
     * Only onSingleTapUp changes anything. onTouchEvent ignores the values these methods return.
     */
    class MyGuestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps outside the displayed photo are ignored. The tap position is converted to photo
            // pixels the same way as a drag.
            if (displayBounds != null && displayBounds.contains(e.getX(), e.getY())) {
                mCenterX = (int) e.getX();
                mCenterY = (int) e.getY();
                float displayTop = displayBounds.top;
                float displayLeft = displayBounds.left;
                float displayX = mCenterX - displayLeft;
                float displayY = mCenterY - displayTop;
                float photoX = displayX * getRatio();
                float photoY = displayY * getRatio();
                if (mBlurListener != null) {
                    mBlurListener.onCenterChange((int) photoX, (int) photoY);
                    // onTouchEvent reported the touch end before this tap moved the centre, so
                    // the blur is applied again at the new centre.
                    mBlurListener.onTouchEnded();
                }
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Caculate the roration angle according to the two line's point.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param x3
     * @param y3
     * @param x4
     * @param y4
     * @return the rotation angle in degrees
     */
    private static float getRotation(float x1, float y1, float x2, float y2, float x3, float y3,
            float x4, float y4) {
        // Each line's slope is turned into a difference of angles through tan(A-B) = (tanA - tanB)
        // / (1 + tanA tanB), then negated and converted to degrees. If either line is vertical the
        // result is 0, and perpendicular lines give 90. Example: a horizontal line that becomes a
        // 45 degree diagonal gives tanA 0 and tanB 1, so atan(-1) is -45 and the result is 45.
        float result = 0;
        if (x2 != x1 && x4 != x3) {
            float tanA = (y2 - y1) / (x2 - x1);
            float tanB = (y4 - y3) / (x4 - x3);

            if (tanA * tanB + 1 == 0) {
                result = 90;
            } else {
                float radians = (float) Math.atan((tanA - tanB) / (tanA * tanB + 1));
                result = (float) Math.toDegrees(-radians);
            }
        }
        return result;
    }

    public void setMode(int mode) {
        // Any value other than the two mode constants is ignored.
        if (mode == CIRCLE_MODE || mode == RECTANGLE_MODE) {
            mMode = mode;
            invalidate();
        }
    }

    public void setInterval(float interval) {
        // Keeps the outer border at inner radius plus interval and widens the touch area.
        mInterval = interval;
        mRadiusOut = mRadiusIn + mInterval;
        invalidate();
    }

    public float getRatio() {
        float displayWidth = displayBounds.width();
        // Before displayBounds has a width, the ratio becomes the photo width divided by 1 instead
        // of a division by zero. Example: a photo 1200 wide shown 600 wide gives 2.
        if (displayWidth == 0) {
            displayWidth = 1;
        }
        return getPhotoWidth() / displayWidth;
    }

    public void setInnerRadius(float radius) {
        // The radius is in view pixels and is not clamped to MIN_RADIUS here.
        mRadiusIn = radius;
        mRadiusOut = mRadiusIn + mInterval;
        invalidate();
    }

}
