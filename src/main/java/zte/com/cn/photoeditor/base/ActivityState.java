/*
 * Base for the editor's pages, giving each one helpers to fill the activity's fixed slots and to
 * reach the activity's services. A page fills the slots in onCreate; setActionBar wires the OK and
 * cancel buttons to finish the page through StateManager, OK first adding the result to the
 * history. A subclass takes part in the history by overriding getOperationName and
 * getResultBitmap. Work is sent to the application's ThreadPool, and results come back through
 * updateDisplay, which hops to the main thread.
 */
package zte.com.cn.photoeditor.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.ThreadPool;

/**
 * One page of the editor. StateManager makes it, sets mActivity and calls onCreate; the page fills
 * the slots of activity_main (action bar, content, first level tab bar, menu bar, override menu).
 */
public abstract class ActivityState {
    /**
     * Set by StateManager before onCreate, so it is null in a constructor.
     */
    protected ActivityBase mActivity;

    /**
     * StateManager always passes null for storedState.
     */
    protected void onCreate(Bundle data, Bundle storedState) {
    }

    protected void onDestroy() {
    }

    /**
     * Leaves the page without change.
     */
    protected void onBackPressed() {
        // finishState also releases the history's prepared bitmap and brings back the page below.
        mActivity.getStateManager().finishState(this);
    }

    /**
     * Together with a null operation name, these defaults make cacheBitmap add nothing.
     */
    protected Bitmap getResultBitmap() {
        return null;
    }

    protected String getOperationName() {
        return null;
    }

    /**
     * Adds a copy of the page's result to the history under the page's operation name.
     */
    protected void cacheBitmap() {
        String operationName = getOperationName();
        if (!TextUtils.isEmpty(operationName)) {
            Bitmap result = getResultBitmap();
            if (result != null) {
                // The history receives the copy, so the page stays free to change or release its
                // own result.
                Bitmap resultNew = BitmapUtils.createBitmap("ActivityState create from result.",
                        result, false);
                mActivity.getApp().getHistory().releasePrepare();
                mActivity.getApp().getHistory().beginAddHistory(resultNew);
                mActivity.getApp().getHistory().finishAddHistory(mActivity, operationName);
            }
        }
    }

    /**
     * Each slot holds one layout at a time; inflating against the slot gives the view the slot's
     * layout params without attaching it twice.
     */
    private View setSlot(int slotId, int layout, Animation anim) {
        ViewGroup slot = (ViewGroup) mActivity.findViewById(slotId);
        slot.removeAllViews();
        View view = mActivity.getLayoutInflater().inflate(layout, slot, false);
        slot.addView(view);
        if (anim != null) {
            view.startAnimation(anim);
        }
        return view;
    }

    /**
     * Empties every slot, so a slot that the next page does not set stays empty.
     */
    void clearSlots() {
        // These ids must match the slots of activity_main. The override menu is also hidden,
        // because showOverrideMenu makes the slot itself visible.
        int[] slots = {R.id.action_bar, R.id.content, R.id.firstlevel_tab_bar, R.id.menu_bar,
                R.id.overwrite_menu};
        for (int slot : slots) {
            ((ViewGroup) mActivity.findViewById(slot)).removeAllViews();
        }
        mActivity.findViewById(R.id.overwrite_menu).setVisibility(View.GONE);
    }

    protected void setContentView(int layout) {
        setSlot(R.id.content, layout, null);
    }

    protected void setActionBar(int layout) {
        View bar = setSlot(R.id.action_bar, layout, null);
        View ok = bar.findViewById(R.id.action_ok);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Caching must come before finishState, which destroys this page and releases
                    // the prepared bitmap.
                    cacheBitmap();
                    mActivity.getStateManager().finishState(ActivityState.this);
                }
            });
        }
        View cancel = bar.findViewById(R.id.action_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel adds no history entry.
                    mActivity.getStateManager().finishState(ActivityState.this);
                }
            });
        }
    }

    /**
     * The title view lives in the action bar layout, so setActionBar must be called first.
     */
    protected void setActionBarTitle(int resId) {
        ((TextView) mActivity.findViewById(R.id.actionbar_title)).setText(resId);
    }

    protected void setMenuBar(int layout, Animation anim) {
        setSlot(R.id.menu_bar, layout, anim);
    }

    protected void setFirstTabBar(int layout, Animation anim) {
        setSlot(R.id.firstlevel_tab_bar, layout, anim);
    }

    /**
     * Fills the menu without showing it; the slot stays hidden until showOverrideMenu.
     */
    protected void setOverrideMenu(int layout) {
        setSlot(R.id.overwrite_menu, layout, null);
    }

    protected void showOverrideMenu(Animation anim) {
        View menu = mActivity.findViewById(R.id.overwrite_menu);
        menu.setVisibility(View.VISIBLE);
        if (anim != null) {
            menu.startAnimation(anim);
        }
    }

    protected void hideOverrideMenu() {
        mActivity.findViewById(R.id.overwrite_menu).setVisibility(View.GONE);
    }

    protected boolean isOverrideMenuShowing() {
        return mActivity.findViewById(R.id.overwrite_menu).getVisibility() == View.VISIBLE;
    }

    protected void shortVibrate() {
        mActivity.shortVibrate();
    }

    protected void showProcessingDialog() {
        mActivity.showProcessingDialog();
    }

    protected void dismissProcessingDialog() {
        mActivity.dismissProcessingDialog();
    }

    /**
     * The listener is called on the worker thread, so results should reach the screen through
     * updateDisplay.
     */
    protected void submitProcess(ThreadPool.Job<Bitmap> job, FutureListener<Bitmap> listener) {
        mActivity.getApp().getThreadPool().submit(job, listener);
    }

    /**
     * May be called from a worker thread: the bitmap is shown on the main thread.
     */
    protected void updateDisplay(Bitmap bitmap) {
        mActivity.updateDisplay(bitmap);
    }
}
