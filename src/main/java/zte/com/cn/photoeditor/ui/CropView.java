/*
 * Lets the user pick a crop rectangle over an image area by dragging a gridded box or one of its
 * four corner handles. The box is held as a center point plus half-width and half-height.
 * onSizeChanged seeds it from the inherited displayBounds and setRatio resets it there; onDraw,
 * the hit tests and getCropRect all derive the edges from those four floats. A touch goes from
 * onTouchEvent to setActionDown, which picks move or corner-scale mode through the hit tests, then
 * to setActionMove, which applies the delta from the previous point, and finally to setActionUp,
 * which clears the mode. Choosing an aspect ratio makes corner drags change both axes together.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import zte.com.cn.photoeditor.R;

public class CropView extends EditView{

    private static final int TYPE_CIRCLE = 1;
    private static final int TYPE_RECTANGLE = 2;
    private static final int TYPE_ROUND_RECTANGEL = 3;
    /**
     * Selects the shape. Only the rectangle branch has drawing, hit-test and scaling code, and
     * this class never reassigns the field.
     */
    private int mType = TYPE_RECTANGLE;

    /**
     * Lower bound in pixels for each half-size. onSizeChanged floors the radii at it, and every
     * guard in scale keeps the half-size above it.
     */
    private static final int MIN_SIZE = 30;
    /**
     * Width divided by height of displayBounds, captured in onSizeChanged and returned by getRatio
     * for RATIO_ORIGIN.
     */
    private float mOriginRatio;
    public static final int RATIO_NONE = 1;
    public static final int RATIO_ORIGIN = 2;
    public static final int RATIO_1_1 = 3;
    public static final int RATIO_3_2 = 4;
    public static final int RATIO_2_3 = 5;
    public static final int RATIO_4_3 = 6;
    public static final int RATIO_3_4 = 7;
    public static final int RATIO_16_9 = 8;
    public static final int RATIO_9_16 = 9;
    /**
     * With RATIO_NONE, corner drags change x and y independently; any other value locks the box to
     * getRatio().
     */
    private int mRatioType = RATIO_NONE;
    private Paint mPaint;
    private int mIndicatorSize;
    /**
     * The box edges are always center ± radius, so moving shifts only the center and scaling
     * changes both center and radius.
     */
    private float mCenterX;
    private float mCenterY;
    private float mRadiusX;
    private float mRadiusY;
    /**
     * The previous touch point; each move event applies only the difference from it.
     */
    private float mCurrentEventX;
    private float mCurrentEventY;
    /**
     * Mode of the current gesture. It is set on down or on the first move and cleared only by
     * setActionUp.
     */
    private boolean mTouchToScale;
    private boolean mTouchToMove;

    /**
     * Extra slop added to the handle radius so a corner can be grabbed without hitting the small
     * drawn circle exactly.
     */
    private static final int PLUS_TOUCH_RADIUS = 30;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setStrokeWidth(2);
        // Serves as the radius of the drawn corner circles and as the base of the corner hit
        // radius.
        mIndicatorSize = context.getResources().getDimensionPixelSize(R.dimen.crop_indicator_size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resets the box to cover the whole image area; nothing is done while the bounds are not
        // yet known.
        if (displayBounds != null) {
            float left = displayBounds.left;
            float top = displayBounds.top;
            float width = displayBounds.width();
            float height = displayBounds.height();
            mOriginRatio = width / height;
            mCenterX = width / 2.0f + left;
            mCenterY = height / 2.0f + top;
            mRadiusX = width / 2.0f;
            mRadiusY = height / 2.0f;
            mRadiusX = Math.max(mRadiusX, MIN_SIZE);
            mRadiusY = Math.max(mRadiusY, MIN_SIZE);
            if (mType == TYPE_RECTANGLE) {
                float ratio = getRatio();
                if(mRatioType == RATIO_NONE){

                }else{
                    // Height follows from the full width and is then clamped between MIN_SIZE and
                    // half the bounds height, with width recomputed. For example, with 800x600
                    // bounds and 9:16, radiusY = 400 / 0.5625 ≈ 711, which exceeds 300, so radiusY
                    // = 300 and radiusX = 168.75.
                    mRadiusY = mRadiusX / ratio;
                    if(mRadiusY < MIN_SIZE){
                        mRadiusY = MIN_SIZE;
                        mRadiusX = mRadiusY * ratio;
                    }else if(mRadiusY > displayBounds.height() / 2f){
                        mRadiusY = displayBounds.height() / 2f;
                        mRadiusX = mRadiusY * ratio;
                    }
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (displayBounds != null){
            if (mType == TYPE_RECTANGLE){
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.WHITE);
                // Clipping keeps the corner circles and lines from spilling past the image area.
                canvas.clipRect(displayBounds);
                int cellnum = 3;
                float left = mCenterX - mRadiusX;
                float top = mCenterY - mRadiusY;
                float ex = mRadiusX * 2 / cellnum;
                float ey = mRadiusY * 2 / cellnum;
                // Runs cellnum + 1 times, so it draws the outer border plus two inner third lines.
                // For a box 300 wide, the vertical lines fall at left, +100, +200 and +300.
                for (int i = 0; i <= cellnum; i++){
                    float x = left + i * ex;
                    float y = top + i * ey;
                    canvas.drawLine(x, top, x, top + mRadiusY * 2, mPaint);
                    canvas.drawLine(left, y, left + mRadiusX * 2, y, mPaint);
                }
                // These filled circles mark the same four corners that isTouchInScaleAnchor tests.
                canvas.drawCircle(left, top, mIndicatorSize, mPaint);
                canvas.drawCircle(left, top + mRadiusY * 2, mIndicatorSize, mPaint);
                canvas.drawCircle(left +mRadiusX * 2, top, mIndicatorSize, mPaint);
                canvas.drawCircle(left +mRadiusX * 2 , top + mRadiusY * 2, mIndicatorSize, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The outside test applies only when no gesture is active, so a drag that began inside
            // keeps working after the finger leaves the bounds. moveCenterTo and scale still keep
            // the box inside.
            if (!mTouchToMove && !mTouchToScale && (x < displayBounds.left
                || x > displayBounds.right || y < displayBounds.top || y > displayBounds.bottom)) {
                setActionUp();
                // The point is still kept as the base for the delta of a move that enters the
                // bounds.
                mCurrentEventX = x;
                mCurrentEventY = y;
                invalidate();
            } else {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        setActionDown(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setActionMove(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setActionUp();
                        break;
                    // Other masked actions, such as extra pointers, leave the mode and the last
                    // point unchanged.
                    default:
                        setNoAction();
                }
                invalidate();
            }
        // Returning true claims the whole gesture, so move and up events keep arriving here.
        return true;
    }

    public void setActionDown(float x, float y) {
        // A corner hit takes priority over the interior. A down that hits neither leaves the mode
        // unset, and setActionMove decides it later.
        deteachTouchArea(x, y);
        mCurrentEventX = x;
        mCurrentEventY = y;
    }

    public void setActionUp() {
        mTouchToScale = false;
        mTouchToMove = false;
    }

    /**
     * Each axis is checked separately, and a rejected axis does not move at all rather than being
     * clamped. The checks are strict, so edges never reach the bounds. For example, with left
     * bound 0, mCenterX 100, mRadiusX 90 and dx = -15, the left edge would be at -5, so x stays
     * put while y may still move.
     */
    private void moveCenterTo(float dx, float dy) {
        if ((mCenterX + dx - mRadiusX > displayBounds.left)
            && (mCenterX + dx + mRadiusX < displayBounds.right)) {
            mCenterX = mCenterX + dx;
        }
        if ((mCenterY + dy - mRadiusY > displayBounds.top)
            && (mCenterY + dy + mRadiusY < displayBounds.bottom)) {
            mCenterY = mCenterY + dy;
        }
    }

    /**
     * Drags one corner while the opposite corner stays fixed: the center and the half-size each
     * move by half the delta. For example, dragging the right-bottom corner by dx = 20 moves
     * mCenterX by 10 and grows mRadiusX by 10, so the left edge stays where it was.
     */
    private void scale(float dix, float diy) {
        if(mTouchedPoint == POINT_RIGHT_BOTTOM){
            float deltaX = 0;
            float deltaY = 0;
            // With a fixed ratio, only a drag whose x and y both point outward or both point
            // inward counts. The component closer to zero becomes deltaX, and deltaY is derived
            // from it; opposite signs leave both at 0 and nothing changes. For example, ratio 4/3,
            // dix 12 and diy 20 give deltaX 12 and deltaY 9.
            if(mRatioType != RATIO_NONE){
                float ratio = getRatio();
                if(dix < 0 && diy < 0){
                    deltaX = Math.max(dix, diy);
                }else if(dix > 0 && diy > 0){
                    deltaX = Math.min(dix, diy);
                }
                deltaY = deltaX / ratio;
            }else{
                deltaX = dix;
                deltaY = diy;
            }
            if(deltaX != 0 || deltaY != 0){
                // In free mode each axis passes or fails its own edge and size test.
                if(mRatioType == RATIO_NONE){
                    if ((mCenterX + mRadiusX + deltaX < displayBounds.right)
                            && (mRadiusX + deltaX > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        mRadiusX += deltaX / 2;
                    }
                    if ((mCenterY + mRadiusY + deltaY < displayBounds.bottom)
                            && (mRadiusY + deltaY > MIN_SIZE)) {
                        mCenterY = mCenterY + deltaY / 2;
                        mRadiusY += deltaY / 2;
                    }
                }else{
                    // All four tests must pass together, so the box changes on both axes or on
                    // neither and keeps its ratio.
                    if ((mCenterX + mRadiusX + deltaX < displayBounds.right)
                            && (mRadiusX + deltaX > MIN_SIZE)
                            && (mCenterY + mRadiusY + deltaY < displayBounds.bottom)
                            && (mRadiusY + deltaY > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        mRadiusX += deltaX / 2;
                        mCenterY = mCenterY + deltaY / 2;
                        mRadiusY += deltaY / 2;
                    }
                }

            }
        }else if(mTouchedPoint == POINT_RIGHT_TOP){
            float deltaX = 0;
            float deltaY = 0;
            if(mRatioType != RATIO_NONE){
                float ratio = getRatio();
                // For the right-top corner, outward means x to the right and y upward, so diy is
                // negated before comparing and deltaY comes out negative when growing. With ratio
                // 1, dix 10 and diy -6 give deltaX 6 and deltaY -6, which raises the top edge by
                // 6.
                if(dix < 0 && diy > 0){
                    deltaX = Math.max(dix, -diy);
                }else if(dix > 0 && diy < 0){
                    deltaX = Math.min(dix, -diy);
                }
                deltaY = - deltaX / ratio;
            }else{
                deltaX = dix;
                deltaY = diy;
            }
            if(deltaX != 0 || deltaY != 0){
                if(mRatioType == RATIO_NONE){
                    if ((mCenterX + mRadiusX + deltaX < displayBounds.right)
                            && (mRadiusX + deltaX > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        mRadiusX += deltaX / 2;
                    }
                    if ((mCenterY - mRadiusY + deltaY > displayBounds.top)
                            && (mRadiusY - deltaY > MIN_SIZE)) {
                        mCenterY = mCenterY + deltaY / 2;
                        // Subtracting half of a negative deltaY grows the half-height while the
                        // center rises by the same amount, so the bottom edge stays fixed.
                        mRadiusY -= deltaY / 2;
                    }
                }else{
                    if ((mCenterX + mRadiusX + deltaX < displayBounds.right)
                            && (mRadiusX + deltaX > MIN_SIZE)
                            && (mCenterY - mRadiusY + deltaY > displayBounds.top)
                            && (mRadiusY - deltaY > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        mRadiusX += deltaX / 2;
                        mCenterY = mCenterY + deltaY / 2;
                        mRadiusY -= deltaY / 2;
                    }
                }

            }
        } else if(mTouchedPoint == POINT_LEFT_TOP){
            float deltaX = 0;
            float deltaY = 0;
            if(mRatioType != RATIO_NONE){
                float ratio = getRatio();
                // For the left-top corner, outward means both deltas negative, and Math.max picks
                // the one closer to zero.
                if(dix < 0 && diy < 0){
                    deltaX = Math.max(dix, diy);
                }else if(dix > 0 && diy > 0){
                    deltaX = Math.min(dix, diy);
                }
                deltaY = deltaX / ratio;
            }else{
                deltaX = dix;
                deltaY = diy;
            }
            if(deltaX != 0 || deltaY != 0){
                if(mRatioType == RATIO_NONE){
                    if ((mCenterX - mRadiusX + deltaX > displayBounds.left)
                            && (mRadiusX - deltaX > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        // Moving the left edge left (deltaX < 0) increases the half-width by half
                        // the delta, while the right edge stays fixed.
                        mRadiusX -= deltaX / 2;
                    }
                    if ((mCenterY - mRadiusY + deltaY > displayBounds.top)
                            && (mRadiusY - deltaY > MIN_SIZE)) {
                        mCenterY = mCenterY + deltaY / 2;
                        mRadiusY -= deltaY / 2;
                    }
                }else{
                    if ((mCenterX - mRadiusX + deltaX > displayBounds.left)
                            && (mRadiusX - deltaX > MIN_SIZE)
                            && (mCenterY - mRadiusY + deltaY > displayBounds.top)
                            && (mRadiusY - deltaY > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        mRadiusX -= deltaX / 2;
                        mCenterY = mCenterY + deltaY / 2;
                        mRadiusY -= deltaY / 2;
                    }
                }

            }
        }else if(mTouchedPoint == POINT_LEFT_BOTTOM){
            float deltaX = 0;
            float deltaY = 0;
            if(mRatioType != RATIO_NONE){
                float ratio = getRatio();
                // Mirrors the right-top case: outward means x to the left and y downward.
                if(dix < 0 && diy > 0){
                    deltaX = Math.max(dix, -diy);
                }else if(dix > 0 && diy < 0){
                    deltaX = Math.min(dix, -diy);
                }
                deltaY = - deltaX / ratio;
            }else{
                deltaX = dix;
                deltaY = diy;
            }
            if(deltaX != 0 || deltaY != 0){
                if(mRatioType == RATIO_NONE){
                    if ((mCenterX - mRadiusX + deltaX > displayBounds.left)
                            && (mRadiusX - deltaX > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        mRadiusX -= deltaX / 2;
                    }
                    if ((mCenterY + mRadiusY + deltaY < displayBounds.bottom)
                            && (mRadiusY + deltaY > MIN_SIZE)) {
                        mCenterY = mCenterY + deltaY / 2;
                        mRadiusY += deltaY / 2;
                    }
                }else{
                    if ((mCenterX - mRadiusX + deltaX > displayBounds.left)
                            && (mRadiusX - deltaX > MIN_SIZE)
                            && (mCenterY + mRadiusY + deltaY < displayBounds.bottom)
                            && (mRadiusY + deltaY > MIN_SIZE)) {
                        mCenterX = mCenterX + deltaX / 2;
                        mRadiusX -= deltaX / 2;
                        mCenterY = mCenterY + deltaY / 2;
                        mRadiusY += deltaY / 2;
                    }
                }

            }
        }

    }

    /**
     * Returns width over height. RATIO_NONE, RATIO_1_1 and any unlisted value fall through to 1.0.
     */
    public float getRatio(){
        float ratio = 1.0f;
        switch(mRatioType){
            case RATIO_ORIGIN:
                ratio = mOriginRatio;
                break;
            case RATIO_3_2:
                ratio = 3f/2f;
                break;
            case RATIO_2_3:
                ratio = 2f/3f;
                break;
            case RATIO_4_3:
                ratio = 4f/3f;
                break;
            case RATIO_3_4:
                ratio = 3f/4f;
                break;
            case RATIO_16_9:
                ratio = 16f/9f;
                break;
            case RATIO_9_16:
                ratio = 9f/16f;
                break;
            default:
                break;
        }
        return ratio;
    }

    public void setActionMove(float x, float y) {
        // On the first move of a gesture with no mode yet, a corner hit starts scaling and
        // anything else starts moving, even if the finger is outside the box.
        if (!mTouchToMove && !mTouchToScale) {
            if (isTouchInScaleAnchor(x, y)) {
                mTouchToScale = true;
            } else {
                mTouchToMove = true;
            }
        }
        if (mTouchToMove) {
            moveCenterTo(x - mCurrentEventX, y - mCurrentEventY);
        } else if (mTouchToScale && mType == TYPE_RECTANGLE) {
            scale(x - mCurrentEventX, y - mCurrentEventY);
        }
        // The last point is updated even when the box did not change, so a rejected step is not
        // added into the next delta.
        mCurrentEventX = x;
        mCurrentEventY = y;
    }

    public void setNoAction() {
    }

    /**
     * Corner chosen by the latest successful isTouchInScaleAnchor call; scale reads it to decide
     * which edges move.
     */
    private int mTouchedPoint;
    private static final int POINT_LEFT_TOP = 1;
    private static final int POINT_RIGHT_TOP = 2;
    private static final int POINT_LEFT_BOTTOM = 3;
    private static final int POINT_RIGHT_BOTTOM = 4;

    public void deteachTouchArea(float x, float y){
        if (isTouchInScaleAnchor(x, y)) {
            mTouchToScale = true;
        } else if (isTouchInCropArea(x, y)) {
            mTouchToMove = true;
        }
    }

    public boolean isTouchInScaleAnchor(float x, float y) {
        if (mType == TYPE_RECTANGLE) {
            float left = mCenterX - mRadiusX;
            float right = mCenterX + mRadiusX;
            float top = mCenterY - mRadiusY;
            float bottom = mCenterY + mRadiusY;
            // Corners are tested in a fixed order, so when the box is small enough for the hit
            // circles to overlap, the first match wins. Setting mTouchedPoint is a side effect of
            // this test.
            if (isPointInCircel(right, bottom,
                mIndicatorSize + PLUS_TOUCH_RADIUS, x, y)) {
                //touch right bottom point
                mTouchedPoint = POINT_RIGHT_BOTTOM;
            }else if (isPointInCircel(right, top,
                mIndicatorSize + PLUS_TOUCH_RADIUS, x, y)) {
                //touch right top point
                mTouchedPoint = POINT_RIGHT_TOP;
            }else if (isPointInCircel(left, top,
                mIndicatorSize + PLUS_TOUCH_RADIUS, x, y)) {
                //touch left top point
                mTouchedPoint = POINT_LEFT_TOP;
            }else if (isPointInCircel(left, bottom,
                mIndicatorSize + PLUS_TOUCH_RADIUS, x, y)) {
                //touch left bottom point
                mTouchedPoint = POINT_LEFT_BOTTOM;
            }else{
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean isTouchInCropArea(float x, float y) {
        if (mType == TYPE_RECTANGLE) {
            float left = mCenterX - mRadiusX;
            float right = mCenterX + mRadiusX;
            float top = mCenterY - mRadiusY;
            float bottom = mCenterY + mRadiusY;
            // The comparisons are strict, so a point exactly on an edge is not inside.
            if ((x > left) && (x < right) && (y > top) && (y < bottom)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPointInCircel(float cx, float cy, float raduis,
                                          float x, float y) {
        // Comparing squared distances avoids a square root; points exactly on the circle do not
        // count.
        return (cx - x) * (cx - x) + (cy - y) * (cy - y) < raduis * raduis;
    }

    public int getRatioType() {
        return mRatioType;
    }

    public void setRatio(int ratio){
        // Out-of-range values are ignored. displayBounds is read without a null check, so it must
        // be set before this is called.
        if(ratio >= RATIO_NONE && ratio <=RATIO_9_16){
            float left = displayBounds.left;
            float top = displayBounds.top;
            float width = displayBounds.width();
            float height = displayBounds.height();
            mCenterX = width / 2.0f + left;
            mCenterY = height / 2.0f + top;
            mRatioType = ratio;
            float ratioV = getRatio();
            mRadiusX = width / 2.0f;
            mRadiusY = height / 2.0f;
            float pRatio = 1f * mRadiusX/mRadiusY;
            if (mType == TYPE_RECTANGLE && mRatioType != RATIO_NONE) {
                // Fits the ratio inside the bounds: a target wider than the bounds keeps the full
                // width, otherwise it keeps the full height. With 800x600 bounds, 16:9 gives radii
                // 400 and 225, while 1:1 gives 300 and 300.
                if(ratioV > pRatio){
                    mRadiusX = Math.max(width / 2.0f, MIN_SIZE);
                    mRadiusY = mRadiusX / ratioV;
                    if(mRadiusY < MIN_SIZE){
                        mRadiusY = MIN_SIZE;
                        mRadiusX = mRadiusY * ratioV;
                    }
                }else{
                    mRadiusY = Math.max(height / 2.0f, MIN_SIZE);
                    mRadiusX = mRadiusY * ratioV;
                    if(mRadiusX < MIN_SIZE){
                        mRadiusX = MIN_SIZE;
                        mRadiusY = mRadiusX / ratioV;
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Returns the box in view coordinates as a new RectF on each call.
     */
    public RectF getCropRect(){
        float left = mCenterX - mRadiusX;
        float right = mCenterX + mRadiusX;
        float top = mCenterY - mRadiusY;
        float bottom = mCenterY + mRadiusY;
        return new RectF(left, top, right, bottom);
    }
}
