/*
 * Hosts four geometric edits of one photo (crop, straighten, mirror and rotate), chosen from a
 * horizontal tab list, with only the operation in mOperation active at a time. Each operation
 * shows its own overlay view and menu. Except for Mirror, which shows the bitmap in mMirrorView,
 * the overlays sit over the shared PhotoRotateView preview, and seek bar, overlay, button and
 * ratio dialog input only change that preview. When the tab changes, changeOperation bakes the
 * outgoing operation into a new bitmap through the apply methods, and the next operation starts
 * from that bitmap. getCurrentBitmap reads the history's prepared bitmap before the displayed
 * photo, so committed edits chain, and getResultBitmap and getOperationName report on whichever
 * operation is active. onCreate looks up every view the listeners use, so it must run before any
 * of them fire.
 */
package zte.com.cn.photoeditor.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.ui.CropView;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.MirrorView;
import zte.com.cn.photoeditor.ui.PhotoRotateView;
import zte.com.cn.photoeditor.ui.RotateView;
import zte.com.cn.photoeditor.ui.ZteIdsAdapter;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Utils;

public class ModifyPage extends ActivityState implements View.OnClickListener {

    /**
     * Operation codes double as the tab items' ids in the adapter and as the values of mOperation,
     * so changeOperation, getResultBitmap and getOperationName all switch on the same numbers.
     */
    private static final int OPERATION_STRAIGTHEN = 1;
    private static final int OPERATION_CROP = 2;
    private static final int OPERATION_ROTATE = 3;
    private static final int OPERATION_FLIP = 4;

    /**
     * Shared preview of the working bitmap, which also applies the straighten or rotate angle
     * while previewing; it is hidden only while Mirror is active, when mMirrorView shows the
     * bitmap instead.
     */
    private PhotoRotateView mPhotoView;

    // straighten
    private RotateView mStraigthenView;

    private View mStraigthenMenu;

    /**
     * Progress 45 stands for an angle of 0: progress p maps to angle p - 45 in
     * mSeekBarChangeListener, and angle a maps back to 45 + a in mStraightenChangeListener.
     */
    private SeekBar mStraigthenSeekBar;

    // crop
    private CropView mCropView;

    private View mCropMenu;

    /**
     * Built lazily by createRatioPickerDialog on the first selectRatio and reused afterwards, so
     * the selected button inside it persists between openings.
     */
    private Dialog mRatioPickerDialog;

    // rotate
    private View mRotateMenu;

    private RotateView mRotateView;

    // flip
    private View mMirrorMenu;
    private MirrorView mMirrorView;

    // temp components

    private Bitmap mCropBitmap; // bitmap for crop step

    /**
     * Set by accquireCrop and cleared by resetCrop, and again once changeOperation has handed
     * mCropBitmap to the history, so a later visit to Crop does not hand it over a second time.
     */
    private boolean mIsApplyCrop = false; // whether crop has been applied

    /**
     * Starts at Crop, so the first tab change commits a crop; changeOperation is the only place
     * that reassigns it.
     */
    private int mOperation = OPERATION_CROP;

    private HorizontalListView mTabView;

    /**
     * Builds the bars for the current theme and locale, gives the history's displayed photo to the
     * preview and the mirror view, fits every overlay to the preview's display bounds, wires all
     * listeners and calls releasePrepare on the history only after the views are set up.
     */
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        int menuHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.menubar_height);
        // The menu bar slides up by its own height over 200 ms after a 200 ms delay, while the tab
        // bar animation below has no delay, so the tabs arrive first.
        Animation menuAnimation = new TranslateAnimation(0, 0, menuHeight, 0);
        menuAnimation.setDuration(200);
        menuAnimation.setStartOffset(200);
        int tabHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.firstlevel_tab_height);
        Animation translateAnimation = new TranslateAnimation(0, 0, tabHeight, 0);
        translateAnimation.setDuration(200);

        // The same theme comparison recurs for the action bar, menu bar, crop menu, tab items and
        // ratio dialog, each picking its green layout when it matches.
        int theme = Utils.getCurrentThemeProperties(mActivity
                .getResources());
        if (theme == Utils.getField_Theme_ZTE_Light()) {
            setActionBar(R.layout.actionbar_filter_green);
        } else {
            setActionBar(R.layout.actionbar_filter);
        }
        setActionBarTitle(R.string.modify);
        setContentView(R.layout.page_modify);

        if (theme == Utils.getField_Theme_ZTE_Light()) {
            setMenuBar(R.layout.menu_modify_green, menuAnimation);
        } else {
            // The locale check applies only outside the theme that picks the green menu, where
            // Russian gets its own menu layout.
            String langString = Locale.getDefault().getLanguage();
            Log.w("PhotoEdit_ModifyPage", "langString=" + langString);
            if ("ru".equals(langString)) {
                setMenuBar(R.layout.menu_modify_ru, menuAnimation);
            } else {
                setMenuBar(R.layout.menu_modify, menuAnimation);
            }
        }
        setFirstTabBar(R.layout.firstlevel_tab_modify, translateAnimation);

        // The same bitmap seeds both the preview and the mirror view, so every operation starts
        // from the photo currently shown by the history.
        Bitmap bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        // set straigthen view
        mPhotoView = (PhotoRotateView) mActivity.findViewById(R.id.display);
        mPhotoView.setDisplayBitmap(bitmap);
        // Straighten mode is the default preview mode; changeOperation restores it when leaving
        // Rotate, which switches to rotate mode.
        mPhotoView.setStraightenMode();

        mStraigthenView = (RotateView) mActivity.findViewById(R.id.rotate_view);
        mStraigthenView.setPhotoBounds(mPhotoView.getDisplayBounds());
        mStraigthenView.setOnRotateChangeListener(mStraightenChangeListener);
        mStraigthenView.setDrawGrids(true);
        // The straighten overlay draws a grid and starts at 0 with a 90-degree span, while the
        // free rotate overlay below has no grid and a 360-degree span.
        mStraigthenView.setRotatedAngle(0);
        mStraigthenView.setRotateSpan(90);

        // set crop
        mCropView = (CropView) mActivity.findViewById(R.id.crop_view);
        // The crop frame is laid out over the same display bounds, so its rectangle is in the
        // preview's coordinates, which applyCrop later converts to bitmap pixels.
        RectF bitmapRect = mPhotoView.getDisplayBounds();
        mCropView.setPhotoBounds(bitmapRect);

        // set rotate
        mRotateView = (RotateView) mActivity.findViewById(R.id.free_rotate_view);
        mRotateView.setPhotoBounds(mPhotoView.getDisplayBounds());
        mRotateView.setOnRotateChangeListener(mRotateChangeListener);
        mRotateView.setDrawGrids(false);
        mRotateView.setRotatedAngle(0);
        mRotateView.setRotateSpan(360);

        // set flip
        mMirrorView = (MirrorView) mActivity.findViewById(R.id.mirror_view);
        mMirrorView.setDisplayBitmap(bitmap);

        // The ratio label starts at "none", matching mCurrentPickedId and the button preselected
        // in createRatioPickerDialog.
        TextView ratioView = (TextView) mActivity.findViewById(R.id.crop_ratio);
        ratioView.setText(String.format(
                mActivity.getResources().getString(R.string.selected_ratio),
                mActivity.getResources()
                        .getString(R.string.ratio_none)));

        mCropMenu = mActivity.findViewById(R.id.crop_menu);
        if (theme == Utils.getField_Theme_ZTE_Light()) {
            mCropMenu = mActivity.findViewById(R.id.crop_menu_green);
        } else {
            mCropMenu = mActivity.findViewById(R.id.crop_menu);
        }
        mCropMenu.setOnClickListener(this);
        mStraigthenMenu = mActivity.findViewById(R.id.straigthen_menu);

        mActivity.findViewById(R.id.crop_reset).setOnClickListener(this);
        mActivity.findViewById(R.id.crop_ratio).setOnClickListener(this);
        mActivity.findViewById(R.id.crop_acquire).setOnClickListener(this);
        mStraigthenSeekBar = (SeekBar) mActivity.findViewById(R.id.straigthen_progress);
        // Centre position, meaning an angle of 0 for the straighten view.
        mStraigthenSeekBar.setProgress(45);
        mStraigthenSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        View straigthenResetBtn = mActivity.findViewById(R.id.straigthen_reset);
        // straighten
        straigthenResetBtn.setOnClickListener(this);

        // rotate
        mRotateMenu = mActivity.findViewById(R.id.rotate_menu);
        mActivity.findViewById(R.id.rotate_left).setOnClickListener(this);
        mActivity.findViewById(R.id.rotate_right).setOnClickListener(this);

        mMirrorMenu = mActivity.findViewById(R.id.flip_menu);
        mActivity.findViewById(R.id.horizontal_flip).setOnClickListener(this);
        mActivity.findViewById(R.id.vertical_flip).setOnClickListener(this);

        mTabView = (HorizontalListView) mActivity.findViewById(R.id.tab_container);
        // ids and titles are parallel arrays whose order sets the tab order Crop, Straighten,
        // Mirror, Rotate; each tab's item is its operation code, which mTabItemClickListener reads
        // back.
        int[] ids = {
                OPERATION_CROP, OPERATION_STRAIGTHEN, OPERATION_FLIP, OPERATION_ROTATE
        };

        int[] titles = {
                R.string.crop, R.string.straighten, R.string.mirror, R.string.rotate
        };

        ZteIdsAdapter adapter = new ZteIdsAdapter(mActivity, ids, titles, false, true);
        adapter.setLayout(R.layout.list_item_adjust);

        // Chooses the item layout by theme, replacing the one set just above.
        if (theme == Utils.getField_Theme_ZTE_Light()) {
            adapter.setLayout(R.layout.list_item_adjust_green);
        } else {
            adapter.setLayout(R.layout.list_item_adjust);
        }

        mTabView.setAdapter(adapter);
        mTabView.enableSelect();
        mTabView.setOnItemClickListener(mTabItemClickListener);

        adapter.notifyDataSetChanged();

        mActivity.getApp().getHistory().releasePrepare();

    }

    /**
     * The adapter item at the clicked position is the operation code from ids; a null item is
     * ignored.
     */
    private AdapterView.OnItemClickListener mTabItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ZteIdsAdapter listAdapter = (ZteIdsAdapter) parent.getAdapter();

            Object idObj = listAdapter.getItem(position);
            if (idObj != null) {
                // changeOperation ignores the code when it equals mOperation, so tapping the
                // active tab commits nothing.
                int clickId = (Integer) idObj;
                changeOperation(clickId);
            }
        }
    };

    /**
     * Reacts only to angle changes reported as coming from the rotate view itself, copying the
     * angle to the preview and the seek bar; for example curRotate -10 gives progress 35, and 12.7
     * truncates to 57.
     */
    private RotateView.OnRotateChangeListener mStraightenChangeListener = new RotateView.OnRotateChangeListener() {

        @Override
        public void onStartTrackingTouch() {
        }

        @Override
        public void onAngleChanged(float curRotate, boolean isFromRotateView) {
            if (isFromRotateView) {
                mPhotoView.setAngle(curRotate);
                mPhotoView.invalidate();
                mStraigthenSeekBar.setProgress((int) (45 + curRotate));
            }
        }

        @Override
        public void onStopTrackingTouch() {
        }

    };

    /**
     * Like the straighten listener but only updates the preview, since Rotate has no seek bar to
     * keep in step.
     */
    private RotateView.OnRotateChangeListener mRotateChangeListener = new RotateView.OnRotateChangeListener() {

        @Override
        public void onStartTrackingTouch() {
        }

        @Override
        public void onAngleChanged(float curRotate, boolean isFromRotateView) {
            if (isFromRotateView) {
                mPhotoView.setAngle(curRotate);
                mPhotoView.invalidate();
            }
        }

        @Override
        public void onStopTrackingTouch() {
        }

    };

    /**
     * Id of the dialog button currently marked selected; it starts at ratio_none, matching the
     * label text and the button preselected when the dialog is built.
     */
    private int mCurrentPickedId = R.id.ratio_none;

    /**
     * Dismisses the dialog before anything else, so picking the already selected ratio just closes
     * it; otherwise it moves the selection mark, rewrites the label and passes the new ratio type
     * to the crop view.
     */
    private View.OnClickListener mPickerOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();

            mRatioPickerDialog.dismiss();
            if (id == mCurrentPickedId) {
                return;
            }
            // The old mark is cleared by looking up mCurrentPickedId, so this must happen before
            // mCurrentPickedId is reassigned below.
            mRatioPickerDialog.findViewById(mCurrentPickedId).setSelected(false);
            mRatioPickerDialog.findViewById(id).setSelected(true);

            TextView ratioView = (TextView) mActivity.findViewById(R.id.crop_ratio);
            String fmtStr = mActivity.getResources().getString(R.string.selected_ratio);
            String displayStr = null;

            // Starts from the current ratio type, so an unknown view id keeps the crop ratio
            // unchanged. The values below are CropView ratio types, not aspect values.
            int ratio = mCropView.getRatioType();
            mCurrentPickedId = id;
            switch (id) {
            case R.id.ratio_none:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_none));
                ratio = CropView.RATIO_NONE;
                break;
            case R.id.ratio_origin:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_origin));
                ratio = CropView.RATIO_ORIGIN;
                break;
            case R.id.ratio_square:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_1_1));
                ratio = CropView.RATIO_1_1;
                break;
            case R.id.ratio_16_9:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_16_9));
                ratio = CropView.RATIO_16_9;
                break;
            case R.id.ratio_4_3:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_4_3));
                ratio = CropView.RATIO_4_3;
                break;
            case R.id.ratio_3_2:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_3_2));
                ratio = CropView.RATIO_3_2;
                break;
            case R.id.ratio_2_3:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_2_3));
                ratio = CropView.RATIO_2_3;
                break;
            case R.id.ratio_3_4:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_3_4));
                ratio = CropView.RATIO_3_4;
                break;
            case R.id.ratio_9_16:
                displayStr = String.format(fmtStr, mActivity
                        .getString(R.string.ratio_9_16));
                ratio = CropView.RATIO_9_16;
                break;
            default:
                break;
            }

            ratioView.setText(displayStr);
            // Clears the highlight that selectRatio put on the label when the dialog opened.
            ratioView.setSelected(false);

            // The crop view is given the ratio type even when it is unchanged.
            mCropView.setRatio(ratio);
        }

    };

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Maps progress to an angle by subtracting the centre value 45, for example progress 30
        // becomes -15, and passes it to the straighten view with true.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (seekBar == mStraigthenSeekBar) {
                    // Only user drags are forwarded. This stops a loop when
                    // mStraightenChangeListener sets the progress programmatically.
                    mStraigthenView.refreshAngle(progress - 45, true);
                }
            }
        }
    };

    /**
     * Single handler for every button registered in onCreate; a null view is ignored, and ids not
     * listed fall through with no effect.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {

        // crop operations
        case R.id.crop_reset:
            resetCrop();
            break;
        case R.id.crop_ratio:
            selectRatio();
            break;
        case R.id.crop_acquire:
            accquireCrop();
            break;

        // straigthen operations
        case R.id.straigthen_reset:
            // Resets the overlay, the seek bar (45 being 0 degrees) and the preview angle together
            // so all three agree; nothing is committed here.
            mStraigthenView.setRotatedAngle(0);
            mStraigthenSeekBar.setProgress(45);
            mPhotoView.setAngle(0);
            mPhotoView.invalidate();
            break;

        // rotate
        case R.id.rotate_left:
            // Adds 90 to the overlay's current angle and passes the negated sum, so an angle of 0
            // gives refreshAngle(-90) and an angle of 30 gives refreshAngle(-120).
            float leftRotation = mRotateView.getAngle();
            leftRotation += 90;
            mRotateView.refreshAngle(-leftRotation, true);
            break;
        case R.id.rotate_right:
            // Subtracts 90 and passes the negation, so an angle of 0 gives refreshAngle(90) and an
            // angle of 30 gives refreshAngle(60).
            float rotation = mRotateView.getAngle();
            rotation -= 90;
            mRotateView.refreshAngle(-rotation, true);
            break;
            
        // Flips only toggle the mirror view's state; applyFlip reads that state when the operation
        // is committed.
        case R.id.horizontal_flip:
            mMirrorView.horizontalFlip();
            break;
            
        case R.id.vertical_flip:
            mMirrorView.verticalFlip();
            break;
        }

    }

    /**
     * Drops an applied but uncommitted crop: the preview returns to getCurrentBitmap, the
     * temporary crop bitmap is recycled, the frame is rebuilt for the restored bounds with the
     * same ratio type and the flag is cleared.
     */
    private void resetCrop() {
        mPhotoView.setDisplayBitmap(getCurrentBitmap());
        if (mCropBitmap != null) {
            BitmapUtils.recycleSilently("ModifyPage resetCrop", mCropBitmap); // recycle
                                                                              // temp
                                                                              // crop
                                                                              // bitmap
            mCropBitmap = null;
        }
        RectF bitmapRect = mPhotoView.getDisplayBounds();
        mCropView.setPhotoBounds(bitmapRect);
        mCropView.setRatio(mCropView.getRatioType());
        mIsApplyCrop = false;
    }

    /**
     * applyCrop starts from mCropBitmap when one exists, so repeated applies crop the previous
     * result further; the page keeps mCropBitmap until changeOperation hands it to the history or
     * resetCrop recycles it.
     */
    private void accquireCrop() {
        mCropBitmap = applyCrop();
        mPhotoView.setDisplayBitmap(mCropBitmap);
        // Copies the preview's photo bounds into a new RectF, so later changes made through either
        // view do not reach the other.
        RectF bounds = new RectF(mPhotoView.getPhotoBounds());
        mCropView.setPhotoBounds(bounds);
        mCropView.setRatio(mCropView.getRatioType());
        mIsApplyCrop = true;
    }

    /**
     * Marks the ratio label selected; picking a ratio or cancelling the dialog clears that mark
     * again.
     */
    private void selectRatio() {
        mActivity.findViewById(R.id.crop_ratio)
                .setSelected(true);
        if (mRatioPickerDialog == null) {
            createRatioPickerDialog();
        }
        mRatioPickerDialog.show();
    }

    /**
     * The preview lets go of its bitmap before the base class runs its own teardown.
     */
    protected void onDestroy() {
        mPhotoView.setDisplayBitmap(null);
        super.onDestroy();
    }

    /**
     * Prefers the bitmap prepared in the history by an earlier commit and falls back to the
     * displayed photo; the apply methods draw from this bitmap into new ones and do not recycle
     * it.
     */
    private Bitmap getCurrentBitmap() {
        Bitmap origin = mActivity.getApp().getHistory().getPreparedBitmap();
        if (origin == null) {
            origin = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        }
        return origin;
    }

    /**
     * Rotates the whole photo onto a same-size canvas about its centre, then keeps only the
     * rectangle RotateView.getUntranslatedStraightenCropBounds returns for the full image
     * rectangle and the negated angle; only when that rectangle has a positive size is the result
     * cropped and prepared in the history, otherwise the rotated bitmap is returned unprepared.
     */
    private Bitmap applyStraigthen() {
        System.currentTimeMillis();

        Bitmap origin = getCurrentBitmap();
        int width = origin.getWidth();
        int height = origin.getHeight();

        float angle = mPhotoView.getAngle();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap bitmap = BitmapUtils.createBitmap(
                "ModifyPage, apply straighten create from cache.", width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        Rect rect = new Rect(0, 0, width, height);
        canvas.save();
        // The pivot uses integer division, so a 1001 by 601 photo turns about (500, 300).
        canvas.rotate(angle, width / 2, height / 2);
        canvas.drawBitmap(origin, rect, rect, paint);
        canvas.restore();

        // Converts degrees to radians with the sign flipped: an angle of 10 becomes about -0.1745.
        float radian = (float) (-angle / (180 / Math.PI));

        RectF viewRect = new RectF(0, 0, width, height);
        RectF cropRect = RotateView.getUntranslatedStraightenCropBounds(viewRect, radian);
        // The casts truncate the crop rectangle to whole pixels, so a left of 12.9 starts at
        // column 12.
        int x = (int) cropRect.left;
        int y = (int) cropRect.top;
        int rw = (int) cropRect.width();
        int rh = (int) cropRect.height();

        Bitmap retVal = bitmap;
        // The intermediate rotated bitmap is recycled only after the cropped copy has been made
        // from it.
        if (rw > 0 && rh > 0) {
            retVal = BitmapUtils.createBitmap("ModifyPage applyStraigten crop",
                    bitmap, x, y, rw, rh, null, false);
            BitmapUtils.recycleSilently("ModifyPage applyStraigten crop", bitmap);
            mActivity.getApp().getHistory().prepare(retVal);
        }
        return retVal;
    }

    /**
     * Maps the crop frame from preview coordinates to bitmap pixels. For example, with display
     * bounds 500 by 250 at left 100 and a 2000 by 1000 bitmap, ratioX is 4, so a frame at left 150
     * and 200 wide starts at pixel 200 and is 800 wide.
     */
    protected Bitmap applyCrop() {
        Bitmap bitmap = mCropBitmap;
        if (mCropBitmap == null) {
            bitmap = getCurrentBitmap();
        }
        RectF cropBounds = mCropView.getCropRect();
        RectF bounds = mCropView.getDisplayBounds();
        float left = cropBounds.left - bounds.left;
        float right = left + cropBounds.width();
        float top = cropBounds.top - bounds.top;
        float bottom = top + cropBounds.height();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratioX = width / bounds.width();
        float ratioY = height / bounds.height();
        int croppedLeft = (int) (left * ratioX);
        int croppedTop = (int) (top * ratioY);
        int croppedWidth = (int) ((right - left) * ratioX);
        int croppedHeight = (int) ((bottom - top) * ratioY);

        // Truncation and float error can push the right or bottom edge past the bitmap, so width
        // and height are trimmed to end at the edge.
        if (croppedLeft + croppedWidth > width) {
            croppedWidth = width - croppedLeft;
        }
        if (croppedTop + croppedHeight > height) {
            croppedHeight = height - croppedTop;
        }

        Bitmap result = null;
        // A crop of 10 pixels or less in either direction is not applied; the source is copied
        // whole instead.
        if (croppedWidth > 10 && croppedHeight > 10) {
            result = BitmapUtils.createBitmap("Modify crop create result",
                    croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, new Rect(croppedLeft, croppedTop, croppedLeft
                    + croppedWidth, croppedTop + croppedHeight),
                    new Rect(0, 0, croppedWidth, croppedHeight), paint);

            // The earlier crop bitmap is recycled only after it has been drawn into the result,
            // and the field is nulled so it is never recycled twice.
            if (mCropBitmap != null) {
                BitmapUtils.recycleSilently("Modify crop release temp", mCropBitmap);
                mCropBitmap = null;
            }
        } else {
            // create a bitmap for crop changes
            result = BitmapUtils.createBitmap("Modify crop from origin.", bitmap, false);
            if (mCropBitmap != null && !mCropBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("Modify crop from origin.", mCropBitmap);
                mCropBitmap = null;
            }
        }
        return result;
    }

    /**
     * Computes the bounding box of the rotated photo, scales it down until it fits inside the
     * original width and height, and draws the rotated photo centred in a bitmap of that size,
     * which is prepared in the history.
     */
    protected Bitmap applyRotate() {
        Bitmap bitmap = getCurrentBitmap();
        // Rect is left, top, right, bottom
        // float array x,y pairs: left top, right top, left bottom, right bottom
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        Rect srcRect = new Rect(0, 0, bWidth, bHeight);
        float[] points = new float[8];
        points[0] = 0;
        points[1] = 0;
        points[2] = bWidth;
        points[3] = 0;
        points[4] = 0;
        points[5] = bHeight;
        points[6] = bWidth;
        points[7] = bHeight;

        float degree = mPhotoView.getAngle();
        // Negative angles are brought into 0 to 360, so -30 becomes 330.
        if (degree < 0) {
            degree += 360;
        }

        Matrix matrix = new Matrix();
        // The corners are moved to the centre, rotated and moved back; only differences between
        // mapped corners are used below, so the translations do not change the measured extents.
        matrix.postTranslate(bWidth / 2, bHeight / 2);
        matrix.postRotate(degree);
        matrix.postTranslate(-bWidth / 2, -bHeight / 2);
        matrix.mapPoints(points);
        float newWidth;
        float newHeight;
        // Each quadrant measures the extent between a different pair of corners; at 0 degrees the
        // first branch gives |0 - bWidth| and |bHeight - 0|, the original size, while exactly 90
        // or 270 swaps width and height directly rather than relying on rotated float coordinates.
        if ((degree < 90) || (degree > 180 && degree < 270)) {
            newWidth = Math.abs(points[4] - points[2]);
            newHeight = Math.abs(points[7] - points[1]);
        } else if (degree == 90 || degree == 270) {
            newWidth = bHeight;
            newHeight = bWidth;
        } else {
            newWidth = Math.abs(points[6] - points[0]);
            newHeight = Math.abs(points[5] - points[3]);
        }

        // Dividing by the larger ratio makes the box fit the original frame: a 400 by 300 photo at
        // 90 degrees gives a 300 by 400 box, scale max(0.75, 1.333) = 1.333, so the result is 225
        // by 300.
        float scale = Math.max(newWidth / bWidth, newHeight / bHeight);
        newWidth /= scale;
        newHeight /= scale;

        // create result from scratch.
        Bitmap result = BitmapUtils.createBitmap(
                "Modify applyRotate create new bitmap.", (int) newWidth,
                (int) newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float drawW = bWidth / scale;
        float drawH = bHeight / scale;
        // The draw rectangle is the original size divided by scale, centred in the result; in the
        // 90-degree example it is 300 by 225, which fills the 225 by 300 result once the canvas
        // turns about its centre.
        RectF drawRect = new RectF(newWidth / 2 - drawW / 2,
                newHeight / 2 - drawH / 2, newWidth / 2 + drawW / 2, newHeight / 2
                        + drawH / 2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        canvas.save();
        canvas.rotate(degree, newWidth / 2, newHeight / 2);
        canvas.drawBitmap(bitmap, srcRect, drawRect, paint);
        canvas.restore();
        mActivity.getApp().getHistory().prepare(result);

        return result;
    }

    /**
     * Mirrors about the centre with a -1 scale on each flagged axis, so setting both flags gives a
     * 180-degree turn; the filtered copy is prepared in the history.
     */
    protected Bitmap applyFlip() {
        Bitmap bitmap = getCurrentBitmap();
        boolean isVertical = mMirrorView.getVerticalMirror();
        boolean isHorizontal = mMirrorView.getHorizontalMirror();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();

        if (isVertical) {
            matrix.postScale(1, -1, width / 2, height / 2);
        }
        if (isHorizontal) {
            matrix.postScale(-1, 1, width / 2, height / 2);
        }

        Bitmap retVal = BitmapUtils.createBitmap(
                "Modify apply flip create result", bitmap, 0, 0, width, height, matrix,
                true);
        mActivity.getApp().getHistory().prepare(retVal);
        return retVal;
    }

    /**
     * Runs the apply method for the active operation, returning null for an unknown code; the Crop
     * path returns a new bitmap without preparing it in the history.
     */
    protected Bitmap getResultBitmap() {
        Bitmap result = null;
        switch (mOperation) {
        case OPERATION_STRAIGTHEN:
            result = applyStraigthen();
            break;
        case OPERATION_CROP:
            result = applyCrop();
            break;
        case OPERATION_FLIP:
            result = applyFlip();
            break;
        case OPERATION_ROTATE:
            result = applyRotate();
            break;
        }
        return result;
    }

    /**
     * Returns the label string of the active operation, or null for an unknown code.
     */
    protected String getOperationName() {
        String retVal = null;
        switch (mOperation) {
        case OPERATION_STRAIGTHEN:
            retVal = mActivity.getResources().getString(R.string.straighten);
            break;
        case OPERATION_CROP:
            retVal = mActivity.getResources().getString(R.string.crop);
            break;
        case OPERATION_FLIP:
            retVal = mActivity.getResources().getString(R.string.mirror);
            break;
        case OPERATION_ROTATE:
            retVal = mActivity.getResources().getString(R.string.rotate);
            break;
        }
        return retVal;
    }

    /**
     * Builds the ratio dialog with the content layout for the current theme, preselects "none",
     * gives every ratio button the same click listener and sizes and positions the window from
     * resources and the anchor view.
     */
    private void createRatioPickerDialog() {

        mRatioPickerDialog = new Dialog(mActivity, R.style.pickerdialog);

        mActivity.getLayoutInflater().inflate(
                R.layout.dialog_select_ratio, null);
        View customView = null;
        int theme = Utils.getCurrentThemeProperties(mActivity
                .getResources());
        if (theme == Utils.getField_Theme_ZTE_Light()) {
            customView = mActivity.getLayoutInflater().inflate(
                    R.layout.dialog_select_ratio_green, null);
        } else {
            customView = mActivity.getLayoutInflater().inflate(
                    R.layout.dialog_select_ratio, null);
        }

        customView.findViewById(R.id.ratio_none).setSelected(true);

        customView.findViewById(R.id.ratio_none)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_origin)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_square)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_16_9)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_4_3)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_3_2)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_2_3)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_3_4)
                .setOnClickListener(mPickerOnclickListener);
        customView.findViewById(R.id.ratio_9_16)
                .setOnClickListener(mPickerOnclickListener);

        mRatioPickerDialog.setContentView(customView);
        mRatioPickerDialog.setCancelable(true);

        // Set position
        View view = mActivity.findViewById(R.id.crop_ratio); // Anchor view,
                                                             // ratio_button

        int[] position = new int[2];
        // Starts from the anchor label's window position and moves x to the label's horizontal
        // centre.
        view.getLocationInWindow(position);
        position[0] += view.getWidth() / 2;
        // positon[0] for x, positon[1] for y, (0, 0) for left top

        Window window = mRatioPickerDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        window.setGravity(Gravity.CENTER);

        int height = mActivity.getResources().getDimensionPixelSize(
                R.dimen.ratio_picker_dialog_height);
        int width = mActivity.getResources().getDimensionPixelSize(
                R.dimen.ratio_picker_dialog_width);
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // With CENTER gravity, x and y are offsets from the screen centre; on a 1080 by 1920
        // screen, an anchor centred at x 540 with its top at y 1700 and a 400-pixel-high dialog
        // give x 0 and y 1700 - 200 - 960 = 540.
        lp.x = position[0] - screenWidth / 2;
        lp.y = position[1] - height / 2 - screenHeight / 2;
        lp.verticalMargin = 0;
        lp.horizontalMargin = 0;
        lp.width = width;
        lp.height = height;
        mRatioPickerDialog.onWindowAttributesChanged(lp);
        mRatioPickerDialog.setOnCancelListener(mPickerCancelListener);
    }

    /**
     * Cancelling clears only the label's highlight; the button selected inside the dialog and the
     * crop ratio stay as they were.
     */
    private DialogInterface.OnCancelListener mPickerCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            mActivity.findViewById(R.id.crop_ratio)
                    .setSelected(false);
        }

    };

    /**
     * Commits the outgoing operation's result before showing the new one. Each operation therefore
     * works on the bitmap left by the previous one, angles restart at 0 and mirror flags are
     * cleared.
     */
    private void changeOperation(int operation) {
        // Leaving an operation hides its views and computes result, the bitmap the next operation
        // starts from.
        if (mOperation != operation) {
            Bitmap result = null;
            // change from last operation
            switch (mOperation) {
            case OPERATION_STRAIGTHEN:
                mStraigthenView.setVisibility(View.GONE);
                mStraigthenMenu.setVisibility(View.GONE);
                // The straighten angle is baked in, and the result is prepared only when the crop
                // step in applyStraigthen has a positive size.
                result = applyStraigthen();
                break;

            case OPERATION_CROP:
                mCropMenu.setVisibility(View.GONE);
                mCropView.setVisibility(View.GONE);
                // apply crop to display
                if (mIsApplyCrop) {
                    // Ownership of the applied crop bitmap passes to the history. The field and
                    // the flag are cleared so this page never recycles it, and leaving Crop again
                    // without a new apply keeps the prepared bitmap.
                    mActivity.getApp().getHistory().prepare(mCropBitmap);
                    mCropBitmap = null;
                    mIsApplyCrop = false;
                }
                // Reads the history through getCurrentBitmap, so a frame that was moved but never
                // applied with crop_acquire is not committed.
                result = getCurrentBitmap();
                break;
            case OPERATION_ROTATE:
                mRotateView.setVisibility(View.GONE);
                mRotateMenu.setVisibility(View.GONE);
                result = applyRotate();
                // The other operations preview in straighten mode.
                mPhotoView.setStraightenMode();
                break;
            case OPERATION_FLIP:
                mMirrorMenu.setVisibility(View.GONE);
                mMirrorView.setVisibility(View.GONE);
                // The preview was hidden while Mirror was active and must be shown again before
                // the next operation uses it.
                mPhotoView.setVisibility(View.VISIBLE);
                result = applyFlip();
                // The flips are in the result now, so the next visit starts unflipped.
                if (mMirrorView.getHorizontalMirror()) {
                    mMirrorView.horizontalFlip();
                }
                if (mMirrorView.getVerticalMirror()) {
                    mMirrorView.verticalFlip();
                }
                break;
            }

            // display result
            mPhotoView.setDisplayBitmap(result);
            // The angle restarts at 0 because the result already contains the outgoing rotation or
            // straightening.
            mPhotoView.setAngle(0);
            // change to current operation
            mOperation = operation;

            // The bounds are read after the new bitmap is set, so every overlay below matches the
            // shape of the committed result.
            RectF rect = new RectF(mPhotoView.getPhotoBounds());
            // change to current operation
            switch (mOperation) {
            case OPERATION_STRAIGTHEN:
                mStraigthenMenu.setVisibility(View.VISIBLE);
                mStraigthenView.setVisibility(View.VISIBLE);
                mStraigthenView.setPhotoBounds(rect);
                mStraigthenView.setDrawGrids(true);
                mStraigthenView.setRotatedAngle(0);
                mStraigthenView.setRotateSpan(90);
                // The seek bar shows the restarted angle too, as straigthen_reset does.
                mStraigthenSeekBar.setProgress(45);
                break;

            case OPERATION_CROP:
                mCropMenu.setVisibility(View.VISIBLE);
                mCropView.setVisibility(View.VISIBLE);
                mCropView.setPhotoBounds(rect);
                // The frame is rebuilt for the new bounds, as accquireCrop does, since the photo's
                // shape may have changed since Crop was left.
                mCropView.setRatio(mCropView.getRatioType());
                break;
            case OPERATION_ROTATE:
                mRotateMenu.setVisibility(View.VISIBLE);
                // Rotate previews the whole photo shrunk to fit, as applyRotate makes it.
                mPhotoView.setRotateMode();
                mRotateView.setPhotoBounds(rect);
                mRotateView.setDrawGrids(false);
                mRotateView.setRotatedAngle(0);
                mRotateView.setRotateSpan(360);
                mRotateView.setVisibility(View.VISIBLE);
                break;
            case OPERATION_FLIP:
                mMirrorMenu.setVisibility(View.VISIBLE);
                mMirrorView.setVisibility(View.VISIBLE);
                // The mirror view previews the freshly committed bitmap, since the one it was
                // given in onCreate may be stale.
                mMirrorView.setDisplayBitmap(result);
                mPhotoView.setVisibility(View.GONE);
                break;
            }
        }
    }
}
