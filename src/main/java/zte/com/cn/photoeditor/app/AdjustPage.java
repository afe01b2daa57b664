/*
 * Hosts the photo editor's adjustment page, which offers a tab strip of adjustments (auto,
 * exposure, vignette, contrast, shadows, vibrance, sharpness, curves, hue, saturation) and
 * previews each one on a display view. Every preview is built the same way: copy the base bitmap
 * from getProcessedBitmap (the history's prepared bitmap, else the currently displayed photo), run
 * one filter on the copy, and keep the result in mCachedBitmap. The seek bar release, the auto
 * buttons and curve edits all replace that preview and recycle the old one. Switching tabs hands
 * the pending preview to the history's prepare call, while the origin button releases the prepared
 * state. onCreate must run first, because every handler uses the views it binds.
 */
package zte.com.cn.photoeditor.app;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.SeekBar;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.filters.ImageFilterAutoExp;
import zte.com.cn.photoeditor.filters.ImageFilterContrast;
import zte.com.cn.photoeditor.filters.ImageFilterCurves;
import zte.com.cn.photoeditor.filters.ImageFilterExposure;
import zte.com.cn.photoeditor.filters.ImageFilterHue;
import zte.com.cn.photoeditor.filters.ImageFilterSaturated;
import zte.com.cn.photoeditor.filters.ImageFilterShadows;
import zte.com.cn.photoeditor.filters.ImageFilterSharpen;
import zte.com.cn.photoeditor.filters.ImageFilterVibrance;
import zte.com.cn.photoeditor.filters.ImageFilterVignette;
import zte.com.cn.photoeditor.filters.ImageFilterWBalance;
import zte.com.cn.photoeditor.ui.CurveView;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.Spline;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.ui.ZteIdsAdapter;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.Utils;

/**
 * A page state that builds the adjustment UI and answers clicks on the auto buttons, the reset
 * buttons and the curve channel buttons through onClick.
 */
public class AdjustPage extends ActivityState implements View.OnClickListener {
    /**
     * Ids given to the tab adapter and used as switch cases in getOperationName, applyFilter,
     * updateMenu and reset; AUTO_COLOR and AUTO_EXPOSE are not tab ids and are set only by the
     * auto buttons.
     */
    private static final int AUTO_ADJUST = 100;
    private static final int SHADOWS = 5;
    private static final int VIBRANCE = 6;
    private static final int SHARPNESS = 7;
    private static final int HUE = 9;
    private static final int AUTO_COLOR = 1;
    private static final int EXPOSURE = 2;
    private static final int CONTRAST = 4;
    private static final int CURVES = 8;
    private static final int VIGNETTE = 3;
    private static final int SATURATION = 10;
    private static final int AUTO_EXPOSE = 12;
    /**
     * Separate numbering for the highlighted auto button, kept in mSelectedAutoButton, so the
     * overlap with the adjustment ids above does not matter.
     */
    private static final int AUTO_BUTTON_COLOR = 1;
    private static final int AUTO_BUTTON_EXPOSE = 2;
    private static final int AUTO_BUTTON_ORIGIN = 3;
    private ZteDisplayView mDisplay;
    private SeekBar mSeekBar;
    private HorizontalListView mTabViews;
    /**
     * -1 means nothing is selected yet: getOperationName then returns null and applyFilter returns
     * an unfiltered copy.
     */
    private int mCurrentSelection = -1;
    private CurveView mCurveView;
    private View mRgbView;
    private View mRView;
    private View mGView;
    private View mBView;
    /**
     * The curve channel button currently shown as selected; it stays null until the curves tab or
     * a channel button is first used.
     */
    private View mCurrentChanelView;
    private View mAutoColorBtn;
    private View mAutoExposeBtn;
    private View mResetBtn;
    /**
     * Created lazily the first time curves opens, then reused and reset on later openings.
     */
    private ImageFilterCurves mCurves;
    /**
     * Starts at 0, which matches no button case, so the first doUnSelectAndSelect deselects
     * nothing.
     */
    private int mSelectedAutoButton;
    protected boolean mIsFinishStateAfterCache = false;
    /**
     * The uncommitted preview owned by this page: a replacement recycles it, a tab switch hands it
     * to history, and getResultBitmap prefers it.
     */
    private Bitmap mCachedBitmap = null;

    /**
     * Only the stop-tracking callback does work, so a filter runs once per drag instead of once
     * per progress step.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangedListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                    int progress = mSeekBar.getProgress();
                    // the seek bar runs 0..200 with the neutral value at 100
                    progress -= 100;
                    // Example: releasing at 150 passes 50 to the filter, and releasing at 100
                    // passes 0; for sharpness the bar starts at 0, so an untouched bar would pass
                    // -100.
                    Bitmap bitmap = applyFilter(progress);
                    if (bitmap != null) {
                        // The new preview comes from the base bitmap and not from the old preview,
                        // so repeated drags replace the effect instead of stacking it; the old one
                        // can be recycled once the new one exists.
                        if (mCachedBitmap != null) {
                            BitmapUtils.recycleSilently("AdjustPage onStopTracking", mCachedBitmap);
                            mCachedBitmap = null;
                        }
                        mCachedBitmap = bitmap;
                        mDisplay.setDisplayBitmap(mCachedBitmap);

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress,
                                              boolean fromUser) {

                }
            };

    /**
     * Recopies the base bitmap on every curve change and applies the whole curve to that copy, so
     * successive edits do not compound.
     */
    private CurveView.OnHistogramChangedListener mHistogramChangeListener =
        new CurveView.OnHistogramChangedListener() {
            @Override
            public void onChange() {
                if (mCurves != null) {
                    Bitmap orgin = getProcessedBitmap();
                    // The previous preview is recycled before it is replaced, as in the seek bar
                    // and auto button paths.
                    BitmapUtils.recycleSilently("AdjustPage onHistogramChanged", mCachedBitmap);
                    mCachedBitmap = BitmapUtils.createBitmap(
                            "AdjustPage, onHistogramChanged", orgin, false);
                    mCurves.apply(mCachedBitmap, 1.0f, true);
                    mDisplay.setDisplayBitmap(mCachedBitmap);
                }
            }
        };

    /**
     * Tab click handler: commits the current preview, shows the base bitmap and switches the
     * controls to the chosen adjustment.
     */
    private AdapterView.OnItemClickListener mItemSelectListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            ZteIdsAdapter adapter = (ZteIdsAdapter) adapterView.getAdapter();
            // Adapter items are the Integer ids from the ids array in onCreate; a null item leaves
            // the page unchanged.
            Object idObj = adapter.getItem(position);
            if (idObj != null) {
                int clickId = (Integer) idObj;
                mCurrentSelection = clickId;

                // The preview is passed to the history's prepare call and the field is cleared, so
                // this page no longer recycles it; getProcessedBitmap then reads the history's
                // prepared bitmap first.
                if (mCachedBitmap != null) {
                    mActivity.getApp().getHistory().prepare(mCachedBitmap);
                    mCachedBitmap = null;
                }
                mDisplay.setDisplayBitmap(getProcessedBitmap());
                updateMenu(mCurrentSelection);
            }
        }
    };

    /**
     * Binds the layouts, tab strip, seek bar, curve view and buttons; the listeners are attached
     * here, so no handler can fire before its views exist.
     */
    @Override
    protected void onCreate(Bundle data, Bundle stored) {
        super.onCreate(data, stored);
        int menubarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.fx_menu_height);
        // The menu bar slides up from one menu height below its place over 200 ms, after a 200 ms
        // delay; the tab bar's slide has no delay.
        Animation menuAnim = new TranslateAnimation(0, 0, menubarHeight, 0);
        menuAnim.setDuration(200);
        menuAnim.setStartOffset(200);
        int firtTabHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.firstlevel_tab_height);
        Animation firtTabAnim = new TranslateAnimation(0, 0, firtTabHeight, 0);
        firtTabAnim.setDuration(200);
        // The theme is read once and checked three times to choose the green or default action
        // bar, menu bar and list item layouts.
        int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            setActionBar(R.layout.actionbar_filter_green);
        } else {
            setActionBar(R.layout.actionbar_filter);
        }
        setActionBarTitle(R.string.adjust);
        setContentView(R.layout.page_adjust);
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            setMenuBar(R.layout.menu_adjust_green, menuAnim);
        } else {
            setMenuBar(R.layout.menu_adjust, menuAnim);
        }
        setFirstTabBar(R.layout.firstlevel_tab_adjust, firtTabAnim);
        mDisplay = (ZteDisplayView) mActivity.findViewById(R.id.display);
        mDisplay.setDisplayBitmap(mActivity.getApp().getHistory().getCurrentDisplayedPhoto());
        // ids and labels are parallel arrays: position i of the tab strip shows labels[i] and
        // reports ids[i] on click.
        int[] ids = {
                AUTO_ADJUST, EXPOSURE, VIGNETTE, CONTRAST, SHADOWS, VIBRANCE,
                SHARPNESS, CURVES, HUE, SATURATION
        };
        int[] labels = {
                R.string.auto_adjust, R.string.exposure, R.string.vignette,
                R.string.contrast, R.string.shadows, R.string.vibrance,
                R.string.sharpness, R.string.curves, R.string.hue,
                R.string.saturation
        };
        mTabViews = (HorizontalListView) mActivity.findViewById(R.id.tab_container);
        ZteIdsAdapter adapter = new ZteIdsAdapter(mActivity, ids, labels, false, true);

        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            adapter.setLayout(R.layout.list_item_adjust_green);
        } else {
            adapter.setLayout(R.layout.list_item_adjust);
        }
        mTabViews.setAdapter(adapter);
        mTabViews.setOnItemClickListener(mItemSelectListener);
        mTabViews.enableSelect();
        adapter.notifyDataSetChanged();

        mSeekBar = (SeekBar) mActivity.findViewById(R.id.filterSeekBar);
        // A range of 200 gives the seek bar a neutral midpoint of 100, which updateMenu and reset
        // restore.
        mSeekBar.setMax(200);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangedListener);
        mCurveView = (CurveView) mActivity.findViewById(R.id.curve_view);
        mCurveView.setHistogramListener(mHistogramChangeListener);

        Drawable curveHandle = mActivity.getResources().getDrawable(R.drawable.camera_crop);
        int curveHandleSize = (int) mActivity.getResources().
                getDimension(R.dimen.crop_indicator_size);
        // These Spline setters are static, so the handle drawable and line width apply to every
        // curve drawn after this point.
        Spline.setCurveHandle(curveHandle, curveHandleSize);
        Spline.setCurveWidth((int) getPixelsFromDip(3));

        mAutoColorBtn = mActivity.findViewById(R.id.auto_color_btn);
        mAutoExposeBtn = mActivity.findViewById(R.id.auto_expose_btn);
        mActivity.findViewById(R.id.adjust_origin).setOnClickListener(this);
        mAutoColorBtn.setOnClickListener(this);
        mAutoExposeBtn.setOnClickListener(this);
        mResetBtn = mActivity.findViewById(R.id.reset);
        mResetBtn.setOnClickListener(this);
        // Clears any prepared bitmap left in the history, so the first base bitmap comes from the
        // current displayed photo.
        mActivity.getApp().getHistory().releasePrepare();

        mRgbView = mActivity.findViewById(R.id.curve_rgb);
        mRgbView.setOnClickListener(this);
        mRView = mActivity.findViewById(R.id.curve_r);
        mRView.setOnClickListener(this);
        mGView = mActivity.findViewById(R.id.curve_g);
        mGView.setOnClickListener(this);
        mBView = mActivity.findViewById(R.id.curve_b);
        mBView.setOnClickListener(this);
        mActivity.findViewById(R.id.curve_reset).setOnClickListener(this);

    }

    /**
     * Converts density-independent pixels to screen pixels, e.g. 3 dip at density 1.5 gives 4.5,
     * which the caller in onCreate truncates to 4.
     */
    public float getPixelsFromDip(float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                mActivity.getResources().getDisplayMetrics());
    }

    /**
     * Returns the uncommitted preview if there is one, else the base bitmap, so an untouched page
     * yields the unchanged base.
     */
    @Override
    protected Bitmap getResultBitmap() {
        return mCachedBitmap != null ? mCachedBitmap :  getProcessedBitmap();
    }

    /**
     * Maps the current selection to its label; AUTO_ADJUST and -1 fall to the default branch and
     * give null.
     */
    @Override
    protected String getOperationName() {
        String operationName = null;
        switch (mCurrentSelection) {
            case AUTO_COLOR:
                operationName = mActivity.getResources().getString(R.string.auto_color);
                break;
            case EXPOSURE:
                operationName = mActivity.getResources().getString(R.string.exposure);
                break;
            case CONTRAST:
                operationName = mActivity.getResources().getString(R.string.contrast);
                break;
            case SHADOWS:
                operationName = mActivity.getResources().getString(R.string.shadows);
                break;
            case VIBRANCE:
                operationName = mActivity.getResources().getString(R.string.vibrance);
                break;
            case SHARPNESS:
                operationName = mActivity.getResources().getString(R.string.sharpness);
                break;
            case VIGNETTE:
                operationName = mActivity.getResources().getString(R.string.vignette);
                break;
            case CURVES:
                operationName = mActivity.getResources().getString(R.string.curves);
                break;
            case HUE:
                operationName = mActivity.getResources().getString(R.string.hue);
                break;
            case SATURATION:
                operationName = mActivity.getResources().getString(R.string.saturation);
                break;
            case AUTO_EXPOSE:
                operationName = mActivity.getResources().getString(R.string.auto_expose);
                break;
            default:
                break;
        }
        return operationName;
    }

    /**
     * Always filters a fresh copy of the base, so the history's bitmaps are never changed in
     * place; CURVES, AUTO_ADJUST and -1 return that copy unfiltered, and the two auto filters
     * ignore progress.
     */
    private Bitmap applyFilter(int progress) {
        Bitmap history = getProcessedBitmap();
        Bitmap retVal = BitmapUtils.createBitmap("AdjustPage applyFilter", history, false);
        switch (mCurrentSelection) {
            case AUTO_COLOR:
                // A new white balance filter is made on each call and applied to the copy at full
                // strength.
                ImageFilterWBalance wbFilter = new ImageFilterWBalance();
                retVal = wbFilter.apply(retVal, 1.0f, true);
                break;
            case EXPOSURE:
                retVal = ImageFilterExposure.apply(retVal, progress);
                break;
            case CONTRAST:
                retVal = ImageFilterContrast.apply(retVal, progress);
                break;
            case SHADOWS:
                retVal = ImageFilterShadows.apply(retVal, progress);
                break;
            case VIBRANCE:
                retVal = ImageFilterVibrance.apply(retVal, progress);
                break;
            case SHARPNESS:
                retVal = ImageFilterSharpen.apply(retVal, progress);
                break;
            case AUTO_EXPOSE:
                retVal = ImageFilterAutoExp.applyFilter(retVal);
                break;
            case VIGNETTE:
                retVal = ImageFilterVignette.apply(retVal, progress);
                break;
            case HUE:
                ImageFilterHue hueFilter = new ImageFilterHue();
                retVal =  hueFilter.apply(retVal, progress);
                break;
            case SATURATION:
                retVal = ImageFilterSaturated.apply(retVal, progress);
                break;
            default:
                break;
        }
        return retVal;
    }

    @Override
    protected void onDestroy() {
        mDisplay.setDisplayBitmap(null);
        super.onDestroy();
    }

    /**
     * Supplies the base for every adjustment: the bitmap prepared in history if set, else the
     * photo currently displayed.
     */
    private Bitmap getProcessedBitmap() {
        Bitmap bitmap = mActivity.getApp().getHistory().getPreparedBitmap();
        if (bitmap == null) {
            bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        }
        return bitmap;
    }

    /**
     * Starts by putting every panel back to its default (auto and curves menus hidden, normal menu
     * shown, curve view hidden), so the switch below only has to reveal what the chosen adjustment
     * needs.
     */
    private void updateMenu(int operation) {
        mActivity.findViewById(R.id.autoadjust_menu).setVisibility(View.GONE);
        mActivity.findViewById(R.id.curves_adjust_menu).setVisibility(View.GONE);
        mActivity.findViewById(R.id.normal_adjust_menu).setVisibility(View.VISIBLE);
        mCurveView.setVisibility(View.GONE);

        switch (operation) {
            case VIBRANCE:
            case SATURATION:
            case HUE:
            case SHADOWS:
            case EXPOSURE:
            case CONTRAST:
            case VIGNETTE:
                // Two-sided adjustments start at the neutral 100; sharpness starts at 0 instead.
                mSeekBar.setProgress(100);
                mSeekBar.setVisibility(View.VISIBLE);
                break;
            case SHARPNESS:
                mSeekBar.setProgress(0);
                mSeekBar.setVisibility(View.VISIBLE);
                break;
            case AUTO_ADJUST:
                mActivity.findViewById(R.id.autoadjust_menu).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.normal_adjust_menu).setVisibility(View.GONE);
                break;
            case CURVES:

                // The filter is reset, then given to the curve view before the base bitmap, so the
                // view starts from a blank curve on the current image.
                if (mCurves == null) {
                    mCurves = new ImageFilterCurves();
                } else {
                    mCurves.reset();
                }
                mCurveView.setFilter(mCurves);
                Bitmap origin = getProcessedBitmap();
                mCurveView.setBitmap(origin);
                mCurveView.setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.curves_adjust_menu).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.normal_adjust_menu).setVisibility(View.GONE);
                // Reopening curves always selects the RGB channel button and sets the curve view
                // back to channel 0, to match a freshly reset filter.
                if (mCurrentChanelView != null) {
                    mCurrentChanelView.setSelected(false);
                }
                mCurrentChanelView = mRgbView;
                mCurrentChanelView.setSelected(true);
                mCurveView.setChannel(0);
            default:
                break;
        }
        // Redraws the display so the newly set bitmap and panels show together.
        mDisplay.invalidate();
    }

    /**
     * Returns the controls for the current selection to their starting state without changing the
     * selection or the history; the auto selections only get the common panel reset above the
     * switch.
     */
    private void reset() {
        mActivity.findViewById(R.id.autoadjust_menu).setVisibility(View.GONE);
        mActivity.findViewById(R.id.curves_adjust_menu).setVisibility(View.GONE);
        mActivity.findViewById(R.id.normal_adjust_menu).setVisibility(View.VISIBLE);
        mCurveView.setVisibility(View.GONE);
        switch (mCurrentSelection) {
            case SHADOWS:
            case EXPOSURE:
            case CONTRAST:
            case VIBRANCE:
            case VIGNETTE:
            case SATURATION:
                mSeekBar.setProgress(100);
                mSeekBar.setVisibility(View.VISIBLE);
                break;
            case HUE:
                mSeekBar.setProgress(100);
                mSeekBar.setVisibility(View.VISIBLE);
                new ImageFilterHue();
                break;
            case SHARPNESS:
                mSeekBar.setProgress(0);
                mSeekBar.setVisibility(View.VISIBLE);
                break;
            case AUTO_EXPOSE:
            case AUTO_COLOR:
                break;
            case CURVES:

                // Unlike updateMenu, this path neither passes the filter to the curve view again
                // nor changes the selected channel; it only clears the curve and reloads the base
                // bitmap.
                if (mCurves == null) {
                    mCurves = new ImageFilterCurves();
                } else {
                    mCurves.reset();
                }
                mActivity.findViewById(R.id.curves_adjust_menu).setVisibility(View.VISIBLE);
                mActivity.findViewById(R.id.normal_adjust_menu).setVisibility(View.GONE);
                Bitmap origin = getProcessedBitmap();
                mCurveView.setBitmap(origin);
                mCurveView.setVisibility(View.VISIBLE);
                mCurves.reset();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps a single auto button highlighted: the old one is deselected by its view id before the
     * new one is selected, and a value outside 1..3 selects none.
     */
    private void doUnSelectAndSelect(int newSelection) {
        switch (mSelectedAutoButton) {
            case AUTO_BUTTON_COLOR:
                mActivity.findViewById(R.id.auto_color_btn).setSelected(false);
                break;
            case AUTO_BUTTON_EXPOSE:
                mActivity.findViewById(R.id.auto_expose_btn).setSelected(false);
                break;
            case AUTO_BUTTON_ORIGIN:
                mActivity.findViewById(R.id.adjust_origin).setSelected(false);
                break;
            default:
                break;
        }

        mSelectedAutoButton = newSelection;
        switch (mSelectedAutoButton) {
            case AUTO_BUTTON_COLOR:
                mActivity.findViewById(R.id.auto_color_btn).setSelected(true);
                break;
            case AUTO_BUTTON_EXPOSE:
                mActivity.findViewById(R.id.auto_expose_btn).setSelected(true);
                break;
            case AUTO_BUTTON_ORIGIN:
                mActivity.findViewById(R.id.adjust_origin).setSelected(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.adjust_origin:
                // Discards the preview and releases the prepared bitmap, so getProcessedBitmap
                // falls back to the current displayed photo and the display shows it.
                mCurrentSelection = AUTO_ADJUST;
                if (mCachedBitmap != null) {
                    BitmapUtils.recycleSilently("AdjustPage reset click", mCachedBitmap);
                    mCachedBitmap = null;
                }
                mActivity.getApp().getHistory().releasePrepare();
                mDisplay.setDisplayBitmap(getProcessedBitmap());
                doUnSelectAndSelect(AUTO_BUTTON_ORIGIN);
                break;
            case R.id.auto_color_btn:
            case R.id.auto_expose_btn:
                if (id == R.id.auto_color_btn) {
                    doUnSelectAndSelect(AUTO_BUTTON_COLOR);
                    mCurrentSelection = AUTO_COLOR;
                } else if (id == R.id.auto_expose_btn) {
                    doUnSelectAndSelect(AUTO_BUTTON_EXPOSE);
                    mCurrentSelection = AUTO_EXPOSE;
                }
                // Both auto branches of applyFilter ignore the progress argument, so passing the
                // selection id here does not affect the result.
                Bitmap bitmap = applyFilter(mCurrentSelection);
                if (bitmap != null) {
                    if (mCachedBitmap != null) {
                        BitmapUtils.recycleSilently("AdjustPage autobtn click", mCachedBitmap);
                        mCachedBitmap = null;
                    }
                    mCachedBitmap = bitmap;
                    mDisplay.setDisplayBitmap(mCachedBitmap);
                }
                break;
            case R.id.reset:
            case R.id.curve_reset:
                // Drops only the uncommitted preview; unlike the origin button, it leaves the
                // history's prepared bitmap in place, so committed adjustments stay visible.
                reset();
                Bitmap resetBmp = getProcessedBitmap();
                if (mCachedBitmap != null) {
                    mCachedBitmap.recycle();
                    mCachedBitmap = null;
                }
                if (resetBmp != null) {
                    mDisplay.setDisplayBitmap(resetBmp);
                }
                break;
            // curve channels: 0 = RGB, 1 = red, 2 = green, 3 = blue
            case R.id.curve_rgb:
                // The four channel cases keep exactly one channel button selected and tell the
                // curve view which curve to edit.
                if (mCurrentChanelView != null) {
                    mCurrentChanelView.setSelected(false);
                }
                mCurrentChanelView = mRgbView;
                mCurrentChanelView.setSelected(true);
                mCurveView.setChannel(0);
                break;
            case R.id.curve_r:
                if (mCurrentChanelView != null) {
                    mCurrentChanelView.setSelected(false);
                }
                mCurrentChanelView = mRView;
                mCurrentChanelView.setSelected(true);
                mCurveView.setChannel(1);
                break;
            case R.id.curve_g:
                if (mCurrentChanelView != null) {
                    mCurrentChanelView.setSelected(false);
                }
                mCurrentChanelView = mGView;
                mCurrentChanelView.setSelected(true);
                mCurveView.setChannel(2);
                break;
            case R.id.curve_b:
                if (mCurrentChanelView != null) {
                    mCurrentChanelView.setSelected(false);
                }
                mCurrentChanelView = mBView;
                mCurrentChanelView.setSelected(true);
                mCurveView.setChannel(3);
                break;
            default:
                break;
        }
    }
}
