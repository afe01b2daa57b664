/*
 * Turns each adapter item into one child view, rebuilt whenever the adapter reports a change, so
 * child index always equals adapter position. onMeasure sums the children's widths into a content
 * width, and layout places the children side by side, shifted left by a scroll offset that is kept
 * between zero and the content width minus the viewport. Every touch is intercepted: a move past
 * the touch slop drags the offset, while a release without a drag is hit-tested against the
 * children and sent to performItemClick. When selection is enabled, that click also updates the
 * selected position and the children's selected state.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A horizontal strip holding one child per adapter item, laid out left to right at their
 * measured widths and the full height. It scrolls by dragging and reports taps as item clicks.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Both callbacks rebuild every child, so any data change also recycles the views and
     * re-applies the selection.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    private boolean mSelectEnabled;
    private boolean mDefaultSelect = true;
    /**
     * This position only shows on a child while mSelectEnabled is set. A new adapter resets it,
     * and a rebuild drops it when it is past the new item count.
     */
    private int mSelectedPosition = INVALID_POSITION;

    // Scroll offset of the content in pixels; clamped once the view is laid out.
    private int mScrollOffset;
    /**
     * Set by onMeasure and read by clampScroll to find the furthest the content can scroll.
     */
    private int mContentWidth;

    private final int mTouchSlop;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering first keeps the old adapter from rebuilding this view after it is
        // replaced.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mSelectedPosition = INVALID_POSITION;
        // Clearing the children here means none of the old adapter's views reach the new adapter
        // as convert views.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        rebuildChildren();
    }

    /**
     * Makes one child per item. The old child at the same position is handed back to the adapter
     * as its convert view.
     */
    private void rebuildChildren() {
        // The children are copied out first because removeAllViewsInLayout empties the list they
        // are read from.
        int oldCount = getChildCount();
        View[] old = new View[oldCount];
        for (int i = 0; i < oldCount; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // A view is recycled only by matching position. If the adapter returns a different
            // view, the old one is simply dropped.
            View child = mAdapter.getView(i, i < oldCount ? old[i] : null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, params, true);
        }
        // For example, with position 5 selected and a new count of 3, the selection is cleared,
        // and applyDefaultSelection may then pick item 0.
        if (mSelectedPosition >= count) {
            mSelectedPosition = INVALID_POSITION;
        }
        applyDefaultSelection();
        updateSelection();
        requestLayout();
        invalidate();
    }

    /**
     * Tapped items stay selected from now on.
     */
    public void enableSelect() {
        mSelectEnabled = true;
        applyDefaultSelection();
        updateSelection();
    }

    /**
     * Whether item 0 starts selected when selection is enabled.
     */
    public void setDefaultSelect(boolean select) {
        mDefaultSelect = select;
    }

    /**
     * This only fills an empty selection and never overrides one the user already made.
     */
    private void applyDefaultSelection() {
        if (mSelectEnabled && mDefaultSelect && mSelectedPosition == INVALID_POSITION
                && getChildCount() > 0) {
            mSelectedPosition = 0;
        }
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            // While selection is disabled, every child is set unselected.
            getChildAt(i).setSelected(mSelectEnabled && i == mSelectedPosition);
        }
    }

    @Override
    public View getSelectedView() {
        if (!mSelectEnabled || mSelectedPosition == INVALID_POSITION) {
            return null;
        }
        return getChildAt(mSelectedPosition);
    }

    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        updateSelection();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mSelectEnabled) {
            mSelectedPosition = position;
            updateSelection();
        }
        return super.performItemClick(view, position, id);
    }

    public int getMyScrollX() {
        return mScrollOffset;
    }

    public void setMyScrollX(int x) {
        mScrollOffset = clampScroll(x);
        layoutChildren();
    }

    // Before the first layout the viewport is unknown, so only negative offsets are cut; the rest
    // is clamped in onLayout.
    private int clampScroll(int x) {
        if (getWidth() > 0) {
            // The viewport is the width without padding. For example, with content 500, width 320
            // and padding 10 on each side, max is 500 - 300 = 200. Content narrower than the
            // viewport gives a negative max, which the final max with 0 turns into 0.
            int max = mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight());
            x = Math.min(x, max);
        }
        return Math.max(x, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingV = getPaddingTop() + getPaddingBottom();
        int paddingH = getPaddingLeft() + getPaddingRight();
        int count = getChildCount();

        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            // Wrapped height: the tallest item decides.
            int maxChild = 0;
            // The tallest child is found with a probe measure. It is capped at the available
            // height minus padding under AT_MOST, and left free otherwise.
            int probeHeightSpec = heightMode == MeasureSpec.AT_MOST
                    ? MeasureSpec.makeMeasureSpec(Math.max(heightSize - paddingV, 0),
                            MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec(child), probeHeightSpec);
                maxChild = Math.max(maxChild, child.getMeasuredHeight());
            }
            height = maxChild + paddingV;
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }

        // In the second pass, every child is measured at exactly the inner height, so all items
        // fill the strip's height whatever they asked for.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(height - paddingV, 0),
                MeasureSpec.EXACTLY);
        int content = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec(child), childHeightSpec);
            content += child.getMeasuredWidth();
        }
        mContentWidth = content;

        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Wrapping follows the content width but never exceeds the parent's limit.
            width = Math.min(content + paddingH, widthSize);
        } else {
            width = content + paddingH;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Only a fixed pixel width is imposed. Match-parent and wrap-content are negative constants,
     * so those children are measured unconstrained at their own preferred width.
     */
    private static int childWidthSpec(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params != null && params.width >= 0) {
            return MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The width is known at this point, so an offset set before layout, or left too large
        // after a resize, is pulled back into range.
        mScrollOffset = clampScroll(mScrollOffset);
        layoutChildren();
    }

    private void layoutChildren() {
        // Children sit edge to edge in adapter order, starting at the left padding minus the
        // scroll offset.
        int x = getPaddingLeft() - mScrollOffset;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, top, x + w, top + child.getMeasuredHeight());
            x += w;
        }
        invalidate();
    }

    // Every gesture is handled here, so a tap on an item reaches performItemClick even when the
    // item views are clickable themselves.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mLastX = x;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag begins only once the finger has moved past the slop from the down point.
                // mLastX is reset here so the first scroll step does not jump by the slop
                // distance.
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    mDragging = true;
                    mLastX = x;
                    if (getParent() != null) {
                        // This stops an enclosing scrolling parent from taking over the gesture
                        // once the strip is dragging.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    // The step is cut to whole pixels, and mLastX advances by the same amount, so
                    // the fraction carries into the next move. For example, last 100 and x 97.6
                    // give dx 2, and last becomes 98.
                    int dx = (int) (mLastX - x);
                    if (dx != 0) {
                        // A leftward finger move gives a positive dx, which raises the offset and
                        // moves the content left.
                        mLastX -= dx;
                        setMyScrollX(mScrollOffset + dx);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // An up event counts as a tap only when the gesture never passed the slop.
                    clickChildAt((int) x, (int) event.getY());
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void clickChildAt(int x, int y) {
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child frames already include the scroll offset, so the event coordinates compare
            // directly. Right and bottom edges are exclusive, so a shared edge pixel belongs to
            // only one child.
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                performItemClick(child, i, mAdapter.getItemId(i));
                return;
            }
        }
    }
}
