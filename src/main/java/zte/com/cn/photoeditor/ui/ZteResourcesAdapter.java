/*
 * Backs a list or grid whose items are path strings, drawing each row from a layout with an
 * optional icon and label resource at the same position. Rows are inflated once and reused through
 * a MenuItem tag that caches only the views the flags enable.
 */
package zte.com.cn.photoeditor.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zte.com.cn.photoeditor.R;

public class ZteResourcesAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private int mIcons[];
    private int mLabels[];
    private String mPaths[];
    private int mLayout = R.layout.list_item;
    private boolean mShowIcon;
    private boolean mShowLabel;

    public ZteResourcesAdapter(Activity activity, String[] paths,int[] icons) {
        mInflater = activity.getLayoutInflater();
        mIcons = icons ;
        mPaths = paths;
        mShowIcon = true;
        mShowLabel = false;
    }

    /**
     * The flag order here is showLabel then showIcon; the one values array fills whichever role
     * the flags turn on, or both.
     */
    public ZteResourcesAdapter(Activity activity, String[] paths, int[] values, boolean showLabel, boolean showIcon) {
        mInflater = activity.getLayoutInflater();
        if(showLabel) {
            mLabels = values;
        }
        if(showIcon) {
            mIcons = values;
        }
        mPaths = paths;
        mShowLabel = showLabel;
        mShowIcon = showIcon;
    }

    public ZteResourcesAdapter(Activity activity, String paths[], int icons[], int labels[]) {
        mInflater = activity.getLayoutInflater();
        mIcons = icons ;
        mPaths = paths;
        mLabels = labels;
        mShowIcon = true;
        mShowLabel = true;
    }

    public void setLayout(int layout)
    {
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mPaths == null ? 0 : mPaths.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the path string at the position, or null when the position is out of range or no
        // paths were given.
        return position >= 0 && position < (mPaths == null ? 0 : mPaths.length) ? mPaths[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class MenuItem {
        public ImageView icon;
        public TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem menuItem;
        if(convertView == null) {
            convertView = mInflater.inflate(mLayout, null);
            menuItem = new MenuItem();
            // Views are looked up only for enabled parts, and the same flags guard the fill below,
            // so a layout that lacks an unused id still works.
            if(mShowIcon) {
                menuItem.icon = (ImageView) convertView.findViewById(R.id.icon);
            }
            if(mShowLabel) {
                menuItem.label = (TextView) convertView.findViewById(R.id.label);
            }
            convertView.setTag(menuItem);
        }
        else {
            menuItem = (MenuItem) convertView.getTag();
        }
        // The icon and label arrays are indexed by path position and must be at least as long as
        // paths.
        if(mShowIcon) {
            menuItem.icon.setImageResource(mIcons[position]);
        }
        if(mShowLabel) {
            menuItem.label.setText(mLabels[position]);
        }

        return convertView;
    }
}
