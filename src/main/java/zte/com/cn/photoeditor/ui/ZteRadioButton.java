/*
 * A vertical icon-over-label button that acts as one choice in a group. Clicking either child
 * selects the button and reports its label text through OnSelectListener. Selection is tracked in
 * mIsSelect and pushed to the view tree with super.setSelected, while select(boolean) sets the two
 * children's selected state directly without touching mIsSelect.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.utils.Log;

public class ZteRadioButton extends LinearLayout implements View.OnClickListener {
    
    public interface OnSelectListener
    {
        void onSelect(String tag, ZteRadioButton view);
    }

    private final static String TAG = "PhotoEdit_ZteRadioButton";
    private boolean mIsSelect;
    private TextView mTextView;
    private ImageView mImageView;
    private OnSelectListener mOnSelectListener;

    public void select(boolean isSelect) {
        mImageView.setSelected(isSelect);
        mTextView.setSelected(isSelect);
    }

    public ZteRadioButton(Context context) {
        super(context);
        initView(context);
    }

    public ZteRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        // Reads the optional label and icon from XML attributes; the TypedArray is recycled before
        // the values are applied.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZteRadioButton);
        String text = a.getString(R.styleable.ZteRadioButton_radio_button_label);
        Drawable drawable = a.getDrawable(R.styleable.ZteRadioButton_radio_button_icon);
        a.recycle();
        setIcon(drawable);
        setLabel(text);
    }

    
    private void initView(Context context)
    {
        this.setOrientation(LinearLayout.VERTICAL);
        // The icon is a square of the menu_icon_size dimension, and the label is capped to the
        // same width on a single line, so a long label is cut instead of widening the button.
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.menu_icon_size);
        mImageView = new ImageView(context);
        mImageView.setOnClickListener(this);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        addView(mImageView, lp);
        mTextView = new TextView(context);
        mTextView.setOnClickListener(this);
        mTextView.setMaxWidth(iconSize);
        mTextView.setSingleLine(true);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(mTextView, lp);
        setSelected(false);
    }
    
    public void setIcon(int resId)
    {
        mImageView.setImageResource(resId);
    }

    public void setIcon(Drawable drawable)
    {
        mImageView.setImageDrawable(drawable);
    }
    
    public void setLabel(int resId)
    {
        mTextView.setText(resId);
    }
    
    public void setLabel(String label)
    {
        mTextView.setText(label);
    }
    
    public CharSequence getLabel()
    {
        return mTextView.getText();
    }

    public void setOnSelectListener(OnSelectListener l)
    {
        mOnSelectListener = l;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "button clicked, is aready select? :"+isSelected());
        // A click on a button that is already selected, or on one with no listener, does nothing.
        // The button selects itself before notifying, so the listener sees the new state.
        if(!mIsSelect && mOnSelectListener != null)
        {
            select();
            CharSequence chars = mTextView.getText();
            String name =  chars == null ? null : chars.toString();
            Log.d(TAG, "start select filer:"+name);
            mOnSelectListener.onSelect(name, this);
        }
    }
    
    // Selection state is only changed through select() and unSelect().
    @Override
    public void setSelected(boolean select)
    {
        
    }
    
    public void select()
    {
        if(!mIsSelect)
        {
            mIsSelect = true;
            // ViewGroup's setSelected also passes the state down to the icon and text, which
            // drives their selectors.
            super.setSelected(true);
        }
    }
    
    /**
     * ZteRadioButtonGroup calls this when another button becomes the selection; it does nothing if
     * the button is already unselected.
     */
    public void unSelect()
    {
        if(mIsSelect)
        {
            mIsSelect = false;
            super.setSelected(false);
        }
    }



}
