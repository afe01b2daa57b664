/*
 * Tests the decorate page on a 240 x 120 grey photo once the DecorateView has laid out. Stickers
 * are added from the body and article lists and handled with synthesized single-pointer touches in
 * view coordinates. The tests read the Decoration fields directly (centre, scale, rotation,
 * bitmap) to check each gesture. After commit, view points are mapped back to photo pixels through
 * the display scale.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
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
import zte.com.cn.photoeditor.ui.DecorateView;

@RunWith(RobolectricTestRunner.class)
public class DecoratePageTest {
    private static final int GRAY = Color.rgb(100, 100, 100);
    /**
     * Colour at the centre of each sticker bitmap; color() samples that pixel to tell the stickers
     * apart.
     */
    private static final int BODY_1 = Color.rgb(242, 36, 36);
    private static final int BODY_2 = Color.rgb(36, 242, 165);
    private static final int ARTICLE_1 = Color.rgb(36, 242, 87);
    private ActivityBase mActivity;
    private DecorateView mView;
    private RectF mBounds;

    @Before
    public void setUp() throws Exception {
        TestSupport.addStorage();
        mActivity = TestSupport.openEditor(TestSupport.photo(240, 120, GRAY));
        mActivity.getStateManager().startState(DecoratePage.class, null);
        mView = mActivity.findViewById(R.id.decorate_view);
        // The display bounds stay empty until layout; read earlier, the centre and handle
        // positions below would all be wrong.
        TestSupport.waitFor(() -> !mView.getDisplayBounds().isEmpty());
        mBounds = mView.getDisplayBounds();
    }

    private void add(int listId, int position) {
        TestSupport.tap(mActivity, listId, position);
    }

    /**
     * Down time and event time are the same; the event comes from the MotionEvent pool, so it is
     * recycled after dispatch.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A drag is one down, a single move to the end point, and an up there, so each gesture is one
     * step.
     */
    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /**
     * The tests rely on the active sticker sitting at index 0, both after a deletion and after a
     * tap selects another sticker.
     */
    private DecorateView.Decoration active() {
        return mView.getDecorations().get(0);
    }

    /**
     * Half the scaled width in view pixels; the handles are reached at h + 10 from the centre.
     */
    private float half() {
        return active().mWidth * active().mScale / 2;
    }

    private int color(DecorateView.Decoration dec) {
        return dec.mBitmap.getPixel(dec.mWidth / 2, dec.mHeight / 2);
    }

    @Test
    public void stickersAreAddedMovedScaledRotatedDeletedAndCommitted() {
        assertEquals(View.VISIBLE,
                mActivity.findViewById(R.id.tab_body_container).getVisibility());
        // Body item 0 goes in first; the article tab then adds a second sticker on top.
        add(R.id.tab_body_container, 0);
        mActivity.findViewById(R.id.artical_btn).performClick();
        assertEquals(View.GONE, mActivity.findViewById(R.id.tab_body_container).getVisibility());
        add(R.id.tab_article_container, 0);
        float cx = mBounds.centerX();
        float cy = mBounds.centerY();
        // the first sticker is active: its top-right handle deletes it
        float h = half();
        // A single ACTION_DOWN on the handle is enough to delete; no up is sent.
        touch(MotionEvent.ACTION_DOWN, cx + h + 10, cy - h + 10);
        assertEquals(1, mView.getDecorations().size());
        assertEquals(ARTICLE_1, color(active()));

        // Moves the sticker a quarter of the display right and a quarter up, and the tracked
        // centre follows.
        float dx = mBounds.width() / 4;
        float dy = -mBounds.height() / 4;
        drag(cx, cy, cx + dx, cy + dy);
        cx += dx;
        cy += dy;
        // the bottom-right handle: 1.5 times as far from the centre, turned 60 degrees clockwise
        h = half();
        // The handle point (cx + d, cy + d) lies at 45 degrees and d x sqrt(2) from the centre.
        // Dragging it to 1.5 times that distance at 105 = 45 + 60 degrees should give rotation 60
        // and scale x 1.5.
        float d = h + 10;
        double r = 1.5 * d * Math.sqrt(2);
        drag(cx + d, cy + d, cx + (float) (r * Math.cos(Math.toRadians(105))),
                cy + (float) (r * Math.sin(Math.toRadians(105))));
        assertEquals(60f, active().mRotation, 0.5f);
        assertEquals(1.5f * h, half(), 0.5f);

        mActivity.findViewById(R.id.action_ok).performClick();
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Decorate",
                mActivity.getApp().getHistory().getHistoryRecords().get(1).getName());
        // Photo pixels per view pixel: the photo is 240 wide, so it is 240 divided by the shown
        // width.
        float ratio = 240 / mBounds.width();
        int x = Math.round((cx - mBounds.left) * ratio);
        int y = Math.round((cy - mBounds.top) * ratio);
        // The sticker's half width is now 1.5 h, so a point 1.25 h to the left of its centre still
        // falls inside it.
        int reach = Math.round(1.25f * h * ratio);
        assertTrue(TestSupport.near(committed.getPixel(x, y), ARTICLE_1, 12));
        assertTrue(TestSupport.near(committed.getPixel(x - reach, y), ARTICLE_1, 12));
        // The photo centre, which the sticker left when it was dragged, stays grey.
        assertTrue(TestSupport.near(committed.getPixel(120, 60), GRAY, 12));
    }

    @Test
    public void touchesOutsideThePhotoAreIgnoredAndDeleteTakesOnlyTheActive() {
        add(R.id.tab_body_container, 0);
        add(R.id.tab_body_container, 1);
        float cx = mBounds.centerX();
        float cy = mBounds.centerY();
        // a tap where both overlap selects the later one and makes it active
        drag(cx, cy, cx, cy);
        assertEquals(BODY_2, color(active()));
        float h = half();
        // The delete handle removes only the active BODY_2 sticker, and BODY_1 becomes active.
        touch(MotionEvent.ACTION_DOWN, cx + h + 10, cy - h + 10);
        assertEquals(1, mView.getDecorations().size());
        assertEquals(BODY_1, color(active()));
        // a drag that leaves the photo does not move the sticker
        drag(cx, cy, cx, mBounds.bottom + 5);
        // The drag's end point is below the photo, so the centre keeps its old value.
        assertEquals(cx, active().mCenterX, 0.01f);
        assertEquals(cy, active().mCenterY, 0.01f);
    }
}
