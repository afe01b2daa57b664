/*
 * Tests the Fx page on a 64 x 48 orange photo with a blue part, plus FilterRequest and
 * ImageFilterFx called directly. tap waits for the progress dialog to close, then returns the
 * history's prepared bitmap. Items 0 to 8 of the fx list are table effects, 9 is soft light and 10
 * is lomo; the old-photo tab holds textures. Each commit must add history record 1 with the
 * effect's name.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.filters.FilterRequest;
import zte.com.cn.photoeditor.filters.ImageFilterFx;
import zte.com.cn.photoeditor.ui.ZteDisplayView;

@RunWith(RobolectricTestRunner.class)
public class FxPageTest {
    private static final int ORANGE = Color.rgb(200, 120, 60);
    private static final int BLUE = Color.rgb(40, 90, 200);

    private ActivityBase mActivity;
    private History mHistory;

    @Before
    public void setUp() throws Exception {
        TestSupport.addStorage();
        mActivity = TestSupport.openEditor(TestSupport.photo(64, 48, ORANGE, BLUE));
        mHistory = mActivity.getApp().getHistory();
        mActivity.getStateManager().startState(FxPage.class, null);
    }

    /** Taps item i of the list and returns the photo the page then shows. */
    private Bitmap tap(int listId, int i) {
        TestSupport.tap(mActivity, listId, i);
        // Waits until the latest dialog has closed, after which the prepared bitmap holds the
        // filter's result.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return mHistory.getPreparedBitmap();
    }

    /** What the display draws near the photo's bottom-right corner. */
    private int shownCorner() {
        ZteDisplayView display = mActivity.findViewById(R.id.display);
        Bitmap screen = Bitmap.createBitmap(display.getWidth(), display.getHeight(),
                Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(screen));
        RectF bounds = display.getDisplayBounds();
        return screen.getPixel((int) bounds.right - 4, (int) bounds.bottom - 4);
    }

    private Bitmap commit(String name) {
        mActivity.findViewById(R.id.action_ok).performClick();
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        assertEquals(name, mHistory.getHistoryRecords().get(1).getName());
        return committed;
    }

    @Test
    public void fxTablesGiveNineDifferentPhotosAndOkCommitsBw() {
        // Per effect, one pixel from the orange area (40, 30) and one from the blue area (4, 4).
        int[][] seen = new int[9][];
        for (int i = 0; i < 9; i++) {
            Bitmap shown = tap(R.id.fx_area, i);
            seen[i] = new int[] { shown.getPixel(40, 30), shown.getPixel(4, 4) };
            // The display must show the same photo that the history prepared.
            assertTrue(TestSupport.near(shownCorner(), shown.getPixel(62, 46), 4));
            // Each effect changes at least one of the two samples.
            assertFalse(TestSupport.near(seen[i][0], ORANGE, 10) && TestSupport.near(seen[i][1], BLUE, 10));
            // Every pair of the nine effects must differ, which makes 36 comparisons.
            for (int j = 0; j < i; j++) {
                assertFalse("fx " + j + " and " + i, TestSupport.near(seen[i][0], seen[j][0], 10)
                        && TestSupport.near(seen[i][1], seen[j][1], 10));
            }
        }
        tap(R.id.fx_area, 2);
        // Item 2 commits as B&W, so its red, green and blue must agree within 3.
        int grey = commit("B&W").getPixel(40, 30);
        assertTrue(TestSupport.near(grey, Color.rgb(Color.red(grey), Color.red(grey), Color.red(grey)), 3));
    }

    @Test
    public void softLightBlendsWithTheBlurredCopy() {
        // on an even area the blur equals the photo: 3a^2 - 2a^3 per channel
        assertTrue(TestSupport.near(tap(R.id.fx_area, 9).getPixel(56, 40), Color.rgb(224, 116, 36), 4));
        // Red 200 is a = 0.784, and 3a^2 - 2a^3 = 0.881, which gives 224; green 120 gives 116 and
        // blue 60 gives 36. Pixel (56, 40) lies in the even orange area.
        assertTrue(TestSupport.near(commit("Soft light").getPixel(56, 40), Color.rgb(224, 116, 36), 4));
    }

    @Test
    public void lomoRaisesContrastAndDarkensCorners() {
        Bitmap shown = tap(R.id.fx_area, 10);
        // At the centre contrast pushes 200 to about 251 and 60 to about 5; the corner's red falls
        // below 130.
        assertTrue(TestSupport.near(shown.getPixel(32, 24), Color.rgb(251, 110, 5), 6));
        assertTrue(Color.red(shown.getPixel(63, 47)) < 130);
        commit("Lomo");
    }

    @Test
    public void oldPhotoTabShowsTexturesAndOkCommitsGrain() {
        View fxList = mActivity.findViewById(R.id.fx_area);
        View oldList = mActivity.findViewById(R.id.oldphoto_area);
        assertEquals(View.VISIBLE, fxList.getVisibility());
        assertEquals(View.GONE, oldList.getVisibility());
        mActivity.findViewById(R.id.oldphoto_btn).performClick();
        assertEquals(View.GONE, fxList.getVisibility());
        assertEquals(View.VISIBLE, oldList.getVisibility());
        assertTrue(mActivity.findViewById(R.id.oldphoto_btn).isSelected());
        assertFalse(mActivity.findViewById(R.id.normal_fx_btn).isSelected());
        Bitmap shown = tap(R.id.oldphoto_area, 2);
        // the grain averages to grey, which leaves the sepia tone
        long r = 0, g = 0, b = 0;
        for (int y = 24; y < 48; y++) {
            for (int x = 32; x < 64; x++) {
                int p = shown.getPixel(x, y);
                r += Color.red(p);
                g += Color.green(p);
                b += Color.blue(p);
            }
        }
        assertTrue(TestSupport.near(Color.rgb((int) r / 768, (int) g / 768, (int) b / 768),
                Color.rgb(182, 162, 126), 12));
        commit("Grain");
        mActivity.findViewById(R.id.normal_fx_btn).performClick();
        assertEquals(View.VISIBLE, fxList.getVisibility());
    }

    @Test
    public void oldPhotoOnAPhotoOfTheTexturesSize() {
        // the textures are 200 x 200, so this photo takes its texture as decoded
        mActivity = TestSupport.openEditor(TestSupport.photo(200, 200, ORANGE));
        mHistory = mActivity.getApp().getHistory();
        mActivity.getStateManager().startState(FxPage.class, null);
        mActivity.findViewById(R.id.oldphoto_btn).performClick();
        Bitmap shown = tap(R.id.oldphoto_area, 2);
        long b = 0;
        // A 32 x 32 block is 1024 pixels; its mean blue must be 126 within 15.
        for (int y = 100; y < 132; y++) {
            for (int x = 100; x < 132; x++) {
                b += Color.blue(shown.getPixel(x, y));
            }
        }
        assertEquals(126, b / 1024, 15);
    }

    @Test
    public void noPhotoOrNoTapGivesNoResult() {
        Bitmap mask = TestSupport.photo(4, 4, Color.GRAY);
        // A null source gives null, and the mask bitmap passed in is recycled even so.
        assertNull(new FilterRequest(null, mask, FilterRequest.FX).run(null));
        assertTrue(mask.isRecycled());
        assertNull(new FilterRequest(null, TestSupport.photo(4, 4, Color.GRAY), FilterRequest.OLD_PHOTO)
                .run(null));
        assertNull(new FilterRequest(null, FilterRequest.LOMO).run(null));
        assertNull(new FilterRequest(null, FilterRequest.SOFT_LIGHT).run(null));
        // OK with no effect tapped adds nothing, so only the opened photo's record stays.
        mActivity.findViewById(R.id.action_ok).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(1, mHistory.getHistoryRecords().size());
    }

    @Test
    public void fxTableMapsColoursThroughItsEntries() {
        // two levels a channel, entry (r, g, b) at x = b * 2 + r, y = g, holding (g, b, r)
        Bitmap table = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        for (int g = 0; g < 2; g++) {
            for (int b = 0; b < 2; b++) {
                for (int r = 0; r < 2; r++) {
                    table.setPixel(b * 2 + r, g, Color.rgb(g * 255, b * 255, r * 255));
                }
            }
        }
        // Pixel (6, 6) is in the first colour's area and (0, 0) in the red area.
        Bitmap photo = TestSupport.photo(8, 8, Color.rgb(10, 100, 200), Color.RED);
        // apply works on the photo itself and returns that same bitmap.
        assertSame(photo, ImageFilterFx.apply(photo, table));
        // A colour between entries keeps the same permutation, so (10, 100, 200) comes out as
        // (100, 200, 10); red (255, 0, 0) becomes blue.
        assertTrue(TestSupport.near(photo.getPixel(6, 6), Color.rgb(100, 200, 10), 1));
        assertTrue(TestSupport.near(photo.getPixel(0, 0), Color.BLUE, 1));
        assertFalse(table.isRecycled());
    }
}
