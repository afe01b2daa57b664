/*
 * Keeps at most one ZteRadioButton child selected and reports the label of the newly chosen one.
 * Each layout pass attaches the shared listener to the direct ZteRadioButton children. A click
 * then unselects the previous button, records the new one and forwards its label.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import zte.com.cn.photoeditor.utils.Log;

public class ZteRadioButtonGroup extends LinearLayout {
    
    public interface OnSelectionChangedListener
    {
        void onSelectionChanged(String tag);
    }

    private static final String TAG = "PhotoEdit_ZteRadioButtonGroup";

    private ZteRadioButton mSelectView;
    private OnSelectionChangedListener mSelectionListener;

    public ZteRadioButtonGroup(Context context) {
        super(context);
        initView();
    }

    public ZteRadioButtonGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public void initView() {

    }
    
    public void setOnSelectionChangedListner(OnSelectionChangedListener l)
    {
        mSelectionListener = l;
    }
    
    /**
     * Runs after the clicked button has already selected itself, so only the previous choice needs
     * clearing.
     */
    private ZteRadioButton.OnSelectListener onSelectListener = new ZteRadioButton.OnSelectListener() {
        
        @Override
        public void onSelect(String tag, ZteRadioButton v) {
            Log.e(TAG, "Child onclicked.");
            if(mSelectView != null)
            {
                mSelectView.unSelect();
            }
            mSelectView = v;
            if(mSelectionListener != null)
            {
                Log.e(TAG, "on Selection changed.");
                mSelectionListener.onSelectionChanged(tag);
            }
            Log.e(TAG, "Left:"+getLeft());
            Log.e(TAG, "Padding Left:"+getPaddingLeft());
        }
    };
    
    /**
     * Returns the label of the last button chosen by a click, or null before any click.
     */
    public String getSelection()
    {
        String label = null;
        if(mSelectView != null)
        {
            CharSequence chars = mSelectView.getLabel();
            label = chars == null ? null : chars.toString();
        }
        return label;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int childCount = this.getChildCount();
        // Only direct children get the listener. Until the first layout no button has one, so
        // clicks before then do not select anything.
        for(int i=0;i<childCount;i++)
        {
            View child = getChildAt(i);
            if(child instanceof ZteRadioButton)
            {
                ((ZteRadioButton)child).setOnSelectListener(onSelectListener);
            }
        }
    }
    
}
