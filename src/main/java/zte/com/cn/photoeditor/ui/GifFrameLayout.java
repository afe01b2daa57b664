/*
 * Sends every touch event to the adjust overlay while it is visible, and dispatches normally
 * otherwise. Both child views are found by id on the first dispatch and cached after that.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import zte.com.cn.photoeditor.R;

public class GifFrameLayout extends FrameLayout {

    private View mScrollView;
    private View mAdjustView;
    
    public GifFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A lookup that returns null is retried on the next event, because only found views are
        // cached.
        if(mScrollView == null) {
            mScrollView = findViewById(R.id.photoview);
        }
        if(mAdjustView == null) {
            mAdjustView = findViewById(R.id.adjustview);
        }
        if(mAdjustView != null && mAdjustView.getVisibility() == View.VISIBLE) {
            // While the overlay is visible, no other child of this frame sees the gesture.
            return mAdjustView.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

}
