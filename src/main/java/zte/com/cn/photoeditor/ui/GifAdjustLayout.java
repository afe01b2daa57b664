/*
 * Lays out square thumbnail cells in a grid with a fixed number of columns, and collects the URIs
 * of the cells that are selected. setColumns must be called with a positive value before the grid
 * rules apply. Otherwise measuring and layout fall back to the parent's size and plain
 * LinearLayout placement. The cell size is computed during measuring and handed to each new
 * SelectIndicatorView in addIndicatorView, so a cell added before the first measure pass gets a
 * size of 0.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GifAdjustLayout extends LinearLayout {

    /**
     * Side length of every square cell, equal to the width divided by mColumn. It is recomputed in
     * both onMeasure and onLayout.
     */
    private int mChildSize;
    
    private int mColumn;
    
    public void setColumns(int column) {
        mColumn = column;
    }
    
    public GifAdjustLayout(Context context) {
        super(context);
    }

    public GifAdjustLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * 
     * 
     * {@inheritDoc}
     *
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        if(mColumn > 0) {
            // Layout takes its width from the layout bounds rather than the measured spec, so the
            // cell size tracks the actual width.
            mChildSize = (right - left) / mColumn;
            // The LinearLayout placement runs first, and then the loop below overrides every
            // child's bounds.
            super.onLayout(changed, left, top, right, bottom);
            int childCount = getChildCount();
            for(int i = 0;i < childCount; ++i) {
                // Example: with 720 px width and 4 columns, cells are 180 px wide. Child 5 is at
                // row 1, column 1, so it is laid out at (180,180)-(360,360), relative to this
                // view.
                int row = i / mColumn;
                int column = i % mColumn;
                View child = getChildAt(i);
                int childLeft = column * mChildSize;
                int childTop = row * mChildSize;
                child.layout(childLeft, childTop, childLeft + mChildSize, childTop + mChildSize);
            }
        }else {
            super.onLayout(changed, left, top, right, bottom);
        }
        
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        if(childCount > 0 && mColumn > 0) {
            mChildSize = width / mColumn;
            // The row count is rounded up from childCount / mColumn. Example: 9 children in 4
            // columns gives 2 rows plus 1 for the remainder, which is 3 rows, or 540 px at a 180
            // px cell size.
            height = childCount / mColumn;
            if(childCount % mColumn > 0) {
                ++height;
            }
            height *= mChildSize;
        }
        // Both dimensions are forced to EXACTLY whatever the parent's mode was. With no children
        // or no columns, the height is the raw size from the parent's spec.
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        setMeasuredDimension(width, height);
    }
    
    public void addIndicatorView(Context context,Uri uri, Bitmap bitmap,Bitmap selectIndicator, Bitmap unSelectIndicator,
            OnLongClickListener listener,OnClickListener clickListener) {
        SelectIndicatorView view = new SelectIndicatorView(context,uri, bitmap, mChildSize,selectIndicator,unSelectIndicator);
        addView(view);
        view.setOnLongClickListener(listener);
        view.setOnClickListener(clickListener);
    }
    
    public int getChildSize() {
        return mChildSize;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so touches always reach the cells and their click and long-click
        // listeners.
        return false;
    }

    public int getColumnCount() {
        return mColumn;
    }
    
    /**
     * Returns URI strings in child order, which is grid order, and skips any child that is not a
     * SelectIndicatorView. Cells start selected, so untouched cells are included.
     */
    public ArrayList<String> getResultUris() {
        ArrayList<String> uris = new ArrayList<String>();
        int childCount = getChildCount();
        for(int i = 0;i < childCount; ++i) {
            View view = getChildAt(i);
            if(view instanceof SelectIndicatorView) {
                SelectIndicatorView siv = (SelectIndicatorView) view;
                if(siv.isSelected()) {
                    uris.add(siv.getUri().toString());
                }
            }
        }
        return uris;
    }
}
