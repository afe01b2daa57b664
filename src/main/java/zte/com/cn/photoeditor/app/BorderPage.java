/*
 * Lets the user put a decorative frame or a "shining" overlay on the current photo. onCreate
 * builds the action bar, menu and tab bar, fills two horizontal lists with asset paths, and shows
 * the frame list first; onClick switches which list is visible. Tapping an item calls applyBorder
 * or applyBright. Each reads the history's currently displayed photo, renders a new bitmap, passes
 * it to the history's prepare and shows it on the display view. getResultBitmap later returns that
 * prepared bitmap, so the last item applied is what the page yields.
 */
package zte.com.cn.photoeditor.app;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.filters.ImageFilterShining;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.ui.ZteResourcesAdapter;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.BorderParser;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Utils;

public class BorderPage extends ActivityState implements View.OnClickListener {
    private ZteDisplayView mDisplay;

    private View mBorderBtn;
    private View mBrightBtn;

    private HorizontalListView mBorderSelectionView;
    private HorizontalListView mBrightSelectionView;
    /**
     * Always the list that is currently visible; onClick hides it before showing the other one.
     * onCreate sets it to the frame list.
     */
    private HorizontalListView mCurrentTabView;

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        int menubarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.fx_menu_height);
        // The menu bar slides up from its own height over 200 ms, but only after a 200 ms start
        // offset. The tab bar animation below has no offset, so the tab bar arrives first and the
        // menu follows.
        Animation menuAnim = new TranslateAnimation(0, 0, menubarHeight, 0);
        menuAnim.setDuration(200);
        menuAnim.setStartOffset(200);

        int firtTabHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.firstlevel_tab_height);
        Animation firtTabAnim = new TranslateAnimation(0, 0, firtTabHeight, 0);
        firtTabAnim.setDuration(200);

        int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
        // The light theme gets green variants of the action bar, tab bar and list item layouts;
        // every other theme gets the default layouts.
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            setActionBar(R.layout.actionbar_filter_green);
        } else {
            setActionBar(R.layout.actionbar_filter);
        }
        setActionBarTitle(R.string.border);

        setContentView(R.layout.page_border);
        setMenuBar(R.layout.menu_border, menuAnim);
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            setFirstTabBar(R.layout.firstlevel_tab_border_green, firtTabAnim);
        } else {
            setFirstTabBar(R.layout.firstlevel_tab_border, firtTabAnim);
        }
        mDisplay = (ZteDisplayView) mActivity.findViewById(R.id.display);
        // The display starts with the history's current photo, the same bitmap that applyBorder
        // and applyBright read as their source.
        mDisplay.setDisplayBitmap(mActivity.getApp().getHistory().getCurrentDisplayedPhoto());
        mBorderSelectionView = (HorizontalListView) mActivity.findViewById(R.id.tab_border);
        mBrightSelectionView = (HorizontalListView) mActivity.findViewById(R.id.tab_bright);
        mBorderBtn = mActivity.findViewById(R.id.tab_border_btn);
        mBorderBtn.setOnClickListener(this);
        mBrightBtn = mActivity.findViewById(R.id.tab_bright_btn);
        mBrightBtn.setOnClickListener(this);
        mCurrentTabView = mBorderSelectionView;
        // Selecting the frame button here matches the frame list being the visible one, because
        // the other list is hidden at the end of onCreate.
        mBorderBtn.setSelected(true);

        ZteResourcesAdapter adapter;
        String[] borderPaths = {"zte_border_files/zte_borders_01.dat", "zte_border_files/zte_borders_02.dat",
                "zte_border_files/zte_borders_03.dat", "zte_border_files/zte_borders_04.dat",
                "zte_border_files/zte_borders_05.dat", "zte_border_files/zte_borders_06.dat",
                "zte_border_files/zte_borders_07.dat"};
        // The asset paths and the thumbnail drawables are parallel arrays, matched by index. The
        // item listeners cast getItem(position) to String, so each item is its asset path.
        adapter = new ZteResourcesAdapter(
                mActivity, borderPaths, new int[]{R.drawable.zte_borders_01, R.drawable.zte_borders_02,
                        R.drawable.zte_borders_03, R.drawable.zte_borders_04,
                        R.drawable.zte_borders_05, R.drawable.zte_borders_06,
                        R.drawable.zte_borders_07});
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            adapter.setLayout(R.layout.list_item_border_green);
        } else {
            adapter.setLayout(R.layout.list_item_border);
        }
        mBorderSelectionView.enableSelect();
        mBorderSelectionView.setDefaultSelect(false);
        mBorderSelectionView.setAdapter(adapter);
        mBorderSelectionView.setOnItemClickListener(mBorderSelectListener);
        adapter.notifyDataSetChanged();

        String[] brightPaths = {"shining/shining001.jpg", "shining/shining002.jpg",
                "shining/shining003.jpg", "shining/shining004.jpg", "shining/shining005.jpg",
                "shining/shining006.jpg", "shining/shining007.jpg", "shining/shining008.jpg",
                "shining/shining009.jpg"};
        adapter = new ZteResourcesAdapter(
                mActivity, brightPaths, new int[]{R.drawable.shinning_01, R.drawable.shinning_02,
                        R.drawable.shinning_03, R.drawable.shinning_04, R.drawable.shinning_05,
                        R.drawable.shinning_06, R.drawable.shinning_07, R.drawable.shinning_08,
                        R.drawable.shinning_09});
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            adapter.setLayout(R.layout.list_item_border_green);
        } else {
            adapter.setLayout(R.layout.list_item_border);
        }
        mBrightSelectionView.enableSelect();
        mBrightSelectionView.setDefaultSelect(false);
        mBrightSelectionView.setAdapter(adapter);
        mBrightSelectionView.setOnItemClickListener(mBrightSelectListener);
        adapter.notifyDataSetChanged();
        // Only the frame list starts visible; the bright list appears when its tab button is
        // clicked.
        mBrightSelectionView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Both cases hide the current list, show the chosen one, record it and flip the two
        // buttons' selected states. Clicking the tab that is already active hides and then reshows
        // the same view, so nothing visibly changes.
        switch (id) {
            case R.id.tab_border_btn:
                mCurrentTabView.setVisibility(View.GONE);
                mBorderSelectionView.setVisibility(View.VISIBLE);
                mCurrentTabView = mBorderSelectionView;
                mBrightBtn.setSelected(false);
                mBorderBtn.setSelected(true);
                break;
            case R.id.tab_bright_btn:
                mCurrentTabView.setVisibility(View.GONE);
                mBrightSelectionView.setVisibility(View.VISIBLE);
                mCurrentTabView = mBrightSelectionView;
                mBrightBtn.setSelected(true);
                mBorderBtn.setSelected(false);
                break;
        }
    }

    private AdapterView.OnItemClickListener mBorderSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
                android.widget.AdapterView<?> parent, View view, int position, long id) {
            // Only frame taps vibrate; the bright listener calls applyBright without this.
            shortVibrate();
            ZteResourcesAdapter adapter = (ZteResourcesAdapter) parent.getAdapter();
            String path = (String) adapter.getItem(position);
            if (path != null) {
                applyBorder(path);
            }
        }
    };

    /**
     * BorderParser fills an eight-entry list and the four paddings. As used below, entries 0–3 are
     * the corners (left top, right top, left bottom, right bottom) and entries 4–7 are the top,
     * bottom, left and right edge tiles. paddings[0..3] are the left, right, top and bottom insets
     * of the photo inside the frame.
     */
    public void applyBorder(String path) {
        Bitmap bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        int originBitmapWidth = bitmap.getWidth();
        int originBitmapHeight = bitmap.getHeight();
        AssetManager am = mActivity.getAssets();
        InputStream in = null;
        ArrayList<Bitmap> borders = null;
        int[] paddings = new int[4];

        try {
            in = am.open(path);
            borders = BorderParser.SingleBorderParse(in, paddings);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(in);
        }

        // If the asset fails to open or parse, the IOException is only printed and borders stays
        // null, so nothing is drawn and the history is left unchanged.
        if (borders == null)
            return;

        int frameSize;
        int photoSide;
        // The photo side and frame thickness are measured along the same axis. If the top tile is
        // at least as wide as the left tile is tall, they use the photo width with the larger of
        // the left padding and the top tile width. Otherwise they use the photo height with the
        // top padding and the left tile height.
        if (borders.get(4).getWidth() >= borders.get(6).getHeight()) {
            photoSide = bitmap.getWidth();
            frameSize = Math.max(paddings[0], borders.get(4).getWidth());
        } else {
            photoSide = bitmap.getHeight();
            frameSize = Math.max(paddings[2], borders.get(6).getHeight());
        }
        final int BORDERWIDTH = 10;
        // the border takes about one twelfth of the image side, at least BORDERWIDTH pixels
        int tmpOffset = photoSide / 12;

        if (tmpOffset < BORDERWIDTH) {
            tmpOffset = BORDERWIDTH;
        }

        // Worked example: a 1200-wide photo gives tmpOffset 100. With frameSize 50, borderScale is
        // 2.0. A 60-wide photo gives 5, which is raised to 10; 10/50 = 0.2 is then raised to the
        // 0.3 floor.
        float borderScale = 1.0f * tmpOffset / frameSize;
        if (borderScale < 0.3f) {
            borderScale = 0.3f;
        }
        // check the border scaled is great than origin bitmap.
        int width = borders.get(0).getWidth();
        // If the two top corners, minus the side paddings and scaled, would be wider than the
        // photo, the scale is reset so they take half the photo width. Example: corners 300+300,
        // paddings 50+50, scale 2 gives 1000 > 900. The new scale is 900*0.5/500 = 0.9.
        if ((width + borders.get(1).getWidth() - paddings[0] - paddings[1]) * borderScale > originBitmapWidth) {
            borderScale = originBitmapWidth * 0.5f
                    / (width + borders.get(1).getWidth() - paddings[0] - paddings[1]);
        }

        int height = borders.get(0).getHeight();
        // The same limit is applied vertically, using the left-top and left-bottom corner heights
        // and the top and bottom paddings.
        if ((height + borders.get(2).getHeight() - paddings[2] - paddings[3]) * borderScale > originBitmapHeight) {
            height = borders.get(0).getHeight();
            borderScale = originBitmapHeight * 0.5f
                    / (height + borders.get(2).getHeight() - paddings[2] - paddings[3]);
        }

        // The canvas grows by the scaled left+right and top+bottom paddings and is truncated to
        // int. The photo therefore keeps about its own size, and the frame is drawn around it, not
        // over it.
        final int newBitmapWidth = (int) (originBitmapWidth + paddings[0] * borderScale + paddings[1]
                * borderScale);
        final int newBitmapHeight = (int) (originBitmapHeight + paddings[2] * borderScale + paddings[3]
                * borderScale);

        Bitmap scaledBitmap = BitmapUtils.createBitmap(
                "BorderPage drawborder", newBitmapWidth, newBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The photo is drawn first, into the padded inner rectangle, so every frame piece drawn
        // afterwards lands on top of it.
        canvas.drawBitmap(bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(paddings[0] * borderScale, paddings[2] * borderScale, newBitmapWidth
                        - paddings[1] * borderScale, newBitmapHeight - paddings[3] * borderScale),
                paint);

        // left top

        Bitmap leftTopBorder = borders.get(0);
        float borderWidth = leftTopBorder.getWidth() * borderScale;
        float borderHeight = leftTopBorder.getHeight() * borderScale;
        // The unscaled corner sizes are kept in finals because the corner bitmaps are recycled
        // right after drawing. Left width and top height come from the left-top corner; right
        // width and bottom height come from the right-bottom corner. All four edge runs use these.
        final float leftWidth = leftTopBorder.getWidth();
        final float topHeight = leftTopBorder.getHeight();

        canvas.drawBitmap(leftTopBorder, new Rect(0, 0, leftTopBorder.getWidth(),
                leftTopBorder.getHeight()), new RectF(0, 0, borderWidth, borderHeight), paint);
        // Each piece is drawn exactly once, so it is recycled as soon as it is on the canvas.
        BitmapUtils.recycleSilently("BorderPage left top", leftTopBorder);

        // right top

        Bitmap rightTopBorder = borders.get(1);
        borderWidth = rightTopBorder.getWidth() * borderScale;
        borderHeight = rightTopBorder.getHeight() * borderScale;

        canvas.drawBitmap(rightTopBorder, new Rect(0, 0, rightTopBorder.getWidth(),
                rightTopBorder.getHeight()), new RectF(newBitmapWidth - borderWidth, 0,
                newBitmapWidth, borderHeight), paint);
        BitmapUtils.recycleSilently("BorderPage right top", rightTopBorder);

        // left bottom

        Bitmap leftBottomBorder = borders.get(2);
        borderWidth = leftBottomBorder.getWidth() * borderScale;
        borderHeight = leftBottomBorder.getHeight() * borderScale;

        canvas.drawBitmap(leftBottomBorder, new Rect(0, 0, leftBottomBorder.getWidth(),
                leftBottomBorder.getHeight()), new RectF(0, newBitmapHeight
                - borderHeight, borderWidth, newBitmapHeight), paint);
        BitmapUtils.recycleSilently("BorderPage left bottom", leftBottomBorder);

        // right bottom

        Bitmap rightBottomBorder = borders.get(3);
        borderWidth = rightBottomBorder.getWidth() * borderScale;
        borderHeight = rightBottomBorder.getHeight() * borderScale;
        final float rightWidth = rightBottomBorder.getWidth();
        final float bottomHeight = rightBottomBorder.getHeight();

        canvas.drawBitmap(rightBottomBorder, new Rect(0, 0, rightBottomBorder.getWidth(),
                rightBottomBorder.getHeight()), new RectF(newBitmapWidth - borderWidth,
                newBitmapHeight - borderHeight, newBitmapWidth, newBitmapHeight), paint);
        BitmapUtils.recycleSilently("BorderPage right bottom", rightBottomBorder);

        // top

        Bitmap tileBorder = borders.get(4);
        borderWidth = tileBorder.getWidth() * borderScale;
        borderHeight = tileBorder.getHeight() * borderScale;

        // The span between the corners is covered by whole tiles. The count is the span divided by
        // the scaled tile width, rounded up. The tile width is then stretched to span/count so the
        // run ends exactly at the right corner. Example: span 1000 with 120-wide tiles gives
        // ceil(8.33) = 9 tiles of about 111.1 each.
        int borderCount = (int) Math.ceil(1.0f
                * (newBitmapWidth - leftWidth * borderScale - rightWidth * borderScale)
                / borderWidth);
        borderWidth = (newBitmapWidth - leftWidth * borderScale - rightWidth * borderScale)
                / borderCount;

        float left = leftWidth * borderScale;
        int i = 0;
        // Each tile starts one pixel early, and the last tile below also ends one pixel late. The
        // overlap covers seams left by the fractional positions.
        for (i = 0; i < borderCount - 1; i++) {
            canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(),
                    tileBorder.getHeight()),
                    new RectF(left - 1, 0, left + borderWidth, borderHeight), paint);
            left += borderWidth;
        }
        canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(), tileBorder.getHeight()),
                new RectF(left - 1, 0, left + borderWidth + 1, borderHeight), paint);
        BitmapUtils.recycleSilently("BorderPage top", tileBorder);

        tileBorder = borders.get(5);
        borderWidth = tileBorder.getWidth() * borderScale;
        borderHeight = tileBorder.getHeight() * borderScale;

        // bottom

        borderCount = (int) Math.ceil(1.0f
                * (newBitmapWidth - leftWidth * borderScale - rightWidth * borderScale)
                / borderWidth);
        borderWidth = (newBitmapWidth - leftWidth * borderScale - rightWidth * borderScale)
                / borderCount;
        left = leftWidth * borderScale;

        for (i = 0; i < borderCount - 1; i++) {
            canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(),
                    tileBorder.getHeight()), new RectF(left - 1, newBitmapHeight - borderHeight,
                    left + borderWidth, newBitmapHeight), paint);
            left += borderWidth;
        }
        canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(), tileBorder.getHeight()),
                new RectF(left - 1, newBitmapHeight - borderHeight, left + borderWidth + 1,
                        newBitmapHeight), paint);
        BitmapUtils.recycleSilently("BorderPage bottom", tileBorder);

        // left

        tileBorder = borders.get(6);
        borderWidth = tileBorder.getWidth() * borderScale;
        borderHeight = tileBorder.getHeight() * borderScale;

        // The vertical runs repeat the tiling along the height, between the scaled top and bottom
        // corner heights. The tile height is stretched to span/count in the same way.
        borderCount = (int) Math.ceil(1.0f
                * (newBitmapHeight - topHeight * borderScale - bottomHeight * borderScale)
                / borderHeight);
        borderHeight = (newBitmapHeight - topHeight * borderScale - bottomHeight * borderScale)
                / borderCount;

        float top = topHeight * borderScale;
        for (i = 0; i < borderCount - 1; i++) {
            canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(),
                    tileBorder.getHeight()), new RectF(0, top - 1, borderWidth, top + borderHeight),
                    paint);
            top += borderHeight;
        }
        canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(), tileBorder.getHeight()),
                new RectF(0, top - 1, borderWidth, top + borderHeight + 1), paint);
        BitmapUtils.recycleSilently("BorderPage left", tileBorder);

        // right

        tileBorder = borders.get(7);
        borderWidth = tileBorder.getWidth() * borderScale;
        borderHeight = tileBorder.getHeight() * borderScale;

        // The right edge mirrors the left edge, anchored to the canvas's right side.
        borderCount = (int) Math.ceil(1.0f
                * (newBitmapHeight - topHeight * borderScale - bottomHeight * borderScale)
                / borderHeight);
        borderHeight = (newBitmapHeight - topHeight * borderScale - bottomHeight * borderScale)
                / borderCount;
        top = topHeight * borderScale;

        for (i = 0; i < borderCount - 1; i++) {
            canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(),
                    tileBorder.getHeight()), new RectF(newBitmapWidth - borderWidth, top - 1,
                    newBitmapWidth, top + borderHeight), paint);
            top += borderHeight;
        }
        canvas.drawBitmap(tileBorder, new Rect(0, 0, tileBorder.getWidth(), tileBorder.getHeight()),
                new RectF(newBitmapWidth - borderWidth, top - 1, newBitmapWidth, top + borderHeight
                        + 1), paint);
        BitmapUtils.recycleSilently("BorderPage right", tileBorder);

        // Clearing the list drops the references to all eight pieces, which have already been
        // recycled.
        borders.clear();

        // The framed result goes through resizeDownBitmap with a limit of 960 before it is handed
        // to the history, the same as the bright result.
        scaledBitmap = BitmapUtils.resizeDownBitmap("Applay Border", scaledBitmap,
                960, true);
        mActivity.getApp().getHistory().prepare(scaledBitmap);
        mDisplay.setDisplayBitmap(scaledBitmap);
    }

    private AdapterView.OnItemClickListener mBrightSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
                android.widget.AdapterView<?> parent, View view, int position, long id) {
            ZteResourcesAdapter adapter = (ZteResourcesAdapter) parent.getAdapter();
            String path = (String) adapter.getItem(position);
            if (path != null) {
                applyBright(path);
            }
        }
    };

    /**
     * Copies the current photo, stretches the decoded overlay image to the copy's exact size, and
     * combines the two with ImageFilterShining. Both the decoded and the scaled overlay are
     * recycled once the filter has used them.
     */
    public void applyBright(String path) {
        Bitmap origin = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        Bitmap result = BitmapUtils.createBitmap(
                "BorderPage applyBright", origin, false);

        AssetManager am = mActivity.getAssets();
        InputStream in = null;

        try {
            in = am.open(path);
            Bitmap shining = DecodeUtils.decodeStream(
                    "BorderPage, applybright, create shining", in);
            Bitmap scaledShining = Bitmap.createScaledBitmap(shining, result.getWidth(),
                    result.getHeight(), true);
            BitmapUtils.recycleSilently("BorderPage applyBright create shining", shining);

            result = ImageFilterShining.applyFilter(result, scaledShining);
            BitmapUtils.recycleSilently(
                    "BorderPage applyBright create scaled shining", scaledShining);
            result = BitmapUtils.resizeDownBitmap("Applay Border", result,
                    960, true);
            mActivity.getApp().getHistory().prepare(result);
            mDisplay.setDisplayBitmap(result);
        } catch (Exception e) {

        } finally {
            Utils.closeSilently(in);
        }
    }

    @Override
    protected Bitmap getResultBitmap() {
        // The page result is whatever applyBorder or applyBright last passed to prepare. The edits
        // are not applied on top of each other, since both methods start from the current
        // displayed photo.
        return mActivity.getApp().getHistory().getPreparedBitmap();
    }

    @Override
    protected String getOperationName() {
        return mActivity.getResources().getString(R.string.border);
    }

}
