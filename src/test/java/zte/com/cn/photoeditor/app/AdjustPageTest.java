/*
 * Tests the adjust page by opening it on a small made-up photo, picking tool tabs, and then either
 * sliding the shared seek bar or dragging on the curve view. Pixels are read from the history's
 * prepared bitmap or from a snapshot of the display view. Switching to the Auto tab fixes the
 * current result as the prepared bitmap, and adjust_origin returns to the untouched photo between
 * tools. OK is expected to add one history entry named after the active tool. The photos use a
 * main colour with a darker top-left quarter, giving edge and shadow effects two known levels to
 * work on.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.ui.ZteDisplayView;

@RunWith(RobolectricTestRunner.class)
public class AdjustPageTest {
    /**
     * These are the tools' positions in the tab list, tapped through tab_container.
     */
    private static final int AUTO = 0, EXPOSURE = 1, VIGNETTE = 2, CONTRAST = 3, SHADOWS = 4,
            VIBRANCE = 5, SHARPNESS = 6, CURVES = 7, HUE = 8, SATURATION = 9;
    /**
     * A light warm main colour and a much darker warm mark. Contrast, shadows and sharpness each
     * have two known levels to pull apart.
     */
    private static final int MAIN = Color.rgb(220, 180, 160), MARK = Color.rgb(60, 45, 40);
    private ActivityBase mActivity;
    private History mHistory;

    private void open(Bitmap photo) throws Exception {
        TestSupport.addStorage();
        mActivity = TestSupport.openEditor(photo);
        mHistory = mActivity.getApp().getHistory();
        mActivity.getStateManager().startState(AdjustPage.class, null);
        // This waits for a laid-out display rather than just an idle looper, because shownCentre
        // and the touch helpers need real view sizes.
        TestSupport.waitFor(() -> mActivity.findViewById(R.id.display).getWidth() > 0);
    }

    private void tab(int position) {
        // The tab goes through the list's item click, as a finger would, so the page's own tab
        // handling runs.
        TestSupport.tap(mActivity, R.id.tab_container, position);
        TestSupport.waitFor(() -> true);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses and releases the seek bar where the value lies. */
    private void slide(int progress) {
        SeekBar bar = mActivity.findViewById(R.id.filterSeekBar);
        // The bar maps 0 to 200 over its track between the paddings. With 20 pixels of padding
        // each side on a 240-pixel bar, progress 150 lands at 20 + 150 * 200 / 200 = 170.
        float x = bar.getPaddingLeft() + progress
                * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 200f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        // A tap must land exactly on the value, so this formula has to match the bar's own
        // mapping.
        assertEquals(progress, bar.getProgress());
    }

    /** Drags on the curve view from the curve's middle up to 0.8. */
    private void raiseCurve() {
        View view = mActivity.findViewById(R.id.curve_view);
        // The curve is inset by half a crop indicator on each side, and h is its height between
        // those insets.
        float pad = mActivity.getResources().getDimension(R.dimen.crop_indicator_size) / 2;
        float x = view.getWidth() / 2f, h = view.getHeight() - 2 * pad;
        // Pressing at half height grabs the curve's middle. Moving to 0.2 of h from the top sets
        // that point to 0.8, since y grows downward.
        touch(view, MotionEvent.ACTION_DOWN, x, pad + h / 2);
        touch(view, MotionEvent.ACTION_MOVE, x, pad + h * 0.2f);
        touch(view, MotionEvent.ACTION_UP, x, pad + h * 0.2f);
    }

    /** The result shown now, kept as the base by switching to the Auto adjust tab. */
    private Bitmap keep() {
        tab(AUTO);
        // This is null when nothing has been kept, as after adjust_origin.
        return mHistory.getPreparedBitmap();
    }

    private int shownCentre() {
        View display = mActivity.findViewById(R.id.display);
        // The snapshot comes from the display view itself, so the check covers what is drawn on
        // screen rather than the bitmap held in history.
        Bitmap shot = Bitmap.createBitmap(display.getWidth(), display.getHeight(),
                Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(shot));
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
    }

    private static int sum(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    /**
     * The highest channel minus the lowest: 0 means grey, and a larger value means more saturated.
     */
    private static int spread(int c) {
        return Math.max(Color.red(c), Math.max(Color.green(c), Color.blue(c)))
                - Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c)));
    }

    @Test
    public void eachSliderMovesThePhotoItsWay() throws Exception {
        open(TestSupport.photo(40, 40, MAIN, MARK));
        // Each row holds a tab position, a seek bar value and a check on the kept result. Pixel
        // (20,20) lies in the main colour, (2,2) inside the 10 by 10 mark, and (39,39) in the far
        // corner.
        Object[][] tools = {
                {EXPOSURE, 150, (Predicate<Bitmap>) b -> sum(b.getPixel(20, 20)) > sum(MAIN) + 60},
                {EXPOSURE, 50, (Predicate<Bitmap>) b -> sum(b.getPixel(20, 20)) < sum(MAIN) - 60},
                {VIGNETTE, 200, (Predicate<Bitmap>) b -> sum(b.getPixel(39, 39)) < sum(MAIN) / 2
                        && TestSupport.near(b.getPixel(20, 20), MAIN, 3)},
                {CONTRAST, 150, (Predicate<Bitmap>) b -> Color.red(b.getPixel(20, 20)) > 240
                        && Color.red(b.getPixel(2, 2)) < 20},
                {SHADOWS, 150, (Predicate<Bitmap>) b -> Color.red(b.getPixel(2, 2)) > 80
                        && Color.red(b.getPixel(20, 20)) < 235},
                {VIBRANCE, 150, (Predicate<Bitmap>) b -> spread(b.getPixel(20, 20)) > spread(MAIN) + 10},
                {SHARPNESS, 200, (Predicate<Bitmap>) b -> Color.red(b.getPixel(9, 5)) < 30
                        && b.getPixel(2, 2) == MARK},
                {HUE, 200, (Predicate<Bitmap>) b -> Color.blue(b.getPixel(20, 20)) > Color.red(b.getPixel(20, 20)) + 40},
                {SATURATION, 0, (Predicate<Bitmap>) b -> spread(b.getPixel(20, 20)) <= 1},
        };
        // Vignette must drop the corner below half of MAIN's sum while keeping the centre within
        // 3. Sharpness must push the mark's last column (9,5), beside the main colour, under red
        // 30, yet leave the flat interior (2,2) exactly MARK.
        for (Object[] tool : tools) {
            int position = (Integer) tool[0];
            tab(position);
            // Sharpness rests at 0 and every other slider at its middle value of 100.
            assertEquals(position == SHARPNESS ? 0 : 100,
                    ((SeekBar) mActivity.findViewById(R.id.filterSeekBar)).getProgress());
            slide((Integer) tool[1]);
            @SuppressWarnings("unchecked")
            Predicate<Bitmap> check = (Predicate<Bitmap>) tool[2];
            // The tool position in the message names the row that failed.
            assertTrue("tool " + position, check.test(keep()));
            // Returning to the untouched photo stops the next tool from building on this one's
            // result.
            click(R.id.adjust_origin);
        }
    }

    @Test
    public void switchingKeepsTheResultResetGoesBackAndOkCommits() throws Exception {
        // Color.GRAY is 136 in each channel, so exposure 150 must lift red above 160.
        open(TestSupport.photo(40, 40, Color.GRAY));
        tab(EXPOSURE);
        slide(150);
        int exposed = shownCentre();
        assertTrue(Color.red(exposed) > 160);
        tab(CONTRAST);
        // Changing tab keeps the exposed look on screen as the new starting point.
        assertTrue(TestSupport.near(shownCentre(), exposed, 2));
        slide(200);
        assertTrue(Color.red(shownCentre()) > Color.red(exposed) + 20);
        // Reset undoes only the contrast step: the bar goes back to 100 and the screen back to the
        // exposed colour.
        click(R.id.reset);
        assertEquals(100, ((SeekBar) mActivity.findViewById(R.id.filterSeekBar)).getProgress());
        assertTrue(TestSupport.near(shownCentre(), exposed, 2));
        click(R.id.action_ok);
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        // The entry is named after the open tab, even though it also carries the earlier exposure.
        assertEquals("Contrast", mHistory.getHistoryRecords().get(1).getName());
        assertTrue(TestSupport.near(committed.getPixel(20, 20), exposed, 2));
    }

    @Test
    public void autoColourNeutralisesAutoExposeStretchesOriginGoesBack() throws Exception {
        // A brown main colour (120, 90, 60) with a darker brown mark. Both are off grey, so auto
        // colour has a cast to remove.
        open(TestSupport.photo(40, 40, Color.rgb(120, 90, 60), Color.rgb(60, 45, 30)));
        click(R.id.auto_color_btn);
        assertTrue(mActivity.findViewById(R.id.auto_color_btn).isSelected());
        Bitmap balanced = keep();
        assertTrue(spread(balanced.getPixel(20, 20)) <= 2 && spread(balanced.getPixel(2, 2)) <= 2);
        click(R.id.adjust_origin);
        assertTrue(mActivity.findViewById(R.id.adjust_origin).isSelected());
        assertFalse(mActivity.findViewById(R.id.auto_color_btn).isSelected());
        // Origin drops the kept result entirely, so nothing is prepared.
        assertNull(mHistory.getPreparedBitmap());
        click(R.id.auto_expose_btn);
        click(R.id.action_ok);
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Auto exposure", mHistory.getHistoryRecords().get(1).getName());
        // stretched from the tinted origin, not from the balanced photo
        assertEquals(255, Color.red(committed.getPixel(20, 20)));
        assertEquals(0, Color.blue(committed.getPixel(2, 2)));
        assertTrue(Color.blue(committed.getPixel(20, 20)) < 100);
    }

    @Test
    public void curvesRaiseTheirChannelAndReopenOnRgb() throws Exception {
        open(TestSupport.photo(40, 40, Color.rgb(100, 100, 100)));
        tab(CURVES);
        // The curves tab brings up the curve editor.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.curve_view).getVisibility());
        // curve_r limits the drag to the red channel.
        click(R.id.curve_r);
        raiseCurve();
        int red = keep().getPixel(20, 20);
        assertTrue(Color.red(red) > 130);
        // Green and blue stay exactly 100 because only the red curve moved.
        assertEquals(100, Color.green(red));
        assertEquals(100, Color.blue(red));
        click(R.id.adjust_origin);
        tab(CURVES);
        // Reopening curves after origin starts on RGB again, not on the last channel used.
        assertTrue(mActivity.findViewById(R.id.curve_rgb).isSelected());
        assertFalse(mActivity.findViewById(R.id.curve_r).isSelected());
        raiseCurve();
        int all = keep().getPixel(20, 20);
        // On RGB all three channels follow one curve, so the spread stays 0.
        assertTrue(Color.green(all) > 130 && spread(all) == 0);
        tab(CURVES);
        raiseCurve();
        // curve_reset discards the third raise, so the commit must equal the result kept before
        // it.
        click(R.id.curve_reset);
        click(R.id.action_ok);
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Curves", mHistory.getHistoryRecords().get(1).getName());
        assertEquals(all, committed.getPixel(20, 20));
    }

    /** The bitmap that the display draws now. */
    private Bitmap shownBitmap() throws Exception {
        // This is the display's private drawing bitmap, reached by reflection because it has no
        // getter.
        Field field = ZteDisplayView.class.getDeclaredField("mDrawingBitmap");
        field.setAccessible(true);
        return (Bitmap) field.get(mActivity.findViewById(R.id.display));
    }

    @Test
    public void eachCurveDragReplacesThePreviewItShowed() throws Exception {
        open(TestSupport.photo(40, 40, Color.rgb(100, 100, 100)));
        tab(CURVES);
        raiseCurve();
        Bitmap first = shownBitmap();
        raiseCurve();
        // Each new preview recycles the one shown before, and the display still draws a raised
        // centre rather than the recycled bitmap.
        assertTrue(first.isRecycled());
        assertTrue(Color.red(shownCentre()) > 130);
    }

    @Test
    public void curveMarginTouchesMoveTheEndPoints() throws Exception {
        // Each column x holds grey level x, so a pixel's column tells its input level: column 0 is
        // black, column 255 white.
        Bitmap ramp = Bitmap.createBitmap(256, 4, Bitmap.Config.ARGB_8888); // grey, dark at left
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 4; y++) {
                ramp.setPixel(x, y, Color.rgb(x, x, x));
            }
        }
        open(ramp);
        tab(CURVES);
        // inside the half-handle margins, a third and two thirds down, away from the end handles
        View view = mActivity.findViewById(R.id.curve_view);
        float h = view.getHeight();
        // A touch at x 2 acts on the dark end point. A third of the way down lifts it toward two
        // thirds of full level, since y counts downward.
        touch(view, MotionEvent.ACTION_DOWN, 2, h / 3);
        touch(view, MotionEvent.ACTION_UP, 2, h / 3);
        // At the right edge, two thirds down pulls the light end point toward one third.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 2, h * 2 / 3);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() - 2, h * 2 / 3);
        Bitmap shown = keep();
        assertTrue(Color.red(shown.getPixel(0, 1)) > 120); // dark end lifted
        assertTrue(Color.red(shown.getPixel(255, 1)) < 140); // light end lowered
        // Neighbouring columns may differ by at most 2, so the curve between the moved end points
        // has no jumps.
        for (int x = 1; x < 256; x++) {
            assertTrue("at " + x, Math.abs(Color.red(shown.getPixel(x, 1))
                    - Color.red(shown.getPixel(x - 1, 1))) <= 2);
        }
    }
}
