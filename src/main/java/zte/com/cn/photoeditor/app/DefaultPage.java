/*
 * Runs the editor's home screen: the current photo, a scrollable strip of editing tools that each
 * open their own page through the state manager, a history button and a save button. Button clicks
 * post messages to a Handler, which either toggles the history panel or starts saving. A back
 * press first closes the history panel. After that it asks to save or discard while mIsSaved is
 * false, and it leaves the page only once mIsSaved is true. Saving writes the current photo with
 * SaveCopyTask; on completion it marks the page saved and runs the back logic again to quit. The
 * strip's scroll position is read from the activity on create and written back on destroy.
 */
package zte.com.cn.photoeditor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.ui.ZteIdsAdapter;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Utils;

public class DefaultPage extends ActivityState implements View.OnClickListener {
    private static final String TAG = "PhotoEdit_DefaultPage";
    /**
     * Operation codes are the items of the tool strip's adapter; startOperation maps each one to
     * the page it opens.
     */
    private static final int OPERATION_FX = 1;
    private static final int OPERATION_MODIFY = 2;
    private static final int OPERATION_ADJUST = 3;
    private static final int OPERATION_BLUR = 4;
    private static final int OPERATION_DECORATE = 5;
    private static final int OPERATION_ADDTEXT = 6;
    private static final int OPERATION_DOODLE = 7;
    private static final int OPERATION_BORDER = 8;
    private static final int OPERATION_PUZZLE = 9;

    /**
     * Message codes for mHandler; any other code throws AssertionError.
     */
    private static final int MSG_UPDATE_HISTORY = 1;
    private static final int MSG_SAVE = 2;
    private ZteDisplayView mDisplay;
    /**
     * Stays false until the user discards or a save completes; while it is false, back opens the
     * quit dialog instead of leaving.
     */
    private boolean mIsSaved = false;
    private HorizontalListView mMenuView;

    /**
     * Button clicks go through this Handler, so toggling the history panel and saving run in a
     * later message instead of inside the click callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_HISTORY:
                    mActivity.showOrHideHistory();
                    break;
                case MSG_SAVE:
                    saveAndQuit();
                    break;
                default:
                    throw new AssertionError(msg.what);
            }
        }
    };

    private AdapterView.OnItemClickListener mItemSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, View view,
                                int position, long id) {
            shortVibrate();
            ZteIdsAdapter adapter = (ZteIdsAdapter) adapterView.getAdapter();
            Object item = adapter.getItem(position);
            if (item != null) {
                // The adapter's items are the operation codes from the ids array, so the unboxed
                // value goes straight to startOperation.
                int clickId = (Integer) item;
                startOperation(clickId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        int menubarHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.menubar_height);
        Animation menuAnim = new TranslateAnimation(
                0.0f, 0.0f, menubarHeight, 0.0f);
        // Slides the menu bar up from one bar height below its place over 200 ms.
        menuAnim.setDuration(200);

        setContentView(R.layout.page_default);
        setActionBar(R.layout.actionbar_default);
        setActionBarTitle(R.string.app_name);
        setMenuBar(R.layout.menu_default, menuAnim);

        Bitmap bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        // With no photo in history, the display view is neither looked up nor set, and mDisplay
        // stays null.
        if (bitmap != null) {
            mDisplay = (ZteDisplayView) mActivity.findViewById(R.id.display);
            mDisplay.setDisplayBitmap(bitmap);
            mDisplay.invalidate();
        }

        // The three arrays are parallel: index 3 pairs OPERATION_BORDER with the frame icon and
        // the border label. OPERATION_PUZZLE is not in the strip, so only a direct call to
        // startOperation reaches its case.
        int ids[] = {OPERATION_FX, OPERATION_MODIFY, OPERATION_ADJUST, OPERATION_BORDER,
                OPERATION_DECORATE, OPERATION_BLUR, OPERATION_DOODLE, OPERATION_ADDTEXT};

        int resourceIds[] = {R.drawable.ic_filter, R.drawable.ic_modify, R.drawable.ic_adjust,
                R.drawable.ic_frame, R.drawable.ic_decoration, R.drawable.ic_lens_blur,
                R.drawable.ic_doodle, R.drawable.ic_text};
        int textIds[] = {R.string.fx, R.string.modify, R.string.adjust, R.string.border,
                R.string.decorate, R.string.blur, R.string.doodle, R.string.addtext};
        ZteIdsAdapter adapter = new ZteIdsAdapter(mActivity, ids, resourceIds, textIds);
        int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            adapter.setLayout(R.layout.list_item_green);
        } else {
            adapter.setLayout(R.layout.list_item);
        }
        mMenuView = (HorizontalListView) mActivity.findViewById(R.id.menu_container);
        mMenuView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        mMenuView.setOnItemClickListener(mItemSelectListener);

        mActivity.findViewById(R.id.history_btn).setOnClickListener(this);
        // Restores the offset that a DefaultPage stored on the activity in onDestroy, so the strip
        // reopens where it was left.
        float scrollX = mActivity.getMenuScrollX();
        mMenuView.setMyScrollX((int) scrollX);
        mActivity.findViewById(R.id.save_btn).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // mDisplay is only assigned when onCreate found a photo.
        if (mDisplay != null) {
            mDisplay.setDisplayBitmap(null);
        }
        // Stored before super.onDestroy so the next DefaultPage can restore the strip position.
        float scrollX = mMenuView.getMyScrollX();
        mActivity.setMenuScrollX(scrollX);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.history_btn:
                mHandler.sendEmptyMessage(MSG_UPDATE_HISTORY);
                break;
            case R.id.save_btn:
                mHandler.sendEmptyMessage(MSG_SAVE);
                break;
            default:
                break;
        }
    }

    /**
     * Each code opens its page with no data bundle; unknown codes do nothing.
     */
    public void startOperation(int id) {
        switch (id) {
            case OPERATION_FX:
                mActivity.getStateManager().startState(FxPage.class, null);
                break;
            case OPERATION_MODIFY:
                mActivity.getStateManager().startState(ModifyPage.class, null);
                break;
            case OPERATION_ADJUST:
                mActivity.getStateManager().startState(AdjustPage.class, null);
                break;
            case OPERATION_BLUR:
                mActivity.getStateManager().startState(BlurPage.class, null);
                break;
            case OPERATION_DECORATE:
                mActivity.getStateManager().startState(DecoratePage.class, null);
                break;
            case OPERATION_ADDTEXT:
                mActivity.getStateManager().startState(AddTextPage.class, null);
                break;
            case OPERATION_DOODLE:
                mActivity.getStateManager().startState(DoodlePage.class, null);
                break;
            case OPERATION_BORDER:
                mActivity.getStateManager().startState(BorderPage.class, null);
                break;
            case OPERATION_PUZZLE:
                mActivity.getStateManager().startState(PuzzlePage.class, null);
            default:
                break;
        }
    }

    @Override
    protected void onBackPressed() {
        // The history panel comes first: a back press while it is open only closes it.
        if (mActivity.isHistoryShowing()) {
            mActivity.showOrHideHistory();
        } else if (!mIsSaved) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.quit_dialog_title)
                    .setMessage(R.string.quit_dialog_msg)
                    .setPositiveButton(R.string.discard,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Discard marks the page saved and re-enters onBackPressed,
                                    // which then leaves through the final branch unless the
                                    // history panel is open.
                                    mIsSaved = true;
                                    onBackPressed();
                                }
                            })
                    .setNegativeButton(R.string.save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Save leaves through saveAndQuit's completion callback, not
                                    // from here.
                                    saveAndQuit();
                                }
                            })
                    .create().show();
        } else {
            super.onBackPressed();
        }
    }

    private void saveAndQuit() {
        // The intent's data URI goes both to SaveCopyTask.getNewFile, which returns the
        // destination file, and to the task itself.
        Uri uri = mActivity.getIntent().getData();
        // The processing dialog stays up until onComplete dismisses it.
        mActivity.showProcessingDialog();
        final File dstFile = SaveCopyTask.getNewFile(mActivity, uri);
        Log.e(TAG, "save file path:" + dstFile.getPath());
        SaveCopyTask task = new SaveCopyTask(mActivity, uri, dstFile, new SaveCopyTask.Callback() {
            @Override
            public void onComplete(Uri result) {
                mActivity.dismissProcessingDialog();
                // A null result gets the save-failed toast; the page is still marked saved and
                // quits below.
                if (result == null) {
                    Toast.makeText(mActivity, R.string.save_failed,
                            Toast.LENGTH_LONG).show();
                } else if (dstFile != null) {
                    // show a toast with the saved file name
                    String fileName = dstFile.getName();
                    // For a file named edit.jpg, the toast shows the name in quotes followed by
                    // the savetip string.
                    Toast.makeText(mActivity,
                            "\"" + fileName + "\" " + mActivity.getResources().getString(R.string.savetip),
                            Toast.LENGTH_LONG).show();
                }
                mIsSaved = true;
                onBackPressed();
            }
        });
        // The task's input is the current history photo, the same bitmap onCreate put on the
        // display.
        task.execute(mActivity.getApp().getHistory().getCurrentDisplayedPhoto());
    }
}
