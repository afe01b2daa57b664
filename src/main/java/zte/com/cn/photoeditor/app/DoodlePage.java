/*
 * Runs the doodle editing page, where the user draws strokes over the current history photo.
 * onCreate shows the photo in the display view and gives the doodle view the photo's on-screen
 * bounds. It wires the toolbar buttons to onClick, which switches between brush, eraser and color
 * modes and toggles the override menu that holds the brush panel and the color panel. The doodle
 * view reports stroke changes back to the page so it can enable or disable the undo and redo
 * buttons. When the edit is applied, getResultBitmap redraws the stored doodles at the photo's
 * full resolution and composites them with the photo.
 */
package zte.com.cn.photoeditor.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.Vector;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.ui.BrushSelectorView;
import zte.com.cn.photoeditor.ui.ColorDisplayView;
import zte.com.cn.photoeditor.ui.ColorPickerDialog;
import zte.com.cn.photoeditor.ui.Doodle;
import zte.com.cn.photoeditor.ui.DoodleView;
import zte.com.cn.photoeditor.ui.FixColorPickerView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Utils;

public class DoodlePage extends ActivityState implements View.OnClickListener {

    private ZteDisplayView mDisplay;
    private DoodleView mDoodleView;
    /**
     * True while the eraser tool is active; the brush and color buttons clear it and pass false to
     * the doodle view.
     */
    private boolean mIsEraser;
    private View mPaintSelectView;
    private View mColorSelectView;
    /**
     * Toolbar button currently highlighted. It stays null until the first tool press, so each
     * branch checks it before deselecting.
     */
    private View mCurrentSelectView;
    private FixColorPickerView mColorPicker;
    private ColorDisplayView mCustomColorView;
    /**
     * Created on the first custom-color press and reused after that; onDestroy releases it only if
     * it was created.
     */
    private Dialog mColorPickerDialog;
    private BrushSelectorView mBrushSelector;

    /**
     * Runs after strokes change and enables undo and redo only when the doodle view reports that a
     * step is available in that direction.
     */
    private DoodleView.DoodleChangedListener mDoodleChangedListener = new DoodleView.DoodleChangedListener() {
        @Override
        public void onDoolesChanged() {
            boolean prevEnable = mDoodleView.isPrevAvailable();
            boolean nextEnable = mDoodleView.isNextAvailable();
            mActivity.findViewById(R.id.prev_doodle).setEnabled(prevEnable);
            mActivity.findViewById(R.id.next_doodle).setEnabled(nextEnable);
        }
    };

    /**
     * Applies a preset color to the doodle view and the toolbar swatch. The menu is hidden only
     * when up is true, so calls with up false leave it open.
     */
    private FixColorPickerView.OnColorChangeListener mFixColorChangeListener = new FixColorPickerView.OnColorChangeListener() {
        @Override
        public void onColorChange(int color, boolean up) {
            mDoodleView.setColor(color);
            ColorDisplayView colorView = (ColorDisplayView) mActivity
                    .findViewById(R.id.color_selector);
            colorView.updateColor(color);
            if (up) {
                hideOverrideMenu();
            }
        }
    };

    /**
     * Cancelling the custom picker dialog also closes the override menu.
     */
    private DialogInterface.OnCancelListener mColorCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            hideOverrideMenu();
        }
    };

    private BrushSelectorView.OnBrushSizeChangeListener mBrushListener = new BrushSelectorView.OnBrushSizeChangeListener() {

        @Override
        public void onBrushSizeChanged(int size) {
            mDoodleView.setBrushSize(size);

        }

    };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        // The tab bar slides in from one tab height below its resting place to zero offset over
        // 200 ms.
        int firstLeveTabHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.firstlevel_tab_height);
        Animation firtLevelTabAnimation = new TranslateAnimation(0, 0,
                firstLeveTabHeight, 0);
        firtLevelTabAnimation.setDuration(200);
        int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
        if(curTheme == Utils.getField_Theme_ZTE_Light()){
            setActionBar(R.layout.actionbar_filter_green);
        }else{
            setActionBar(R.layout.actionbar_filter);
        }
        setActionBarTitle(R.string.doodle);

        setContentView(R.layout.page_doodle);

        if(curTheme == Utils.getField_Theme_ZTE_Light()){
            setFirstTabBar(R.layout.firstlevel_tab_doodle_green, firtLevelTabAnimation);
        }else{
            setFirstTabBar(R.layout.firstlevel_tab_doodle, firtLevelTabAnimation);
        }

        setOverrideMenu(R.layout.override_menu_doodle);

        mDisplay = (ZteDisplayView) mActivity.findViewById(R.id.display);
        mDoodleView = (DoodleView) mActivity.findViewById(R.id.doodle_view);

        // The display bitmap is set before the photo bounds are read, because those bounds depend
        // on the bitmap being shown.
        mDisplay.setDisplayBitmap(mActivity.getApp()
                .getHistory().getCurrentDisplayedPhoto());
        // create bound for doodle
        mDoodleView.setPhotoBounds(new RectF(mDisplay.getPhotoBounds()));
        mDoodleView.setDoodleListener(mDoodleChangedListener);
        mActivity.findViewById(R.id.brush_selector).setOnClickListener(this);
        mActivity.findViewById(R.id.color_selector).setOnClickListener(this);
        mActivity.findViewById(R.id.eraser).setOnClickListener(this);
        // Undo and redo start disabled until the doodle listener reports that a step exists.
        mActivity.findViewById(R.id.prev_doodle).setEnabled(false);
        mActivity.findViewById(R.id.prev_doodle).setOnClickListener(this);
        mActivity.findViewById(R.id.next_doodle).setEnabled(false);
        mActivity.findViewById(R.id.next_doodle).setOnClickListener(this);

        mPaintSelectView = mActivity.findViewById(R.id.brush_view);
        mColorSelectView = mActivity.findViewById(R.id.color_view);
        mColorPicker = (FixColorPickerView) mActivity
                .findViewById(R.id.fix_color_selector);
        mColorPicker.setOnColorChangeListener(mFixColorChangeListener);

        mCustomColorView = (ColorDisplayView) mActivity
                .findViewById(R.id.custom_color_view);
        mCustomColorView.setOnClickListener(this);
        mActivity.findViewById(R.id.custom_color_selector).setOnClickListener(
                this);
        // Both the custom swatch and the toolbar swatch start at the same opaque red, written as
        // 0xffc00000.
        mCustomColorView.updateColor(0xffc00000);

        ColorDisplayView colorView = (ColorDisplayView) mActivity
                .findViewById(R.id.color_selector);
        colorView.updateColor(0xffc00000);

        mBrushSelector = (BrushSelectorView) mActivity
                .findViewById(R.id.brush_size_selector);
        Bitmap bg = DecodeUtils.decodeResource("Doodle view decode brush bg.",
                mActivity.getResources(), R.drawable.brush_bg);
        Bitmap indicator = DecodeUtils.decodeResource("Doodle view decode brush indicator.",
                mActivity.getResources(), R.drawable.brush_indicator);
        mBrushSelector.setBrushPhoto(bg, indicator);
        mBrushSelector.setBrushListener(mBrushListener);
        // Reset is called after the listener is attached.
        mBrushSelector.reset();

        // Hidden last, after both panels are found, so the page opens with the menu closed.
        hideOverrideMenu();
    }

    @Override
    protected Bitmap getResultBitmap() {
        // Returns null when the doodle view gives back no doodle list.
        Vector<Doodle> doodles = mDoodleView.getDoodles();

        if (doodles != null) {
            Bitmap history = mActivity.getApp().getHistory()
                    .getCurrentDisplayedPhoto();

            // The doodle layer starts fully transparent and has the photo's full pixel size, not
            // the size of the view on screen.
            Bitmap bitmap = BitmapUtils.createBitmap("Doodle getresult create bitmap",
                    history.getWidth(), history.getHeight(),
                    Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
            Matrix matrix = new Matrix();
            // The matrix maps the unit square onto the bitmap. On an 800x600 photo, the point
            // (0.5, 0.25) lands at (400, 150).
            matrix.setRectToRect(new RectF(0, 0, 1, 1), new RectF(0, 0,
                    bitmap.getWidth(), bitmap.getHeight()), Matrix.ScaleToFit.FILL);
            Paint doodlePaint = Doodle.createPaint();
            Paint erasePaint = Doodle.createErasePaint();
            // One Path is reused for every doodle, and getDrawingPath fills it in again each time.
            Path path = new Path();
            Canvas canvas = new Canvas(bitmap);
            // Doodles are drawn in list order, so an erase stroke only affects strokes drawn
            // before it.
            for (Doodle doodle : doodles) {
                canvas.save();
                if (doodle.isErase()) {
                    doodle.getDrawingPath(matrix, path);
                    canvas.drawPath(path, erasePaint);
                } else {
                    // The shared doodle paint takes each stroke's own color and width before the
                    // stroke is drawn.
                    doodlePaint.setColor(doodle.getColor());
                    doodlePaint.setStrokeWidth(doodle.getBrushSize());
                    doodle.getDrawingPath(matrix, path);
                    canvas.drawPath(path, doodlePaint);
                }
                canvas.restore();
            }
            Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // With DST_ATOP, the result keeps the photo's alpha. Doodle pixels stay on top
            // wherever the layer has paint, and the photo shows through wherever the layer is
            // transparent.
            bmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            canvas.drawBitmap(history, 0, 0, bmpPaint);
            return bitmap;
        }

        return null;
    }

    @Override
    protected String getOperationName() {
        return mActivity.getResources().getString(R.string.doodle);
    }

    /**
     * Built once, on the first custom-color press. A picked color updates the doodle view, the
     * toolbar swatch and the custom swatch together, so the next swatch tap reuses it.
     */
    private void createColorPickerDialog() {
        ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                mDoodleView.setColor(color);
                ColorDisplayView colorView = (ColorDisplayView) mActivity
                        .findViewById(R.id.color_selector);
                colorView.updateColor(color);
                mCustomColorView.updateColor(color);
            }
        };
        mColorPickerDialog = new ColorPickerDialog(mActivity,
                R.style.pickerdialog, listener);
        Window window = mColorPickerDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // set window size
        int height = mActivity.getResources()
                .getDimensionPixelSize(R.dimen.color_picker_dialog_height);
        int width = mActivity.getResources()
                .getDimensionPixelSize(R.dimen.color_picker_dialog_width);
        // The dialog is given a fixed pixel size from resources and is centered with no margins.
        lp.verticalMargin = 0.0f;
        lp.horizontalMargin = 0.0f;
        lp.width = width;
        lp.height = height;
        mColorPickerDialog.onWindowAttributesChanged(lp);

        // Dismissing the dialog by cancel closes the override menu through the shared listener.
        mColorPickerDialog.setOnCancelListener(mColorCancelListener);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // The brush button first highlights itself. If the eraser was active, this press only
        // returns to drawing and closes the menu; otherwise it toggles the menu with the brush
        // panel showing.
        case R.id.brush_selector:

            if (mCurrentSelectView != null) {
                mCurrentSelectView.setSelected(false);
            }
            mCurrentSelectView = mActivity.findViewById(R.id.brush_selector);
            mCurrentSelectView.setSelected(true);

            if (mIsEraser) {
                mIsEraser = false;
                mDoodleView.setEraseMode(mIsEraser);
                hideOverrideMenu();
            } else {
                if (!isOverrideMenuShowing()) {
                    mPaintSelectView.setVisibility(View.VISIBLE);
                    mColorSelectView.setVisibility(View.GONE);
                    showOverrideMenu(null);
                } else {
                    hideOverrideMenu();
                }
            }
            break;
        case R.id.eraser:
            if (mCurrentSelectView != null) {
                mCurrentSelectView.setSelected(false);
            }
            // The eraser has no panel, so any open menu is closed when it is chosen.
            hideOverrideMenu();
            mCurrentSelectView = mActivity.findViewById(R.id.eraser);
            mCurrentSelectView.setSelected(true);
            mIsEraser = true;
            mDoodleView.setEraseMode(mIsEraser);

            break;
        case R.id.color_selector:
            if (mCurrentSelectView != null) {
                mCurrentSelectView.setSelected(false);
            }
            mCurrentSelectView = mActivity.findViewById(R.id.color_selector);
            mCurrentSelectView.setSelected(true);

            // Choosing a color always leaves eraser mode. Unlike the brush button, it then goes on
            // to toggle the color panel in the same press.
            if (mIsEraser) {
                mIsEraser = false;
                mDoodleView.setEraseMode(mIsEraser);
            }

            // One override menu holds both panels, and only one of them is visible at a time. A
            // press while the menu is open closes it instead of switching panels.
            if (!isOverrideMenuShowing()) {
                mPaintSelectView.setVisibility(View.GONE);
                mColorSelectView.setVisibility(View.VISIBLE);
                showOverrideMenu(null);
            } else {
                hideOverrideMenu();
            }
            break;
        // Undo and redo are passed to the doodle view, which calls back the changed listener to
        // refresh both buttons.
        case R.id.prev_doodle:
            mDoodleView.prev();
            break;
        case R.id.next_doodle:
            mDoodleView.next();
            break;
        case R.id.custom_color_view:
            // Tapping the custom swatch reuses the last color picked in the dialog without
            // reopening it.
            int color = mCustomColorView.getColor();
            mDoodleView.setColor(color);
            ColorDisplayView colorView = (ColorDisplayView) mActivity
                    .findViewById(R.id.color_selector);
            colorView.updateColor(color);
            hideOverrideMenu();
            break;
        case R.id.custom_color_selector:
            // The picker dialog is created lazily on first use and then kept, so later presses
            // only show or dismiss it.
            if (mColorPickerDialog == null) {
                createColorPickerDialog();
            }
            // Each press toggles the dialog between shown and dismissed.
            if (mColorPickerDialog.isShowing()) {
                mColorPickerDialog.dismiss();
            } else {
                mColorPickerDialog.show();
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is declared as Dialog, so it is cast back to ColorPickerDialog to release it.
        if (mColorPickerDialog != null) {
            ((ColorPickerDialog) mColorPickerDialog).destory();
        }
        // The brush selector holds the bitmaps decoded in onCreate and is released here too.
        if (mBrushSelector != null) {
            mBrushSelector.destory();
        }
    }

    @Override
    protected void onBackPressed() {
        // Back closes an open tool menu first; it leaves the page only when no menu is showing.
        if (isOverrideMenuShowing()) {
            hideOverrideMenu();
        } else {
            super.onBackPressed();
        }
    }

}
