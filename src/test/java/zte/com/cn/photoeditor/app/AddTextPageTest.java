/*
 * Drives the editor's text page under Robolectric on a 400 by 300 black photo. Each test types
 * text through the input dialog that the page shows on opening, then moves, turns, frames, colours
 * or fades that text. It then reads back either the view's text bitmap or the photo committed to
 * the history. Touches are hand-built single-pointer events sent straight to the views, and
 * results are judged by pixel colour, found by scanning whole bitmaps. Two tests call the bitmap
 * helpers and bubble parser directly, without going through the page.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.ui.AddTextView;
import zte.com.cn.photoeditor.ui.ColorDisplayView;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.Bubble;
import zte.com.cn.photoeditor.utils.BubbleParser;

@RunWith(RobolectricTestRunner.class)
public class AddTextPageTest {
    /**
     * The colour that the bubble at list position 1 leaves in the committed photo. It is matched
     * within 8 per channel, so blended or anti-aliased bubble pixels still count.
     */
    private static final int BUBBLE_01 = 0xffffff96;
    private ActivityBase mActivity;
    private AddTextView mView;
    /**
     * This is the input dialog the page opens when it starts. Later taps on the photo show this
     * same dialog again, so one reference serves the whole test.
     */
    private Dialog mDialog;

    @Before
    public void setUp() throws Exception {
        TestSupport.addStorage();
        mActivity = TestSupport.openEditor(TestSupport.photo(400, 300, Color.BLACK));
        // Starting the page is what shows the input dialog, which is why the latest dialog is read
        // after the idle below.
        mActivity.getStateManager().startState(AddTextPage.class, null);
        // A condition that is already true still idles the main looper once, so posted layout and
        // dialog work runs before the views are looked up.
        TestSupport.waitFor(() -> true);
        mView = mActivity.findViewById(R.id.addtext_view);
        mDialog = ShadowDialog.getLatestDialog();
    }

    /**
     * Clicking OK is what hands the text to the page. An empty string leaves the dialog open, as
     * emptyTextKeepsDialogAndWarns shows.
     */
    private void type(String text) {
        ((EditText) mDialog.findViewById(R.id.input)).setText(text);
        mDialog.findViewById(R.id.pick_ok).performClick();
        TestSupport.waitFor(() -> true);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0. The view sees one pointer at (x,
        // y) in its own coordinates.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Only one move is sent, so the view has to apply the whole offset in a single step.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    private Bitmap commit() {
        mActivity.findViewById(R.id.action_ok).performClick();
        // Two entries means Origin plus this commit. The helper returns once the history's list
        // reaches that size.
        Bitmap photo = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Text", mActivity.getApp().getHistory().getHistoryRecords().get(1).getName());
        return photo;
    }

    /** The bounds of the pixels that match, empty when none does. */
    private static Rect find(Bitmap b, IntPredicate match) {
        // Rect.union on an empty rect copies the other rect, so the first match sets the bounds
        // and each later match grows them; with no match the rect stays empty. Example: matches at
        // (3,4) and (7,2) give left 3, top 2, right 8, bottom 5.
        Rect r = new Rect();
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (match.test(b.getPixel(x, y))) {
                    r.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return r;
    }

    /**
     * Red must beat both green and blue by more than 60. That picks red text out of the black
     * photo, and it rejects the bubble colour, whose green equals its red.
     */
    private static boolean reddish(int c) {
        return Color.red(c) > Color.green(c) + 60 && Color.red(c) > Color.blue(c) + 60;
    }

    @Test
    public void textIsMovedTurnedAndCommittedAtItsPlace() {
        // The dialog is already up when the page opens, before any tap.
        assertTrue(mDialog.isShowing());
        type("HELLO");
        assertFalse(mDialog.isShowing());
        // The display bounds are where the scaled photo sits inside the view. They are read here
        // to map view points back to photo pixels later.
        RectF db = mView.getDisplayBounds();
        // a tap on the photo asks for the text again
        touch(mView, MotionEvent.ACTION_DOWN, mView.getCenterX(), mView.getCenterY());
        touch(mView, MotionEvent.ACTION_UP, mView.getCenterX(), mView.getCenterY());
        assertTrue(mDialog.isShowing());
        mDialog.findViewById(R.id.pick_cancel).performClick();

        // The drag starts on the text's centre, so it moves the text rather than a handle. The new
        // centre is read back afterwards instead of being assumed.
        drag(mView, mView.getCenterX(), mView.getCenterY(), mView.getCenterX() - 40,
                mView.getCenterY() - 20);
        float cx = mView.getCenterX();
        float cy = mView.getCenterY();
        // Half the on-screen width and height of the text: its bitmap size times the view scale.
        float hw = mView.getTextBitmap().getWidth() * mView.getScale() / 2;
        float hh = mView.getTextBitmap().getHeight() * mView.getScale() / 2;
        // the handle at the right-bottom corner turned a quarter round the centre
        drag(mView, cx + hw, cy + hh, cx - hh, cy + hw);
        // The end point turns the start offset (hw, hh) into (-hh, hw). That is a quarter turn
        // clockwise in screen coordinates, where y grows downward, so 90 degrees is expected
        // within half a degree.
        assertEquals(90, mView.getTextRotation(), 0.5f);

        Bitmap photo = commit();
        // View-to-photo factor: the photo is 400 pixels wide, so if the display bounds are 200
        // wide, each view pixel is 2 photo pixels.
        float back = 400 / db.width();
        Rect red = find(photo, AddTextPageTest::reddish);
        // HELLO is wider than it is tall, so after the quarter turn its red area must be more than
        // twice as tall as it is wide.
        assertTrue(red.height() > 2 * red.width());
        // The view-space centre, shifted to the display's origin and scaled, must land within 6
        // photo pixels of the red area's centre.
        assertEquals((cx - db.left) * back, red.centerX(), 6);
        assertEquals((cy - db.top) * back, red.centerY(), 6);
        // Red strokes lie inside the text bitmap, so once turned, their height cannot exceed the
        // bitmap's on-screen width in photo pixels.
        assertTrue(red.height() <= 2 * hw * back);
    }

    @Test
    public void bubblePickedBeforeTextFramesTheText() {
        HorizontalListView bubbles = mActivity.findViewById(R.id.bubbles);
        // Cancelling the opening dialog means the bubble is chosen before any text exists.
        mDialog.findViewById(R.id.pick_cancel).performClick();
        bubbles.performItemClick(bubbles.getChildAt(1), 1, 1);
        // Picking a bubble while there is no text asks for the text.
        assertTrue(mDialog.isShowing());
        type("Hi");
        Bitmap photo = commit();
        Rect bubble = find(photo, c -> TestSupport.near(c, BUBBLE_01, 8));
        Rect text = find(photo, AddTextPageTest::reddish);
        assertFalse(text.isEmpty());
        // The red text must lie inside the bubble's bounds, and the bubble must be more than 20
        // pixels wider, so it frames the text rather than merely touching it.
        assertTrue(bubble.contains(text));
        assertTrue(bubble.width() > text.width() + 20);
    }

    @Test
    public void bubbleTapsLeaveNoAssetOpen() throws Exception {
        type("Hi");
        HorizontalListView bubbles = mActivity.findViewById(R.id.bubbles);
        int open;
        do { // streams that earlier tests dropped close now, not while this one counts
            // mNumRefs is the asset manager's private reference count, which open asset streams
            // add to. Reflection reads it because it has no public getter.
            open = ReflectionHelpers.getField(mActivity.getAssets(), "mNumRefs");
            System.gc();
            System.runFinalization();
            Thread.sleep(100);
        } while (open != (int) ReflectionHelpers.getField(mActivity.getAssets(), "mNumRefs"));
        bubbles.performItemClick(bubbles.getChildAt(1), 1, 1);
        bubbles.performItemClick(bubbles.getChildAt(2), 2, 2);
        // Two bubble picks, each of which reads an asset, must leave the count where it started.
        assertEquals(open, (int) ReflectionHelpers.getField(mActivity.getAssets(), "mNumRefs"));
    }

    @Test
    public void swatchAndPickerColourTheText() {
        type("Hi");
        View swatches = mActivity.findViewById(R.id.fix_color_selector);
        // the fourth of twelve swatches is yellow
        float x = 6 + (swatches.getWidth() - 12) * 3.5f / 12;
        touch(swatches, MotionEvent.ACTION_DOWN, x, swatches.getHeight() / 2f);
        touch(swatches, MotionEvent.ACTION_UP, x, swatches.getHeight() / 2f);
        // The swatch recolours the existing text at once, so pure yellow must appear in the text
        // bitmap before any commit.
        assertFalse(find(mView.getTextBitmap(), c -> c == 0xffffff00).isEmpty());

        mActivity.findViewById(R.id.custom_color_selector).performClick();
        TestSupport.waitFor(() -> true);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        View ring = picker.getWindow().getDecorView().findViewById(android.R.id.content);
        // The picker's own view is the first child of the dialog's content frame. The ring is
        // touched in that view's coordinates.
        ring = ((android.view.ViewGroup) ring).getChildAt(0);
        // the ring's right side is green
        float rx = ring.getWidth() - 20;
        touch(ring, MotionEvent.ACTION_DOWN, rx, ring.getHeight() / 2f);
        touch(ring, MotionEvent.ACTION_UP, rx, ring.getHeight() / 2f);
        // The picked colour shows up in the page's custom colour view.
        assertEquals(0xff00ff00, ((ColorDisplayView) mActivity.findViewById(R.id.custom_color_view))
                .getColor());
        Bitmap photo = commit();
        assertFalse(find(photo, c -> c == 0xff00ff00).isEmpty());
        // No pixel with red above 100 means the yellow from the swatch did not survive into the
        // committed photo. The black photo contributes no red either.
        assertTrue(find(photo, c -> Color.red(c) > 100).isEmpty());
    }

    @Test
    public void alphaIsGivenToTheShownText() {
        type("Hi");
        // The value reaches the text bitmap's pixels. At least one pixel gets exactly alpha 64 and
        // none keep more, so nothing fully opaque remains.
        mView.setAlpha(64);
        assertFalse(find(mView.getTextBitmap(), c -> Color.alpha(c) == 64).isEmpty());
        assertTrue(find(mView.getTextBitmap(), c -> Color.alpha(c) > 64).isEmpty());
    }

    @Test
    public void emptyTextKeepsDialogAndWarns() {
        // OK with empty text keeps the dialog up instead of placing anything.
        type("");
        assertTrue(mDialog.isShowing());
        // Leaving the dialog with back while no text exists brings up the addtext_alert toast.
        mDialog.onBackPressed();
        TestSupport.waitFor(() -> true);
        assertEquals(mActivity.getString(R.string.addtext_alert), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The colour buttons give the same warning while the page has no text.
        mActivity.findViewById(R.id.custom_color_selector).performClick();
        assertEquals(mActivity.getString(R.string.addtext_alert), ShadowToast.getTextOfLatestToast());

        // an empty OK after text was placed leaves the colour buttons working
        mActivity.findViewById(R.id.text_btn).performClick();
        // The first text_btn reopens the dialog for Hi. The second reopens it for an empty OK that
        // must not clear the text already placed.
        type("Hi");
        mActivity.findViewById(R.id.text_btn).performClick();
        type("");
        mDialog.findViewById(R.id.pick_cancel).performClick();
        ShadowToast.reset();
        // No toast means the page still counts the earlier Hi as its text, and the text bitmap
        // keeps its red.
        mActivity.findViewById(R.id.custom_color_view).performClick();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(find(mView.getTextBitmap(), c -> c == 0xffff0000).isEmpty());
    }

    @Test
    public void textBitmapFitsItsBoundsAndBubbleBox() {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLUE);
        AddTextView.TextPadding padding = new AddTextView.TextPadding();
        // A two-line string is asked to fit 120 by 90. The padding object is read back afterwards
        // for where the text begins.
        Bitmap text = BitmapUtils.createTextBitmap("test", "a long line of text\nand more", 120,
                90, paint, padding);
        assertTrue(text.getWidth() <= 120 && text.getHeight() <= 90);
        // At least one side must come close to its limit, so the text is sized up to fill the box,
        // not merely kept under it.
        assertTrue(text.getWidth() > 100 || text.getHeight() > 80);
        Rect blue = find(text, c -> Color.blue(c) > 0);
        // The first blue pixel sits no nearer the edge than the padding, allowing one pixel for
        // anti-aliasing.
        assertTrue(blue.left >= padding.mPaddingX - 1 && blue.top >= padding.mPaddingY - 1);
        // The font-size variant must settle on the same bitmap size for the same input.
        Bitmap same = BitmapUtils.createTextBitmapWithFontSize("test", "a long line of text\nand more",
                120, 90, paint, padding);
        assertEquals(text.getWidth(), same.getWidth());
        assertEquals(text.getHeight(), same.getHeight());

        Bubble bubble = BubbleParser.parse(mActivity, "bubble/bubble_01.zb");
        Bitmap framed = BitmapUtils.createTextBitmap("test", bubble, "a long line of text", paint,
                padding);
        // A framed text bitmap takes the bubble image's width.
        assertEquals(bubble.mBitmap.getWidth(), framed.getWidth());
        // The bubble's four margins cut out its inner box, which is where the text has to fall.
        Rect box = new Rect(bubble.mLeft, bubble.mTop, framed.getWidth() - bubble.mRight,
                framed.getHeight() - bubble.mBottom);
        // Strong blue with little red picks out the text strokes and skips the bubble's own
        // pixels.
        Rect inBox = find(framed, c -> Color.blue(c) > 200 && Color.red(c) < 50);
        assertFalse(inBox.isEmpty());
        assertTrue(box.contains(inBox));
    }

    @Test
    public void bubbleFileNeedsItsTag() {
        Bubble bubble = BubbleParser.parse(mActivity, "bubble/bubble_03.zb");
        assertNotNull(bubble.mBitmap);
        assertEquals(40, bubble.mLeft);
        assertEquals(60, bubble.mBottom);
        // A border data file is not a bubble, so it parses to null.
        assertNull(BubbleParser.parse(mActivity, "zte_border_files/zte_borders_01.dat"));
    }
}
