/*
 * A square, selectable thumbnail. A bitmap is center-cropped into the lower-left area of an mSize
 * square, and an indicator bitmap in the top-right corner shows whether the cell is selected. A
 * cell starts selected, and switchSelectState or changeSelect toggles it and redraws.
 * GifAdjustLayout reads the URI and selection. GifAdjustView reads the bitmap, crop, indicators
 * and size to draw the floating copy of a dragged cell. When mHandler receives a BEGIN_MOVE
 * message, it calls the MoveListener with this view.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class SelectIndicatorView extends View {

    private Bitmap mSelectIndicator;
    private Bitmap mUnSelectIndicator;
    /**
     * True by default, so GifAdjustLayout.getResultUris includes every cell that was never toggled
     * off.
     */
    private boolean mIsSelected = true;
    private Bitmap mBitmap;
    private Rect mSrcRect;
    private Rect mDstRect;
    private int mSize;
    private Uri mUri;
    
    private MoveListener mMoveListener;
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, and the
     * listener is called on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == BEGIN_MOVE) {
                if(mMoveListener != null) {
                    mMoveListener.onMoveStart(SelectIndicatorView.this);
                }
            }
        }
    };
    
    private static final int BEGIN_MOVE = 1;

    public SelectIndicatorView(Context context, Uri uri,Bitmap bitmap, int size,Bitmap selectIndicator,
            Bitmap unSelectIndicator) {
        super(context);
        mUri = uri;
        mBitmap = bitmap;
        mSize = size;
        mSelectIndicator = selectIndicator;
        mUnSelectIndicator = unSelectIndicator;
        // The select indicator must be non-null, because its width is read unconditionally here
        // and in onDraw.
        int indicatorSize = mSelectIndicator.getWidth() / 2;
        if (mBitmap != null) {
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            float scale = 1.0f * w / h;
            float srcLeft = 0;
            float srcTop = 0;
            float srcRight = 0;
            float srcBottom = 0;
            // The largest centered square is cropped, as in GifIndicatorView. Example: a 400x300
            // bitmap gives a source of 50..350 across by 0..300 down.
            if (scale > 1) {
                srcLeft = (w - h) / 2f;
                srcRight = srcLeft + h;
                srcBottom = h;
                srcTop = 0;
            } else {
                srcLeft = 0;
                srcRight = w;
                srcTop = (h - w) / 2f;
                srcBottom = srcTop + w;
            }
            mSrcRect = new Rect((int) (srcLeft), (int) (srcTop), (int) (srcRight), (int) (srcBottom));
        }
        // Example: with size 180 and a 40 px wide indicator, the image fills (0,20)-(160,180). The
        // indicator drawn at (140,0) overlaps its top-right corner.
        mDstRect = new Rect(0, indicatorSize, mSize - indicatorSize, mSize);
    }
    
    public Uri getUri() {
        return mUri;
    }
    
    @Override
    public boolean isSelected() {
        return mIsSelected;
    }
    
    public void switchSelectState() {
        mIsSelected = !mIsSelected;
        invalidate();
    }
    
    /**
     * 
     * 
     * {@inheritDoc}
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always measures as an exact mSize square, ignoring the parent's specs.
        int width = MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // When the bitmap is null, nothing is drawn, not even the indicator.
        if (mBitmap != null) {
            int indicatorSize = mSelectIndicator.getWidth();
            if (mIsSelected) {
                canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, null);
                canvas.drawBitmap(mSelectIndicator, mSize - indicatorSize, 0f, null);
            } else {
                canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, null);
                canvas.drawBitmap(mUnSelectIndicator, mSize - indicatorSize, 0f, null);
            }
        }
    }

    /**
     * Has the same effect as switchSelectState.
     */
    public void changeSelect() {
        mIsSelected = !mIsSelected;
        invalidate();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getSelectIndicator() {
        return mSelectIndicator;
    }

    public Bitmap getUnSelectIndicator() {
        return mUnSelectIndicator;
    }

    public int getSize() {
        return mSize;
    }

    public Rect getSrcRect() {
        return mSrcRect;
    }
    
    public void setMoveListener(MoveListener l) {
        mMoveListener = l;
    }
    
    public interface MoveListener {
        public void onMoveStart(SelectIndicatorView view);
    }
}
