/*
 * Shows a progress dialog that the user cannot cancel, with its layout chosen from the current
 * theme. Callers then update its tip text and progress bar through the setters, which work on
 * views looked up once in the constructor.
 */
package zte.com.cn.photoeditor.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.utils.Utils;

public class WaitingDialog extends Dialog {

    private ProgressBar mProgressBar;
    private TextView mTitle;

    public WaitingDialog(Context context) {
        super(context, R.style.pickerdialog);
        setContentView(R.layout.dialog_waiting);
        int theme = Utils.getCurrentThemeProperties(context.getResources());
        // The green layout replaces the default one when the theme id equals the value Utils
        // returns. Both layouts must contain the waiting_progress and title ids.
        if(theme == Utils.getField_Theme_ZTE_Light()) {
            setContentView(R.layout.dialog_waiting_green);
        }
        else {
            setContentView(R.layout.dialog_waiting);
        }
        mProgressBar = (ProgressBar) findViewById(R.id.waiting_progress);
        mTitle = (TextView) findViewById(R.id.title);
        setCancelable(false);
    }

    public void setTip(String text) {
        mTitle.setText(text);
    }

    public void setTip(int resId) {
        mTitle.setText(resId);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

}
