/*
 * Lets the user reorder, select and add the frames of an animation, then hands the resulting list
 * back to the caller. Uris arrive as strings under SORTED_URIS and are decoded by a thread-pool
 * job while a waiting dialog shows. Results reach the grid layout through handler messages, which
 * run on the main thread. A long click lifts an indicator out of the grid into a drag view, whose
 * listener drops it back at the cell under the finger. The add button picks one more image,
 * decodes it with its EXIF rotation and posts it back the same way; the done button returns the
 * layout's uris under the same key.
 */
package zte.com.cn.photoeditor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import zte.com.cn.exiflib.ExifParser;
import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.Future;
import zte.com.cn.photoeditor.base.FutureListener;
import zte.com.cn.photoeditor.ui.GifAdjustLayout;
import zte.com.cn.photoeditor.ui.GifAdjustView;
import zte.com.cn.photoeditor.ui.GifAdjustView.AdjustListener;
import zte.com.cn.photoeditor.ui.SelectIndicatorView;
import zte.com.cn.photoeditor.ui.WaitingDialog;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.ThreadPool;
import zte.com.cn.photoeditor.utils.ThreadPool.Job;
import zte.com.cn.photoeditor.utils.ThreadPool.JobContext;
import zte.com.cn.photoeditor.utils.Utils;

/**
 * The activity is the long-click listener for the scroll view and grid layout, and is also handed
 * to every indicator view. It is the click listener for the done and add buttons.
 */
public class GifAdjustActivity extends Activity implements OnLongClickListener, OnClickListener {
    private static final String TAG = "PhotoEdit_GifAdjustActivity";

    private ScrollView mScrollView;
    private GifAdjustLayout mAdjustLayout;
    private GifAdjustView mAdjustView;

    /**
     * Size bound passed to DecodeUtils in both the options pass and the decode pass of every
     * image.
     */
    private static final int SIZE_LARGE = 320;
    private static final int DEFAULT_COLUMN_COUNT = 3;

    private Bitmap mSelectIndicator;
    private Bitmap mUnSelectIndicaBitmap;

    /**
     * Filled from pool threads and read on the main thread; Vector's synchronized methods guard
     * each single add. Entries pair with mUris by index.
     */
    private Vector<Bitmap> mBitmaps = new Vector<Bitmap>();
    /**
     * Set to null in onDestroy, which loadIndicatorViews checks before touching it.
     */
    private Vector<Uri> mUris = new Vector<Uri>();

    /**
     * Handler message codes. They must stay distinct from one another; PICK_PHOTO also has value 1
     * but is a request code, not a message.
     */
    private static final int LOAD_INDICATOR_VIEWS = 1;
    private static final int ADD_PICKED_PHOTO = 2;
    private ThreadPool mThreadPool;

    private static final int SHOW_WAITING_DIALOG = 4;
    private static final int HIDE_WAITING_DIALOG = 3;

    private WaitingDialog mDialog;

    private static final int PICK_PHOTO = 1;
    /**
     * Limit on grid children, checked before the picker is launched and also formatted into the
     * limit toast.
     */
    private static final int MAX_FRAME_COUNT = 50;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every message is handled there, including those sent from pool jobs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOAD_INDICATOR_VIEWS: {
                    loadIndicatorViews();
                    return;
                }
                case ADD_PICKED_PHOTO: {
                    @SuppressWarnings("unchecked")
                    HashMap<Uri, Bitmap> node = (HashMap<Uri, Bitmap>) msg.obj;
                    Set<Uri> set = node.keySet();
                    for (Uri uri : set) {
                        addPickedPhoto(uri, node.get(uri));
                    }
                    node.clear();
                    return;
                }
                case HIDE_WAITING_DIALOG: {
                    mDialog.dismiss();
                    return;
                }
                case SHOW_WAITING_DIALOG: {
                    mDialog.show();
                    return;
                }
            }

        }
    };

    private AdjustListener mAdjustListener = new AdjustListener() {
        @Override
        public void onMoveTo(float x, float y) {
            // y is taken as relative to the visible area, so the scroll offset is added first.
            // Example with child size 100, 3 columns, x=150, y=30 and scrollY=220: y=250, row 2,
            // col 1, index 7. The dragged indicator was removed on long click, so with 7 children
            // left, index 7 is past 6 and the view is appended; otherwise it is inserted at that
            // index.
            float dy = mScrollView.getScrollY();
            y += dy;
            int vSize = mAdjustLayout.getChildSize();
            int colCount = mAdjustLayout.getColumnCount();
            int childCount = mAdjustLayout.getChildCount();
            int row = (int) (y / vSize);
            int col = (int) (x / vSize);
            if (row * colCount + col > childCount - 1)
                mAdjustLayout.addView(mAdjustIndicator);
            else {
                mAdjustLayout.addView(mAdjustIndicator, row * colCount + col);
            }
        }

        @Override
        public void onStartScroll(float dy) {
            // Scroll requests from the drag view are applied to the scroll view, truncated to
            // whole pixels.
            mScrollView.scrollBy(0, (int) dy);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_adjust_view);
        // The second setContentView replaces the first, so the green layout is used only under the
        // light theme.
        int curTheme = Utils.getCurrentThemeProperties(getResources());
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            setContentView(R.layout.gif_adjust_view_green);
        } else {
            setContentView(R.layout.gif_adjust_view);
        }
        mDialog = new WaitingDialog(this);
        // Mark bitmaps are shared by every indicator view and are recycled in onDestroy.
        mSelectIndicator = DecodeUtils.decodeResource(
                TAG + " create select bmp", getResources(),
                R.drawable.ic_mark_selected);

        mUnSelectIndicaBitmap = DecodeUtils.decodeResource(TAG
                + " create select bmp", getResources(),
                R.drawable.ic_mark_unselected);
        mAdjustLayout = (GifAdjustLayout) findViewById(R.id.adjustlayout);

        mAdjustView = (GifAdjustView) findViewById(R.id.adjustview);
        mScrollView = (ScrollView) findViewById(R.id.photoview);
        mAdjustLayout.setColumns(DEFAULT_COLUMN_COUNT);
        mScrollView.setOnLongClickListener(this);
        mAdjustLayout.setOnLongClickListener(this);
        mAdjustView.setAdjustListener(mAdjustListener);
        findViewById(R.id.done_btn).setOnClickListener(this);
        findViewById(R.id.add_btn).setOnClickListener(this);
        mThreadPool = new ThreadPool();

        // The caller must supply SORTED_URIS; without it the activity logs and finishes.
        Bundle b = getIntent().getExtras();
        ArrayList<String> uris = b.getStringArrayList("SORTED_URIS");
        if (uris != null) {
            int size = uris.size();
            Uri[] parsedUris = new Uri[size];
            for (int i = 0; i < size; ++i) {
                parsedUris[i] = Uri.parse(uris.get(i));
            }
            mDialog.setTip(R.string.waiting_for_decode);
            // The dialog is shown before the job is submitted and is hidden by the job's
            // completion listener.
            mHandler.sendEmptyMessage(SHOW_WAITING_DIALOG);
            mThreadPool.submit(new BimtapLoader(parsedUris),
                    new FutureListener<Uri>() {

                        @Override
                        public void onFutureDone(Future<Uri> future) {
                            // Both steps go through the handler so that they run on the main
                            // thread. Messages are handled in order, so the views are built before
                            // the dialog is dismissed.
                            mHandler.sendEmptyMessage(LOAD_INDICATOR_VIEWS);
                            mHandler.sendEmptyMessage(HIDE_WAITING_DIALOG);
                        }
                    });
        } else {
            Log.e(TAG, "Warning sort uri is null");
            finish();
        }
    }

    private SelectIndicatorView mAdjustIndicator;

    @Override
    public boolean onLongClick(View view) {
        // Only indicator views start a drag; long clicks on the scroll view or the layout itself
        // do nothing. True is returned in every case, so the long click is consumed.
        if (view instanceof SelectIndicatorView) {
            mAdjustIndicator = (SelectIndicatorView) view;
            Rect visiableRect = new Rect();
            Point offset = new Point();
            // The offset is read while the indicator is still in the layout, before it is removed;
            // its center becomes the drag start point.
            mAdjustLayout.getChildVisibleRect(mAdjustIndicator, visiableRect,
                    offset);
            // onMoveTo later adds this same view object back at the drop position.
            mAdjustLayout.removeView(mAdjustIndicator);
            int centerX = offset.x + mAdjustIndicator.getWidth() / 2;
            int centerY = offset.y + mAdjustIndicator.getHeight() / 2;
            mAdjustView.setDrawView(mAdjustIndicator);
            mAdjustView.initialDragPosition(centerX, centerY);
            mAdjustView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private OnClickListener mIndicatorClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof SelectIndicatorView) {
                ((SelectIndicatorView) v).changeSelect();
            }
        }
    };

    /**
     * Pairs each decoded bitmap with the Uri at the same index. The loader appends to both lists
     * together, which keeps them in step. Once onDestroy has dropped the Uris there is nothing to
     * show.
     */
    private void loadIndicatorViews() {
        if (mUris == null)
            return;

        int i = 0;
        for (Bitmap bitmap : mBitmaps) {
            mAdjustLayout.addIndicatorView(this, mUris.get(i), bitmap,
                    mSelectIndicator, mUnSelectIndicaBitmap, this,
                    mIndicatorClickListener);
            i += 1;
        }
        // Redraw and relayout are requested once, after all the views have been added.
        mAdjustLayout.invalidate();
        mAdjustLayout.requestLayout();
    }

    /**
     * Runs on a pool thread and decodes the Uris in array order.
     */
    class BimtapLoader implements Job {

        Uri[] mProcessingUri;

        public BimtapLoader(Uri[] uris) {
            mProcessingUri = uris;
        }

        @Override
        public Object run(JobContext jc) {
            if (mProcessingUri != null) {
                for (Uri src : mProcessingUri) {
                    // Each Uri is opened twice. The first stream is consumed by
                    // requestOptionFromStream, which fills options, and a fresh stream is opened
                    // for the decode that uses them.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    InputStream in = null;
                    try {
                        in = getContentResolver().openInputStream(
                                src);
                        DecodeUtils.requestOptionFromStream(TAG, in, options,
                                SIZE_LARGE);
                        in.close();
                        in = getContentResolver().openInputStream(src);
                        Bitmap bitmap = DecodeUtils.requestDecode(TAG, jc, in,
                                options, SIZE_LARGE);
                        in.close();
                        // The bitmap and its Uri are appended together only after both passes
                        // return. A Uri that throws is left out of both lists, and the loop moves
                        // on to the next one.
                        mBitmaps.add(bitmap);
                        mUris.add(src);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes whichever stream is still open when an exception cut the sequence
                        // short.
                        Utils.closeSilently(in);
                    }
                }
            }
            return null;
        }

    }

    @Override
    protected void onDestroy() {
        if (mAdjustLayout != null) {
            mAdjustLayout.removeAllViews();
        }
        if (mSelectIndicator != null) {
            mSelectIndicator.recycle();
        }
        if (mUnSelectIndicaBitmap != null) {
            mUnSelectIndicaBitmap.recycle();
        }
        if (mUris != null) {
            mUris.clear();
            // Nulling the list makes loadIndicatorViews return early if the loader finishes after
            // this point.
            mUris = null;
        }
        if (mBitmaps != null) {
            // The list itself is kept; each decoded bitmap is recycled once, and entries that are
            // null or already recycled are skipped.
            for (Bitmap bmp : mBitmaps) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.done_btn:
            ArrayList<String> uris = mAdjustLayout.getResultUris();
            // With fewer than two uris, nothing happens and the screen stays open.
            if (uris.size() >= 2) {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putStringArrayList("SORTED_URIS", uris);
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
        case R.id.add_btn:
            // The limit counts the layout's children. At 50 or more the picker is not started and
            // a toast shows the limit instead.
            if (mAdjustLayout != null
                    && mAdjustLayout.getChildCount() >= MAX_FRAME_COUNT) {
                String text = getResources().getString(R.string.multi_pick_max,
                        MAX_FRAME_COUNT);
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Any exception from starting the picker, such as no activity to handle it, is
                    // printed and ignored.
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, GifAdjustActivity.PICK_PHOTO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled picks and other request codes are ignored.
        if (resultCode == RESULT_OK
                && requestCode == GifAdjustActivity.PICK_PHOTO) {
            Uri uri = data.getData();
            loadPickedPhoto(uri);
        }

    }

    private void addPickedPhoto(Uri uri, Bitmap bitmap) {
        mAdjustLayout.addIndicatorView(this, uri, bitmap, mSelectIndicator,
                mUnSelectIndicaBitmap, this, mIndicatorClickListener);
    }

    private void loadPickedPhoto(Uri uri) {
        // The completion listener does nothing, because the job posts its own result or failure.
        mThreadPool.submit(new SingleBitmapLoader(uri), new FutureListener() {

            @Override
            public void onFutureDone(Future future) {
            }
        });
    }

    class SingleBitmapLoader implements Job<Uri> {

        Uri mUri;

        public SingleBitmapLoader(Uri uri) {
            mUri = uri;
        }

        @Override
        public Uri run(JobContext jc) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream in = null;
            try {
                // Rotation stays 0 when the descriptor is null or the EXIF parse throws.
                int rotation = 0;
                ParcelFileDescriptor pfd = getContentResolver()
                        .openFileDescriptor(mUri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    ExifParser exifParser = null;

                    try {
                        exifParser = new ExifParser(fd);
                    } catch (Exception e) {

                    }

                    if (exifParser != null) {
                        rotation = exifParser.getRotation();
                    }
                    // The descriptor serves only the EXIF read and is closed before the decode
                    // streams are opened.
                    pfd.close();
                }

                in = getContentResolver().openInputStream(mUri);
                // The same two-stream decode as in BimtapLoader: one stream fills options, a
                // second is decoded.
                DecodeUtils.requestOptionFromStream(TAG, in, options,
                        SIZE_LARGE);
                in.close();
                in = getContentResolver().openInputStream(mUri);
                Bitmap bitmap = DecodeUtils.requestDecode(TAG, jc, in, options,
                        SIZE_LARGE);
                // A null decode skips rotation and is still posted to the handler with its Uri.
                if (bitmap != null) {
                    bitmap = BitmapUtils.rotateBitmap("GifAdjustActivity",
                            bitmap, rotation, true);
                }
                in.close();
                // Wrapped in a map so that the handler adds the view on the main thread.
                HashMap<Uri, Bitmap> map = new HashMap<Uri, Bitmap>();
                map.put(mUri, bitmap);
                Message msg = mHandler.obtainMessage(ADD_PICKED_PHOTO);
                msg.obj = map;
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // The failure toast is shown through runOnUiThread, because this job runs on a
                // pool thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GifAdjustActivity.this, R.string.load_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // Closes the stream still open if an exception interrupted the reads.
                Utils.closeSilently(in);
            }
            return null;
        }

    }

}
