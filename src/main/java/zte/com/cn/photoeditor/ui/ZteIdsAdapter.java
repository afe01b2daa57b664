/*
 * Backs a list or grid whose items are integer ids, showing for each position an icon, a label
 * resource, or both, taken from parallel arrays. getView inflates the chosen layout once per
 * recycled row and caches its icon and label views in a MenuItem tag, then fills them by position.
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

public class ZteIdsAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private int mIcons[];
    private int mLabels[];
    private int mIds[];
    private int mLayout = R.layout.list_item;
    private boolean mShowLabel;
    private boolean mShowIcon;

    /**
     * The single values array serves as icons, labels or both, depending on the flags. An array
     * left unset is never read, because getView checks the same flags.
     */
    public ZteIdsAdapter(Activity activity, int ids[], int values[], boolean showIcon, boolean showLabel) {
        mInflater = activity.getLayoutInflater();
        if(showIcon) {
            mIcons = values ;
        }
        if(showLabel) {
            mLabels = values;
        }
        mIds = ids;
        mShowLabel = showLabel;
        mShowIcon = showIcon;
    }

    public ZteIdsAdapter(Activity activity, int ids[], int icons[], int labels[]) {
        mInflater = activity.getLayoutInflater();
        mLabels = labels;
        mIcons = icons ;
        mIds = ids;
        mShowLabel = true;
        mShowIcon = true;
    }

    public void setLayout(int layout)
    {
        // Affects only views inflated afterwards; recycled rows keep the layout they were built
        // from.
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mIds == null ? 0 : mIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the id boxed as an Integer, or null when the position is outside 0..count-1 or
        // no ids were given.
        return position >= 0 && position < (mIds == null ? 0 : mIds.length) ? mIds[position] : null;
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
            menuItem.icon = (ImageView) convertView.findViewById(R.id.icon);
            menuItem.label = (TextView) convertView.findViewById(R.id.label);
            convertView.setTag(menuItem);
        }
        else {
            menuItem = (MenuItem) convertView.getTag();
        }
        // The icon and label arrays are indexed by position, so each must be at least as long as
        // ids.
        if(mShowIcon) {
            menuItem.icon.setImageResource(mIcons[position]);
        }
        if(mShowLabel) {
            menuItem.label.setText(mLabels[position]);
        }

        return convertView;
    }
}
