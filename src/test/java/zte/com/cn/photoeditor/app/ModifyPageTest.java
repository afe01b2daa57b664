/*
 * Robolectric tests of the Modify page's Crop, Straighten, Mirror and Rotate tabs, run on a
 * 400x300 green photo with a red mark at its top left. Each test switches tabs, picks ratios from
 * a dialog, clicks buttons and sends single-finger drags. It then commits with OK, checks that the
 * second history record carries the tab's name, and inspects the result's size and the colour near
 * its corners. One test also calls RotateView's static straighten-crop computation directly and
 * checks its geometry.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.ui.CropView;
import zte.com.cn.photoeditor.ui.PhotoRotateView;
import zte.com.cn.photoeditor.ui.RotateView;

@RunWith(RobolectricTestRunner.class)
public class ModifyPageTest {
    // tab positions: Crop, Straighten, Mirror, Rotate
    private static final int STRAIGHTEN = 1;
    private static final int MIRROR = 2;
    private static final int ROTATE = 3;
    /**
     * Editor activity opened on the test photo; every helper finds views and the history through
     * it.
     */
    private ActivityBase mActivity;

    /** A 400x300 green photo with a red top-left quarter, on the Modify page. */
    @Before
    public void setUp() throws Exception {
        TestSupport.addStorage();
        mActivity = TestSupport.openEditor(TestSupport.photo(400, 300, Color.GREEN, Color.RED));
        // The Modify page is started with no argument, so it opens on the Crop tab at position 0.
        mActivity.getStateManager().startState(ModifyPage.class, null);
        TestSupport.waitFor(() -> true);
    }

    private void tab(int position) {
        TestSupport.tap(mActivity, R.id.tab_container, position);
        TestSupport.waitFor(() -> true);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        TestSupport.waitFor(() -> true);
    }

    private void pickRatio(int id) {
        click(R.id.crop_ratio);
        // Clicking the ratio label opens a dialog that holds the ratio options.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private void drag(int viewId, float... xy) {
        View view = mActivity.findViewById(viewId);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is a down, the last an up and the rest are moves; with three pairs
            // that is down, move, up at 0, 40 and 80 ms. A single pair yields only a down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            // Each event is recycled once dispatched, since it came from obtain().
            event.recycle();
        }
        TestSupport.waitFor(() -> true);
    }

    private Bitmap commit(String name) {
        click(R.id.action_ok);
        // The returned bitmap is the committed photo, and history record 1 is the entry the commit
        // added after the first record.
        Bitmap photo = TestSupport.waitForCommit(mActivity, 2);
        assertEquals(name, mActivity.getApp().getHistory().getHistoryRecords().get(1).getName());
        return photo;
    }

    private static void assertSize(int width, int height, Bitmap photo) {
        // One pixel of slack absorbs rounding in the computed size.
        assertTrue(photo.getWidth() + "x" + photo.getHeight(),
                Math.abs(photo.getWidth() - width) <= 1 && Math.abs(photo.getHeight() - height) <= 1);
    }

    private static boolean red(Bitmap photo, int x, int y) {
        // A tolerance of 40 allows for resampling at the mark's edges.
        return TestSupport.near(photo.getPixel(x, y), Color.RED, 40);
    }

    private static boolean green(Bitmap photo, int x, int y) {
        return TestSupport.near(photo.getPixel(x, y), Color.GREEN, 40);
    }

    @Test
    public void cropToSquareCommitsTheMiddle() {
        pickRatio(R.id.ratio_square);
        assertEquals("Ratio: 1:1", ((TextView) mActivity.findViewById(R.id.crop_ratio)).getText()
                .toString());
        Bitmap photo = commit("Crop");
        // A square frame on the 400x300 photo keeps its full height: 300x300.
        assertSize(300, 300, photo);
        // 50 px cut from each side: the mark keeps 50 of its 100 px
        assertTrue(red(photo, 10, 10));
        assertTrue(green(photo, 80, 10));
    }

    @Test
    public void cropFrameEnteredFromOutsideMovesOnlyWithTheFinger() {
        pickRatio(R.id.ratio_square);
        CropView crop = mActivity.findViewById(R.id.crop_view);
        RectF bounds = crop.getDisplayBounds();
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // The drag starts at the frame's centre, and the repeated last point lifts the finger
        // where it stopped.
        drag(R.id.crop_view, cx, cy, cx - 20, cy, cx - 20, cy);
        assertEquals(cx - 20, crop.getCropRect().centerX(), 0.5f);
        // landed above the photo, then slid straight down into the frame
        drag(R.id.crop_view, cx + 20, bounds.top - 20, cx + 20, cy, cx + 20, cy);
        // Entering the frame from outside must not move it, so the centre stays 20 left of the
        // middle.
        assertEquals(cx - 20, crop.getCropRect().centerX(), 0.5f);
    }

    @Test
    public void straightenByDragCropsTheTurnedPhoto() {
        tab(STRAIGHTEN);
        View view = mActivity.findViewById(R.id.rotate_view);
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // The finger turns 10.5 degrees about the view's centre at a radius of 100.
        double a = Math.toRadians(10.5);
        drag(R.id.rotate_view, cx + 100, cy, cx + 100 * (float) Math.cos(a),
                cy + 100 * (float) Math.sin(a), cx + 100 * (float) Math.cos(a),
                cy + 100 * (float) Math.sin(a));
        // Progress 45 is level and 90 is 45 degrees, so the 10.5 degree turn lands on 55.
        assertEquals(55, ((SeekBar) mActivity.findViewById(R.id.straigthen_progress)).getProgress());
        Bitmap photo = commit("Straighten");
        assertSize(326, 244, photo);
        // no empty corner is left, and the mark stays top left
        int w = photo.getWidth() - 1;
        int h = photo.getHeight() - 1;
        assertTrue(red(photo, 0, 0));
        assertTrue(green(photo, w, 0) && green(photo, 0, h) && green(photo, w, h));
    }

    @Test
    public void rotateRightTurnsAndPreviewsTheWholePhoto() {
        tab(ROTATE);
        click(R.id.rotate_right);
        // the preview shrinks the turned photo to fit: white where the clip would show the photo
        View display = mActivity.findViewById(R.id.display);
        Bitmap preview = Bitmap.createBitmap(display.getWidth(), display.getHeight(),
                Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(preview));
        // The pixel at x 55 on the middle row is expected white, outside the shrunk, turned photo.
        assertEquals(Color.WHITE, preview.getPixel(55, display.getHeight() / 2));
        Bitmap photo = commit("Rotate");
        assertSize(225, 300, photo);
        assertTrue(red(photo, 215, 10));
        assertTrue(green(photo, 10, 10) && green(photo, 215, 290));
    }

    @Test
    public void mirrorByButtonAndDragFlipsBothWays() {
        tab(MIRROR);
        click(R.id.horizontal_flip);
        // A downward drag flips the photo vertically, adding to the horizontal flip, so the mark
        // ends at the bottom right.
        drag(R.id.mirror_view, 160, 100, 160, 130, 160, 200, 160, 200);
        Bitmap photo = commit("Mirror");
        assertSize(400, 300, photo);
        assertTrue(red(photo, 390, 290));
        assertTrue(green(photo, 10, 10) && green(photo, 390, 10) && green(photo, 10, 290));
    }

    @Test
    public void ratiosShapeTheFrameAndApplyAndResetWork() {
        CropView crop = mActivity.findViewById(R.id.crop_view);
        RectF bounds = crop.getDisplayBounds();
        int[] ids = {R.id.ratio_origin, R.id.ratio_16_9, R.id.ratio_3_2, R.id.ratio_9_16,
                R.id.ratio_3_4};
        // The original ratio is the photo's 400 / 300, and each ratio's width-to-height is
        // expected within 0.01.
        float[] ratios = {4f / 3f, 16f / 9f, 3f / 2f, 9f / 16f, 3f / 4f};
        for (int i = 0; i < ids.length; i++) {
            pickRatio(ids[i]);
            RectF frame = crop.getCropRect();
            assertEquals(ratios[i], frame.width() / frame.height(), 0.01f);
            // the largest such frame: it spans the photo's width or its height
            assertTrue(bounds.contains(frame));
            assertTrue(frame.width() == bounds.width() || frame.height() == bounds.height());
        }
        PhotoRotateView display = mActivity.findViewById(R.id.display);
        click(R.id.crop_acquire);
        // the 3:4 frame of the full height: 225x300 photo pixels
        assertEquals(300, display.getPhotoBounds().height(), 1);
        assertEquals(225, display.getPhotoBounds().width(), 1);
        click(R.id.crop_reset);
        // Reset restores the full 400-pixel width.
        assertEquals(400, display.getPhotoBounds().width());
        // back from a turn to portrait, the 3:4 frame is rebuilt to the photo's full height
        tab(ROTATE);
        click(R.id.rotate_right);
        tab(0);
        // After a quarter turn, the rebuilt frame spans the display's full height.
        assertEquals(bounds.height(), crop.getCropRect().height(), 0.5f);
        assertTrue(bounds.contains(crop.getCropRect()));
    }

    @Test
    public void straightenKeepsLargestUprightRectWithinLimits() {
        RectF rect = new RectF(0, 0, 400, 300);
        // At angle 0 the crop is the rect itself.
        assertEquals(rect, RotateView.getUntranslatedStraightenCropBounds(rect, 0));
        for (float angle : new float[] {10, -10, 45}) {
            float radians = (float) Math.toRadians(angle);
            RectF crop = RotateView.getUntranslatedStraightenCropBounds(rect, radians);
            // The crop keeps the rect's 4:3 shape and its centre at (200, 150).
            assertEquals(4f / 3f, crop.width() / crop.height(), 0.001f);
            assertEquals(200, crop.centerX(), 0.01f);
            assertEquals(150, crop.centerY(), 0.01f);
            // its corners lie within the turned rect, one of them on its edge
            double c = Math.cos(radians);
            double s = Math.sin(radians);
            double most = 0;
            for (float x : new float[] {crop.left - 200, crop.right - 200}) {
                for (float y : new float[] {crop.top - 150, crop.bottom - 150}) {
                    // Each corner is turned into the rect's frame and divided by the half-width
                    // 200 and half-height 150; a largest value of 1 means every corner is inside
                    // and at least one lies on an edge.
                    double u = Math.abs(x * c + y * s) / 200;
                    double v = Math.abs(-x * s + y * c) / 150;
                    most = Math.max(most, Math.max(u, v));
                }
            }
            assertEquals(1, most, 0.001);
        }
        assertEquals(328.9f, RotateView.getUntranslatedStraightenCropBounds(rect,
                (float) Math.toRadians(10)).width(), 0.1f);
        // a drag past the limit stops at 45 degrees
        tab(STRAIGHTEN);
        View view = mActivity.findViewById(R.id.rotate_view);
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // The drag sweeps half a turn, well past the limit, so the angle stops at 45 degrees and
        // the bar at its end of 90.
        drag(R.id.rotate_view, cx + 100, cy, cx, cy + 100, cx - 100, cy, cx - 100, cy);
        assertEquals(90, ((SeekBar) mActivity.findViewById(R.id.straigthen_progress)).getProgress());
        assertEquals(45, ((PhotoRotateView) mActivity.findViewById(R.id.display)).getAngle(), 0);
        // the angle restarts level on the next visit, and the seek bar with it
        tab(MIRROR);
        tab(STRAIGHTEN);
        // Returning to Straighten resets the bar to 45, the level position.
        assertEquals(45, ((SeekBar) mActivity.findViewById(R.id.straigthen_progress)).getProgress());
    }

    @Test
    public void switchingTabsKeepsEarlierResults() {
        pickRatio(R.id.ratio_square);
        click(R.id.crop_acquire);
        tab(STRAIGHTEN);
        tab(MIRROR);
        click(R.id.horizontal_flip);
        tab(ROTATE);
        click(R.id.rotate_right);
        tab(0);
        // leaving Crop and Mirror again changes nothing more
        tab(MIRROR);
        tab(ROTATE);
        // Moving through Mirror and Rotate again adds no further change, so the commit applies the
        // crop, flip and turn made earlier.
        Bitmap photo = commit("Rotate");
        // square crop, mark flipped to the top right, then turned to the bottom right
        assertSize(300, 300, photo);
        assertTrue(red(photo, 290, 290));
        assertTrue(green(photo, 290, 10) && green(photo, 10, 290) && green(photo, 10, 10));
    }
}
