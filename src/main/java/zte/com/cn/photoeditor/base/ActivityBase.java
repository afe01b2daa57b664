package zte.com.cn.photoeditor.base;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import zte.com.cn.photoeditor.ui.WaitingDialog;

/**
 * The activity that hosts the editor's pages (ActivityState) through its StateManager.
 */
public class ActivityBase extends Activity {
    private static final long VIBRATE_TIME = 30;
    private StateManager mStateManager;
    private WaitingDialog mWaitingDialog;
    private float mMenuScrollX;

    public Application getApp() {
        return (Application) getApplication();
    }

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
                if (isFinishing()) {
                    return;
                }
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

    @Override
    public void onBackPressed() {
        getStateManager().onBackPressed();
    }

    @Override
    protected void onDestroy() {
        getStateManager().destroy();
        dismissProcessingDialog();
        getApp().getHistory().destory();
        super.onDestroy();
    }
}
