package zte.com.cn.photoeditor.base;

import android.os.Bundle;

import java.util.Stack;

import zte.com.cn.photoeditor.utils.Log;

/**
 * Keeps the pages of the activity as a stack. Only the top page is alive: starting a page destroys
 * the one below it, and finishing a page makes the one below it anew from its class and data.
 */
public class StateManager {
    private static final String TAG = "PhotoEdit_StateManager";
    private final ActivityBase mActivity;
    /**
     * Holds only class and data, never live pages.
     */
    private final Stack<StateEntry> mStack = new Stack<StateEntry>();
    private ActivityState mCurrentState;

    private static class StateEntry {
        final Class<? extends ActivityState> klass;
        final Bundle data;

        StateEntry(Class<? extends ActivityState> klass, Bundle data) {
            this.klass = klass;
            this.data = data;
        }
    }

    public StateManager(ActivityBase activity) {
        mActivity = activity;
    }

    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        Log.v(TAG, "startState " + klass);
        // The current page goes before the push, so only one page is ever alive.
        destroyCurrent();
        mStack.push(new StateEntry(klass, data));
        createState(mStack.peek());
    }

    /**
     * Leaves the given page, releasing its prepared bitmap; the page below it is shown again, and
     * the activity finishes when none is left.
     */
    public void finishState(ActivityState state) {
        // A finish from a page already replaced or destroyed is ignored.
        if (state != mCurrentState) {
            return;
        }
        destroyCurrent();
        mActivity.getApp().getHistory().releasePrepare();
        mStack.pop();
        if (mStack.isEmpty()) {
            mActivity.finish();
        } else {
            createState(mStack.peek());
        }
    }

    public void onBackPressed() {
        if (mCurrentState != null) {
            mCurrentState.onBackPressed();
        }
    }

    public void destroy() {
        destroyCurrent();
        mStack.clear();
    }

    private void createState(StateEntry entry) {
        ActivityState state;
        try {
            // Every page class needs a public no-argument constructor. A failure here is a
            // programming error.
            state = entry.klass.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        state.mActivity = mActivity;
        // The slots are emptied before onCreate, so the new page starts blank.
        state.clearSlots();
        // Set before onCreate so that a finishState called from within onCreate matches.
        mCurrentState = state;
        state.onCreate(entry.data, null);
    }

    private void destroyCurrent() {
        if (mCurrentState != null) {
            ActivityState state = mCurrentState;
            // Cleared before onDestroy, so a finishState made from within onDestroy is ignored.
            mCurrentState = null;
            state.onDestroy();
        }
    }
}
