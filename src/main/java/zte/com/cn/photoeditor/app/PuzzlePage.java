/*
 * Builds a collage from several photos passed in as URI strings and saves it as a JPEG. onCreate
 * hands the URIs to loadBitmap, which decodes them on the thread pool with DecodeRequest and posts
 * DECODE_FINISH to mHandler; the handler gives the bitmaps to PuzzleView and calls
 * loadMaskAndBorder, which loads the current border and texture assets and posts
 * MASK_LOAD_FINISHED. The mode buttons and the three picker dialogs then swap the mode, border,
 * texture or mask shown by the view. Saving runs SavePuzzleTask, which redraws the collage at full
 * size in getResultBitmap from the view's positions and URIs and posts QUIT_PUZZLE or
 * SHOW_ERROR_MSG back to the handler. mIsReadyToQuit decides whether a back press leaves at once
 * or first asks whether to discard or save.
 */
package zte.com.cn.photoeditor.app;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import zte.com.cn.exiflib.ExifParser;
import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.base.Future;
import zte.com.cn.photoeditor.base.FutureListener;
import zte.com.cn.photoeditor.ui.PuzzleView;
import zte.com.cn.photoeditor.ui.PuzzleView.PositionInfo;
import zte.com.cn.photoeditor.ui.PuzzleView.VibrateObserver;
import zte.com.cn.photoeditor.ui.ZteIdsAdapter;
import zte.com.cn.photoeditor.ui.ZteMaskInfo;
import zte.com.cn.photoeditor.ui.ZteResourcesAdapter;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.BorderParser;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Storage;
import zte.com.cn.photoeditor.utils.ThreadPool.Job;
import zte.com.cn.photoeditor.utils.ThreadPool.JobContext;
import zte.com.cn.photoeditor.utils.Utils;

public class PuzzlePage extends ActivityState implements OnClickListener {
	private static final String TAG = "PhotoEdit_PuzzlePage";

	/**
	 * Layout modes, passed to PuzzleView.changeToMode and setPuzzleMode; only free and template
	 * modes are given a mask, and mosaic always runs with a null mask.
	 */
	public static final int FREE_PUZZLE = 1;
	public static final int TEMPLATE_PUZZLE = 2;
	public static final int MOSAIC_PUZZLE = 3;

	/**
	 * Message codes for mHandler. Worker callbacks only post these, so every view update and toast
	 * happens on the handler's thread.
	 */
	static final int DECODE_FINISH = 1;
	static final int MASK_LOAD_FINISHED = 2;
	static final int QUIT_PUZZLE = 3;
	static final int SHOW_ERROR_MSG = 4;

	/**
	 * Size hint given to requestOptionFromStream both when decoding the preview photos and when
	 * decoding them again at save time, so both passes use the same decode options for each photo.
	 */
	static final int CHILD_SIZE = 480;

	private PuzzleView mPuzzleView;

	/**
	 * Starts as mosaic, which matches onCreate selecting mMosaicBtn and disabling the mask button.
	 */
	private int mMode = MOSAIC_PUZZLE;
	/**
	 * Filled by DecodeRequest on a pool thread and read by the handler after DECODE_FINISH; a
	 * Vector is used because its methods are synchronized.
	 */
	private Vector<Bitmap> mBitmaps = new Vector<Bitmap>();

	private View mTemplateBtn;
	private View mFreeBtn;
	private View mMosaicBtn;

	private Dialog mBorderPickerDialog;
	private Dialog mTexPickerDialog;
	private Dialog mMaskPickerDialog;

	/**
	 * Asset paths of the current border and texture. They change only after a load succeeds in
	 * changeBorder or changeBackground, and getResultBitmap reads them again so the saved image
	 * uses the same assets as the preview.
	 */
	private String mBorderUri = "zte_border_files/zte_borders_03.dat";
	private String mBackgroundUri = "texs/Tex008.jpg";

	/**
	 * While false, a back press asks whether to discard or save. It becomes true when no URIs
	 * arrive, when the user picks discard, or when a save finishes, whatever its outcome.
	 */
	private boolean mIsReadyToQuit = false;

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates this page,
	 * so messages from the pool threads run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DECODE_FINISH:
				// msg.obj is the decoded photo count, and loadMaskAndBorder receives it as the
				// mask category. Three decoded photos in mosaic mode give category 3 and index 0,
				// which reaches the default branch, so no mask is set and only the mode is
				// applied.
				Integer decodedCount = (Integer) msg.obj;
				mPuzzleView.setPuzzleBitmaps(mBitmaps);
				loadMaskAndBorder(decodedCount == null ? 0 : decodedCount
						.intValue(), 0);
				break;
			case MASK_LOAD_FINISHED:
				dismissProcessingDialog();
				// Only the two modes that let photos be dragged show the hint toast, the same hint
				// that changeToMode shows.
				if (mMode == MOSAIC_PUZZLE || mMode == TEMPLATE_PUZZLE) {
					Toast toast = Toast.makeText(mActivity,
							R.string.gif_pick_operation_msg, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				mPuzzleView.invalidate();
				break;
			case QUIT_PUZZLE:
				// This is the bare file name from SaveResult.path, not the full path, so the toast
				// reads as the quoted name followed by the savetip text.
				String path = (String) msg.obj;
				if (!TextUtils.isEmpty(path)) {
					Toast.makeText(mActivity,
						"\"" + path + "\" "
								+ mActivity.getResources().getString(R.string.savetip), 
									Toast.LENGTH_SHORT).show();
				}
				// The save callback sets mIsReadyToQuit before posting this message, so this call
				// leaves the page without the discard prompt.
				onBackPressed();
				break;
			case SHOW_ERROR_MSG:
				// The error text carried in msg.obj is not shown; the toast always uses the fixed
				// save_failed string.
				Toast.makeText(mActivity, R.string.save_failed,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shared by all three picker dialogs. It compares the cancelled dialog with each field and
	 * clears the selected state of the matching toolbar button, which onClick set when it opened
	 * the dialog.
	 */
	private OnCancelListener mPickerCancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (dialog.equals(mBorderPickerDialog)) {
				mActivity.findViewById(R.id.border_btn).setSelected(false);
			}
			if (dialog.equals(mTexPickerDialog)) {
				mActivity.findViewById(R.id.texture_btn).setSelected(false);
			}
			if (dialog.equals(mMaskPickerDialog)) {
				mActivity.findViewById(R.id.mask_btn).setSelected(false);
			}
		}
	};

	private OnItemClickListener mBorderSelectListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The border adapter's items are asset paths. An empty path leaves the border as it
			// is, but the dialog still closes and the button is still deselected.
			String path = (String) parent.getAdapter().getItem(position);
			if (!TextUtils.isEmpty(path)) {
				changeBorder(path);
			}
			if (mBorderPickerDialog != null) {
				mBorderPickerDialog.dismiss();
			}
			mActivity.findViewById(R.id.border_btn).setSelected(false);
		}
	};

	private OnItemClickListener mTexSelectListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String path = (String) parent.getAdapter().getItem(position);
			if (!TextUtils.isEmpty(path)) {
				changeBackground(path);
			}
			if (mTexPickerDialog != null) {
				mTexPickerDialog.dismiss();
			}
			mActivity.findViewById(R.id.texture_btn).setSelected(false);
		}
	};

	private OnItemClickListener mMaskSelectListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The mask adapter's items are Integer indexes within the current category, taken from
			// the ids array built in createMaskPickerDialog or updatePickerMask.
			Integer maskIndex = (Integer) parent.getAdapter().getItem(position);
			if (maskIndex != null) {
				changeMask(maskIndex);
			}

			if (mMaskPickerDialog != null) {
				mMaskPickerDialog.dismiss();
			}
			mActivity.findViewById(R.id.mask_btn).setSelected(false);
		}
	};
	
	/**
	 * Forwards the view's vibrate request to the activity.
	 */
	private VibrateObserver mVibrateObserver =  new VibrateObserver() {	
		@Override
		public void shortVibrate() {
			mActivity.shortVibrate();
		}
	};

	/**
	 * Gives the view the full URI list before decoding starts. DecodeRequest later removes from
	 * that same vector each URI it fails to decode, so the view's URIs and mBitmaps stay the same
	 * length and order.
	 */
	private void loadBitmap(Uri[] uris) {
		showProcessingDialog();
		Vector<Uri> madeUris = new Vector<Uri>();
		for (Uri uri : uris) {
			madeUris.add(uri);
		}
		mPuzzleView.setUris(madeUris);
		mActivity.getApp().getThreadPool().submit(new DecodeRequest(uris),
				new FutureListener<Integer>() {
					@Override
					public void onFutureDone(Future<Integer> future) {
						// The listener only posts a message; the view is touched later on the
						// handler's thread.
						Integer count = future.get();
						// Fewer than two photos is only logged. DECODE_FINISH is still sent, so
						// the handler still runs loadMaskAndBorder and the processing dialog is
						// dismissed once MASK_LOAD_FINISHED arrives.
						if (count == null || count.intValue() < 2) {
							Log.e(TAG, "Can not puzzle with one photo.");
						}
						Message msg = mHandler.obtainMessage(DECODE_FINISH);
						msg.obj = count;
						mHandler.sendMessage(msg);
					}
				});
	}

	/**
	 * maskCategory is the decoded photo count from DECODE_FINISH. The border is loaded first, then
	 * the background; if either throws, the method returns before MASK_LOAD_FINISHED is posted.
	 */
	private void loadMaskAndBorder(int maskCategory, int maskIndex) {
		AssetManager am = mActivity.getAssets();
		InputStream in = null;
		try {
			// Filled by BorderParser from the border asset and handed to the view together with
			// the border bitmaps.
			int[] paddings = new int[4];
			in = am.open(mBorderUri);
			ArrayList<Bitmap> borders = BorderParser.SingleBorderParse(in,
					paddings);
			mPuzzleView.setPuzzlePaddings(paddings);
			mPuzzleView.setPuzzleBorders(borders);
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to load border.");
			return;
		}

		try {
			in = am.open(mBackgroundUri);
			Bitmap bg = DecodeUtils.decodeStream(
					"PuzzleView create background bmp.", in);
			mPuzzleView.setPuzzleBackground(bg);
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to load border.");
			return;
		}

		// With fewer than two photos no mask is looked up and setPuzzleMode is not called; only
		// the finish message is sent.
		if (maskCategory < 2) {
			mHandler.sendEmptyMessage(MASK_LOAD_FINISHED);
		} else {
			short[] mask = null;
			switch (mMode) {
			case FREE_PUZZLE:
				mask = ZteMaskInfo.getFreeMask(maskCategory, maskIndex);
				mPuzzleView.setPuzzleMask(mask);
				break;
			case TEMPLATE_PUZZLE:
				mask = ZteMaskInfo.getTemplateMask(maskCategory, maskIndex);
				mPuzzleView.setPuzzleMask(mask);
				break;
			default:
				break;
			}
			mPuzzleView.setPuzzleMode(mMode);
			mHandler.sendEmptyMessage(MASK_LOAD_FINISHED);
		}
	}

	@Override
	protected void onCreate(Bundle data, Bundle storedState) {
		super.onCreate(data, storedState);
		int menubarHeight = mActivity.getResources().getDimensionPixelSize(
				R.dimen.menubar_height);
		// The menu bar slides up by its own height over 200 ms after a 200 ms delay, so it starts
		// moving once the tab bar's 200 ms slide has ended.
		Animation menuAnim = new TranslateAnimation(0, 0, menubarHeight, 0);
		menuAnim.setDuration(200);
		menuAnim.setStartOffset(200);

		int firtTabHeight = mActivity.getResources().getDimensionPixelSize(
				R.dimen.firstlevel_tab_height);
		Animation firtTabAnim = new TranslateAnimation(0, 0, firtTabHeight, 0);
		firtTabAnim.setDuration(200);
		int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
		// The green layouts are used only for the light theme; every other theme gets the default
		// layouts.
		if (curTheme == Utils.getField_Theme_ZTE_Light()) {
			setActionBar(R.layout.actionbar_filter_green);
		}else{
			setActionBar(R.layout.actionbar_filter);
		}
		
		setActionBarTitle(R.string.puzzle);
		setContentView(R.layout.page_puzzle);
		if (curTheme == Utils.getField_Theme_ZTE_Light()) {
			setMenuBar(R.layout.menu_puzzle_green, menuAnim);
			setFirstTabBar(R.layout.firstlevel_tab_puzzle_green, firtTabAnim);
		}else{
			setMenuBar(R.layout.menu_puzzle, menuAnim);
			setFirstTabBar(R.layout.firstlevel_tab_puzzle, firtTabAnim);
		}
		
		mPuzzleView = (PuzzleView) mActivity.findViewById(R.id.puzzle);
		mPuzzleView.setVibrate(mVibrateObserver);
		TextView title = (TextView) mActivity.findViewById(R.id.actionbar_title);
		title.setText(R.string.puzzle);
		mTemplateBtn = mActivity.findViewById(R.id.template_btn);
		mFreeBtn = mActivity.findViewById(R.id.free_btn);
		mMosaicBtn = mActivity.findViewById(R.id.mosaic_btn);
		mTemplateBtn.setOnClickListener(this);
		mFreeBtn.setOnClickListener(this);
		mMosaicBtn.setOnClickListener(this);
		mMosaicBtn.setSelected(true);

		mActivity.findViewById(R.id.action_ok).setOnClickListener(this);

		// Each string is parsed into a Uri. A missing list sets mIsReadyToQuit first, so the
		// onBackPressed call below leaves without the prompt.
		ArrayList<String> list = data.getStringArrayList("transfer_uris");
		if (list != null) {
			int size = list.size();
			Uri[] uris = new Uri[size];
			for (int i = 0; i < size; ++i) {
				uris[i] = Uri.parse(list.get(i));
			}
			loadBitmap(uris);

			mActivity.findViewById(R.id.border_btn).setOnClickListener(this);
			mActivity.findViewById(R.id.texture_btn).setOnClickListener(this);
			mActivity.findViewById(R.id.mask_btn).setOnClickListener(this);
			// Disabled because the page starts in mosaic mode, which has no masks; changeToMode
			// enables it again for free and template modes.
			mActivity.findViewById(R.id.mask_btn).setEnabled(false);
		} else {
			Log.e(TAG, "No uri transfered.");
			mIsReadyToQuit = true;
			onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.action_ok:
			save();
			break;
		case R.id.template_btn:
			changeToMode(TEMPLATE_PUZZLE);
			break;
		case R.id.free_btn:
			changeToMode(FREE_PUZZLE);
			break;
		case R.id.mosaic_btn:
			changeToMode(MOSAIC_PUZZLE);
			break;
		case R.id.border_btn:
			mActivity.findViewById(R.id.border_btn).setSelected(true);
			if (mBorderPickerDialog == null) {
				createBorderPickerDialog();
			}
			mBorderPickerDialog.show();
			break;
		case R.id.texture_btn:
			mActivity.findViewById(R.id.texture_btn).setSelected(true);
			if (mTexPickerDialog == null) {
				createTexPickerDialog();
			}
			mTexPickerDialog.show();
			break;
		case R.id.mask_btn:
			mActivity.findViewById(R.id.mask_btn).setSelected(true);
			if (mMaskPickerDialog == null) {
				createMaskPickerDialog();
			} else {
				updatePickerMask();
			}
			mMaskPickerDialog.show();
			break;
		}
	}

	/**
	 * Sets mIsReadyToQuit before posting, so the QUIT_PUZZLE handler can close the page directly.
	 * A null result posts nothing, and the flag stays true.
	 */
	private void save() {
		mActivity.showProcessingDialog();
		mActivity.getApp().getThreadPool()
				.submit(new SavePuzzleTask(), new FutureListener<SaveResult>() {
					@Override
					public void onFutureDone(Future<SaveResult> future) {
						mActivity.dismissProcessingDialog();
						SaveResult result = future.get();
						mIsReadyToQuit = true;
						if (result != null) {
							if (result.isSaved) {
								Message msg = mHandler.obtainMessage(QUIT_PUZZLE, result.path);
								mHandler.sendMessage(msg);
							} else {
								Message msg = mHandler.obtainMessage(SHOW_ERROR_MSG, result.errorMsg);
								mHandler.sendMessage(msg);
							}
						}
					}
				});
	}

	private void changeToMode(int mode) {
		// The view's mask index is used as the category, and index 0 within it is always picked
		// when the mode changes.
		int maskIndex = mPuzzleView.getMaskIndex();
		if(mode==TEMPLATE_PUZZLE || mode==MOSAIC_PUZZLE){
			Toast toast = Toast.makeText(mActivity,
					R.string.gif_pick_operation_msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		// The old mode's button is deselected before mMode is overwritten below; afterwards the
		// old value is gone.
		switch (mMode) {
		case FREE_PUZZLE:
			mFreeBtn.setSelected(false);
			break;
		case TEMPLATE_PUZZLE:
			mTemplateBtn.setSelected(false);
			break;
		case MOSAIC_PUZZLE:
			mMosaicBtn.setSelected(false);
			break;
		default:
			break;
		}

		// Mosaic mode keeps maskinfo null, so the view changes mode without a mask.
		short[] maskinfo = null;
		if (mode == FREE_PUZZLE) {
			maskinfo = ZteMaskInfo.getFreeMask(maskIndex, 0);
		} else if (mode == TEMPLATE_PUZZLE) {
			maskinfo = ZteMaskInfo.getTemplateMask(maskIndex, 0);
		}
		mMode = mode;
		mPuzzleView.changeToMode(mode, maskinfo);

		switch (mMode) {
		case FREE_PUZZLE:
			mFreeBtn.setSelected(true);
			mActivity.findViewById(R.id.mask_btn).setEnabled(true);
			break;
		case TEMPLATE_PUZZLE:
			mTemplateBtn.setSelected(true);
			mActivity.findViewById(R.id.mask_btn).setEnabled(true);
			break;
		case MOSAIC_PUZZLE:
			mMosaicBtn.setSelected(true);
			mActivity.findViewById(R.id.mask_btn).setEnabled(false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Null only if onCreate never reached findViewById.
		if (mPuzzleView != null) {
			mPuzzleView.release();
		}
		super.onDestroy();
	}

	@Override
	protected Bitmap getResultBitmap() {
		mActivity.showProcessingDialog();
		Vector<PositionInfo> positions = mPuzzleView.getPositions();
		Vector<Uri> uris = mPuzzleView.getUris();
		int width = mPuzzleView.getResultWidth();
		int height = mPuzzleView.getResultHeight();
		mPuzzleView.release();
		Bitmap result = BitmapUtils.createBitmap("Puzzle getResult", width,
				height, Bitmap.Config.ARGB_8888);
		result.setDensity(1);
		// The canvas starts fully transparent so that the transfer modes below act only where the
		// borders and background have drawn pixels.
		result.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		AssetManager am = mActivity.getAssets();
		ArrayList<Bitmap> borders = null;
		int[] paddings = new int[4];
		// Stays as four zero floats until it is passed to drawBorders and drawBackground. The
		// clipRect call below reads it as left, right, top and bottom insets.
		float[] puzzlePadding = new float[4];
		try {
			InputStream in = am.open(mBorderUri);
			borders = BorderParser.SingleBorderParse(in, paddings);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (borders != null) {
			// DST_ATOP keeps the existing pixels only where the border is opaque and draws the
			// border where nothing is drawn yet.
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_ATOP));
			PuzzleView.drawBorders(canvas, width, height, borders, paint,
					puzzlePadding);
			PuzzleView.drawBackground(
					canvas, width, height, puzzlePadding);

			Bitmap background = null;
			if (mBackgroundUri != null) {
				try {
					InputStream in;
					in = am.open(mBackgroundUri);
					background = DecodeUtils.decodeStream(
							"PuzzlePage decode background when save.", in);
					background.setDensity(1);
					in.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (background != null) {
				// SRC_IN with a repeating shader tiles the texture across the whole rect but keeps
				// it only where the destination already has alpha, so the texture takes the shape
				// drawn by the border and background steps.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				paint.setShader(new BitmapShader(background,
						TileMode.REPEAT, TileMode.REPEAT));
				canvas.translate(0, 0);
					canvas.drawRect(new Rect(0, 0, width, height), paint);
			}
			if (background != null) {
				BitmapUtils.recycleSilently("Puzzle close background",
						background);
			}

			int count = uris.size();
			Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setColor(Color.RED);
			border.setStrokeWidth(2);
			border.setStyle(Paint.Style.STROKE);
			// Keeps photos off the padding band. With width 1000, height 1000 and insets {20, 30,
			// 10, 40}, the clip becomes (20, 10, 970, 960).
			canvas.clipRect(puzzlePadding[0], puzzlePadding[2], width-puzzlePadding[1], height-puzzlePadding[3]);
			// positions is read at the same index as uris, so both vectors must stay the same
			// length and order.
			for (int i = 0; i < count; i++) {
				Uri uri = uris.get(i);
				PositionInfo pi = positions.get(i);
				try {
					// Stays 0 when the file descriptor is null or the EXIF parser throws, so such
					// a photo is drawn without rotation.
					int rotation = 0;
					ParcelFileDescriptor pfd = mActivity.getContentResolver()
							.openFileDescriptor(uri, "r");
					if (pfd != null) {
						FileDescriptor fd = pfd.getFileDescriptor();
						
						ExifParser parser = null; 
						  try { 
						      parser = new ExifParser(fd);
						  }catch (Exception e) {
						  }
						  
						  if (parser != null) {							  
							  rotation = parser.getRotation();
						  }
						  pfd.close();
					}
					InputStream in = mActivity.getContentResolver()
							.openInputStream(uri);
					// This pass only reads the bounds to build decode options and uses up the
					// stream, so the stream is opened again below for the real decode.
					Options option = DecodeUtils.requestOptionFromStream(
							"PuzzlePage request option for component when save.", in, null, CHILD_SIZE);
					in.close();
					
					in = mActivity.getContentResolver().openInputStream(uri);
					Bitmap originBitmap = DecodeUtils.decodeStream(
							"PuzzlePage request decode component when save.", in, null, option);
					in.close();
					if (originBitmap != null) {
						originBitmap = BitmapUtils.rotateBitmap(
								"PuzzlePage rotate",
								originBitmap,
								rotation, true);
					}

					// The red stroke paint and the mode go to drawPhoto along with the photo's
					// stored position. A photo that throws a file error is skipped and its slot
					// stays empty.
					PuzzleView.drawPhoto(canvas, originBitmap, pi, border, mMode);
					BitmapUtils.recycleSilently(
							"Puzzle release component photo.", originBitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mActivity.dismissProcessingDialog();
			return result;
		} else {
			// Without borders no image is built. A null return makes bitmap.compress in
			// SavePuzzleTask throw inside its try, so the save reports failure.
			mActivity.dismissProcessingDialog();
			return null;
		}
	}

	@Override
	protected String getOperationName() {
		return mActivity.getResources().getString(R.string.puzzle);
	}

	private void createBorderPickerDialog() {
		mBorderPickerDialog = new Dialog(mActivity, R.style.pickerdialog);
		View customView = mActivity.getLayoutInflater().inflate(
				R.layout.dialog_border_picker, null);
		mBorderPickerDialog.setContentView(customView);
		
		GridView gridView = (GridView) customView
				.findViewById(R.id.border_grid);
		// The asset paths and the drawable ids below are paired by position, and the adapter
		// returns the path as the item that mBorderSelectListener reads.
		String[] paths = new String[] {
				"zte_border_files/zte_borders_01.dat",
				"zte_border_files/zte_borders_02.dat",
				"zte_border_files/zte_borders_03.dat",
				"zte_border_files/zte_borders_04.dat",
				"zte_border_files/zte_borders_05.dat",
				"zte_border_files/zte_borders_06.dat",
				"zte_border_files/zte_borders_07.dat", };

		ZteResourcesAdapter adapter = new ZteResourcesAdapter(mActivity,
				paths, new int[] { R.drawable.zte_borders_01,
						R.drawable.zte_borders_02, R.drawable.zte_borders_03,
						R.drawable.zte_borders_04, R.drawable.zte_borders_05,
						R.drawable.zte_borders_06, R.drawable.zte_borders_07, });
		adapter.setLayout(R.layout.list_item_puzzle);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(mBorderSelectListener);

		mBorderPickerDialog.setCancelable(true);

		View border = mActivity.findViewById(R.id.border_btn);
		int[] location = new int[2];
		border.getLocationInWindow(location);
		// Moves the x coordinate to the horizontal centre of the button.
		location[0] = location[0] + border.getWidth() / 2;
		Window window = mBorderPickerDialog.getWindow();
		LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int bWidth = mActivity.getResources().getDimensionPixelSize(
				R.dimen.border_picker_dialog_width);
		int bHeight = mActivity.getResources().getDimensionPixelSize(
				R.dimen.border_picker_dialog_height);

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wWidth = dm.widthPixels;
		int wHeight = dm.heightPixels;

		// With CENTER gravity, lp.x and lp.y are offsets from the screen centre. For a 1080 by
		// 1920 screen, a button centre at (900, 1700), bHeight 600 and bWidth 400, this gives x =
		// 900 + 300 - 100 - 540 = 560 and y = 1700 - 200 - 960 = 540.
		lp.x = location[0] + bHeight / 2-100 - wWidth / 2;
		lp.y = location[1] - bWidth / 2 - wHeight / 2;
		lp.verticalMargin = 0f;
		lp.horizontalMargin = 0f;
		// The window width is taken from the height dimension and the window height from the width
		// dimension; the three picker dialogs all size themselves this way.
		lp.width = bHeight;
		lp.height = bWidth;
		// Pushes the changed attributes to the dialog's window before it is first shown.
		mBorderPickerDialog.onWindowAttributesChanged(lp);

		mBorderPickerDialog.setOnCancelListener(mPickerCancelListener);
	}

	private void createTexPickerDialog() {
		mTexPickerDialog = new Dialog(mActivity, R.style.pickerdialog);
		View customView = mActivity.getLayoutInflater().inflate(
				R.layout.dialog_texture_picker, null);
		mTexPickerDialog.setContentView(customView);

		GridView gridView = (GridView) customView.findViewById(R.id.tex_grid);
		// Paired by position with the drawable ids below; mTexSelectListener receives the path
		// string.
		String[] paths = new String[] { "texs/Tex000.jpg", "texs/Tex001.jpg",
				"texs/Tex002.jpg", "texs/Tex003.jpg", "texs/Tex004.jpg",
				"texs/Tex005.jpg", "texs/Tex006.jpg", "texs/Tex007.jpg",
				"texs/Tex008.jpg", "texs/Tex009.jpg", "texs/Tex010.jpg",
				"texs/Tex011.jpg", "texs/Tex012.jpg", "texs/Tex013.jpg",
				"texs/Tex014.jpg", "texs/Tex015.jpg", "texs/Tex016.jpg",
				"texs/Tex017.jpg" };

		ZteResourcesAdapter adapter = new ZteResourcesAdapter(
				mActivity,
				paths,
				new int[] { R.drawable.tex_000, R.drawable.tex_001,
						R.drawable.tex_002, R.drawable.tex_003,
						R.drawable.tex_004, R.drawable.tex_005,
						R.drawable.tex_006, R.drawable.tex_007,
						R.drawable.tex_008, R.drawable.tex_009,
						R.drawable.tex_010, R.drawable.tex_011,
						R.drawable.tex_012, R.drawable.tex_013,
						R.drawable.tex_014, R.drawable.tex_015,
						R.drawable.tex_016, R.drawable.tex_017, });
		adapter.setLayout(R.layout.list_item_puzzle);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(mTexSelectListener);

		mTexPickerDialog.setCancelable(true);

		View texture = mActivity.findViewById(R.id.texture_btn);
		int[] location = new int[2];
		texture.getLocationInWindow(location);
		location[0] = location[0] + texture.getWidth() / 2;
		Window window = mTexPickerDialog.getWindow();
		LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int bWidth = mActivity.getResources().getDimensionPixelSize(
				R.dimen.border_picker_dialog_width);
		int bHeight = mActivity.getResources().getDimensionPixelSize(
				R.dimen.border_picker_dialog_height);

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wWidth = dm.widthPixels;
		int wHeight = dm.heightPixels;

		// Unlike the border and mask dialogs, this x offset adds no shift, so the dialog centre
		// lines up with the button centre.
		lp.x = location[0] - wWidth / 2;
		lp.y = location[1] - bWidth / 2 - wHeight / 2;
		lp.verticalMargin = 0f;
		lp.horizontalMargin = 0f;
		lp.width = bHeight;
		lp.height = bWidth;
		mTexPickerDialog.onWindowAttributesChanged(lp);

		mTexPickerDialog.setOnCancelListener(mPickerCancelListener);
	}

	/**
	 * Rebuilds the mask grid when the dialog already exists. An index outside 0 to 9 falls back to
	 * category 0 here, while createMaskPickerDialog treats anything outside 1 to 9 as 9.
	 */
	private void updatePickerMask() {
		if (mMaskPickerDialog != null) {
			GridView gridView = (GridView) mMaskPickerDialog
					.findViewById(R.id.mask_grid);
			// ids holds {0, 1, 2, 3, 4}, the index each grid cell returns to mMaskSelectListener.
			int[] ids = new int[5];
			ids[1] = 1;
			ids[2] = 2;
			ids[3] = 3;
			ids[4] = 4;

			int category = mPuzzleView.getMaskIndex();
			if (category < 0 || category > 9) {
				category = 0;
			}

			// The prefix stays null in mosaic mode; the mask button is disabled in that mode, so
			// neither picker method is reached from it.
			String prefix = null;
			if (mMode == TEMPLATE_PUZZLE) {
				prefix = "mask_";
			} else if (mMode == FREE_PUZZLE) {
				prefix = "free_";
			}

			// Looks up five drawables named from the prefix, the category and a three-digit
			// suffix. getIdentifier returns 0 for any name that does not exist.
			int[] resIds = new int[] {
					mActivity.getResources()
							.getIdentifier(
									prefix + category + "_001",
									"drawable", "zte.com.cn.photoeditor"), 
					mActivity.getResources()
							.getIdentifier(
									prefix + category + "_002",
									"drawable", "zte.com.cn.photoeditor"),
					mActivity.getResources()
							.getIdentifier(
									prefix + category + "_003",
									"drawable", "zte.com.cn.photoeditor"),
					mActivity.getResources()
							.getIdentifier(
									prefix + category + "_004",
									"drawable", "zte.com.cn.photoeditor"),
					mActivity.getResources()
							.getIdentifier(
									prefix + category + "_005",
									"drawable", "zte.com.cn.photoeditor"), };
			ZteIdsAdapter adapter = new ZteIdsAdapter(mActivity,
					ids, resIds, true, false);
			adapter.setLayout(R.layout.list_item_puzzle);
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	private void createMaskPickerDialog() {
		mMaskPickerDialog = new Dialog(mActivity, R.style.pickerdialog);
		View customView = mActivity.getLayoutInflater().inflate(
				R.layout.dialog_mask_picker, null);
		mMaskPickerDialog.setContentView(customView);

		// Builds the same grid as updatePickerMask the first time the mask button is pressed, and
		// also attaches the click listener, which is set only here.
		GridView gridView = (GridView) customView.findViewById(R.id.mask_grid);
		int[] ids = new int[5];
		ids[1] = 1;
		ids[2] = 2;
		ids[3] = 3;
		ids[4] = 4;

		int category = mPuzzleView.getMaskIndex();
		if (category < 1 || category > 9) {
			category = 9;
		}

		String prefix = null;
		if (mMode == TEMPLATE_PUZZLE) {
			prefix = "mask_";
		} else if (mMode == FREE_PUZZLE) {
			prefix = "free_";
		}

		int[] resIds = new int[] {
				mActivity.getResources()
						.getIdentifier(
								prefix + category + "_001",
								"drawable", "zte.com.cn.photoeditor"), 
				mActivity.getResources()
						.getIdentifier(
								prefix + category + "_002",
								"drawable", "zte.com.cn.photoeditor"),
				mActivity.getResources()
						.getIdentifier(
								prefix + category + "_003",
								"drawable", "zte.com.cn.photoeditor"),
				mActivity.getResources()
						.getIdentifier(
								prefix + category + "_004",
								"drawable", "zte.com.cn.photoeditor"),
				mActivity.getResources()
						.getIdentifier(
								prefix + category + "_005",
								"drawable", "zte.com.cn.photoeditor"), };
		ZteIdsAdapter adapter = new ZteIdsAdapter(mActivity, ids,
				resIds, true, false);
		adapter.setLayout(R.layout.list_item_puzzle);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(mMaskSelectListener);
		mMaskPickerDialog.setCancelable(true);
		
	
		View mask = mActivity.findViewById(R.id.mask_btn);
		int[] location = new int[2];
		mask.getLocationInWindow(location);
		location[0] = location[0] + mask.getWidth() / 2;
		Window window = mMaskPickerDialog.getWindow();
		LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		int bWidth = mActivity.getResources().getDimensionPixelSize(
				R.dimen.border_picker_dialog_width);
		int bHeight = mActivity.getResources().getDimensionPixelSize(
				R.dimen.border_picker_dialog_height);

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int wWidth = dm.widthPixels;
		int wHeight = dm.heightPixels;

		// Shifts the dialog 100 pixels right of the button-centred position before half the dialog
		// width is taken off; the border dialog shifts 100 pixels the other way.
		lp.x = location[0]+100 - bHeight / 2- wWidth / 2 ;
		lp.y = location[1] - bWidth / 2 - wHeight / 2;
		lp.verticalMargin = 0f;
		lp.horizontalMargin = 0f;
		lp.width = bHeight;
		lp.height = bWidth;
		mMaskPickerDialog.onWindowAttributesChanged(lp);

		mMaskPickerDialog.setOnCancelListener(mPickerCancelListener);
	}

	/**
	 * mBorderUri is updated only after parsing succeeds, so a failed load leaves both the preview
	 * and the saved output on the previous border.
	 */
	private void changeBorder(String uri) {

		AssetManager am = mActivity.getAssets();
		InputStream in = null;
		try {
			int[] paddings = new int[4];
			in = am.open(uri);
			ArrayList<Bitmap> borders = BorderParser.SingleBorderParse(in,
					paddings);
			mPuzzleView.setPuzzlePaddings(paddings);
			mPuzzleView.setPuzzleBorders(borders);
			// Calling setPuzzleMode again after the border changes gives the view the current mode
			// alongside the new assets.
			mPuzzleView.setPuzzleMode(mMode);
			in.close();
			mBorderUri = uri;
		} catch (Exception e) {
			Log.e(TAG, "Failed to load border.");
		}
	}

	/**
	 * Same pattern as changeBorder: mBackgroundUri changes only after the decode and
	 * setPuzzleBackground succeed.
	 */
	private void changeBackground(String uri) {
		AssetManager am = mActivity.getAssets();
		InputStream in = null;
		try {
			in = am.open(uri);
			Bitmap bg = DecodeUtils.decodeStream(
					"Decode new background when change background", in);
			mPuzzleView.setPuzzleBackground(bg);
			mPuzzleView.setPuzzleMode(mMode);
			in.close();
			mBackgroundUri = uri;
		} catch (Exception e) {
			Log.e(TAG, "Failed to load border.");
		}
	}

	/**
	 * The category comes from the view, and index is the grid cell's value from 0 to 4. In mosaic
	 * mode, or when the lookup returns null, the view is left unchanged.
	 */
	private void changeMask(int index) {
		int category = mPuzzleView.getMaskIndex();
		short[] maskinfo = null;
		if (mMode == TEMPLATE_PUZZLE) {
			maskinfo = ZteMaskInfo.getTemplateMask(category, index);
		} else if (mMode == FREE_PUZZLE) {
			maskinfo = ZteMaskInfo.getFreeMask(category, index);
		}
		if (maskinfo != null) {
			mPuzzleView.setPuzzleMask(maskinfo);
			mPuzzleView.setPuzzleMode(mMode);
		}
	}

	@Override
	protected void cacheBitmap() {
		String operationName = getOperationName();
		if (!TextUtils.isEmpty(operationName)) {
			Bitmap result = getResultBitmap();
			if (result != null) {
				// The existing cache is released before the copy is allocated, and releasePrepare
				// runs before beginAddHistory and finishAddHistory.
				mActivity.getApp().getHistory().releaseCache();
				Bitmap resultNew = BitmapUtils.createBitmap(
						"ActivityState create from result.", result, true);
				mActivity.getApp().getHistory().releasePrepare();
				mActivity.getApp().getHistory().beginAddHistory(resultNew);
				mActivity.getApp().getHistory().finishAddHistory(mActivity,
						operationName);
			}
		}
	}

	@Override
	protected void onBackPressed() {
		if (!mIsReadyToQuit) {
			new Builder(mActivity)
					.setTitle(R.string.quit_dialog_title)
					.setMessage(R.string.quit_dialog_msg)
					.setPositiveButton(R.string.discard,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mIsReadyToQuit = true;
									onBackPressed();
								}
							})
					.setNegativeButton(R.string.save,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									save();
								}
							}).create().show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Decodes each URI at CHILD_SIZE, applying EXIF rotation, and appends it to mBitmaps. Returns
	 * how many worked. Failed URIs are skipped and dropped from the view's URIs, so both lists stay
	 * aligned for drawing and saving.
	 */
	class DecodeRequest implements Job<Integer> {
		private Uri[] mUris;

		public DecodeRequest(Uri[] uris) {
			this.mUris = uris;
		}

		@Override
		public Integer run(JobContext jc) {
			if (mUris != null) {
				int count = 0;
				for (Uri uri : mUris) {
					boolean decoded = false;
					try {
						int rotation = 0;
						ParcelFileDescriptor pfd = mActivity
								.getContentResolver().openFileDescriptor(uri, "r");
						if (pfd != null) {
							FileDescriptor fd = pfd.getFileDescriptor();
							ExifParser parser = null; 
							  try { 
							      parser = new ExifParser(fd);
							  }catch (Exception e) {
							  }
							  
							  if (parser != null) {								  
								  rotation = parser.getRotation();
							  }
							  pfd.close();
						}
			
						
						// The first stream is used up by the bounds pass, so a second stream is
						// opened for the decode.
						InputStream in = mActivity.getContentResolver()
								.openInputStream(uri);
						Options option = DecodeUtils.requestOptionFromStream(
								"PuzzlePage, create component decode options", in, null, CHILD_SIZE);
						in.close();
						
						in = mActivity.getContentResolver().openInputStream(uri);
						Bitmap originBitmap = DecodeUtils.decodeStream(
								"PuzzlePage, decode components", in, null, option);
					
						if (originBitmap != null) {
							originBitmap = BitmapUtils.rotateBitmap(
									"PuzzlePage rotate",
									originBitmap,
									rotation, true);
						}
						in.close();
						if (originBitmap != null) {
							// Only successful decodes are appended, so mBitmaps holds at most one
							// bitmap for each input URI, in input order.
							mBitmaps.add(originBitmap);
							

							count++;
							decoded = true;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (!decoded) {
						// Removes the URI from the very vector handed to the view in loadBitmap,
						// keeping the view's URIs aligned with mBitmaps.
						mPuzzleView.getUris().remove(uri);
					}
				}
				return count;
			}
			return 0;
		}
	}

	/**
	 * Writes the collage as a JPEG at quality 95 into a save folder under the storage path. The
	 * name is built from the current time in milliseconds. It sends a media scan broadcast on
	 * success and deletes the file when the write fails.
	 */
	class SavePuzzleTask implements Job<SaveResult> {
		@Override
		public SaveResult run(JobContext jc) {
			SaveResult result = new SaveResult();

			String path = Storage.getStoragePath(mActivity);
			// Without a storage path nothing is rendered, and the result carries only an error
			// message.
			if (path == null) {
				result.errorMsg = "No external storage";
				Log.e(TAG, "Failed to get external storage.");
				return result;
			} else {
				path += "/zte_editor/save";
				File f = new File(path);
				if (!f.exists() || !f.isDirectory()) {
					// The mkdirs result is not checked; if the folder is still missing, the
					// FileOutputStream below throws and the failure path runs.
					f.mkdirs();
				}
				String fileName = "Puzzle_" + System.currentTimeMillis()
						+ ".jpg";
				path = path + "/" + fileName;
				// Rendering happens here on the pool thread. A null bitmap is caught by the catch
				// below and reported as a failed save.
				Bitmap bitmap = getResultBitmap();
				OutputStream out = null;
				try {
					out = new FileOutputStream(path);
					result.isSaved = bitmap.compress(
							Bitmap.CompressFormat.JPEG, 95, out);
					Log.e(TAG, "Bitmap saved.");
				} catch (Exception e) {
					result.isSaved = false;
					result.errorMsg = e.getLocalizedMessage();
					Log.e(TAG, "Error in writing " + path);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (result.isSaved) {
					// The media scanner is given a file URI so the new image shows up in media
					// queries.
					Uri newUri = Uri.parse("file://" + path);
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(newUri);
					mActivity.sendBroadcast(intent);
					result.isSaved = true;
					// Only the file name is returned; the handler shows it in the success toast.
					result.path = fileName;
				} else {
					// Removes any partly written file when compression fails, but never removes a
					// directory.
					File f1 = new File(path);
					if (f1.exists()) {
						if (!f1.isDirectory()) {
							f1.delete();
						}
					}
				}
			}

			return result;
		}

	}

	/**
	 * Carries the save outcome from SavePuzzleTask to the save() callback; errorMsg is set only
	 * when no storage path is found or the write throws.
	 */
	class SaveResult {
		public boolean isSaved = false;
		public String path = null;
		public String errorMsg = null;
	}
}
