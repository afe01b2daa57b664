/*
 * Draws one bitmap, scaled to fit and centered inside the view. setDisplayBitmap and onSizeChanged
 * both rerun the layout math, which builds a source rectangle covering the whole bitmap and a
 * destination rectangle inside the view; onDraw then draws from one to the other. If the bitmap
 * has been recycled, onDraw tells the registered InvalidateListener instead of drawing, so the
 * owner can supply a new one.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import zte.com.cn.photoeditor.utils.Log;

public class ZteDisplayView extends View {
    
    public interface InvalidateListener
    {
        void onContentInvlidate();
    }
    
    private static final String TAG = "PhotoEdit_ZteDisplayView";
    private static final int REFRESH = 1;
    
    protected int mWidth;
    protected int mHeight;
    protected Paint mPaint;
    protected RectF mDstRect;
    protected Rect mSrcRect;
    
    protected Bitmap mDrawingBitmap;
    
    private InvalidateListener mInvalidateListener;
    
    public ZteDisplayView(Context context) {
        super(context);
        initView(context);
    }

    public ZteDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        // A Handler built without a Looper binds to the looper of the thread that constructs it,
        // so a REFRESH message invalidates the view on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == REFRESH) {
                    invalidate();
                }
            }
        };
    }
    
    private Handler mHandler;

    @Override
    protected void onDraw(Canvas canvas) {
        if(mDrawingBitmap == null)
        {
            Log.e(TAG, "Nothing to draw.");
        }
        else if(mDrawingBitmap.isRecycled()) 
        {
            Log.e(TAG, "Bitmap is recycled:"+mDrawingBitmap.getGenerationId());
            if(mInvalidateListener != null)
            {
                mInvalidateListener.onContentInvlidate();
            }
        }
        else if(mSrcRect != null && mDstRect != null)
        {
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawBitmap(mDrawingBitmap, mSrcRect, mDstRect, mPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        Log.d(TAG, "onSizeChanged");
        caculateBitmapPosition();
    }
    
    // Fits the bitmap into the view keeping its aspect ratio, centered.
    private void caculateBitmapPosition()
    {
        if(mDrawingBitmap == null || mDrawingBitmap.isRecycled())
        {
            return;
        }
        Bitmap bm = mDrawingBitmap;
        int width = bm.getWidth();
        int height = bm.getHeight();
        mSrcRect = new Rect(0, 0, width, height);
        float dstWidth = 0;
        float dstHeight = 0;
        // Cross-multiplied aspect test: for a 1000x500 view and a 400x400 bitmap, 500*400=200000
        // is not above 1000*400=400000, so the height fills at 500 and the width becomes 500. Then
        // left=(1000-500)/2=250, giving (250,0,750,500).
        if ((mHeight * width) > (mWidth * height)) {
            dstWidth = mWidth;
            dstHeight = (dstWidth * height) / width;
        } else {
            dstHeight = mHeight;
            dstWidth = (dstHeight * width) / height;
        }
        float left = (mWidth - dstWidth) / 2.0f;
        float top = (mHeight - dstHeight) / 2.0f;
        // The destination rectangle is updated in place, so a RectF obtained from getDisplayBounds
        // follows later changes; mSrcRect is replaced with a new object each time.
        if(mDstRect == null)
        {
            mDstRect = new RectF(left, top, (mWidth + dstWidth) / 2.0f, (mHeight + dstHeight) / 2.0f);
        }
        else
        {
            mDstRect.set(left, top, (mWidth + dstWidth) / 2.0f, (mHeight + dstHeight) / 2.0f);
        }
    }
    
    public void setDisplayBitmap(Bitmap bm)
    {
        mDrawingBitmap = bm;
        // Before the first onSizeChanged, mWidth and mHeight are 0, which yields an empty
        // rectangle at the origin; onSizeChanged recomputes it once the size is known.
        caculateBitmapPosition();
        invalidate();
    }
    
    /**
     * Both bounds getters return null until a bitmap that is not recycled has been set.
     */
    public RectF getDisplayBounds()
    {
        return mDstRect;
    }
    
    public Rect getPhotoBounds()
    {
        return mSrcRect;
    }

    public void setInvalidateListener(InvalidateListener l)
    {
        mInvalidateListener = l;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the reference makes any later draw log that there is nothing to draw, until a
        // new bitmap is set.
        mDrawingBitmap = null;
    }
}
