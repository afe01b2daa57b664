/*
 * A TextView subclass that keeps an array of puzzle paddings set through setPuzzlePaddings; the
 * constructor only passes context and attributes on to TextView.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Vector;

public class ZtePuzzleGridView extends TextView {

    private static final int INTERVAL = 10;

    private int[] mPuzzlePaddings;
    public ZtePuzzleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPuzzlePaddings(int[] paddings)
    {
        mPuzzlePaddings = paddings;
    }

    public void setBitmaps(Vector<Bitmap> bitmaps)
    {

    }

}
