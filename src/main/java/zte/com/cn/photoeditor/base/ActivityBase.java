/*
 * Hosts the editor's pages and gives them shared services: the lazily made StateManager, the
 * processing dialog, vibration, a remembered menu scroll position and the display update. Methods
 * that worker threads may call post their work to the main thread. The history panel is inflated
 * once, on first show, over the page slots; its adapter reads the application's History live, so
 * every refresh shows the current records and selection. onDestroy tears down the pages, the
 * dialog and the history.
 */
package zte.com.cn.photoeditor.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.app.History;
import zte.com.cn.photoeditor.ui.WaitingDialog;
import zte.com.cn.photoeditor.ui.ZteDisplayView;

/**
 * The activity that hosts the editor's pages (ActivityState) through its StateManager.
 */
public class ActivityBase extends Activity {
    /**
     * Vibration length in milliseconds.
     */
    private static final long VIBRATE_TIME = 30;
    private StateManager mStateManager;
    private WaitingDialog mWaitingDialog;
    /**
     * Kept on the activity so the value outlives the pages, which StateManager destroys and
     * recreates.
     */
    private float mMenuScrollX;
    private View mHistoryPanel;
    private HistoryAdapter mHistoryAdapter;

    public Application getApp() {
        return (Application) getApplication();
    }

    /**
     * Synchronized so every caller gets the same single instance.
     */
    public synchronized StateManager getStateManager() {
        if (mStateManager == null) {
            mStateManager = new StateManager(this);
        }
        return mStateManager;
    }

    /**
     * Safe to call from worker threads: the dialog is shown on the main thread.
     */
    public void showProcessingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is finishing, since a worker may post this after
                // closing has begun.
                if (isFinishing()) {
                    return;
                }
                // Made once and reused for every later show.
                if (mWaitingDialog == null) {
                    mWaitingDialog = new WaitingDialog(ActivityBase.this);
                }
                mWaitingDialog.show();
            }
        });
    }

    public void dismissProcessingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing to do when the dialog was never shown.
                if (mWaitingDialog != null) {
                    mWaitingDialog.dismiss();
                }
            }
        });
    }

    public void shortVibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_TIME);
        }
    }

    public float getMenuScrollX() {
        return mMenuScrollX;
    }

    public void setMenuScrollX(float scrollX) {
        mMenuScrollX = scrollX;
    }

    /**
     * May be called from a worker thread: the bitmap is shown on the page's display on the main
     * thread.
     */
    void updateDisplay(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up on each call because pages replace the content slot; a page without a
                // display view simply gets no update.
                ZteDisplayView display = (ZteDisplayView) findViewById(R.id.display);
                if (display != null) {
                    display.setDisplayBitmap(bitmap);
                    display.invalidate();
                }
            }
        });
    }

    public boolean isHistoryShowing() {
        // False until the panel has been inflated by the first showOrHideHistory.
        return mHistoryPanel != null && mHistoryPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the list of the history's entries, Origin first; tapping an entry switches
     * the history to it and shows its photo.
     */
    public void showOrHideHistory() {
        if (isHistoryShowing()) {
            mHistoryPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.historyout));
            mHistoryPanel.setVisibility(View.GONE);
            return;
        }
        final History history = getApp().getHistory();
        if (mHistoryPanel == null) {
            // The panel goes into the parent of the content slot, not into a slot, so clearSlots
            // does not remove it and it lies over every page. The cast below needs that parent to
            // be a RelativeLayout.
            ViewGroup root = (ViewGroup) findViewById(R.id.content).getParent();
            mHistoryPanel = getLayoutInflater().inflate(R.layout.dialog_history, root, false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHistoryPanel
                    .getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.action_bar);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            root.addView(mHistoryPanel);
            mHistoryAdapter = new HistoryAdapter(history);
            ListView list = (ListView) mHistoryPanel.findViewById(R.id.history_list);
            list.setAdapter(mHistoryAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same record list the adapter shows, so the tapped row
                    // and the switched entry match.
                    history.switchTo(history.getHistoryRecords().get(position).getUri());
                    updateDisplay(history.getCurrentDisplayedPhoto());
                    mHistoryAdapter.notifyDataSetChanged();
                }
            });
            // Set once with the panel; history changes may be reported from a worker thread, so
            // the refresh is posted to the main thread.
            history.setHistoryChangeListener(new History.HistoryChangeListener() {
                @Override
                public void onHistoryChange() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHistoryAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
        // Refreshed on every show because records may have changed while the panel was hidden.
        mHistoryAdapter.notifyDataSetChanged();
        mHistoryPanel.setVisibility(View.VISIBLE);
        mHistoryPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.historyin));
    }

    /**
     * Holds no copy of the records: each call reads getHistoryRecords again, so
     * notifyDataSetChanged is enough to show changes.
     */
    private class HistoryAdapter extends BaseAdapter {
        private final History mHistory;

        HistoryAdapter(History history) {
            mHistory = history;
        }

        @Override
        public int getCount() {
            return mHistory.getHistoryRecords().size();
        }

        @Override
        public Object getItem(int position) {
            return mHistory.getHistoryRecords().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_history, parent,
                        false);
            }
            History.HistoryFilter filter = mHistory.getHistoryRecords().get(position);
            ((TextView) convertView.findViewById(R.id.label)).setText(filter.getName());
            // The row of the history's current entry is drawn as selected.
            convertView.setSelected(position == mHistory.getCurrentHistoryIndex());
            final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // The tag records which entry this row asked a thumbnail for, and is checked when the
            // thumbnail arrives.
            icon.setTag(filter.getUri());
            // Clears the image a reused row showed for another entry until the new thumbnail
            // comes.
            icon.setImageDrawable(null);
            // The listener runs on a worker thread, so the image is set inside runOnUiThread.
            mHistory.requestThumb(ActivityBase.this, filter.getUri(), new FutureListener<Bitmap>() {
                @Override
                public void onFutureDone(final Future<Bitmap> future) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // a reused row may show another entry by now
                            if (future.get() != null && filter.getUri().equals(icon.getTag())) {
                                icon.setImageBitmap(future.get());
                            }
                        }
                    });
                }
            });
            return convertView;
        }
    }

    @Override
    public void onBackPressed() {
        // The top page decides what Back does; by default it finishes itself.
        getStateManager().onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The pages are torn down first, then the dialog, then the application's history.
        getStateManager().destroy();
        dismissProcessingDialog();
        getApp().getHistory().destory();
        super.onDestroy();
    }
}
