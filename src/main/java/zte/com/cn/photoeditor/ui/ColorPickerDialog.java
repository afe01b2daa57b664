/*
 * Shows a hue ring with a brightness/saturation square inside it, and reports colours picked by
 * touch to an OnColorChangedListener. The dialog owns the current hue in mColor, and its inner
 * view reads and writes that field directly. Dragging on the ring sets a new hue, repaints the
 * square and reports the hue. Dragging on the square reports a shade derived from that hue without
 * changing it. destory frees the view's offscreen bitmap once the dialog is done with.
 */
package zte.com.cn.photoeditor.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.utils.BitmapUtils;

/**
 * The dialog holds the shared state (hue, ring palette, listener), and the inner view does all
 * drawing and touch handling.
 */
public class ColorPickerDialog extends Dialog {
    /**
     * Current hue: written by ring drags and by setmInitialColor, and read as the left edge of the
     * square's gradient and by getSelectorColor.
     */
    private int mColor;

    private OnColorChangedListener mListener;

    /**
     * Seven stops give six equal ring segments. The first and last are the same green, so the ring
     * has no seam where the sweep wraps.
     */
    private final int[] mCircleColors = new int[] { 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF,
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00 };

    private ColorPickerView mPickerView;

    /**
     * Ring stroke width in pixels. It also sets the ring's centre-line radius and the touch band's
     * width.
     */
    private static final int CIRCLE_PAINT_SIZE = 50;

    private static final int CIRCLE_PADDING = 36;

    public ColorPickerDialog(Context context, int theme, OnColorChangedListener listener) {
        super(context, theme);
        mListener = listener;
        // Default hue, used until setmInitialColor supplies another.
        mColor = 0xFFC00000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is sized from two dimension resources, and its ring and square are derived from
        // the smaller of the two.
        int colorPickerViewWidth = getContext().getResources().getDimensionPixelSize(
                R.dimen.color_picker_view_width);
        int colorPickerViewHeight = getContext().getResources().getDimensionPixelSize(
                R.dimen.color_picker_view_height);
        mPickerView = new ColorPickerView(getContext(), colorPickerViewWidth,
                colorPickerViewHeight);
        setContentView(mPickerView);
    }

    /**
     * Safe to call before onCreate, since the view is only created there. Afterwards it recycles
     * the view's bitmap, so the dialog should not be drawn again.
     */
    public void destory() {
        if (mPickerView != null) {
            mPickerView.destory();
        }
    }

    public int getmInitialColor() {
        return mColor;
    }

    /**
     * The view reads this hue when it paints its first square in its constructor. A value set
     * before onCreate therefore appears on first show, while a later one only shows after the next
     * ring drag.
     */
    public void setmInitialColor(int initialColor) {
        this.mColor = initialColor;
    }

    public OnColorChangedListener getmListener() {
        return mListener;
    }

    public void setmListener(OnColorChangedListener listener) {
        this.mListener = listener;
    }

    /**
     * Works in coordinates centred on the view. onDraw translates by half the size and
     * onTouchEvent subtracts it, so both share the ring's centre as origin.
     */
    private class ColorPickerView extends View {

        private Paint mPaint;

        private Paint mRectPaint;

        private Shader mLightShader;

        private float mRectRadius;

        private float mRadius;

        private float mCircleX;

        private float mCircleY;

        private int mWidth;

        private int mHeight;

        /**
         * Records whether the current gesture began on the ring. Only such gestures change the
         * hue, so a drag that starts on the square and slides onto the ring does not.
         */
        private boolean mIsTouchInCircle = true;

        private boolean mIsTouchInRect;

        /**
         * Centre of the square's selector, in centred coordinates.
         */
        private float mRectX;

        private float mRectY;

        private ComposeShader mRectShader;

        private static final int SELECTOR_RADIUS = 20;

        private Paint mSelectorPaint;

        private Bitmap mBitmap;

        /**
         * Builds every paint, radius and shader once, then paints the square for the starting hue.
         */
        public ColorPickerView(Context context, int height, int width) {
            super(context);
            this.mHeight = height;
            this.mWidth = width;

            setMinimumHeight(height);
            setMinimumWidth(width);

            Shader hoverShader = new SweepGradient(0, 0, mCircleColors, null);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(hoverShader);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(CIRCLE_PAINT_SIZE);

            // Centre line of the ring stroke. For a smaller size of 400: 400 / 2 - 25 = 175, so
            // the stroke spans 150 to 200.
            mRadius = Math.min(height, width) / 2 - mPaint.getStrokeWidth() * 0.5f;
            // Half-side of the inscribed square, chosen so its corners touch the ring's inner
            // edge. With radius 175: (175 - 25) / √2 ≈ 106.07, and the half-diagonal is again 150.
            mRectRadius = (float) ((mRadius - CIRCLE_PAINT_SIZE / 2) / Math.sqrt(2));

            // Starts the ring selector on the ring's centre line at the upper-left diagonal.
            mCircleX = (float) (-mRadius / Math.sqrt(2));
            mCircleY = mCircleX;
            // Places the square's selector just inside its top-left corner, where getSelectorColor
            // gives the pure hue at full brightness.
            mRectX = 2 - mRectRadius;
            mRectY = 2 - mRectRadius;

            // Offscreen image for the square. Its side is the truncated half-side doubled, e.g.
            // 106 * 2 = 212.
            mBitmap = BitmapUtils.createBitmap("ColorPicerDialog, create tempbitmap",
                    (int) mRectRadius * 2, (int) mRectRadius * 2, Bitmap.Config.ARGB_8888);

            // Vertical ramp from white at the top edge to black at the bottom. Multiplying by it
            // sets brightness.
            mLightShader = new LinearGradient(-mRectRadius, -mRectRadius, -mRectRadius, mRectRadius,
                    Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);

            mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mSelectorPaint.setStyle(Paint.Style.STROKE);
            mSelectorPaint.setStrokeWidth(4);
            mSelectorPaint.setColor(Color.WHITE);

            drawSelector();

        }

        public void destory() {
            if (mBitmap != null) {
                BitmapUtils.recycleSilently(
                        "ColorPickerView, release temp bitmap.",
                        mBitmap);
            }
        }

        /**
         * Repaints the cached square for the current hue. The bitmap is erased first, because the
         * anti-aliased rectangle may leave old pixels at its edges.
         */
        private void drawSelector() {
            if (mBitmap != null) {
                mBitmap.eraseColor(Color.TRANSPARENT);
                Canvas canvas = new Canvas(mBitmap);
                // Moves the origin to the bitmap centre so the shaders' ±mRectRadius coordinates
                // line up with the bitmap.
                canvas.translate(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
                Shader colorShader = new LinearGradient(-mRectRadius, mRectRadius, mRectRadius,
                        mRectRadius, mColor, Color.WHITE, Shader.TileMode.CLAMP);
                // MULTIPLY combines the two ramps: the hue fades toward white to the right and
                // toward black downward.
                mRectShader = new ComposeShader(mLightShader, colorShader, PorterDuff.Mode.MULTIPLY);
                mRectPaint.setShader(mRectShader);
                canvas.drawRect(-mRectRadius, -mRectRadius, mRectRadius, mRectRadius, mRectPaint);
            }

        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawARGB(0, 0, 0, 0);
            // All later drawing uses the view centre as origin, matching the coordinates that
            // touch events are converted to.
            canvas.translate(mWidth / 2, mHeight / 2);
            canvas.drawOval(new RectF(-mRadius, -mRadius, mRadius, mRadius), mPaint);
            canvas.drawBitmap(mBitmap, -mRectRadius, -mRectRadius, null);
            canvas.drawCircle(mCircleX, mCircleY, SELECTOR_RADIUS, mSelectorPaint);
            canvas.drawCircle(mRectX, mRectY, SELECTOR_RADIUS, mSelectorPaint);
            super.onDraw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Converts the touch point to the centred coordinates that the hit tests and selectors
            // use.
            float x = event.getX() - mWidth / 2;
            float y = event.getY() - mHeight / 2;

            // The hit band is the painted stroke itself: from mRadius minus half the stroke width
            // to mRadius plus half of it.
            boolean isTouchedInColorCircle = isTouchedInColorCircle(x, y, mRadius
                    + mPaint.getStrokeWidth() / 2.0f, mRadius - mPaint.getStrokeWidth() / 2.0f);
            boolean isTouchedInRectangle = isTouchedInRectangle(x, y);

            switch (event.getAction()) {
                // A press only moves the selectors. Colours are reported on move and up, and only
                // while the finger stays inside the region where the gesture started.
                case MotionEvent.ACTION_DOWN:
                    mIsTouchInCircle = isTouchedInColorCircle;
                    mIsTouchInRect = isTouchedInRectangle;
                    if (mIsTouchInCircle) {
                        float distance = (float) Math.sqrt(x * x + y * y);
                        float ratioX = x / distance;
                        float ratioY = y / distance;
                        mCircleX = mRadius * ratioX;
                        mCircleY = mRadius * ratioY;
                    }
                    if (mIsTouchInRect) {
                        mRectX = x;
                        mRectY = y;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mIsTouchInCircle && isTouchedInColorCircle) {
                        // SweepGradient starts at the positive x axis and increases with atan2 in
                        // y-down screen space, so this angle picks the stop under the finger.
                        float angle = (float) Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = (float) (angle / (2 * Math.PI));
                        if (unit < 0) {
                            unit += 1;
                        }

                        // A new hue repaints the square, and the square's selector returns to its
                        // top-left corner, since the old shade no longer applies.
                        mColor = interpCircleColor(mCircleColors, unit);
                        drawSelector();

                        mListener.colorChanged(mColor);

                        float distance = (float) Math.sqrt(x * x + y * y);
                        float ratioX = x / distance;
                        float ratioY = y / distance;
                        mCircleX = mRadius * ratioX;
                        mCircleY = mRadius * ratioY;
                        mRectX = 2 - mRectRadius;
                        mRectY = 2 - mRectRadius;
                    }
                    if (mIsTouchInRect && isTouchedInRectangle) {
                        // Reports the shade under the finger but leaves mColor alone, so later
                        // shades still derive from the same hue.
                        mListener.colorChanged(getSelectorColor(x, y));
                        mRectX = x;
                        mRectY = y;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (mIsTouchInCircle && isTouchedInColorCircle) {
                        // Ends the ring gesture, so later moves need a fresh press on the ring
                        // before they change the hue again.
                        mIsTouchInCircle = false;

                        float angle = (float) Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = (float) (angle / (2 * Math.PI));
                        if (unit < 0) {
                            unit += 1;
                        }
                        mColor = interpCircleColor(mCircleColors, unit);
                        drawSelector();

                        mListener.colorChanged(mColor);

                        float distance = (float) Math.sqrt(x * x + y * y);
                        float ratioX = x / distance;
                        float ratioY = y / distance;
                        mCircleX = mRadius * ratioX;
                        mCircleY = mRadius * ratioY;
                        mRectX = 2 - mRectRadius;
                        mRectY = 2 - mRectRadius;
                    }
                    if (mIsTouchInRect && isTouchedInRectangle) {
                        mListener.colorChanged(getSelectorColor(x, y));
                        mRectX = x;
                        mRectY = y;
                    }
                    break;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int newWidth = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
            int newHeight = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
            super.onMeasure(newWidth, newHeight);
        }

        private boolean isTouchedInColorCircle(float x, float y, float rOut, float rIn) {
            // Comparing areas is the same as comparing squared distances; π scales both sides.
            // Both bounds are strict, so points exactly on an edge miss.
            double outCircle = Math.PI * rOut * rOut;
            double inCircle = Math.PI * rIn * rIn;
            double fingerCircle = Math.PI * (x * x + y * y);
            if (fingerCircle < outCircle && fingerCircle > inCircle) {
                return true;
            }
            return false;
        }

        private boolean isTouchedInRectangle(float x, float y) {
            // Edges are inclusive, unlike the ring test, so a touch exactly on the border counts.
            if (x < -mRectRadius || x > mRectRadius || y < -mRectRadius || y > mRectRadius) {
                return false;
            }
            return true;
        }

        /**
         * Linear blend between neighbouring stops. For unit 0.25: p = 1.5, so i = 1 and the
         * fraction is 0.5. Cyan to blue gives green 255 + round(-127.5) = 128, which is
         * 0xFF0080FF.
         */
        private int interpCircleColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            // Scales unit onto six segments. The guards above keep i + 1 within the array.
            float p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;

            // now p is just the fractional part [0...1] and i is the index
            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        /**
         * Math.round rounds halves upward, so a negative half step such as -127.5 becomes -127.
         */
        private int ave(int s, int d, float p) {
            return s + Math.round(p * (d - s));
        }

        /**
         * Computes from the hue what the square's shaders draw at (x, y), instead of reading
         * pixels from the bitmap. Ratios run from 0 at the top-left to 1 at the bottom-right.
         */
        public int getSelectorColor(float x, float y) {
            float side = 2 * mRectRadius;
            float tmpX = x + mRectRadius;
            float tmpY = y + mRectRadius;

            float ratioX = tmpX / side;
            float ratioY = tmpY / side;

            // Brightness falls from 255 at the top edge to 0 at the bottom, matching
            // mLightShader's white-to-black ramp.
            int brightness = (int) (255 * (1 - ratioY));
            // Horizontal blend from the hue's red channel toward 255, matching colorShader. For
            // hue 0xFFFF0000 at the centre: 255, 127, 127 into red, green, blue.
            int red = (int) ((Color.red(mColor) * (1 - ratioX) + 255 * ratioX));
            int green = (int) ((Color.green(mColor) * (1 - ratioX) + 255 * ratioX));
            int blue = (int) ((Color.blue(mColor) * (1 - ratioX) + 255 * ratioX));
            int alpha = Color.alpha(mColor);

            int r = (red * brightness / 255);
            int g = (green * brightness / 255);
            int b = (blue * brightness / 255);
            return Color.argb(alpha, r, g, b);
        }
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
}
