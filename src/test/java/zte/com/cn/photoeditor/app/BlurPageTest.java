/*
 * Checks the blur page on a 400 by 300 photo of one-pixel black and white stripes. An untouched
 * pixel there is pure black or white, while a blurred one is near mid grey. setUp keeps a copy of
 * the displayed photo and a reference blur of radius 3, and the checks compare the page's prepared
 * bitmap against both. The overlay the view draws is scanned for its two blue lines, and their
 * distances must match where the result turns from sharp to blurred. Gestures are built as raw
 * one- and two-pointer MotionEvents sent to the BlurView.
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

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.filters.ImageFilterBlur;
import zte.com.cn.photoeditor.ui.BlurView;
import zte.com.cn.photoeditor.utils.ZteBitmapUtils;

@RunWith(RobolectricTestRunner.class)
public class BlurPageTest {
    private ActivityBase mActivity;
    private History mHistory;
    private BlurView mBlurView;
    private Bitmap mPhoto;
    private Bitmap mBlur;
    private RectF mBounds;

    @Before
    public void setUp() throws Exception {
        TestSupport.addStorage();
        // 400x300 of one-pixel black and white stripes: sharp pixels are black or white, the
        // blurred copy is grey
        Bitmap stripes = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Parity runs over the index, and rows are 400 wide, an even count. Every row therefore
        // starts black, and each column keeps one colour: even x black, odd x white.
        int[] px = new int[400 * 300];
        for (int i = 0; i < px.length; i++) {
            px[i] = (i % 2 == 0) ? Color.BLACK : Color.WHITE;
        }
        stripes.setPixels(px, 0, 400, 0, 0, 400, 300);
        mActivity = TestSupport.openEditor(stripes);
        mHistory = mActivity.getApp().getHistory();
        // A separate immutable copy of the photo the page works on, kept so sharp pixels can be
        // compared against it.
        mPhoto = mHistory.getCurrentDisplayedPhoto().copy(Bitmap.Config.ARGB_8888, false);
        // The reference blur that blurred pixels must match within 2.
        mBlur = ZteBitmapUtils.createBlurImage(mPhoto, 3);
        mActivity.getStateManager().startState(BlurPage.class, null);
        // The page has a result as soon as its first preview is prepared, so each test starts from
        // that default blur.
        TestSupport.waitFor(() -> mHistory.getPreparedBitmap() != null);
        mBlurView = mActivity.findViewById(R.id.blur_view);
        mBounds = mBlurView.getDisplayBounds();
    }

    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 and up in order, so pointer down and up at index 1 refer to the
            // second finger.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Meta and button state are 0, both precisions 1, and device, edge flags, source and flags
        // all 0.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(View view, int action, float... xy) {
        view.dispatchTouchEvent(event(action, xy));
    }

    /** Two fingers from (a, b) to (c, d), each point given as x, y offsets from the view centre. */
    private void twoFingers(float[] from, float[] to) {
        float cx = mBounds.centerX();
        float cy = mBounds.centerY();
        float[] f = {cx + from[0], cy + from[1], cx + from[2], cy + from[3]};
        float[] t = {cx + to[0], cy + to[1], cx + to[2], cy + to[3]};
        touch(mBlurView, MotionEvent.ACTION_DOWN, f[0], f[1]);
        // Index 1 shifted into the action marks the second finger, so both fingers are down before
        // anything moves.
        touch(mBlurView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), f);
        // A move at the start points gives the view its starting distance and angle before the
        // real move.
        touch(mBlurView, MotionEvent.ACTION_MOVE, f);
        touch(mBlurView, MotionEvent.ACTION_MOVE, t);
        touch(mBlurView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t);
        touch(mBlurView, MotionEvent.ACTION_UP, t[0], t[1]);
    }

    private void slide(SeekBar bar, float fraction) {
        // Fraction of the track between the paddings. For the inner bar, 0.3 is expected to read
        // near 60.
        float x = bar.getPaddingLeft()
                + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /**
     * Photo-pixel distances from the photo point (px, py) along (dx, dy) at which the overlay
     * draws its rings or lines.
     */
    private List<Float> overlayLines(float px, float py, float dx, float dy) {
        Bitmap drawn = Bitmap.createBitmap(mBlurView.getWidth(), mBlurView.getHeight(),
                Bitmap.Config.ARGB_8888);
        mBlurView.draw(new Canvas(drawn));
        // Photo pixels per view pixel: dividing a photo offset by this gives view pixels, and
        // multiplying converts back.
        float ratio = mBlurView.getRatio();
        float vx = mBounds.left + px / ratio;
        float vy = mBounds.top + py / ratio;
        List<Float> lines = new ArrayList<>();
        float start = -1;
        // Steps go a quarter of a view pixel along (dx, dy). The callers pass unit vectors, so s
        // is a distance.
        for (float s = 0; ; s += 0.25f) {
            int x = (int) (vx + s * dx);
            int y = (int) (vy + s * dy);
            boolean in = mBounds.contains(x, y);
            int c = in ? drawn.getPixel(x, y) : 0;
            // Overlay line pixels are fairly opaque, strongly blue and low in red, unlike the
            // black, white and grey photo.
            boolean line = Color.alpha(c) > 60 && Color.blue(c) > 120 && Color.red(c) < 100;
            if (line && start < 0) {
                start = s;
            } else if (!line && start >= 0) {
                // This records a run's midpoint in photo pixels. A run from s 50 to 52 with ratio
                // 2 records 102.
                lines.add((start + s) / 2 * ratio);
                start = -1;
            }
            // Leaving the bounds ends the scan. The outside pixel counts as no line, so a run
            // still open at the edge is closed first.
            if (!in) {
                return lines;
            }
        }
    }

    private void assertSharp(Bitmap out, double x, double y) {
        assertEquals(mPhoto.getPixel((int) x, (int) y), out.getPixel((int) x, (int) y));
    }

    private void assertBlurred(Bitmap out, double x, double y) {
        int expected = mBlur.getPixel((int) x, (int) y);
        assertTrue(TestSupport.near(out.getPixel((int) x, (int) y), expected, 2));
        // The reference itself must be near grey 128, so a pass cannot come from a spot that the
        // blur left black or white.
        assertTrue(Math.abs(Color.red(expected) - 128) < 40);
    }

    /** Checks the result along (dx, dy) from (px, py): sharp inside the first line, blurred past the second. */
    private void assertMatchesOverlay(float px, float py, float dx, float dy, float in, float out) {
        List<Float> lines = overlayLines(px, py, dx, dy);
        // Exactly two lines are expected: the inner radius and the end of the fade.
        assertEquals(2, lines.size());
        assertEquals(in, lines.get(0), 2);
        assertEquals(out, lines.get(1), 2);
        Bitmap result = mHistory.getPreparedBitmap();
        assertSharp(result, px, py);
        // A point 4 photo pixels inside the inner line must still be sharp, and one 4 past the
        // outer line fully blurred.
        assertSharp(result, px + (in - 4) * dx, py + (in - 4) * dy);
        assertBlurred(result, px + (out + 4) * dx, py + (out + 4) * dy);
    }

    @Test
    public void circleBlurOnOpenFollowsDragAndTap() {
        // inner radius half of 200 (half the longer side), the fade a tenth
        assertMatchesOverlay(200, 150, 1, 0, 100, 120);
        // Corner (0, 0) lies 250 from the centre (200, 150), well past the fade.
        assertBlurred(mHistory.getPreparedBitmap(), 0, 0);
        float ratio = mBlurView.getRatio();
        // drag from the centre to photo point (260, 170)
        touch(mBlurView, MotionEvent.ACTION_DOWN, mBounds.centerX(), mBounds.centerY());
        // A photo point maps to a view point as the bounds' origin plus the photo coordinate
        // divided by ratio.
        touch(mBlurView, MotionEvent.ACTION_MOVE, mBounds.left + 260 / ratio, mBounds.top + 170 / ratio);
        touch(mBlurView, MotionEvent.ACTION_UP, mBounds.left + 260 / ratio, mBounds.top + 170 / ratio);
        // Scanning left from the new centre shows the radii unchanged by the drag.
        assertMatchesOverlay(260, 170, -1, 0, 100, 120);
        // (140, 150) is about 122 from (260, 170), just past the 120 fade.
        assertBlurred(mHistory.getPreparedBitmap(), 140, 150);
        // a tap outside the circle puts the centre there
        touch(mBlurView, MotionEvent.ACTION_DOWN, mBounds.left + 120 / ratio, mBounds.top + 130 / ratio);
        touch(mBlurView, MotionEvent.ACTION_UP, mBounds.left + 120 / ratio, mBounds.top + 130 / ratio);
        assertMatchesOverlay(120, 130, 0, 1, 100, 120);
        // (260, 170), the previous centre, is about 146 from (120, 130), so it is now blurred.
        assertBlurred(mHistory.getPreparedBitmap(), 260, 170);
    }

    @Test
    public void seekBarsAndPinchSetTheRadii() {
        SeekBar inner = mActivity.findViewById(R.id.innerSeekbar);
        SeekBar interval = mActivity.findViewById(R.id.intervalSeekbar);
        slide(inner, 0.3f);
        slide(interval, 0.2f);
        int rIn = inner.getProgress();
        int width = interval.getProgress();
        // The bars at 0.3 and 0.2 read about 60 and 40, within 3 to allow for pixel rounding of
        // the touch.
        assertEquals(60, rIn, 3);
        assertEquals(40, width, 3);
        // The outer line sits at the inner radius plus the interval bar's value.
        assertMatchesOverlay(200, 150, 0, -1, rIn, rIn + width);
        // fingers spread to twice their distance: the inner radius doubles, its bar follows
        twoFingers(new float[] {-20, 0, 20, 0}, new float[] {-40, 0, 40, 0});
        // Fingers 40 apart moving to 80 double the inner radius, while the interval keeps its
        // width.
        assertEquals(2 * rIn, inner.getProgress(), 2);
        assertMatchesOverlay(200, 150, 1, 0, 2 * rIn, 2 * rIn + width);
    }

    @Test
    public void linearBlurTurnsWithTwoFingersAndOkCommits() {
        mActivity.findViewById(R.id.rblur_btn).performClick();
        assertTrue(mActivity.findViewById(R.id.rblur_btn).isSelected());
        // a band along the horizontal centre line
        assertMatchesOverlay(10, 150, 0, 1, 100, 120);
        // (390, 60) is 90 from the centre line, inside the band; (390, 20) is 130 away, past the
        // fade.
        assertSharp(mHistory.getPreparedBitmap(), 390, 60);
        assertBlurred(mHistory.getPreparedBitmap(), 390, 20);
        // turned by 30 degrees: along the line sharp, across it as the overlay shows
        float c = (float) Math.cos(Math.PI / 6);
        float s = (float) Math.sin(Math.PI / 6);
        // Both fingers turn 30 degrees about the centre, clockwise on screen because y grows
        // downward.
        twoFingers(new float[] {-40, 0, 40, 0}, new float[] {-40 * c, -40 * s, 40 * c, 40 * s});
        // These points lie 150 along the turned line on either side of the centre, each scanned
        // across the line in opposite directions.
        assertMatchesOverlay(200 - 150 * c, 150 - 150 * s, -s, c, 100, 120);
        assertMatchesOverlay(200 + 150 * c, 150 + 150 * s, s, -c, 100, 120);
        // Copied before OK so that the committed output can be compared with what was prepared.
        Bitmap result = mHistory.getPreparedBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // Each corner is about 229 from the turned line. For (399, 0): 199 * 0.5 + 150 * 0.866 ≈
        // 229.
        assertBlurred(result, 399, 0);
        assertBlurred(result, 0, 299);
        mActivity.findViewById(R.id.action_ok).performClick();
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Blur", mHistory.getHistoryRecords().get(1).getName());
        assertEquals(result.getPixel(200, 150), committed.getPixel(200, 150));
        assertEquals(result.getPixel(0, 299), committed.getPixel(0, 299));
    }

    @Test
    public void radiiAreOrderedAndMixedBetween() {
        // 41 by 41, so distances 0 to 40 along the first row and first column fit.
        Bitmap black = Bitmap.createBitmap(41, 41, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Bitmap white = Bitmap.createBitmap(41, 41, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        Bitmap circle = black.copy(Bitmap.Config.ARGB_8888, true);
        // White stands for the blurred image and black for the sharp one. The radii are passed
        // larger first, 30 then 10.
        ImageFilterBlur.applyCircleBlur(circle, white, 0, 0, 30, 10);
        // the line y = x: the distance is |y - x|, the radii being vertical ones
        Bitmap rect = black.copy(Bitmap.Config.ARGB_8888, true);
        ImageFilterBlur.applyRectBlur(rect, white, 0, 30, 10, 1);
        // Pairs of distance and expected red. 5 is inside the inner radius and stays black; 20 is
        // halfway from 10 to 30 and mixes to 128; 35 is past 30 and is white.
        int[][] expected = {{5, 0}, {20, 128}, {35, 255}};
        for (int[] e : expected) {
            assertEquals(e[1], Color.red(circle.getPixel(e[0], 0)), 1);
            assertEquals(e[1], Color.red(rect.getPixel(0, e[0])), 1);
        }
    }
}
