/*
 * Mirrors touch state onto children: a press marks every direct child selected, and release or
 * cancel clears them. Child selectors can then show a pressed look while the frame itself handles
 * the touch.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import zte.com.cn.photoeditor.utils.Log;

public class ZteComposeButton extends FrameLayout {
    private boolean mPressed = false;
    public ZteComposeButton(Context context) {
        super(context);
    }

    public ZteComposeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void switchChildState(boolean isPressed) {
        // mPressed changes only on a real transition, so repeated DOWN events do not walk the
        // children again.
        if(mPressed != isPressed) {
            mPressed = isPressed;
            int count = this.getChildCount();
            Log.e("PhotoEdit_ZteComposeButton", "focus changed.");
            for(int i=0; i<count; i++) {
                View v = this.getChildAt(i);
                v.setSelected(mPressed);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if(action == MotionEvent.ACTION_DOWN) {
            switchChildState(true);
        }
        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            switchChildState(false);
        }
        // The event still goes to FrameLayout, so normal click handling is kept.
        return super.onTouchEvent(event);
    }
}
