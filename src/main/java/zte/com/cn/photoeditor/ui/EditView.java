package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views drawn over the displayed photo. It keeps the photo's pixel rect and works out
 * where the photo lies on screen, fitted and centred the way ZteDisplayView fits its bitmap.
 */
public class EditView extends View {

    /**
     * Where the photo lies in this view. Empty until both the photo bounds and the view size are
     * known; the same object is updated in place.
     */
    protected RectF displayBounds = new RectF();

    /**
     * The photo rect in photo pixels. The caller's rect is kept, not copied, so it is read again
     * whenever the display bounds are refreshed.
     */
    private RectF mPhotoBounds;

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoBounds(RectF photo) {
        mPhotoBounds = photo;
        // Before the first layout the size is 0. onSizeChanged then computes the bounds, so
        // nothing is lost by waiting.
        if (getWidth() > 0 && getHeight() > 0) {
            refreshDisplayBounds();
            invalidate();
        }
    }

    public RectF getDisplayBounds() {
        return displayBounds;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshDisplayBounds();
    }

    /**
     * Fits the photo rect into the view keeping its aspect ratio, centred (same math as
     * ZteDisplayView).
     */
    protected void refreshDisplayBounds() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (mPhotoBounds == null || mPhotoBounds.width() <= 0 || mPhotoBounds.height() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            // An empty rect lets the views drawn over the photo skip drawing until both sizes are
            // known.
            displayBounds.setEmpty();
            return;
        }
        float width = mPhotoBounds.width();
        float height = mPhotoBounds.height();
        float dstWidth;
        float dstHeight;
        // Compares the aspect ratios by cross-multiplying. For example, in a 1080x1920 view a
        // 4000x3000 photo gives 7.68M > 3.24M, so it fills the width at 1080x810 with top 555.
        if ((viewHeight * width) > (viewWidth * height)) {
            dstWidth = viewWidth;
            dstHeight = (dstWidth * height) / width;
        } else {
            dstHeight = viewHeight;
            dstWidth = (dstHeight * width) / height;
        }
        displayBounds.set((viewWidth - dstWidth) / 2.0f, (viewHeight - dstHeight) / 2.0f,
                (viewWidth + dstWidth) / 2.0f, (viewHeight + dstHeight) / 2.0f);
    }

    public int getPhotoWidth() {
        // Rounded, so a photo rect with fractional edges reports the nearest whole pixel.
        return mPhotoBounds == null ? 0 : Math.round(mPhotoBounds.width());
    }

    public int getPhotoHeight() {
        return mPhotoBounds == null ? 0 : Math.round(mPhotoBounds.height());
    }

    /**
     * Maps a view point to photo coordinates in 0..1, relative to displayBounds.
     */
    public void mapPhotoPoint(float x, float y, PointF out) {
        // Use only once displayBounds is set. While it is empty both divisions are by zero and
        // give infinite or NaN values.
        out.x = (x - displayBounds.left) / displayBounds.width();
        out.y = (y - displayBounds.top) / displayBounds.height();
    }
}
