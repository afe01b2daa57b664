/*
 * Launch activity. With the puzzle action it opens PuzzlePage with the intent extras. Otherwise it
 * decodes the image at the intent's data uri on the thread pool, hands it to History as the
 * working bitmap, and on the main thread opens DefaultPage and records the first history entry
 * under the Origin string. A failed decode or a missing uri shows a toast and finishes.
 */
package zte.com.cn.photoeditor.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.base.Future;
import zte.com.cn.photoeditor.base.FutureListener;
import zte.com.cn.photoeditor.utils.ImageRequest;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Utils;

public class PhotoEditor extends ActivityBase {
    private static final String TAG = "PhotoEditor";
    private static final int START_DEFAULT_PAGE = 1;
    private static final int DECODE_FAILED = 2;
    /**
     * Created as a field while the activity is built on the main thread, so the pool callback's
     * messages are handled there. startDefaultPage runs before finishAddHistory, so the Origin
     * entry appears only later, when its cache job completes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_DEFAULT_PAGE:
                    startDefaultPage();
                    getApp().getHistory().finishAddHistory(PhotoEditor.this,
                            getResources().getString(R.string.Origin));
                    break;
                case DECODE_FAILED:
                    Toast.makeText(PhotoEditor.this, R.string.load_failed, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses it.
        if (Utils.ENABLE_ZTE_BASELINE_THEME) {
            int curTheme = Utils.getCurrentThemeProperties(getResources());
            if (curTheme == Utils.getField_Theme_ZTE_Light()) {
                setTheme(Utils.getField_Theme_ZTE_Light());
            } else {
                setTheme(Utils.getField_Theme_ZTE());
            }
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestWindowFeature before content is added, so this must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        if (isPuzzleAction()) {
            startPuzzleAction();
        } else {
            if (getIntent() != null && getIntent().getData() != null) {
                Uri uri = getIntent().getData();
                showProcessingDialog();
                getApp().getThreadPool().submit(new ImageRequest(getApp(), uri),
                        new FutureListener<Bitmap>() {
                            @Override
                            public void onFutureDone(Future<Bitmap> future) {
                                Log.e(TAG, "Save picture to history.");
                                // A null result means the image could not be decoded; the dialog
                                // is closed here on the pool thread, and finish happens in the
                                // handler.
                                if (future.get() == null) {
                                    dismissProcessingDialog();
                                    mHandler.sendEmptyMessage(DECODE_FAILED);
                                } else {
                                    // The working bitmap is set before the message is sent, so the
                                    // handler's finishAddHistory caches this image.
                                    getApp().getHistory().beginAddHistory(future.get());
                                    dismissProcessingDialog();
                                    mHandler.sendEmptyMessage(START_DEFAULT_PAGE);
                                }
                            }

                        });
            } else {
                Log.e(TAG, "No file to edit.");
                Toast.makeText(this, R.string.failed_load_image, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    public void startDefaultPage() {
        getStateManager().startState(DefaultPage.class, null);
    }

    private boolean isPuzzleAction() {
        String action = getIntent().getAction();
        // A null action compares unequal, so an intent without an action takes the editing path.
        return "zte.com.cn.photoeditor.puzzle".equals(action) ? true : false;
    }

    private void startPuzzleAction() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e(TAG, "Puzzle got no extras.");
            finish();
        } else {
            getStateManager().startState(PuzzlePage.class, extras);
        }
    }
}
