/*
 * Holds a bubble image together with its asset path, four edge values and a color, all filled in
 * by BubbleParser; release recycles the bitmap and reload decodes it again from mPath.
 */
package zte.com.cn.photoeditor.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class Bubble {
    public Bitmap mBitmap;
    public String mPath;
    public int mLeft;
    public int mRight;
    public int mTop;
    public int mBottom;
    public int mColor;

    public boolean isValid() {
        return mBitmap != null && !mBitmap.isRecycled();
    }

    public void reload(Context context) {
        BubbleParser.reloadBubble(context, this);
    }

    public void release() {
        if (isValid()) {
            BitmapUtils.recycleSilently("Bubble release", mBitmap);
        }
    }
}
