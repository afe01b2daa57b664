/*
 * Lets the user pick body or article decoration images from two horizontal strips, lay them over
 * the current photo, and then draws them onto a bitmap built from that photo. onCreate sets up the
 * bars and the display. loadMenu fills both strips and gives them one shared click listener, which
 * adds the chosen image to the DecorateView. The two tab buttons switch which strip is visible
 * through updateMenu. getResultBitmap maps each decoration from screen coordinates back to photo
 * pixels, and onDestroy releases the DecorateView.
 */
package zte.com.cn.photoeditor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import java.util.Vector;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.ui.DecorateView;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.ui.ZteResourcesAdapter;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.Utils;

public class DecoratePage extends ActivityState implements View.OnClickListener {
    /**
     * Tab codes passed to updateMenu; any other value only hides the current strip and shows none.
     */
    private static final int BODY_TYPE = 1;
    private static final int ARTICLE_TYPE = 2;
    private ZteDisplayView mDisplay;

    private View mBodyBtn;
    private View mArticleBtn;

    private HorizontalListView mBodyView;
    private HorizontalListView mArticleView;
    /**
     * Strip currently shown; updateMenu hides it before showing the requested one, so after a tab
     * click at most one strip is visible.
     */
    private HorizontalListView mCurrentDisplayView;
    private DecorateView mDecorateView;

    /**
     * Shared by both strips: the clicked position is looked up in the adapter of whichever strip
     * was clicked, so one listener serves body and article items alike.
     */
    private AdapterView.OnItemClickListener mItemSelectListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, View view,
                                int position, long id) {
            shortVibrate();
            ZteResourcesAdapter adapter = (ZteResourcesAdapter) adapterView.getAdapter();
            String path = (String) adapter.getItem(position);
            // A null item adds nothing, so a position with no path only vibrates.
            if (path != null) {
                mDecorateView.addAMDecoration(mActivity, path);
            }
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);
        int menubarHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.menubar_height);
        // Slides the menu bar up from one bar height below its place over 200 ms; the 200 ms start
        // offset makes it begin as the tab bar animation, which has no offset, ends.
        Animation menuAnim = new TranslateAnimation(
                0.0f, 0.0f, menubarHeight, 0.0f);
        menuAnim.setDuration(200);
        menuAnim.setStartOffset(200);

        int firtTabHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.firstlevel_tab_height);
        Animation firtTabAnim = new TranslateAnimation(
                0.0f, 0.0f, firtTabHeight, 0.0f);
        firtTabAnim.setDuration(200);

        // The light theme gets the green action bar here and the green tab layout below; every
        // other theme gets the default layouts.
        int curTheme = Utils.getCurrentThemeProperties(mActivity.getResources());
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            setActionBar(R.layout.actionbar_filter_green);
        } else {
            setActionBar(R.layout.actionbar_filter);
        }
        setActionBarTitle(R.string.decorate);

        setContentView(R.layout.page_decorate);
        setMenuBar(R.layout.menu_decorate, menuAnim);
        if (curTheme == Utils.getField_Theme_ZTE_Light()) {
            setFirstTabBar(R.layout.firstlevel_tab_decorate_green, firtTabAnim);
        } else {
            setFirstTabBar(R.layout.firstlevel_tab_decorate, firtTabAnim);
        }

        mDisplay = (ZteDisplayView) mActivity.findViewById(R.id.display);
        mDisplay.setDisplayBitmap(mActivity.getApp().getHistory().getCurrentDisplayedPhoto());
        mDecorateView = (DecorateView) mActivity.findViewById(R.id.decorate_view);
        // The DecorateView gets its own RectF of the photo's on-screen bounds, read after the
        // display bitmap is set.
        mDecorateView.setPhotoBounds(new RectF(mDisplay.getPhotoBounds()));
        mBodyView = (HorizontalListView) mActivity.findViewById(R.id.tab_body_container);
        // The body strip starts shown, matching the body tab that loadTab marks selected; only
        // the article strip is hidden until its tab is clicked.
        mArticleView = (HorizontalListView) mActivity.findViewById(R.id.tab_article_container);
        mArticleView.setVisibility(View.GONE);
        // loadMenu needs both strips found first, since it sets their adapters and listeners.
        loadMenu();
        loadTab();

        // default show body menu
        mCurrentDisplayView = mBodyView;
    }

    private void loadTab() {
        mBodyBtn = mActivity.findViewById(R.id.body_btn);
        mArticleBtn = mActivity.findViewById(R.id.artical_btn);
        mBodyBtn.setOnClickListener(this);
        mArticleBtn.setOnClickListener(this);

        // Only the body button starts selected, matching the body strip being the visible and
        // current one.
        mBodyBtn.setSelected(true);

    }

    private void loadMenu() {
        // Each path lines up by index with the icon at the same index in iconBodyIds; getItem
        // returns the path, which the click listener hands to the DecorateView.
        String[] bodyPathArray = {
                "decorations/body/body_001.png",
                "decorations/body/body_002.png",
                "decorations/body/body_003.png",
                "decorations/body/body_004.png",
                "decorations/body/body_005.png",
                "decorations/body/body_006.png",
                "decorations/body/body_007.png",
                "decorations/body/body_008.png",
                "decorations/body/body_009.png",
                "decorations/body/body_010.png"
        };
        int[] iconBodyIds = {
                R.drawable.body_001, R.drawable.body_002, R.drawable.body_003,
                R.drawable.body_004, R.drawable.body_005, R.drawable.body_006,
                R.drawable.body_007, R.drawable.body_008, R.drawable.body_009,
                R.drawable.body_010
        };

        ZteResourcesAdapter bodyAdapter = new ZteResourcesAdapter(mActivity, bodyPathArray,
                iconBodyIds, false, true);
        bodyAdapter.setLayout(R.layout.list_item_decoration);
        mBodyView.setAdapter(bodyAdapter);
        mBodyView.setOnItemClickListener(mItemSelectListener);
        bodyAdapter.notifyDataSetChanged();

        String[] articlePathArray = {
                "decorations/article/article_001.png",
                "decorations/article/article_002.png",
                "decorations/article/article_003.png",
                "decorations/article/article_004.png",
                "decorations/article/article_005.png",
                "decorations/article/article_006.png"
        };
        int[] iconArticleIds = {
                R.drawable.article_001, R.drawable.article_002, R.drawable.article_003,
                R.drawable.article_004, R.drawable.article_005, R.drawable.article_006
        };

        ZteResourcesAdapter articleAdapter = new ZteResourcesAdapter(mActivity,
                articlePathArray, iconArticleIds, false, true);
        articleAdapter.setLayout(R.layout.list_item_decoration);
        mArticleView.setAdapter(articleAdapter);
        mArticleView.setOnItemClickListener(mItemSelectListener);
        articleAdapter.notifyDataSetChanged();
        // Hidden here as well as in onCreate, so the article strip is gone once loadMenu returns,
        // whatever the layout's default visibility.
        mArticleView.setVisibility(View.GONE);
    }

    /**
     * Clicking the tab already shown hides and reshows the same strip, leaving the result
     * unchanged.
     */
    private void updateMenu(int tab) {
        if (mCurrentDisplayView != null) {
            mCurrentDisplayView.setVisibility(View.GONE);
        }
        switch (tab) {
            case BODY_TYPE:
                mBodyView.setVisibility(View.VISIBLE);
                mCurrentDisplayView = mBodyView;
                break;
            case ARTICLE_TYPE:
                mArticleView.setVisibility(View.VISIBLE);
                mCurrentDisplayView = mArticleView;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each case swaps the selected state of the two buttons along with the strip; the order of
        // steps differs, but both end with one button selected and its strip shown.
        switch (id) {
            case R.id.body_btn:
                updateMenu(BODY_TYPE);
                mArticleBtn.setSelected(false);
                mBodyBtn.setSelected(true);
                break;
            case R.id.artical_btn:
                mBodyBtn.setSelected(false);
                mArticleBtn.setSelected(true);
                updateMenu(ARTICLE_TYPE);
                break;
            default:
                break;
        }
    }

    @Override
    protected Bitmap getResultBitmap() {
        RectF displayBounds = mDecorateView.getDisplayBounds();
        Vector<DecorateView.Decoration> decorations = mDecorateView.getDecorations();
        float left = displayBounds.left;
        float top = displayBounds.top;
        float dWidth = displayBounds.width();
        float dHeight = displayBounds.height();

        Bitmap bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        // Decorations are drawn onto the bitmap that BitmapUtils builds from the history photo;
        // the history bitmap itself is read only for its size.
        Bitmap savedBitmap = BitmapUtils.createBitmap("DecoratePage getResult create from history",
                bitmap, false);
        Canvas canvas = new Canvas(savedBitmap);
        // The filter adds anti-aliasing and bitmap filtering to every draw, smoothing the scaled
        // and rotated images.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        for (DecorateView.Decoration dec : decorations) {
            // One ratio, taken from the widths, converts screen distances to photo pixels and is
            // applied to both axes and to the decoration scale. Example: a photo 2000 px wide
            // shown 500 px wide gives ratio 4. A decoration centred at (300, 250), with bounds
            // left 50 and top 100, lands at (1000, 600), and a scale of 0.5 becomes 2.
            float ratio = bWidth / dWidth;
            float centerX = (dec.mCenterX - left) * ratio;
            float centerY = (dec.mCenterY - top) * ratio;
            float scale = dec.mScale * ratio;
            // save and restore confine the translate and rotate to this decoration, so each one is
            // placed about its own centre instead of on top of the previous transform.
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate(dec.mRotation);
            // The whole source image is drawn into a rectangle centred on the origin and sized by
            // scale, so the rotation turns it about its centre; decorations later in the vector
            // paint over earlier ones.
            canvas.drawBitmap(dec.mBitmap, new Rect(0, 0, dec.mWidth, dec.mHeight),
                    new RectF(-dec.mWidth * scale / 2, - dec.mHeight * scale / 2,
                            dec.mWidth * scale / 2, dec.mHeight * scale / 2),
                    paint);
            canvas.restore();
        }

        return savedBitmap;
    }

    @Override
    protected String getOperationName() {
        return mActivity.getResources().getString(R.string.decorate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate assigned the view.
        if (mDecorateView != null) {
            mDecorateView.release();
        }
    }
}
