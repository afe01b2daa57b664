/*
 * Shows the current photo with two tabbed horizontal lists: one of built-in colour effects and one
 * of old-photo overlays read from assets. Tapping an item stores the chosen operation and submits
 * a FilterRequest through submitProcess. When the filter finishes, a non-null result is staged
 * with the history's prepare and shown on the display view. mCurrentOperation and mOldPhotoType
 * are written by the two item listeners and read later by getOperationName, so the name always
 * follows the last tap. getResultBitmap reads back the bitmap staged in the history.
 */
package zte.com.cn.photoeditor.app;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import java.io.IOException;
import java.io.InputStream;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.base.Future;
import zte.com.cn.photoeditor.base.FutureListener;
import zte.com.cn.photoeditor.filters.FilterRequest;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.ui.ZteIdsAdapter;
import zte.com.cn.photoeditor.ui.ZteResourcesAdapter;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Utils;

public class FxPage extends ActivityState implements View.OnClickListener {

	/**
	 * Effect list and old-photo list; onClick hides one and shows the other.
	 */
	private HorizontalListView mFxView;
	private HorizontalListView mOldPhotoView;

	/**
	 * Operation code of the last tapped item, one of the constants below; stays 0 until a tap, and
	 * getOperationName then returns null.
	 */
	private int mCurrentOperation;
	/**
	 * 1-based position of the last tapped old-photo item, matching the OLDPHOTO_* values; only
	 * read when mCurrentOperation is OLD_PHOTO.
	 */
	private int mOldPhotoType;

	/**
	 * Operation codes must stay distinct because apply, getFxBitmap and getOperationName switch on
	 * them; OLD_PHOTO is set only by the old-photo listener and never appears in the effect list.
	 */
	private static final int BLEACH = 1;
	private static final int BLUE_CRUSH = 2;
	private static final int CONTRAST = 3;
	private static final int INSTANT = 4;
	private static final int PUNCH = 5;
	private static final int VINTAGE = 6;
	private static final int WASHOUT_COLOR = 7;
	private static final int WASHOUT = 8;
	private static final int X_PROCESS = 9;
	private static final int SOFT_LIGHT = 10;
	private static final int LOMO = 11;
	private static final int OLD_PHOTO = 12;

    private ZteDisplayView mDisplayView;

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        // The menu bar slides up by its own height over 200 ms but starts 200 ms late, after the
        // tab bar, which animates at once.
        int menubarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.fx_menu_height);
        Animation menuAnim = new TranslateAnimation(0, 0, menubarHeight, 0);
        menuAnim.setDuration(200L);
        menuAnim.setStartOffset(200L);
        int firtTabHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.firstlevel_tab_height);
        Animation firtTabAnim = new TranslateAnimation(0, 0, firtTabHeight, 0);
        firtTabAnim.setDuration(200L);
        // set action bar
        int curTheme=Utils.getCurrentThemeProperties(mActivity.getResources());
        // The light theme picks green action bar, tab bar and list-item layouts; every other theme
        // uses the default ones.
        if(curTheme==Utils.getField_Theme_ZTE_Light()){
        setActionBar(R.layout.actionbar_filter_green);
        }else{
        setActionBar(R.layout.actionbar_filter);
        }
        setActionBarTitle(R.string.fx);
        setContentView(R.layout.page_fx);
        //set menubar, use layout
        setMenuBar(R.layout.menu_fx,menuAnim);
        if(curTheme==Utils.getField_Theme_ZTE_Light()){
        setFirstTabBar(R.layout.firstlevel_tab_fx_green,firtTabAnim);
        }else{
        setFirstTabBar(R.layout.firstlevel_tab_fx,firtTabAnim);
        }
        mDisplayView = (ZteDisplayView) mActivity.findViewById(R.id.display);
        // The page starts from the history's current displayed photo, which each filter below also
        // reads as its input.
        mDisplayView.setDisplayBitmap(mActivity.getApp().getHistory().getCurrentDisplayedPhoto());
        // initialize the fx view
        mFxView = (HorizontalListView) mActivity.findViewById(R.id.fx_area);
        mOldPhotoView = (HorizontalListView) mActivity.findViewById(R.id.oldphoto_area);
        // The three arrays run in parallel: the entry at position i shows fxNames[i] and
        // fxResourceId[i] and carries fxOperations[i]. For example, position 2 shows R.string.bw
        // with the contrast drawable and applies CONTRAST, so order and length must stay matched.
        int[] fxNames = new int[] { R.string.bleach, R.string.blue_crush, R.string.bw, R.string.instant,
                R.string.punch, R.string.vintage, R.string.washout_color, R.string.washout, R.string.x_process,
                R.string.softlight, R.string.lomo };
        final int[] fxResourceId = new int[] { R.drawable.bleach, R.drawable.blue_crush, R.drawable.contrast,
                R.drawable.instant, R.drawable.punch, R.drawable.vintage, R.drawable.washout_color,
                R.drawable.washout, R.drawable.x_process, R.drawable.softlight, R.drawable.lomo };
        final int[] fxOperations = new int[] { BLEACH, BLUE_CRUSH, CONTRAST, INSTANT, PUNCH, VINTAGE, WASHOUT_COLOR,
                WASHOUT, X_PROCESS, SOFT_LIGHT, LOMO };
        ZteIdsAdapter fxAdapter = new ZteIdsAdapter(mActivity, fxOperations, fxResourceId, fxNames);
        fxAdapter.setLayout(R.layout.list_item_fx);
        if(curTheme==Utils.getField_Theme_ZTE_Light()){
        fxAdapter.setLayout(R.layout.list_item_fx_green);
        }else{
        fxAdapter.setLayout(R.layout.list_item_fx);
        }
        mFxView.enableSelect();
        mFxView.setDefaultSelect(false);
        mFxView.setAdapter(fxAdapter);
        fxAdapter.notifyDataSetChanged();
        mFxView.setOnItemClickListener(mItemSelectListener);

        // Also parallel arrays. The listener takes position + 1 as the OLDPHOTO_* value, so the
        // order must follow those constants: position 0 is rusty, and position 5 is grid paper.
        int[] oldphotoResourceIds = new int[] { R.drawable.oldphoto001, R.drawable.oldphoto002, R.drawable.oldphoto003, R.drawable.oldphoto004,
        		R.drawable.oldphoto005, R.drawable.oldphoto006 };
        final String[] assetNames = new String[] { "oldphotos/oldphoto001.jpg", "oldphotos/oldphoto002.jpg", "oldphotos/oldphoto003.jpg", "oldphotos/oldphoto004.jpg",
        		"oldphotos/oldphoto005.jpg", "oldphotos/oldphoto006.jpg" };
        int[] oldphotoNames = new int[] { R.string.oldphoto_rusty, R.string.oldphoto_line, R.string.oldphoto_grain, R.string.oldphoto_brush,
        		R.string.oldphoto_bevel, R.string.oldphoto_gridpaper };
        ZteResourcesAdapter oldphotoAdapter = new ZteResourcesAdapter(mActivity, assetNames, oldphotoResourceIds, oldphotoNames);
        if(curTheme==Utils.getField_Theme_ZTE_Light()){
        oldphotoAdapter.setLayout(R.layout.list_item_fx_green);
        }else{
        oldphotoAdapter.setLayout(R.layout.list_item_fx);
        }
        mOldPhotoView.enableSelect();
        mOldPhotoView.setDefaultSelect(false);
        mOldPhotoView.setAdapter(oldphotoAdapter);
        mOldPhotoView.setOnItemClickListener(mOldPhotoSelectListener);
        oldphotoAdapter.notifyDataSetChanged();

        mFxBtn = mActivity.findViewById(R.id.normal_fx_btn);
		mFxBtn.setOnClickListener(this);
		mOldPhotoBtn = mActivity.findViewById(R.id.oldphoto_btn);
		mOldPhotoBtn.setOnClickListener(this);
		 // The effect tab starts selected.
		 mFxBtn.setSelected(true);
    }

	/**
	 * Used for every effect code except SOFT_LIGHT and LOMO. A code with no texture gives a null
	 * bitmap, and then no dialog is shown and nothing is submitted.
	 */
	private void applyFx(int fxType) {
        Bitmap fxbitmap = getFxBitmap(fxType);
        if(fxbitmap!=null){
        	showProcessingDialog();
			// The last FilterRequest argument picks the filter kind: FX here for a texture blend,
			// SOFT_LIGHT for soft light, LOMO for lomo and OLD_PHOTO for the old-photo overlay.
			submitProcess(new FilterRequest(mActivity.getApp().getHistory().getCurrentDisplayedPhoto(),
					fxbitmap, FilterRequest.FX), new FutureListener<Bitmap>() {
				public void onFutureDone(Future<Bitmap> future) {
                    Bitmap result = future.get();
					if (result != null) {
						mActivity.getApp().getHistory().prepare(result);
                        updateDisplay(result);
                    }
					// The dialog is dismissed even for a null result, which leaves the history and
					// the display unchanged.
					dismissProcessingDialog();
				}
			});
        }

    }

	/**
	 * Soft light needs no texture, so the request carries only the current photo and the filter
	 * kind.
	 */
	private void applySoftLight() {
		showProcessingDialog();
		submitProcess(new FilterRequest(mActivity.getApp().getHistory().getCurrentDisplayedPhoto(),
				FilterRequest.SOFT_LIGHT), new FutureListener<Bitmap>() {
			public void onFutureDone(Future<Bitmap> future) {
				Bitmap result = future.get();
				if (result != null) {
					mActivity.getApp().getHistory().prepare(result);
					updateDisplay(result);
				}
				dismissProcessingDialog();
			}
		});
	}

    /**
     * Lomo, like soft light, builds its request from the current photo and the filter kind alone.
     */
    private void applyLomo() {
    	showProcessingDialog();
    	submitProcess(new FilterRequest(mActivity.getApp().getHistory().getCurrentDisplayedPhoto(),
    			FilterRequest.LOMO), new FutureListener<Bitmap>() {
    		public void onFutureDone(Future<Bitmap> future) {
    			Bitmap result = future.get();
    			mActivity.getApp().getHistory().prepare(result);
    			updateDisplay(result);
    			dismissProcessingDialog();
    		}
    	});
    }

    /**
     * The overlay is decoded on the calling thread before the request is submitted; the dialog is
     * already showing during this.
     */
    private void applyOldPhoto(String assetName) {
    	showProcessingDialog();
    	Bitmap bitmap = null;
		InputStream is = null;
		try {
			AssetManager am = mActivity.getAssets();
			is = am.open(assetName);
			bitmap = DecodeUtils.decodeStream("FxPage, apply oldphoto, create fxphoto", is);
		} catch (Exception e) {
		} finally {
			// Runs whether decoding succeeded or not, so the asset stream is closed on every path.
			Utils.closeSilently(is);
		}
    	submitProcess(new FilterRequest(mActivity.getApp().getHistory().getCurrentDisplayedPhoto(),
    			bitmap, FilterRequest.OLD_PHOTO), new FutureListener<Bitmap>() {
    		public void onFutureDone(Future<Bitmap> future) {
    			Bitmap result = future.get();
    			if (result != null) {
    				mActivity.getApp().getHistory().prepare(result);
    				updateDisplay(result);
    			}
    			dismissProcessingDialog();
    		}
    	});
    }

	/**
	 * The effect adapter's item is treated as an Integer operation code; a null item does nothing
	 * beyond the vibration.
	 */
	private AdapterView.OnItemClickListener mItemSelectListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			shortVibrate();
			ZteIdsAdapter fxAdapter = (ZteIdsAdapter) adapterView.getAdapter();
			Object item = fxAdapter.getItem(position);
			if (item != null) {
				int operation = (Integer) item;
				apply(operation);
			}
		}
	};

    /**
     * The operation is stored before dispatch so getOperationName reports it once the result is
     * staged; every code other than SOFT_LIGHT and LOMO goes through the texture path.
     */
    private void apply(int operation) {
        mCurrentOperation = operation;
        if (mCurrentOperation == SOFT_LIGHT) {
            applySoftLight();
        } else if (mCurrentOperation == LOMO) {
            applyLomo();
        } else {
            applyFx(operation);
        }
    }

    /**
     * Maps an effect code to a PNG texture under the assets fx folder; for example, PUNCH opens
     * fx/filtershow_fx_punch.png.
     */
    private Bitmap getFxBitmap(int operation) {
        Bitmap bitmap = null;
        String fxPath = null;
        switch (operation) {
            case BLEACH:
                fxPath = "fx/filtershow_fx_bleach.png";
                break;
            case BLUE_CRUSH:
                fxPath = "fx/filtershow_fx_blue_crush.png";
                break;
            case CONTRAST:
                fxPath = "fx/filtershow_fx_contrast.png";
                break;
            case INSTANT:
                fxPath = "fx/filtershow_fx_instant.png";
                break;
            case PUNCH:
                fxPath = "fx/filtershow_fx_punch.png";
                break;
            case VINTAGE:
                fxPath = "fx/filtershow_fx_vintage.png";
                break;
            case WASHOUT_COLOR:
                fxPath = "fx/filtershow_fx_washout_color.png";
                break;
            case WASHOUT:
                fxPath = "fx/filtershow_fx_washout.png";
                break;
            case X_PROCESS:
                fxPath = "fx/filtershow_fx_x_process.png";
                break;
            // SOFT_LIGHT, LOMO, OLD_PHOTO and unknown codes leave fxPath null, so the method
            // returns null without touching assets.
            default:
                break;
        }
        if (fxPath != null) {
            AssetManager am = mActivity.getAssets();
            InputStream is = null;
            try {
                is = am.open(fxPath);
                bitmap = DecodeUtils.decodeStream("FxPage, Apply fx create fxtexture", is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utils.closeSilently(is);
            }
        }
        return bitmap;
    }

    /**
     * Returns whatever the last prepare call in the history staged, not necessarily the bitmap on
     * the display.
     */
    protected Bitmap getResultBitmap() {
        return mActivity.getApp().getHistory().getPreparedBitmap();
    }

    /**
     * Builds the localized name for mCurrentOperation; for OLD_PHOTO the name depends on
     * mOldPhotoType.
     */
    protected String getOperationName() {
        String operationName = null;
        switch (mCurrentOperation) {
            case BLEACH:
                operationName = mActivity.getResources().getString(R.string.bleach);
                break;
            case BLUE_CRUSH:
                operationName = mActivity.getResources().getString(R.string.blue_crush);
                break;
            case CONTRAST:
                // The list shows this operation as R.string.bw, so the history names it the same.
                operationName = mActivity.getResources().getString(R.string.bw);
                break;
            case INSTANT:
                operationName = mActivity.getResources().getString(R.string.instant);
                break;
            case PUNCH:
                operationName = mActivity.getResources().getString(R.string.punch);
                break;
            case VINTAGE:
                operationName = mActivity.getResources().getString(R.string.vintage);
                break;
            case WASHOUT_COLOR:
                operationName = mActivity.getResources().getString(R.string.washout_color);
                break;
            case WASHOUT:
                operationName = mActivity.getResources().getString(R.string.washout);
                break;
            case X_PROCESS:
                operationName = mActivity.getResources().getString(R.string.x_process);
                break;
            case SOFT_LIGHT:
                operationName = mActivity.getResources().getString(R.string.softlight);
                break;
            case LOMO:
                operationName = mActivity.getResources().getString(R.string.lomo);
                break;
            case OLD_PHOTO:
                operationName = getOldPhotoName();
                break;
            default:
                break;
        }
        return operationName;
    }

    /**
     * A value outside 1 to 6 matches no case and returns null. For example, tapping position 3
     * stores 4, which is OLDPHOTO_BRUSH, giving oldphoto_brush; that matches oldphotoNames[3].
     */
    private String getOldPhotoName() {
    	String operationName = null;
    	switch (mOldPhotoType) {
    	case OLDPHOTO_RUSTY:
    		operationName = mActivity.getResources().getString(R.string.oldphoto_rusty);
    		break;
    	case OLDPHOTO_LINE:
    		operationName = mActivity.getResources().getString(R.string.oldphoto_line);
    		break;
    	case OLDPHOTO_GRAIN:
    		operationName = mActivity.getResources().getString(R.string.oldphoto_grain);
    		break;
    	case OLDPHOTO_BRUSH:
    		operationName = mActivity.getResources().getString(R.string.oldphoto_brush);
    		break;
    	case OLDPHOTO_BEVEL:
    		operationName = mActivity.getResources().getString(R.string.oldphoto_bevel);
    		break;
    	case OLDPHOTO_GRIDPAPER:
    		operationName = mActivity.getResources().getString(R.string.oldphoto_gridpaper);
    		break;
    	}
    	return operationName;
    }

	@Override
	protected void onDestroy() {
		// The display's bitmap is cleared before the base class tears down the page.
		mDisplayView.setDisplayBitmap(null);
		super.onDestroy();
	}

	/**
	 * Each value equals the item's list position plus one; getOldPhotoName switches on them.
	 */
	private static final int OLDPHOTO_RUSTY = 1;
	private static final int OLDPHOTO_LINE= 2;
	private static final int OLDPHOTO_GRAIN= 3;
	private static final int OLDPHOTO_BRUSH= 4;
	private static final int OLDPHOTO_BEVEL= 5;
	private static final int OLDPHOTO_GRIDPAPER= 6;

	/**
	 * The old-photo adapter's item is the asset path string that is passed to applyOldPhoto.
	 */
	private AdapterView.OnItemClickListener mOldPhotoSelectListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			shortVibrate();
			ZteResourcesAdapter oldphotoAdapter = (ZteResourcesAdapter) adapterView.getAdapter();
			String item = (String) oldphotoAdapter.getItem(position);
			if (item != null) {
				// Both state fields are set before the filter starts, so getOperationName can name
				// the overlay.
				mCurrentOperation = OLD_PHOTO;
				// Position 0 maps to 1 (OLDPHOTO_RUSTY); position 5 maps to 6
				// (OLDPHOTO_GRIDPAPER).
				mOldPhotoType = position + 1;
				applyOldPhoto(item);
			}
		}
	};

	/**
	 * The two tab buttons, found in onCreate; this page is their click listener.
	 */
	private View mFxBtn;
	private View mOldPhotoBtn;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.normal_fx_btn:
			mOldPhotoView.setVisibility(View.GONE);
			mFxView.setVisibility(View.VISIBLE);
			mFxBtn.setSelected(true);
			mOldPhotoBtn.setSelected(false);
			break;

		case R.id.oldphoto_btn:
			mFxView.setVisibility(View.GONE);
			mOldPhotoView.setVisibility(View.VISIBLE);
			mFxBtn.setSelected(false);
			mOldPhotoBtn.setSelected(true);
			break;

		default:
			break;
		}

	}

}
