/*
 * Lets the user place bitmap stickers from assets over the photo area, then drag, scale, rotate or
 * delete them by touch. Decorations live in a vector whose element 0 is the active one: onDraw
 * gives only it the scale/rotate handle and the close icon, and drags and handle gestures act only
 * on it. A touch-down is first tested against those icons in the sticker's own rotated frame, then
 * against every sticker's body, and the hit sticker moves to the front. The touch position is kept
 * in mCurrentTouchX/Y between events, so moving and editing work on the change since the previous
 * point.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Utils;

public class DecorateView extends EditView {

    private static final String TAG = "PhotoEdit_DecorateView";

    /**
     * Holds one placed sticker: its source bitmap, its center in view coordinates, its rotation in
     * degrees, and a scale applied to the bitmap's pixel width and height when drawn.
     */
    public class Decoration {
        public Bitmap mBitmap;
        public float mCenterX;
        public float mCenterY;
        public float mRotation;
        public float mScale;
        public int mWidth;
        public int mHeight;
    }

    private float mCurrentTouchX;
    private float mCurrentTouchY;
    /**
     * Set by a touch-down on the front sticker's body; ACTION_MOVE then drags it.
     */
    private boolean mIsSelectDecoration;
    /**
     * Set by a touch-down on the front sticker's scale/rotate handle; it takes priority over
     * dragging.
     */
    private boolean mIsSelectOperation;
    /**
     * Draw order and hit-test order; index 0 is the active sticker.
     */
    private Vector<Decoration> mDecorations = new Vector<Decoration>();
    private Bitmap mOperationBitmap;
    private Bitmap mRemoveBitmap;
    /**
     * The handle's pixel size sets both where the icons are drawn and the hit areas of the handle
     * and of the close icon.
     */
    private int mOpWidth;
    private int mOpHeight;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DecorateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Style.FILL);
        mOperationBitmap = DecodeUtils.decodeResource("DecorateView decode operation bmp.", context.getResources(), R.drawable.single_touch);
        mRemoveBitmap = DecodeUtils.decodeResource("DecorateView decode delete bmp.", context.getResources(), R.drawable.ic_closed);
        mOpWidth = mOperationBitmap.getWidth();
        mOpHeight = mOperationBitmap.getHeight();
    }

    protected void onDraw(Canvas canvas) {

        if (mDecorations == null || mDecorations.size() < 1) {
            return;
        }

        // Clipping to displayBounds hides any part of a sticker that is moved or scaled past the
        // photo area.
        canvas.clipRect(displayBounds);

        int index = 0;
        for (Decoration dec : mDecorations) {
            // Each sticker is drawn in a frame centered on it and rotated by mRotation. The bitmap
            // is scaled into a rectangle centered on the origin: for a 200x100 bitmap at scale 1.5
            // that is -150,-75 to 150,75.
            canvas.save();
            canvas.translate(dec.mCenterX, dec.mCenterY);
            canvas.rotate(dec.mRotation);
            canvas.drawBitmap(dec.mBitmap, new Rect(0, 0, dec.mWidth, dec.mHeight), new RectF(-dec.mWidth * dec.mScale / 2, -dec.mHeight * dec.mScale / 2,
                    dec.mWidth * dec.mScale / 2, dec.mHeight * dec.mScale / 2),mPaint);
            // Only element 0 gets the icons. Their top-left corners sit on the sticker's right
            // edge, at its bottom and at its top, so they rotate with the sticker.
            if (index == 0 && mOperationBitmap != null) {
                canvas.drawBitmap(mOperationBitmap, dec.mWidth * dec.mScale / 2, dec.mHeight * dec.mScale / 2,mPaint);
                canvas.drawBitmap(mRemoveBitmap, dec.mWidth * dec.mScale / 2, -dec.mHeight * dec.mScale / 2,mPaint);
            }
            canvas.restore();
            index++;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches outside the photo area are consumed with no effect.
        if (event.getY() < displayBounds.top || event.getY() > displayBounds.bottom
                || event.getX() > displayBounds.right || event.getX() < displayBounds.left) {
            return true;
        }

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            mIsSelectDecoration = false;
            mIsSelectOperation = false;
            mCurrentTouchX = event.getX();
            mCurrentTouchY = event.getY();
            // Order matters. The handle test runs before the delete test, and body selection runs
            // only when no handle was hit, so touching the handle never reorders stickers. A
            // delete returns early because it has already redrawn.
            checkOperation(mCurrentTouchX, mCurrentTouchY);
            if (checkDelete(mCurrentTouchX, mCurrentTouchY)) {
                invalidate();
                return true;
            }
            if (!mIsSelectOperation) {
                checkSelection(mCurrentTouchX, mCurrentTouchY);
            }
            // Editing or moving at the down point itself gives a zero change, so its only effect
            // is to refresh the stored touch position.
            if (mIsSelectOperation) {
                editDecoration(event.getX(), event.getY());
            } else if (mIsSelectDecoration) {
                moveDecoration(event.getX(), event.getY());
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            mIsSelectDecoration = false;
            mIsSelectOperation = false;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (mIsSelectOperation) {
                editDecoration(event.getX(), event.getY());
            } else if (mIsSelectDecoration) {
                moveDecoration(event.getX(), event.getY());
            }
            break;
        }
        }

        invalidate();

        return true;
    }

    /**
     * Scales by the ratio of the current to the previous distance from the center, and rotates by
     * the angle between the two points. For example, moving from 50 to 75 pixels away multiplies
     * mScale by 1.5. The 1e-7 floor avoids dividing by zero when the previous point lies on the
     * center.
     */
    private void editDecoration(float x, float y) {

        Decoration dec = mDecorations.get(0);
        float r1 = (float) Math.sqrt(Math.pow(mCurrentTouchX - dec.mCenterX, 2)
                + Math.pow(mCurrentTouchY - dec.mCenterY, 2));
        float r2 = (float) Math.sqrt(Math.pow(x - dec.mCenterX, 2) + Math.pow(y - dec.mCenterY, 2));
        if (r1 == 0) {
            r1 = 0.0000001f;
        }
        float scale = r2 / r1;

        dec.mScale *= scale;

        float rotate = getRotation(dec.mCenterX, dec.mCenterY, mCurrentTouchX, mCurrentTouchY, x,
                y);

        dec.mRotation += rotate;

        mCurrentTouchX = x;
        mCurrentTouchY = y;
    }

    /**
     * Drags element 0 by the finger's change in position. Only its center is clamped to
     * displayBounds, so up to half a sticker can hang outside and is clipped in onDraw. A center
     * at 600 moved by 30 against a right edge at 620 stops at 620.
     */
    private void moveDecoration(float x, float y) {

        float deltaX = x - mCurrentTouchX;
        float deltaY = y - mCurrentTouchY;

        Decoration dec = mDecorations.get(0);
        dec.mCenterX += deltaX;
        dec.mCenterY += deltaY;

        if (dec.mCenterX > displayBounds.right) {
            dec.mCenterX = displayBounds.right;
        } else if (dec.mCenterX < displayBounds.left) {
            dec.mCenterX = displayBounds.left;
        }

        if (dec.mCenterY > displayBounds.bottom) {
            dec.mCenterY = displayBounds.bottom;
        } else if (dec.mCenterY < displayBounds.top) {
            dec.mCenterY = displayBounds.top;
        }

        mCurrentTouchX = x;
        mCurrentTouchY = y;
    }

    /**
     * Hit-tests the handle by undoing the sticker's translation and rotation on the touch point.
     * The test then becomes an axis-aligned box in the sticker's own frame, mOpWidth by mOpHeight,
     * starting at its scaled lower-right corner.
     */
    private void checkOperation(float x, float y) {

        if (mDecorations == null || mDecorations.size() < 1) {
            return;
        }

        Decoration dec = mDecorations.get(0);
        Matrix matrix = new Matrix();
        float[] points = new float[] { x, y };

        // 画布旋转
        matrix.reset();
        points[0] = points[0] - dec.mCenterX;
        points[1] = points[1] - dec.mCenterY;

        matrix.postRotate(-dec.mRotation);
        matrix.mapPoints(points);

        if (points[0] > (dec.mWidth * dec.mScale) / 2
                && points[0] < (dec.mWidth * dec.mScale) / 2 + mOpWidth
                && points[1] > (dec.mHeight * dec.mScale) / 2
                && points[1] < (dec.mHeight * dec.mScale) / 2 + mOpHeight) {
            mIsSelectOperation = true;
        }
    }

    /**
     * Uses the same inverse transform as checkOperation, but the box starts at the scaled
     * upper-right corner, where the close icon is drawn. A hit removes element 0 and clears both
     * selection flags.
     */
    private boolean checkDelete(float x, float y) {

        if (mDecorations == null || mDecorations.size() < 1) {
            return false;
        }
        Decoration dec = mDecorations.get(0);
        Matrix matrix = new Matrix();
        float[] points = new float[] { x, y };

        // 画布旋转
        matrix.reset();
        points[0] = points[0] - dec.mCenterX;
        points[1] = points[1] - dec.mCenterY;
        matrix.postRotate(-dec.mRotation);
        matrix.mapPoints(points);

        if (points[0] > (dec.mWidth * dec.mScale) / 2
                && points[0] < (dec.mWidth * dec.mScale) / 2 + mOpWidth
                && points[1] > (-dec.mHeight * dec.mScale) / 2
                && points[1] < (-dec.mHeight * dec.mScale) / 2 + mOpHeight)//delete img  icon
        {
            mDecorations.remove(dec);
            mIsSelectDecoration = false;
            mIsSelectOperation = false;
            return true;
        }
        return false;
    }

    /**
     * Tests each sticker's body in its own rotated frame. The last match in vector order wins,
     * which is the one drawn on top. A winner other than element 0 moves to the front, so it gets
     * the icons and later drags act on it.
     */
    private void checkSelection(float x, float y) {

        if (mDecorations == null || mDecorations.size() < 1) {
            return;
        }

        Matrix matrix = new Matrix();
        float[] points = new float[] { x, y };

        int index = 0;
        int selectIndex = -1;

        for (Decoration dec : mDecorations) {

            float left = -dec.mWidth * dec.mScale / 2;
            float right = dec.mWidth * dec.mScale / 2;
            float top = -dec.mHeight * dec.mScale / 2;
            float bottom = dec.mHeight * dec.mScale / 2;

            Log.e(TAG, "left:" + left + ", right:" + right + ", top:" + top + ", bottom:" + bottom);

            // 画布平移
            matrix.reset();
            matrix.postTranslate(dec.mCenterX, dec.mCenterY);
            points[0] = points[0] - dec.mCenterX;
            points[1] = points[1] - dec.mCenterY;
            Log.e(TAG, "After tranlate points is, x:" + points[0] + ", y:" + points[1]);
            // 画布旋转
            matrix.reset();
            matrix.postRotate(-dec.mRotation);
            matrix.mapPoints(points);
            Log.e(TAG, "After rotate points is, x:" + points[0] + ", y:" + points[1]);

            if (points[0] > left && points[0] < right && points[1] > top && points[1] < bottom) {
                mIsSelectDecoration = true;
                selectIndex = index;
            }

            // Restores the raw touch point, because mapPoints overwrote it in place for this
            // sticker.
            points[0] = x;
            points[1] = y;

            index++;
        }

        // Index 0 needs no reordering. A value of -1 means nothing was hit, and
        // mIsSelectDecoration stays false.
        if (selectIndex > 0) {
            Decoration select = mDecorations.remove(selectIndex);
            mDecorations.add(0, select);
        }

    }

    /**
     * Returns the angle in degrees from line center-p1 to line center-p2 using their slopes:
     * atan((k1-k2)/(1+k1*k2)), negated. For (10,0) to (10,10) around (0,0), k1=0 and k2=1,
     * atan(-1) is -45°, and the result is +45, a clockwise turn on screen. A point straight above
     * or below the center has no slope, so that step returns 0. Perpendicular lines return 90.
     */
    private static float getRotation(float centerX, float centerY, float x1, float y1, float x2,
            float y2) {
        float rotation = 0;

        if ((x1 == centerX) || (x2 == centerX)) {
            return rotation;
        }

        float k1 = (y1 - centerY) / (x1 - centerX);
        float k2 = (y2 - centerY) / (x2 - centerX);

        if (k1 * k2 + 1 == 0) {
            rotation = 90f;
        } else {
            float radians = (float) Math.atan((k1 - k2) / (k1 * k2 + 1));
            rotation = (float) Math.toDegrees(-radians);
        }

        return rotation;
    }

    public void addAMDecoration(Context context, String amPath) {
        AssetManager am = context.getAssets();
        InputStream in = null;
        try {
            in = am.open(amPath);
            Bitmap bitmap = DecodeUtils.decodeStream("DecorateView add new Decoration.",in);
            Decoration dec = new Decoration();
            dec.mBitmap = bitmap;
            // A new sticker starts at the photo center, scaled to one fifth of the photo width.
            // For example, 1000-pixel bounds and a 200-pixel bitmap give 1000/200/5 = 1.0. It is
            // appended, so it is drawn on top but becomes element 0 only if the list was empty or
            // once it is touched.
            dec.mCenterX = displayBounds.left + displayBounds.width() / 2;
            dec.mCenterY = displayBounds.top + displayBounds.height() / 2;
            dec.mRotation = 0;
            dec.mWidth = bitmap.getWidth();
            dec.mHeight = bitmap.getHeight();
            dec.mScale = displayBounds.width() / dec.mWidth / 5;
            mDecorations.add(dec);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(in);
        }
        invalidate();
    }

    /**
     * Returns the live vector itself, so callers see the view's own state.
     */
    public Vector<Decoration> getDecorations() {
        return mDecorations;
    }

    public RectF getDisplayBounds() {
        return displayBounds;
    }

    /**
     * Recycles each sticker's bitmap and empties the list; the handle and close icon bitmaps are
     * kept.
     */
    public void release() {
        if (mDecorations != null) {
            for (Decoration d : mDecorations) {
                BitmapUtils.recycleSilently("DecorateView release decoration.",d.mBitmap);
            }
            mDecorations.clear();
        }
    }

}
