/*
 * Draws the display bitmap turned by mAngle degrees about the view center, in one of two modes.
 * Straighten mode rotates the image inside a clip to the destination rectangle. Rotate mode fills
 * the destination with white, finds the bounding box of the destination rotated by the angle, and
 * shrinks the image until its rotated form fits back inside the destination. With no mode set,
 * ZteDisplayView draws as usual. setAngle and the mode setters do not redraw, so callers must
 * invalidate.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;

import zte.com.cn.photoeditor.utils.Log;

public class PhotoRotateView extends ZteDisplayView {

    /**
     * In degrees, any sign or size. Rotate mode reduces it to [0, 360) before its fitting math.
     */
    private float mAngle;
    /**
     * Starts at 0, which matches neither constant, so drawing falls through to the superclass
     * until a mode setter is called.
     */
    private int mMode;

    private static final String TAG = "PhotoEdit_PhotoRotateView";
    private static final int STRAIGHTEN_MODE = 1;
    private static final int ROTATE_MODE = 2;

    public void setStraightenMode() {
        mMode = STRAIGHTEN_MODE;
    }

    public void setRotateMode() {
        mMode = ROTATE_MODE;
    }

    public PhotoRotateView(Context context) {
        super(context);
    }

    public PhotoRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngle(float angle) {
        mAngle = angle;
    }

    public float getAngle() {
        return mAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMode == STRAIGHTEN_MODE) {
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            canvas.drawARGB(0, 0, 0, 0);
            if (mDstRect != null) {
                // The clip is applied before save, so it remains in force after the restore below.
                canvas.clipRect(mDstRect);
                canvas.save();
                canvas.rotate(mAngle, mWidth / 2, mHeight / 2);
                if (mDrawingBitmap != null) {
                    Bitmap bitmap = mDrawingBitmap;
                    if (bitmap != null && !bitmap.isRecycled() && mSrcRect != null && mDstRect != null) {
                        canvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
                    }
                }
                canvas.restore();
            }
        } else if (mMode == ROTATE_MODE) {
            if (mDrawingBitmap == null || mSrcRect == null || mDstRect == null) {
                return;
            }

            // Example: -30 % 360 is -30 in Java, and adding 360 gives 330. An angle of 450 becomes
            // 90.
            float realAngle = mAngle % 360;
            if (realAngle < 0) {
                realAngle += 360;
            }

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            canvas.drawARGB(0, 0, 0, 0);
            canvas.clipRect(mDstRect);
            // Paints the clipped destination white, so any corners the shrunken image does not
            // cover show white.
            canvas.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);

            // Corner order is top-left, top-right, bottom-left, bottom-right, stored as x,y pairs
            // in pts[0..7].
            float[] pts = new float[] { mDstRect.left, mDstRect.top, mDstRect.right, mDstRect.top,
                    mDstRect.left, mDstRect.bottom, mDstRect.right, mDstRect.bottom };

            Log.e(TAG, "Before translate p1: x" + mDstRect.left + "y:" + mDstRect.top);
            Log.e(TAG, "Before translate p2: x" + mDstRect.right + "y:" + mDstRect.top);
            Log.e(TAG, "Before translate p3: x" + mDstRect.left + "y:" + mDstRect.bottom);
            Log.e(TAG, "Before translate p4: x" + mDstRect.right + "y:" + mDstRect.bottom);

            // Only differences between the mapped corners are used below, and those differences do
            // not depend on the translations. The extents therefore equal those of the rectangle
            // rotated by realAngle about any point.
            Matrix matrix = new Matrix();
            matrix.postTranslate(mWidth / 2, mHeight / 2);
            matrix.postRotate(realAngle);
            matrix.postTranslate(-mWidth / 2, -mHeight / 2);
            matrix.mapPoints(pts);

            Log.e(TAG, "After translate p1: x" + pts[0] + "y:" + pts[1]);
            Log.e(TAG, "After translate p2: x" + pts[2] + "y:" + pts[3]);
            Log.e(TAG, "After translate p3: x" + pts[4] + "y:" + pts[5]);
            Log.e(TAG, "After translate p4: x" + pts[6] + "y:" + pts[7]);

            float dWidth = mDstRect.width();
            float dHeight = mDstRect.height();
            float width;
            float height;

            // Example: a 400x300 destination at 30 degrees. The bottom-left to top-right x span is
            // 400cos30 + 300sin30 = 496.4. The bottom-right to top-left y span is 400sin30 +
            // 300cos30 = 459.8.
            if (realAngle < 90) {
                width = Math.abs(pts[4] - pts[2]);
                height = Math.abs(pts[7] - pts[1]);
            } else if (realAngle > 180 && realAngle < 270) {
                width = Math.abs(pts[4] - pts[2]);
                height = Math.abs(pts[7] - pts[1]);
            } else if (realAngle == 90 || realAngle == 270) {
                width = dHeight;
                height = dWidth;
            } else {
                // This branch covers 90..180 (including 180) and 270..360, where the diagonals
                // that span the box use the other pair of corners.
                width = Math.abs(pts[6] - pts[0]);
                height = Math.abs(pts[5] - pts[3]);
            }

            Log.e(TAG, "dWidth:" + dWidth + ", dHeight:" + dHeight);

            // The larger ratio is chosen so the rotated image fits on both axes. In the example,
            // max(496.4/400, 459.8/300) = 1.533, so the image becomes 261x195.7. Its rotated box
            // is then 323.8x300, which fits inside 400x300.
            float scale = Math.max(width / dWidth, height / dHeight);

            Log.e(TAG, "width:" + width + "height:" + height + "Scale:" + scale);

            float realDWidth = dWidth / scale;
            float realDHeight = dHeight / scale;

            // The shrunken rectangle is centered on the view center, not on the destination
            // rectangle's center.
            RectF rect = new RectF(mWidth / 2 - realDWidth / 2, mHeight / 2 - realDHeight / 2,
                    mWidth / 2 + realDWidth / 2, mHeight / 2 + realDHeight / 2);

            Log.e(TAG, "After translate left:" + rect.left + ", right:" + rect.right + ", top:"
                    + rect.top + "bottom:" + rect.bottom);

            canvas.save();
            // Rotates by the raw angle, which gives the same result as the normalized value.
            canvas.rotate(mAngle, mWidth / 2, mHeight / 2);

            canvas.drawBitmap(mDrawingBitmap, mSrcRect, rect, mPaint);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

}
