/*
 * Tests the doodle page on a 400 x 300 black photo. stroke takes photo coordinates and turns them
 * into view coordinates through the display bounds, so the same numbers later index the committed
 * bitmap. Without a colour pick the brush draws red, which the undo, eraser and brush tests rely
 * on. The tests check the undo and redo buttons, the stroke list, the eraser, the brush size menu,
 * the colour swatches, strokes that cross the photo edge, and committed or on-screen pixels.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.ui.DoodleView;

@RunWith(RobolectricTestRunner.class)
public class DoodlePageTest {
    private ActivityBase mActivity;
    private DoodleView mView;

    @Before
    public void setUp() throws Exception {
        TestSupport.addStorage();
        mActivity = TestSupport.openEditor(TestSupport.photo(400, 300, Color.BLACK));
        mActivity.getStateManager().startState(DoodlePage.class, null);
        TestSupport.waitFor(() -> true);
        mView = mActivity.findViewById(R.id.doodle_view);
    }

    /**
     * Static so it can also send touches to the swatch and slider views, not just the doodle view.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger stroke between two photo points. */
    private void stroke(float x0, float y0, float x1, float y1) {
        RectF db = mView.getDisplayBounds();
        // View pixels per photo pixel: the shown width divided by the photo's 400 px width.
        float s = db.width() / 400;
        touch(mView, MotionEvent.ACTION_DOWN, db.left + x0 * s, db.top + y0 * s);
        // Eight moves at eighths of the segment, the last on the end point, followed by an up at
        // that same point.
        for (int i = 1; i <= 8; i++) {
            touch(mView, MotionEvent.ACTION_MOVE, db.left + (x0 + (x1 - x0) * i / 8) * s,
                    db.top + (y0 + (y1 - y0) * i / 8) * s);
        }
        touch(mView, MotionEvent.ACTION_UP, db.left + x1 * s, db.top + y1 * s);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        TestSupport.waitFor(() -> true);
    }

    /**
     * The opened photo is record 0, so the doodle must become record 1.
     */
    private Bitmap commit() {
        click(R.id.action_ok);
        Bitmap photo = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Doodle", mActivity.getApp().getHistory().getHistoryRecords().get(1).getName());
        return photo;
    }

    /**
     * Renders the view into a bitmap of its size, so undo and redo can be checked on screen before
     * any commit.
     */
    private Bitmap shown() {
        Bitmap b = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(b));
        return b;
    }

    /**
     * A loose test, so that edge pixels blended with the black photo still count.
     */
    private static boolean red(int c) {
        return Color.red(c) > 150 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    /** How many pixels of column x are red. */
    private static int redIn(Bitmap b, int x) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            n += red(b.getPixel(x, y)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void redStrokeIsCommittedAlongItsPath() {
        click(R.id.color_selector);
        View swatches = mActivity.findViewById(R.id.fix_color_selector);
        // the second of twelve swatches is pure red
        float x = 6 + (swatches.getWidth() - 12) * 1.5f / 12;
        touch(swatches, MotionEvent.ACTION_DOWN, x, swatches.getHeight() / 2f);
        touch(swatches, MotionEvent.ACTION_UP, x, swatches.getHeight() / 2f);
        // Picking a colour closes the menu.
        assertFalse(mActivity.findViewById(R.id.overwrite_menu).isShown());
        stroke(50, 100, 350, 200);
        Bitmap photo = commit();
        // Points (50 + 30i, 100 + 10i) lie on the line from (50, 100) to (350, 200), whose slope
        // is 1/3.
        for (int i = 1; i < 10; i++) {
            int px = 50 + 30 * i;
            assertEquals(Color.RED, photo.getPixel(px, Math.round(100 + 10 * i)));
        }
        // At x = 200 the line passes y = 150, so 50 px above and below it stays black.
        assertEquals(Color.BLACK, photo.getPixel(200, 100));
        assertEquals(Color.BLACK, photo.getPixel(200, 200));
    }

    @Test
    public void undoAndRedoFollowTheStrokes() {
        View prev = mActivity.findViewById(R.id.prev_doodle);
        View next = mActivity.findViewById(R.id.next_doodle);
        assertFalse(prev.isEnabled());
        assertFalse(next.isEnabled());
        stroke(50, 150, 350, 150);
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());
        // The column through the centre of the shown photo crosses the horizontal stroke at y =
        // 150.
        int column = Math.round(mView.getDisplayBounds().centerX());
        assertTrue(redIn(shown(), column) > 0);
        click(R.id.prev_doodle);
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());
        assertEquals(0, redIn(shown(), column));
        click(R.id.next_doodle);
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());
        assertTrue(redIn(commit(), 200) > 0);
    }

    @Test
    public void newStrokeDropsTheRedoEntries() {
        stroke(50, 50, 350, 50);
        stroke(50, 150, 350, 150);
        // Undo takes back the second stroke; the new stroke then clears redo, so next is off and
        // only strokes one and three remain.
        click(R.id.prev_doodle);
        stroke(50, 250, 350, 250);
        assertFalse(mActivity.findViewById(R.id.next_doodle).isEnabled());
        assertEquals(2, mView.getDoodles().size());
        // With redo cleared, this click must not bring back the y = 150 stroke.
        click(R.id.next_doodle);
        Bitmap photo = commit();
        assertTrue(red(photo.getPixel(200, 50)));
        assertFalse(red(photo.getPixel(200, 150)));
        assertTrue(red(photo.getPixel(200, 250)));
    }

    @Test
    public void eraserRemovesStrokeWhereItPasses() {
        stroke(50, 150, 350, 150);
        click(R.id.eraser);
        // A vertical erase across x = 200 clears that column only, and the stroke stays at x = 100
        // and x = 300.
        stroke(200, 50, 200, 250);
        Bitmap photo = commit();
        assertEquals(0, redIn(photo, 200));
        assertTrue(redIn(photo, 100) > 0);
        assertTrue(redIn(photo, 300) > 0);
    }

    @Test
    public void largerBrushDrawsWiderLine() {
        stroke(50, 100, 150, 100);
        click(R.id.brush_selector);
        View menu = mActivity.findViewById(R.id.overwrite_menu);
        // The brush button opens the menu, and Back closes it.
        assertTrue(menu.isShown());
        // Back closes the menu first and stays on the page
        mActivity.onBackPressed();
        assertFalse(menu.isShown());
        click(R.id.brush_selector);
        View slider = mActivity.findViewById(R.id.brush_size_selector);
        // a tap at the right end picks the largest of the five sizes
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() - 2, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 2, slider.getHeight() / 2f);
        // A second click on the brush button closes the menu again.
        click(R.id.brush_selector);
        assertFalse(menu.isShown());
        stroke(250, 200, 350, 200);
        Bitmap photo = commit();
        // The default brush gives a stroke about 10 px thick at x = 100; the largest gives about
        // 50 px at x = 300, within 2 px.
        assertEquals(10, redIn(photo, 100), 2);
        assertEquals(50, redIn(photo, 300), 2);
    }

    @Test
    public void colourSwatchDrawsBeforeAndAfterItIsLaidOut() {
        View swatch = mActivity.findViewById(R.id.custom_color_view);
        // Width 0 before layout; drawing at that size must still work.
        assertEquals(0, swatch.getWidth());
        swatch.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        click(R.id.color_selector);
        Bitmap b = Bitmap.createBitmap(swatch.getWidth(), swatch.getHeight(),
                Bitmap.Config.ARGB_8888);
        swatch.draw(new Canvas(b));
        // After the colour menu is shown, the swatch is laid out and its centre is this opaque
        // colour.
        assertEquals(0xffc00000, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    @Test
    public void strokesCrossingThePhotoEdgeStayApart() {
        stroke(50, 50, 350, 50);
        // begun outside the photo: starts where it enters, not where the last stroke ended
        stroke(200, -40, 200, 250);
        // lifted outside the photo: the next stroke is a new one
        stroke(100, 250, 100, -40);
        stroke(300, -40, 300, 250);
        // Four strokes: the second and fourth begin outside the photo, and the third ends outside
        // it.
        assertEquals(4, mView.getDoodles().size());
        Bitmap photo = commit();
        // (275, 25) is the midpoint between the first stroke's end (350, 50) and the second's
        // entry (200, 0); no joining line may pass there.
        assertFalse(red(photo.getPixel(275, 27)));
        assertTrue(red(photo.getPixel(200, 150)));
        assertTrue(red(photo.getPixel(300, 150)));
    }
}
