/*
 * Builds an animated GIF from images whose URI strings arrive in the launching intent.
 * BimtapLoader decodes each image on a thread pool into a Photo, which holds a bitmap plus
 * position, rotation, scale and per-frame delay, and appends it to the shared list
 * mDecodingBitmaps. GifDisplayView previews that list as an animation, GifAdjustView lets the user
 * drag, pinch and rotate one photo at a time, and EncodingTask draws every photo into an mSize
 * square and writes the frames to a file. Photo coordinates live in a 320-unit square
 * (SIZE_LARGE), which the views scale by their width / 320 and the encoder by mSize / 320.
 * Background jobs report back by posting messages to mProcessingHandler, and loadUris and
 * doEncoding need mThreadPool, which onCreate creates only when URIs were passed.
 */
package zte.com.cn.photoeditor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import zte.com.cn.exiflib.ExifParser;
import zte.com.cn.giflib.GifEncoder;
import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.Future;
import zte.com.cn.photoeditor.base.FutureListener;
import zte.com.cn.photoeditor.ui.GifIndicatorView;
import zte.com.cn.photoeditor.ui.WaitingDialog;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Storage;
import zte.com.cn.photoeditor.utils.ThreadPool;
import zte.com.cn.photoeditor.utils.ThreadPool.JobContext;
import zte.com.cn.photoeditor.utils.Utils;

/**
 * Serves as the click listener for every menu, toolbar and action button wired up in onCreate, and
 * routes each one by view id in onClick.
 */
public class GifMaker extends Activity implements View.OnClickListener {
	private static final String TAG = "PhotoEdit_GifMaker";
	private View mSpeedMenu, mOrderMenu, mSizeMenu, mMoreMenu;
	private View mSpeedToolBar, mOrderToolBar, mSizeToolBar, mMoreToolBar;
	private View mMenuBar, mMoreMenuBar, mDescriptionView;
	/**
	 * Main menu button that is currently marked selected; the next menu click clears its selected
	 * state before selecting the new button.
	 */
	private View mCurrentMenu;
	private ViewGroup mGifArea;
	private GifAdjustView mGifAdjustView;
	private GifDisplayView mGifPlayView;
	private WaitingDialog mDialog;
	private ThreadPool mThreadPool;
	private GifIndicatorView mCurrentIndicatorView;
	/**
	 * Frames in display and encoding order, shared by the loader job, both custom views, the
	 * indicator strip and EncodingTask.
	 */
	private Vector<Photo> mDecodingBitmaps = new Vector<Photo>();
	/**
	 * URI strings in the current frame order; onActivityResult replaces the list with the sorted
	 * one returned by GifAdjustActivity.
	 */
	private ArrayList<String> mUris = new ArrayList<String>();
	/**
	 * True while the speed, order or size toolbar is open, so onBackPressed closes that toolbar
	 * before it offers to quit.
	 */
	private boolean mMenuDisplayed;
	/**
	 * Message codes handled by mProcessingHandler; the background jobs send them so the dialog,
	 * the indicator strip and the toasts are handled by the handler instead of the worker.
	 */
	private static final int DISPLAY_PROCESSING_DIALOG = 1;
	private static final int HIDE_PROCESSING_DIALOG = 2;
	private static final int LOAD_INDICATOR = 3;
	private static final int FINISH_TO_ENCODING = 4;
	private static final int FAILED_TO_ENCODE = 5;
	/**
	 * Request code that onActivityResult matches to pick up the reordered URIs.
	 */
	private static final int REQUEST_SORT = 1;
	/**
	 * Edge length in pixels of the written GIF; SIZE_LARGE also defines the 320-unit space in
	 * which Photo positions are stored.
	 */
	private static final int SIZE_SMALL = 160;
	private static final int SIZE_MEDIUM = 240;
	private static final int SIZE_LARGE = 320;
	/**
	 * Delay per frame: the preview waits delay * 100 ms, so the default of 5 gives 500 ms, and the
	 * encoder receives delay / 10, which is 0.5 for the default.
	 */
	private static final int DEFAULT_DELAY = 5;
	/**
	 * A_B plays forwards, B_A plays backwards, and A_B_A plays forwards and then back again.
	 */
	private static final int ORDER_A_B = 1;
	private static final int ORDER_B_A = 2;
	private static final int ORDER_A_B_A = 3;
	private int mSize = SIZE_MEDIUM;
	private float mDelay = DEFAULT_DELAY;
	private int mOrder = ORDER_A_B;
	/**
	 * Direction of the A_B_A preview; it also makes GifDisplayView.onDraw stack photos from the
	 * end of the list.
	 */
	private boolean mReversePlay = false;
	private Handler mProcessingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DISPLAY_PROCESSING_DIALOG:
				mDialog.show();
				break;
			case HIDE_PROCESSING_DIALOG:
				mDialog.dismiss();
				break;
			case LOAD_INDICATOR:
				loadIndicator();
				break;
			// A successful save shows the file name from msg.obj and then closes the activity.
			case FINISH_TO_ENCODING: {
				String fileName = (String) msg.obj;
				Toast.makeText(
						GifMaker.this,
						"\"" + fileName + "\" "
								+ getResources().getString(R.string.savetip),
						Toast.LENGTH_LONG).show();
				GifMaker.this.finish();
				break;
			}
			// A failed save only shows a toast and leaves the activity open, so the user can try
			// again.
			case FAILED_TO_ENCODE:
				Toast.makeText(GifMaker.this, R.string.save_failed,
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Maps seek bar progress p to delay p + 1, so progress 0 gives a delay of 1 and the preview
	 * never reschedules with no wait. Only changes made by the user reach updateDelays.
	 */
	SeekBar.OnSeekBarChangeListener mOnSeekBarChangedListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			int id = seekBar.getId();
			switch (id) {

			case R.id.speedSeekBar:
				if (fromUser)
					updateDelays(progress + 1);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * True while the adjust mode opened by the "more" button is showing; back and the done buttons
	 * return to the preview through changeToDisplayMode.
	 */
	private boolean mInSubMenu = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// for zte baseline
		if (Utils.ENABLE_ZTE_BASELINE_THEME) {
			int curTheme = Utils.getCurrentThemeProperties(getResources());
			if (curTheme == Utils.getField_Theme_ZTE_Light()) {
				setTheme(Utils.getField_Theme_ZTE_Light());
			} else {
				setTheme(Utils.getField_Theme_ZTE());
			}
		}
		// requestWindowFeature must run before setContentView, because the framework rejects
		// window features once content has been set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The light theme gets its own layout; any other theme uses the default layout.
		int curTheme = Utils.getCurrentThemeProperties(getResources());
		if (curTheme == Utils.getField_Theme_ZTE_Light()) {
			setContentView(R.layout.gif_maker_green);
		} else {
			setContentView(R.layout.gif_maker);
		}

		mDialog = new WaitingDialog(this);
		mSpeedMenu = findViewById(R.id.speed_btn);
		mOrderMenu = findViewById(R.id.order_btn);
		mSizeMenu = findViewById(R.id.size_btn);
		mMoreMenu = findViewById(R.id.more_btn);
		mSpeedToolBar = findViewById(R.id.speed_tool);
		mOrderToolBar = findViewById(R.id.order_tool);
		mSizeToolBar = findViewById(R.id.size_tool);
		mMoreToolBar = findViewById(R.id.more_tool);
		mMenuBar = findViewById(R.id.main_menu);
		mMoreMenuBar = findViewById(R.id.more_menu);
		mGifArea = (ViewGroup) findViewById(R.id.content_view);
		mDescriptionView = findViewById(R.id.description_text);
		mSpeedMenu.setOnClickListener(this);
		mOrderMenu.setOnClickListener(this);
		mSizeMenu.setOnClickListener(this);
		mMoreMenu.setOnClickListener(this);

		// Both views share mGifArea; only one is visible at a time, and the adjust view starts
		// hidden.
		mGifAdjustView = new GifAdjustView(this);
		mGifPlayView = new GifDisplayView(this);
		mGifArea.addView(mGifAdjustView);
		mGifAdjustView.setVisibility(View.GONE);
		mGifArea.addView(mGifPlayView);

		SeekBar seekBar = (SeekBar) findViewById(R.id.speedSeekBar);
		seekBar.setOnSeekBarChangeListener(mOnSeekBarChangedListener);

		// This does not reach updateDelays, because fromUser is false; mDelay already starts at
		// DEFAULT_DELAY, which the bar shows one notch lower since progress p means delay p + 1.
		seekBar.setProgress(DEFAULT_DELAY - 1);

		findViewById(R.id.speedReset).setOnClickListener(this);
		findViewById(R.id.orderAB).setOnClickListener(this);
		findViewById(R.id.orderBA).setOnClickListener(this);
		findViewById(R.id.orderABA).setOnClickListener(this);
		findViewById(R.id.size_small).setOnClickListener(this);
		findViewById(R.id.size_medium).setOnClickListener(this);
		findViewById(R.id.size_large).setOnClickListener(this);
		findViewById(R.id.done_btn).setOnClickListener(this);
		findViewById(R.id.action_done_btn).setOnClickListener(this);
		findViewById(R.id.frame_btn).setOnClickListener(this);
		findViewById(R.id.save_btn).setOnClickListener(this);
		// With no extras, or no "transfer_uris" list among them, there is nothing to animate and
		// the activity finishes.
		Bundle extra = getIntent().getExtras();
		if (extra == null) {
			Log.e(TAG, "No photo transfered.");
			finish();
		} else {
			ArrayList<String> uris = extra.getStringArrayList("transfer_uris");
			if (uris != null) {
				for (String uri : uris) {
					mUris.add(uri);
				}
				// The pool is created only on this path, so loading and encoding can only start
				// after URIs were received.
				mThreadPool = new ThreadPool();
				mDialog.setTip(R.string.waiting_for_decode);
				mProcessingHandler.sendEmptyMessage(DISPLAY_PROCESSING_DIALOG);
				loadUris();
			} else {
				Log.e(TAG, "No file uri transfered.");
				finish();
			}
		}

	}

	/**
	 * Stops the preview, stores the new edge length, and calls requestLayout so onMeasure sizes
	 * the preview window again; then restarts the animation from the first frame.
	 */
	public void updateSize(int size) {
		if (mGifPlayView != null)
			mGifPlayView.stop();
		mSize = size;
		if (mGifPlayView != null)
			mGifPlayView.requestLayout();
		if (mGifPlayView != null)
			mGifPlayView.start();
	}

	/**
	 * Clearing mReversePlay makes the new order start in the forward direction.
	 */
	public void updateOrder(int order) {
		if (mGifPlayView != null)
			mGifPlayView.stop();
		mOrder = order;
		mReversePlay = false;
		if (mGifPlayView != null)
			mGifPlayView.start();
	}

	/**
	 * Stores the new delay on every loaded photo and in mDelay, so photos the loader adds later
	 * get it too; the preview restarts from the first frame.
	 */
	public void updateDelays(int progress) {
		if (mGifPlayView != null)
			mGifPlayView.stop();
		mDelay = progress;
		Log.e(TAG, "update delay to:" + mDelay);
		for (Photo p : mDecodingBitmaps) {
			p.setDelay(progress);
		}
		if (mGifPlayView != null)
			mGifPlayView.start();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.save_btn:
			doEncoding();
			break;
		case R.id.done_btn:
			changeToDisplayMode();
			break;
		case R.id.action_done_btn:
			changeToDisplayMode();
			break;
		// The speed, order and size cases all work the same way: select the pressed button, hide
		// the other toolbars and "more" toolbar, then toggle the pressed button's toolbar and set
		// mMenuDisplayed to match.
		case R.id.speed_btn:
			if (mCurrentMenu != null) {
				mCurrentMenu.setSelected(false);
			}
			mCurrentMenu = mSpeedMenu;
			mCurrentMenu.setSelected(true);
			mOrderToolBar.setVisibility(View.GONE);
			mSizeToolBar.setVisibility(View.GONE);
			mMoreToolBar.setVisibility(View.GONE);
			if (mSpeedToolBar.getVisibility() == View.VISIBLE) {
				mMenuDisplayed = false;
				mSpeedToolBar.setVisibility(View.GONE);
			} else {
				mMenuDisplayed = true;
				mSpeedToolBar.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.order_btn:
			if (mCurrentMenu != null) {
				mCurrentMenu.setSelected(false);
			}
			mCurrentMenu = mOrderMenu;
			mCurrentMenu.setSelected(true);
			mMoreToolBar.setVisibility(View.GONE);
			mSpeedToolBar.setVisibility(View.GONE);
			mSizeToolBar.setVisibility(View.GONE);
			if (mOrderToolBar.getVisibility() == View.VISIBLE) {
				mMenuDisplayed = false;
				mOrderToolBar.setVisibility(View.GONE);
			} else {
				mMenuDisplayed = true;
				mOrderToolBar.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.size_btn:
			if (mCurrentMenu != null) {
				mCurrentMenu.setSelected(false);
			}
			mCurrentMenu = mSizeMenu;
			mCurrentMenu.setSelected(true);
			mOrderToolBar.setVisibility(View.GONE);
			mMoreToolBar.setVisibility(View.GONE);
			mSpeedToolBar.setVisibility(View.GONE);
			if (mSizeToolBar.getVisibility() == View.VISIBLE) {
				mMenuDisplayed = false;
				mSizeToolBar.setVisibility(View.GONE);
			} else {
				mMenuDisplayed = true;
				mSizeToolBar.setVisibility(View.VISIBLE);
			}
			break;
		// Switches to adjust mode: hides the main menu, the preview and the save button, and shows
		// the adjust view, its description, its toolbar and the done action.
		case R.id.more_btn:
			if (mCurrentMenu != null) {
				mCurrentMenu.setSelected(false);
			}
			mCurrentMenu = mMoreMenu;
			mCurrentMenu.setSelected(true);
			mMenuDisplayed = false;
			mSpeedToolBar.setVisibility(View.GONE);
			mOrderToolBar.setVisibility(View.GONE);
			mSizeToolBar.setVisibility(View.GONE);
			mMenuBar.setVisibility(View.GONE);
			mGifPlayView.stop();
			mGifPlayView.setVisibility(View.GONE);
			findViewById(R.id.save_btn).setVisibility(View.GONE);
			// The adjust view draws photos 0 through its index, so resetting to 0 shows only the
			// first photo.
			mGifAdjustView.resetIndex();
			mGifAdjustView.setVisibility(View.VISIBLE);
			mDescriptionView.setVisibility(View.VISIBLE);
			mMoreToolBar.setVisibility(View.VISIBLE);
			mMoreMenuBar.setVisibility(View.VISIBLE);
			findViewById(R.id.action_done_btn).setVisibility(View.VISIBLE);
			mInSubMenu = true;
			break;
		case R.id.frame_btn:
			startFrameManage();
			break;
		// setProgress made here is not from the user, so the listener skips updateDelays and the
		// delay has to be applied explicitly.
		case R.id.speedReset:
			((SeekBar) findViewById(R.id.speedSeekBar)).setProgress(DEFAULT_DELAY - 1);
			updateDelays(DEFAULT_DELAY);
			break;
		case R.id.orderAB:
			updateOrder(ORDER_A_B);
			break;
		case R.id.orderABA:
			updateOrder(ORDER_A_B_A);
			break;
		case R.id.orderBA:
			updateOrder(ORDER_B_A);
			break;
		case R.id.size_small:
			updateSize(SIZE_SMALL);
			break;
		case R.id.size_medium:
			updateSize(SIZE_MEDIUM);
			break;
		case R.id.size_large:
			updateSize(SIZE_LARGE);
			break;
		default:
			break;
		}

	}

	/**
	 * Reverses what the "more" case shows and hides, then restarts the preview from the first
	 * frame with any adjustments applied.
	 */
	private void changeToDisplayMode() {
		mMoreMenuBar.setVisibility(View.GONE);
		mMoreToolBar.setVisibility(View.GONE);
		mGifAdjustView.setVisibility(View.GONE);
		mDescriptionView.setVisibility(View.INVISIBLE);
		findViewById(R.id.action_done_btn).setVisibility(View.GONE);
		mMenuBar.setVisibility(View.VISIBLE);
		mGifPlayView.setVisibility(View.VISIBLE);
		findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
		mGifPlayView.start();
		mInSubMenu = false;
	}

	/**
	 * Background job that renders each photo into an mSize square with the transform set in adjust
	 * mode and writes the frames to a new GIF under the storage path's "zte_editor/save" folder.
	 */
	class EncodingTask implements ThreadPool.Job<EncodeResult> {
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public EncodingTask() {
			mPaint.setDither(true);
		}

		@Override
		public EncodeResult run(JobContext jc) {
			EncodeResult eResult = new EncodeResult();
			// With no storage path the result keeps isSaved false and carries an error message,
			// and no file is created.
			String path = Storage.getStoragePath(GifMaker.this);
			if (path == null) {
				eResult.errorMsg = "No external storage";
				Log.e(TAG, "Can not save not external storage found.");
			} else {
				path += "/zte_editor/save";
				File file = new File(path);
				if (!file.exists() || !file.isDirectory()) {
					file.mkdirs();
				}
				// The current time in milliseconds gives each save its own file name.
				String fileName = "Gif_" + System.currentTimeMillis() + ".gif";
				path += "/" + fileName;

				int size = mDecodingBitmaps.size();
				GifEncoder encoder = new GifEncoder();
				try {
					boolean hasEncodeError = false;
					Log.e(TAG, "Start to encoding.");
					encoder.begin(path, mSize, mSize);
					if (mOrder == ORDER_A_B) {
						for (int i = 0; i < size; i++) {
							// Maps the 320-unit photo space onto the output size; for example,
							// mSize 240 gives a ratio of 0.75, so a photo left at 100 lands at x =
							// 75.
							float ratio = 1.0f * mSize / SIZE_LARGE;
							Photo p = mDecodingBitmaps.get(i);
							Bitmap bitmap = Bitmap.createBitmap(mSize, mSize,
									Config.ARGB_8888);
							// Each frame gets a fresh bitmap cleared to transparent, holding only
							// this photo.
							Canvas canvas = new Canvas(bitmap);
							canvas.drawARGB(0, 0, 0, 0);
							canvas.save();
							canvas.scale(ratio, ratio);
							// Moves the origin to the photo's centre, rotates and scales about
							// that point, and draws the bitmap centred on it; a 320x240 bitmap at
							// left 0, top 0 turns about (160, 120).
							canvas.translate(p.getLeft() + p.mBitmapWidth / 2,
									p.getTop() + p.mBitmapHeight / 2);
							canvas.rotate(p.getRotation());
							canvas.scale(p.getScale(), p.getScale());
							canvas.drawBitmap(p.getBitmap(), -p.mBitmapWidth
									/ 2, -p.mBitmapHeight / 2, mPaint);
							canvas.restore();
							// A rejected frame marks the save as failed and ends this pass early;
							// the bitmap is recycled on both paths.
							if (!encoder.writeFrame(bitmap, 0, 0, mSize, mSize,
									p.getDelay() / 10)) {
								hasEncodeError = true;
								bitmap.recycle();
								break;
							}
							bitmap.recycle();
						}
					} else if (mOrder == ORDER_B_A) {
						// Same drawing as the forward pass, from the last photo down to the first.
						for (int i = size - 1; i >= 0; i--) {
							float ratio = 1.0f * mSize / SIZE_LARGE;

							Photo p = mDecodingBitmaps.get(i);
							Bitmap bitmap = Bitmap.createBitmap(mSize, mSize,
									Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							canvas.drawARGB(0, 0, 0, 0);
							canvas.save();
							canvas.scale(ratio, ratio);
							canvas.translate(p.getLeft() + p.mBitmapWidth / 2,
									p.getTop() + p.mBitmapHeight / 2);
							canvas.rotate(p.getRotation());
							canvas.scale(p.getScale(), p.getScale());
							canvas.drawBitmap(p.getBitmap(), -p.mBitmapWidth
									/ 2, -p.mBitmapHeight / 2, mPaint);
							canvas.restore();
							if (!encoder.writeFrame(bitmap, 0, 0, mSize, mSize,
									p.getDelay() / 10)) {
								hasEncodeError = true;
								bitmap.recycle();
								break;
							}
							bitmap.recycle();
						}
					} else if (mOrder == ORDER_A_B_A) {
						// A-B-A writes the sequence forwards and then backwards without its ends, so
						// the loop plays like the preview: 3 photos give frames 0,1,2,1.
						for (int i = 0; i < size; i++) {
							float ratio = 1.0f * mSize / SIZE_LARGE;
							Photo p = mDecodingBitmaps.get(i);
							Bitmap bitmap = Bitmap.createBitmap(mSize, mSize,
									Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							canvas.drawARGB(0, 0, 0, 0);
							canvas.save();
							canvas.scale(ratio, ratio);
							canvas.translate(p.getLeft() + p.mBitmapWidth / 2,
									p.getTop() + p.mBitmapHeight / 2);
							canvas.rotate(p.getRotation());
							canvas.scale(p.getScale(), p.getScale());
							canvas.drawBitmap(p.getBitmap(), -p.mBitmapWidth
									/ 2, -p.mBitmapHeight / 2, mPaint);
							canvas.restore();
							if (!encoder.writeFrame(bitmap, 0, 0, mSize, mSize,
									p.getDelay() / 10)) {
								hasEncodeError = true;
								bitmap.recycle();
								break;
							}
							bitmap.recycle();
						}
						for (int i = size - 2; i > 0; i--) {
							float ratio = 1.0f * mSize / SIZE_LARGE;
							Photo p = mDecodingBitmaps.get(i);
							Bitmap bitmap = Bitmap.createBitmap(mSize, mSize,
									Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							canvas.drawARGB(0, 0, 0, 0);
							canvas.save();
							canvas.scale(ratio, ratio);
							canvas.translate(p.getLeft() + p.mBitmapWidth / 2,
									p.getTop() + p.mBitmapHeight / 2);
							canvas.rotate(p.getRotation());
							canvas.scale(p.getScale(), p.getScale());
							canvas.drawBitmap(p.getBitmap(), -p.mBitmapWidth
									/ 2, -p.mBitmapHeight / 2, mPaint);
							canvas.restore();
							if (!encoder.writeFrame(bitmap, 0, 0, mSize, mSize,
									p.getDelay() / 10)) {
								hasEncodeError = true;
								bitmap.recycle();
								break;
							}
							bitmap.recycle();
						}
					}
					Log.e(TAG, "Finish to encoding.");
					// isSaved is set only when every writeFrame call succeeded and nothing threw.
					if (!hasEncodeError)
						eResult.isSaved = true;
				} catch (Exception e) {
					Log.e(TAG, "Failed to save gif result.");
					eResult.isSaved = false;
					eResult.errorMsg = e.getMessage();
				} finally {
					// end() runs on success, early break and exception alike.
					encoder.end();
				}
				if (eResult.isSaved) {
					eResult.fileName = fileName;
					path = "file://" + path;
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.parse(path));
					GifMaker.this.sendBroadcast(intent);
				} else {
					Log.e(TAG, "GifMaker save failed, delete temp file.");
					File dFile = new File(path);
					if (dFile.exists() && !dFile.isDirectory()) {
						dFile.delete();
					}
				}
			}
			return eResult;
		}
	}

	/**
	 * Back unwinds one level at a time: leave adjust mode, else close an open toolbar, else ask
	 * whether to discard or save.
	 */
	@Override
	public void onBackPressed() {
		if (mInSubMenu) {
			changeToDisplayMode();
		} else if (mMenuDisplayed) {
			mMenuDisplayed = false;
			mSpeedToolBar.setVisibility(View.GONE);
			mSizeToolBar.setVisibility(View.GONE);
			mOrderToolBar.setVisibility(View.GONE);
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.quit_dialog_title)
					.setMessage(R.string.quit_dialog_msg)
					.setPositiveButton(R.string.discard,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									GifMaker.this.finish();
								}

							})
					.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {

						// The "save" choice starts encoding; the activity closes later, only if
						// the save succeeds.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doEncoding();
						}
					}).create().show();

		}
	}

	/**
	 * Moves the focus highlight to the tapped thumbnail and makes its photo the one the adjust
	 * view edits and draws last.
	 */
	View.OnClickListener mIndicatorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof GifIndicatorView) {
				if (mCurrentIndicatorView != null) {
					mCurrentIndicatorView.lostFocus();
				}
				int index = ((GifIndicatorView) v).getIndex();
				mGifAdjustView.changeTo(index);
				mGifAdjustView.invalidate();
				mCurrentIndicatorView = (GifIndicatorView) v;
				mCurrentIndicatorView.focusIndicator();
			}
		}
	};

	/**
	 * Rebuilds the thumbnail strip from mDecodingBitmaps and focuses the first thumbnail.
	 */
	private void loadIndicator() {
		int indicatorSize = getResources().getDimensionPixelSize(
				R.dimen.gif_indicator_size);
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.photo_indicator);
		viewGroup.removeAllViews();
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				indicatorSize, indicatorSize);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				indicatorSize, indicatorSize);
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				indicatorSize, indicatorSize);
		int margin = getResources().getDimensionPixelSize(
				R.dimen.gif_indicator_right_margin);
		// Outer edges get the full margin and inner edges half, so neighbours are also a full
		// margin apart; with a margin of 10 the first thumbnail gets 10 | 5, middle ones 5 | 5,
		// and the last 5 | 10.
		params1.setMargins(margin, 0, margin / 2, 0);
		params2.setMargins(margin / 2, 0, margin / 2, 0);
		params3.setMargins(margin / 2, 0, margin, 0);
		int childSize = mDecodingBitmaps.size();
		for (int i = 0; i < childSize; i++) {
			Photo p = mDecodingBitmaps.get(i);
			GifIndicatorView view = new GifIndicatorView(this, i, indicatorSize,
					p.getBitmap());
			LinearLayout.LayoutParams bParams = params2;
			// A single photo takes the first-photo margins, because the i == 0 test comes first.
			if (i == 0) {
				bParams = params1;
			} else if (i == childSize - 1) {
				bParams = params3;
				Log.e(TAG, "last right margin is 0");
			}
			viewGroup.addView(view, bParams);
			view.setOnClickListener(mIndicatorClickListener);
			if (i == 0) {
				mCurrentIndicatorView = view;
			}
		}
		// Puts the adjust view back on the first photo to match the focused thumbnail.
		mGifAdjustView.resetIndex();
		mGifAdjustView.invalidate();
		if (mCurrentIndicatorView != null)
			mCurrentIndicatorView.focusIndicator();
	}

	/**
	 * Recycles every decoded bitmap before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		for (Photo p : mDecodingBitmaps) {
			p.release();
		}
		mDecodingBitmaps.clear();
		super.onDestroy();
	}

	/**
	 * Opens the frame sorting screen with the current URI order; the reordered list comes back
	 * through onActivityResult.
	 */
	public void startFrameManage() {
		try {
			Intent intent = new Intent(this, GifAdjustActivity.class);
			Bundle extas = new Bundle();
			extas.putStringArrayList("SORTED_URIS", mUris);
			intent.putExtras(extas);
			startActivityForResult(intent, REQUEST_SORT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recycles the current photos before reloading, so nothing may draw them until the loader has
	 * appended the new ones. Photos are appended one by one, so the adjust view, back on the first
	 * photo, may already show a partial list; the preview stops until the loader restarts it.
	 */
	private void loadUris() {
		if (mGifPlayView != null)
			mGifPlayView.stop();
		mGifAdjustView.resetIndex();
		int size = mDecodingBitmaps.size();
		// The count is taken before the loop, so each pass removes the current head until the list
		// is empty.
		for (int i = 0; i < size; i++) {
			Photo p = mDecodingBitmaps.remove(0);
			p.release();
		}
		// The loader receives the mUris object itself; its completion ignores the job's result and
		// only hides the dialog, restarts the preview and rebuilds the thumbnails.
		mThreadPool.submit(new BimtapLoader(mUris),
				new FutureListener<ArrayList<String>>() {

					@Override
					public void onFutureDone(
							Future<ArrayList<String>> bitmapFuture) {
						mProcessingHandler
								.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
						if (mGifPlayView != null)
							mGifPlayView.start();
						mProcessingHandler.sendEmptyMessage(LOAD_INDICATOR);
					}
				});
	}

	/**
	 * Only a RESULT_OK answer to the sort request with a non-null list replaces mUris and reloads
	 * every photo from scratch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_SORT && resultCode == RESULT_OK) {
			ArrayList<String> uris = data.getExtras().getStringArrayList(
					"SORTED_URIS");
			if (uris != null) {
				mUris.clear();
				mUris = uris;
				mDialog.setTip(R.string.waiting_for_decode);
				mProcessingHandler.sendEmptyMessage(DISPLAY_PROCESSING_DIALOG);
				loadUris();
			}
		}
	}

	/**
	 * Shows the saving dialog and runs EncodingTask on the pool; its completion hides the dialog
	 * and posts success or failure to mProcessingHandler.
	 */
	public void doEncoding() {
		mDialog.setTip(R.string.waiting_for_save);
		mProcessingHandler.sendEmptyMessage(DISPLAY_PROCESSING_DIALOG);
		mThreadPool.submit(new EncodingTask(),
				new FutureListener<EncodeResult>() {

					@Override
					public void onFutureDone(Future<EncodeResult> future) {
						mProcessingHandler
								.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
						// A null result only hides the dialog, with no toast and no finish.
						EncodeResult result = future.get();
						if (result != null) {
							if (result.isSaved) {
								Message msg = mProcessingHandler
										.obtainMessage(FINISH_TO_ENCODING);
								msg.obj = result.fileName;
								mProcessingHandler.sendMessage(msg);
							} else {
								Message msg = mProcessingHandler
										.obtainMessage(FAILED_TO_ENCODE);
								msg.obj = result.errorMsg;
								mProcessingHandler.sendMessage(msg);
							}
						}
					}
				});
	}

	/**
	 * Decodes each URI in turn with a 320 pixel limit, turns it upright using its EXIF rotation,
	 * and appends it to mDecodingBitmaps as a Photo with the current delay. A URI that fails to
	 * open or decode is skipped and the loop goes on, so the list can end up shorter than mUris.
	 */
	class BimtapLoader implements ThreadPool.Job {

		ArrayList<String> mUris;

		public BimtapLoader(ArrayList<String> uris) {
			this.mUris = uris;
		}

		@Override
		public Object run(JobContext jc) {
			Log.e(TAG, "When loading mDelay is:" + mDelay);
			if (mUris != null) {
				for (String uri : mUris) {
					Uri src = Uri.parse(uri);
					Options options = new Options();
					InputStream in = null;
					try {

						// Orientation stays 0 when there is no descriptor or the EXIF data cannot
						// be parsed.
						int orientation = 0;
						int maxPixels = SIZE_LARGE;
						ParcelFileDescriptor pfd = getContentResolver()
								.openFileDescriptor(src, "r");
						if (pfd != null) {
							FileDescriptor fd = pfd.getFileDescriptor();
							ExifParser parser = null;
							try {
								parser = new ExifParser(fd);
							} catch (Exception e) {

							}
							if (parser != null) {
								orientation = parser.getRotation();
							}
							pfd.close();
						}

						in = getContentResolver().openInputStream(
								src);
						// The first stream fills the decode options and is closed; a second stream
						// is opened for the real decode because the first has been read.
						DecodeUtils.requestOptionFromStream(TAG, in, options,
								maxPixels);
						in.close();
						in = getContentResolver().openInputStream(src);
						Bitmap bitmap = DecodeUtils.requestDecode(TAG, jc, in,
								options, maxPixels);
						if (bitmap != null) {
							// The rotated bitmap is what Photo measures, so the stored width and
							// height are those of the upright image.
							bitmap = BitmapUtils.rotateBitmap("GifMaker",
									bitmap, orientation, true);
						}
						in.close();
						if (bitmap != null) {
							Photo p = new Photo(bitmap);
							if (p != null) {
								Log.e(TAG, "Uri:" + uri + ", delay:" + mDelay);
								// New photos start at the top-left of the 320-unit square with no
								// rotation, scale 1 and the delay chosen so far.
								p.setDelay(mDelay);
								p.setLeft(0);
								p.setTop(0);
								p.setRotation(0);
								p.setScale(1);
								mDecodingBitmaps.add(p);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// On success the stream was already closed above; this covers the case
						// where an exception skipped that close.
						Utils.closeSilently(in);
					}
				}
			}
			return null;
		}

	}

	/**
	 * Edit view that stacks photos 0 through mCurrentAdjustIndex, so the selected photo is drawn
	 * over the earlier ones. Drags move it, and two-finger moves rotate and scale it.
	 */
	class GifAdjustView extends View {

		private int mWidth, mHeight;
		private float mDisplayRatio;
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private GestureDetector mGestureDetector;
		/**
		 * Previous touch positions in view pixels; -1 means no previous sample, so the next move
		 * event only records a baseline.
		 */
		private float mLastMutilTouchX1, mLastMutilTouchY1;
		private float mLastMutilTouchX2, mLastMutilTouchY2;
		private int mCurrentAdjustIndex;
		private boolean mIsDrag;
		private boolean mIsMultiTouchEvent;

		public void changeTo(int index) {
			this.mCurrentAdjustIndex = index;
		}

		public void resetIndex() {
			this.mCurrentAdjustIndex = 0;
		}

		public GifAdjustView(Context context) {
			super(context);
			mPaint.setDither(true);
			mGestureDetector = new GestureDetector(context,
					new MyGuestureListener());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (!mDecodingBitmaps.isEmpty()) {
				for (int i = 0; i <= mCurrentAdjustIndex; i++) {
					Photo p = mDecodingBitmaps.get(i);
					canvas.save();
					canvas.scale(mDisplayRatio, mDisplayRatio);
					canvas.translate(p.getLeft() + p.mBitmapWidth / 2,
							p.getTop() + p.mBitmapHeight / 2);
					canvas.rotate(p.getRotation());
					canvas.scale(p.getScale(), p.getScale());
					canvas.drawBitmap(p.getBitmap(), -p.mBitmapWidth / 2,
							-p.mBitmapHeight / 2, mPaint);
					canvas.restore();
				}
			}
		}

		/**
		 * Measures a square from the smaller parent side, reduced for smaller output; a 1080x1500
		 * parent gives 1080 for large, 720 for medium and 540 for small.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			int displayWindow = parentWidth;
			if (parentWidth > parentHeight)
				displayWindow = parentHeight;
			switch (mSize) {
			case SIZE_LARGE:
				break;
			case SIZE_MEDIUM:
				displayWindow = displayWindow * 2 / 3;
				break;
			case SIZE_SMALL:
				displayWindow = displayWindow / 2;
			default:
				break;
			}
			parentWidth = MeasureSpec.makeMeasureSpec(displayWindow,
					View.MeasureSpec.EXACTLY);
			parentHeight = MeasureSpec.makeMeasureSpec(displayWindow,
					View.MeasureSpec.EXACTLY);
			setMeasuredDimension(parentWidth, parentHeight);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mWidth = w;
			mHeight = h;
			if (mWidth != mHeight) {
				Log.e(TAG,
						"WARNING: Gif preview width != height");
			}
			// Converts 320-unit photo space to view pixels; a 720 pixel view gives 2.25.
			mDisplayRatio = ((float) (mWidth)) / SIZE_LARGE;
			invalidate();
		}

		/**
		 * Tracks one-finger drags and two-finger pinches by action type; DOWN starts a drag, a
		 * second pointer switches to a pinch, and UP, POINTER_UP or CANCEL ends both and clears
		 * the samples.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			float x3, y3, x4, y4, scale, rotation;
			if (actionCode == MotionEvent.ACTION_DOWN) {
				mIsDrag = true;
				mLastMutilTouchX1 = -1;
				mLastMutilTouchY1 = -1;
			} else if (actionCode == MotionEvent.ACTION_UP) {
				mIsMultiTouchEvent = false;
				mIsDrag = false;
				mLastMutilTouchX1 = -1;
				mLastMutilTouchY1 = -1;
				mLastMutilTouchX2 = -1;
				mLastMutilTouchY2 = -1;
			} else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
				mIsMultiTouchEvent = true;
				mIsDrag = false;
				mLastMutilTouchX1 = -1;
				mLastMutilTouchY1 = -1;
				mLastMutilTouchX2 = -1;
				mLastMutilTouchY2 = -1;
			} else if (actionCode == MotionEvent.ACTION_POINTER_UP
					|| actionCode == MotionEvent.ACTION_CANCEL) {
				mIsMultiTouchEvent = false;
				mIsDrag = false;
				mLastMutilTouchX1 = -1;
				mLastMutilTouchY1 = -1;
				mLastMutilTouchX2 = -1;
				mLastMutilTouchY2 = -1;
			} else if (actionCode == MotionEvent.ACTION_MOVE) {
				// Each two-finger move after the baseline compares the previous pointer pair with
				// the current one: the change in the angle of the line joining them rotates the
				// photo, and the ratio of their distances scales it, so a spread from 100 to 120
				// pixels gives 1.2.
				if (mIsMultiTouchEvent) {
					if (event.getPointerCount() < 2)
						return true;
					if (mLastMutilTouchX1 < 0 || mLastMutilTouchY1 < 0
							|| mLastMutilTouchX2 < 0 || mLastMutilTouchY2 < 0) {
						mLastMutilTouchX1 = event.getX(0);
						mLastMutilTouchY1 = event.getY(0);
						mLastMutilTouchX2 = event.getX(1);
						mLastMutilTouchY2 = event.getY(1);
						return true;
					} else {
						x3 = event.getX(0);
						y3 = event.getY(0);
						x4 = event.getX(1);
						y4 = event.getY(1);
						rotation = getRotation(mLastMutilTouchX1,
								mLastMutilTouchY1, mLastMutilTouchX2,
								mLastMutilTouchY2, x3, y3, x4, y4);
						float preDis = (float) Math.sqrt(Math.pow(mLastMutilTouchX2
								- mLastMutilTouchX1, 2)
								+ Math.pow(mLastMutilTouchY2
										- mLastMutilTouchY1, 2));
						float curDis = (float) Math.sqrt(Math.pow(x4 - x3, 2)
								+ Math.pow(y4 - y3, 2));
						scale = curDis / preDis;
						rotateCurrent(rotation);
						scaleCurrent(scale);
						mLastMutilTouchX1 = x3;
						mLastMutilTouchY1 = y3;
						mLastMutilTouchX2 = x4;
						mLastMutilTouchY2 = y4;
						invalidate();
						return true;
					}
				} else if (mIsDrag) {
					float x = event.getX();
					float y = event.getY();
					// The first drag move after DOWN only stores the position, so the photo does
					// not jump.
					if (mLastMutilTouchX1 == -1 && mLastMutilTouchY1 == -1) {
						mLastMutilTouchX1 = x;
						mLastMutilTouchY1 = y;
						return true;
					}
					float dx = x - mLastMutilTouchX1;
					float dy = y - mLastMutilTouchY1;
					tranlateCurrent(dx, dy);
					mLastMutilTouchX1 = x;
					mLastMutilTouchY1 = y;
				}
			}

			// Every event is also fed to the gesture detector, and the event is always reported as
			// handled.
			mGestureDetector.onTouchEvent(event);
			invalidate();
			return true;
		}

		/**
		 * The bounds check covers a list that is empty or shorter than the index; the remainder
		 * keeps the angle between -360 and 360.
		 */
		private void rotateCurrent(float r) {
			int size = mDecodingBitmaps.size();
			if (mCurrentAdjustIndex >= 0 && mCurrentAdjustIndex < size) {
				Photo p = mDecodingBitmaps.get(mCurrentAdjustIndex);
				float rotation = p.getRotation();
				p.setRotation((rotation + r) % 360);
			}
		}

		private void tranlateCurrent(float dx, float dy) {
			int size = mDecodingBitmaps.size();
			if (mCurrentAdjustIndex >= 0 && mCurrentAdjustIndex < size) {
				Photo p = mDecodingBitmaps.get(mCurrentAdjustIndex);
				float left = p.getLeft();
				float top = p.getTop();
				// Screen deltas are divided by the display ratio to get photo units; with a ratio
				// of 2.25, a 45 pixel drag moves the photo by 20 units.
				p.setLeft(left + dx / mDisplayRatio);
				p.setTop(top + dy / mDisplayRatio);
			}
		}

		private void scaleCurrent(float factor) {
			int size = mDecodingBitmaps.size();
			if (mCurrentAdjustIndex >= 0 && mCurrentAdjustIndex < size) {
				Photo p = mDecodingBitmaps.get(mCurrentAdjustIndex);
				float scale = p.getScale();
				// Scale multiplies on each move, so factors of 1.2 and then 1.5 give 1.8.
				p.setScale(scale * factor);
			}
		}

		/**
		 * Gets the angle between the old and new pointer lines from their slopes using tan(a - b)
		 * = (tg1 - tg2) / (1 + tg1 * tg2). A vertical line in either pair returns 0, and
		 * perpendicular lines return 90. Example: an old line with slope 0 and a new one with
		 * slope 1 gives atan(-1) = -45°, negated to 45, which turns the photo clockwise on screen.
		 */
		private float getRotation(float x1, float y1, float x2, float y2,
				float x3, float y3, float x4, float y4) {
			float rotate = 0;
			if (x2 == x1 || x4 == x3)
				return rotate;
			float tg1 = (y2 - y1) / (x2 - x1);
			float tg2 = (y4 - y3) / (x4 - x3);
			if (tg1 * tg2 + 1 == 0) {
				rotate = 90;
			} else {
				float angle = (float) Math.atan((tg1 - tg2) / (tg1 * tg2 + 1));
				rotate = (float) Math.toDegrees(-angle);
			}
			return rotate;

		}

		/**
		 * Only onSingleTapUp reports a consumed event; every other callback does nothing.
		 */
		class MyGuestureListener implements GestureDetector.OnGestureListener {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

		}

	}

	/**
	 * Preview that animates by posting LOAD_NEXT to its own handler, with each frame's photo delay
	 * as the wait, and draws the current photo stacked over the ones before it in play direction.
	 */
	class GifDisplayView extends View {

		private int mWidth, mHeight;
		private float mDisplayRatio;
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private static final int LOAD_NEXT = 1;
		/**
		 * -1 means the animation has not shown a frame yet; start and stop both reset to it.
		 */
		private int mCurrentDisplayingIndex = -1;
		private Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				case LOAD_NEXT:
					loadNext();
					break;
				default:
					break;
				}
			}
		};

		public GifDisplayView(Context context) {
			super(context);
			mPaint.setDither(true);
		}

		/**
		 * Removes any pending step so only one chain of steps runs, picks the next index for
		 * mOrder, and schedules the following step after the photo's delay * 100 ms. When the list
		 * is empty no step is scheduled, so the animation stays idle until start is called again.
		 */
		private void loadNext() {
			mHandler.removeMessages(LOAD_NEXT);
			int size = mDecodingBitmaps.size();
			long delay = 0;
			switch (mOrder) {
			case ORDER_A_B:
				// From -1 this moves to 0, and past the last photo it wraps to 0; with an empty
				// list the index becomes 0, fails the range check, and nothing is scheduled.
				if (mCurrentDisplayingIndex < size - 1) {
					mCurrentDisplayingIndex++;
				} else if (mCurrentDisplayingIndex == size - 1) {
					mCurrentDisplayingIndex = 0;
				}
				if (mCurrentDisplayingIndex >= 0
						&& mCurrentDisplayingIndex < size) {
					Photo p = mDecodingBitmaps.get(mCurrentDisplayingIndex);
					delay = (long) (p.getDelay() * 100);
					mHandler.sendEmptyMessageDelayed(LOAD_NEXT, delay);
				}
				break;
			case ORDER_B_A:
				// The first step jumps to the last photo, and later steps count down and wrap from
				// 0 back to the last.
				if (mCurrentDisplayingIndex < 0) {
					mCurrentDisplayingIndex = size - 1;
					if (size > 0) {
						Photo p = mDecodingBitmaps.get(mCurrentDisplayingIndex);
						delay = (long) (p.getDelay() * 100);
						mHandler.sendEmptyMessageDelayed(LOAD_NEXT, delay);
					}
				} else {
					if (mCurrentDisplayingIndex > 0) {
						mCurrentDisplayingIndex--;
					} else {
						mCurrentDisplayingIndex = size - 1;
					}
					if (mCurrentDisplayingIndex >= 0
							&& mCurrentDisplayingIndex < size) {
						Photo p = mDecodingBitmaps.get(mCurrentDisplayingIndex);
						delay = (long) (p.getDelay() * 100);
						mHandler.sendEmptyMessageDelayed(LOAD_NEXT, delay);
					}
				}
				break;
			case ORDER_A_B_A:
				// Ping-pong trace for 3 photos: 0, 1, 2, then reverse to 1, 0, then forward again
				// to 1, 2, and so on. With a single photo none of the branches apply, so index 0
				// is shown and rescheduled each time.
				if (mCurrentDisplayingIndex < 0) {
					mReversePlay = false;
					mCurrentDisplayingIndex = 0;
					if (size > 0) {
						Photo p = mDecodingBitmaps.get(mCurrentDisplayingIndex);
						delay = (long) (p.getDelay() * 100);
						mHandler.sendEmptyMessageDelayed(LOAD_NEXT, delay);
					}
				} else {
					if (mReversePlay && mCurrentDisplayingIndex > 0) {
						mCurrentDisplayingIndex--;
					} else if (mReversePlay && mCurrentDisplayingIndex <= 0) {
						mReversePlay = false;
						mCurrentDisplayingIndex++;
					} else if (!mReversePlay
							&& mCurrentDisplayingIndex < size - 1) {
						mCurrentDisplayingIndex++;
					} else if (!mReversePlay
							&& mCurrentDisplayingIndex >= size - 1
							&& mCurrentDisplayingIndex > 0) {
						mCurrentDisplayingIndex--;
						mReversePlay = true;
					}
					if (mCurrentDisplayingIndex >= 0
							&& mCurrentDisplayingIndex < size) {
						Photo p = mDecodingBitmaps.get(mCurrentDisplayingIndex);
						delay = (long) (p.getDelay() * 100);
						mHandler.sendEmptyMessageDelayed(LOAD_NEXT, delay);
					}
				}
				break;
			default:
				break;
			}

			invalidate();
		}

		/**
		 * The posted step runs without delay and moves from -1 to the first frame for the current
		 * order.
		 */
		public void start() {
			mCurrentDisplayingIndex = -1;
			mHandler.sendEmptyMessage(LOAD_NEXT);
		}

		public void stop() {
			mHandler.removeMessages(LOAD_NEXT);
			mCurrentDisplayingIndex = -1;
		}

		/**
		 * Shows nothing before the first step. Forwards it stacks photos 0 through the index; in
		 * reverse it stacks from the last photo down to the index.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (!mDecodingBitmaps.isEmpty()) {
				if (mCurrentDisplayingIndex >= 0) {
					int size = mDecodingBitmaps.size();
					if (mReversePlay) {
						for (int i = size - 1; i >= mCurrentDisplayingIndex; i--) {
							Photo p = mDecodingBitmaps.get(i);
							canvas.save();
							canvas.scale(mDisplayRatio, mDisplayRatio);
							canvas.translate(
									p.getLeft() + p.mBitmapWidth / 2,
									p.getTop() + p.mBitmapHeight / 2);
							canvas.rotate(p.getRotation());
							canvas.scale(p.getScale(), p.getScale());
							canvas.drawBitmap(p.getBitmap(), -p.mBitmapWidth
									/ 2, -p.mBitmapHeight / 2, mPaint);
							canvas.restore();
						}
					} else {
						for (int i = 0; i <= mCurrentDisplayingIndex; i++) {
							Photo p = mDecodingBitmaps.get(i);
							if (p != null) {
								canvas.save();
								canvas.scale(mDisplayRatio, mDisplayRatio);
								canvas.translate(
										p.getLeft() + p.mBitmapWidth / 2,
										p.getTop() + p.mBitmapHeight / 2);
								canvas.rotate(p.getRotation());
								canvas.scale(p.getScale(), p.getScale());
								canvas.drawBitmap(p.getBitmap(), -p.mBitmapWidth
										/ 2, -p.mBitmapHeight / 2, mPaint);
								canvas.restore();
							}
						}
					}
				}
			}
		}

		/**
		 * Uses the same square sizing as GifAdjustView, so both views match at every output size.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			int displayWindow = parentWidth;
			if (parentWidth > parentHeight)
				displayWindow = parentHeight;
			switch (mSize) {
			case SIZE_LARGE:
				break;
			case SIZE_MEDIUM:
				displayWindow = displayWindow * 2 / 3;
				break;
			case SIZE_SMALL:
				displayWindow = displayWindow / 2;
			default:
				break;
			}
			parentWidth = MeasureSpec.makeMeasureSpec(displayWindow,
					View.MeasureSpec.EXACTLY);
			parentHeight = MeasureSpec.makeMeasureSpec(displayWindow,
					View.MeasureSpec.EXACTLY);
			setMeasuredDimension(parentWidth, parentHeight);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mWidth = w;
			mHeight = h;
			if (mWidth != mHeight) {
				Log.e(TAG,
						"WARNING: Gif preview width != height");

			}
			mDisplayRatio = ((float) (mWidth)) / SIZE_LARGE;
			invalidate();
		}

	}

	/**
	 * One frame: the decoded bitmap, its size taken at construction, and its left, top, rotation,
	 * scale and delay in the 320-unit space used by the views and the encoder.
	 */
	public class Photo {
		private float mBitmapWidth, mBitmapHeight;
		private float mLeft, mTop, mRotation, mScale, mDelay;
		private Bitmap mBitmap;

		/**
		 * A null bitmap leaves the stored width and height at 0.
		 */
		public Photo(Bitmap bitmap) {
			this.mBitmap = bitmap;
			if (mBitmap != null) {
				mBitmapWidth = mBitmap.getWidth();
				mBitmapHeight = mBitmap.getHeight();
			}
		}

		/**
		 * Recycles the bitmap and clears the reference, so a second call does nothing.
		 */
		public void release() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.mBitmap = bitmap;
		}

		public float getRotation() {
			return mRotation;
		}

		public void setRotation(float rotation) {
			this.mRotation = rotation;
		}

		public float getLeft() {
			return mLeft;
		}

		public void setLeft(float left) {
			this.mLeft = left;
		}

		public float getTop() {
			return mTop;
		}

		public void setTop(float top) {
			this.mTop = top;
		}

		public float getScale() {
			return mScale;
		}

		public void setScale(float scale) {
			this.mScale = scale;
		}

		public float getDelay() {
			return mDelay;
		}

		public void setDelay(float delay) {
			this.mDelay = delay;
		}

	}

	/**
	 * Outcome of EncodingTask: fileName is set only when isSaved is true, and errorMsg comes from
	 * a missing storage path or a caught exception.
	 */
	class EncodeResult {
		public boolean isSaved = false;
		public String errorMsg = null;
		public String fileName = null;
	}
}
