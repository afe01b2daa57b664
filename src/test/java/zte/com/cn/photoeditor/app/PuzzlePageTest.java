/*
 * Exercises the puzzle page, which lays several photos from the test volume into one picture in a
 * mosaic, template or free layout and saves it as a JPEG. Each test writes 200 x 150 JPEGs, starts
 * the page on their URIs through the state manager, sends touch events built at points of the
 * result picture, then saves with OK and checks pixels of the written file. The helpers share
 * mView, set by open, and mDownTime, kept from each ACTION_DOWN through the rest of that gesture.
 * The last test checks the mask tables directly and how the page treats one photo, or a photo that
 * fails to decode.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.ui.PuzzleView;
import zte.com.cn.photoeditor.ui.ZteMaskInfo;

@RunWith(RobolectricTestRunner.class)
public class PuzzlePageTest {
    /**
     * Colour expected where the page's starting texture shows, in the frame and the gaps; TEX000
     * is the one expected after texture 0 is picked.
     */
    private static final int TEX008 = Color.HSVToColor(new float[] {160, 0.4f, 0.85f});
    private static final int TEX000 = Color.HSVToColor(new float[] {0, 0.4f, 0.85f});
    private File mVolume;
    private ActivityBase mActivity;
    private PuzzleView mView;
    private long mDownTime;
    /**
     * The JPEG last found by saved, used afterwards for the scan broadcast and the toast text.
     */
    private File mSaved;

    @Before
    public void setUp() throws Exception {
        mVolume = TestSupport.addStorage();
        // An editor opened on a small black photo; open starts the puzzle page on top of it.
        mActivity = TestSupport.openEditor(TestSupport.photo(40, 30, Color.BLACK));
    }

    /** A 200 x 150 JPEG on the volume, marked at its top-left quarter or at its centre. */
    private String photo(int color, int mark, boolean centre) throws Exception {
        Bitmap bitmap = TestSupport.photo(200, 150, color, centre ? color : mark);
        Paint paint = new Paint();
        paint.setColor(mark);
        new Canvas(bitmap).drawRect(80, 55, centre ? 120 : 80, 95, paint);
        // The name is the count of entries already on the volume, so successive calls in a test
        // write new files.
        File file = TestSupport.writeJpeg(mVolume, mVolume.list().length + ".jpg", bitmap);
        return Uri.fromFile(file).toString();
    }

    private String[] photos(int... colors) throws Exception {
        String[] uris = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            uris[i] = photo(colors[i], colors[i], false);
        }
        return uris;
    }

    /** Starts the page on the photos and waits for its hint toast. */
    private void open(String... uris) {
        Bundle data = new Bundle();
        data.putStringArrayList("transfer_uris", new ArrayList<>(Arrays.asList(uris)));
        // Counts toasts before starting so the wait ends on the page's own hint, not on an older
        // toast.
        int toasts = ShadowToast.shownToastCount();
        mActivity.getStateManager().startState(PuzzlePage.class, data);
        mView = mActivity.findViewById(R.id.puzzle);
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Long press a photo and drag it to swap", ShadowToast.getTextOfLatestToast());
        // Lets layout and the first frames settle before touch points are computed from the view
        // size.
        idle(100);
    }

    /** What the screen shows of the page: the view drawn as a frame would draw it. */
    private Bitmap shown() {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lets time pass on the main thread, and draws the frame that follows. */
    private void idle(long millis) {
        // Advances the main looper's clock so delayed work runs; the tests hold a touch with
        // idle(1000) before moving so the page takes it as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shown();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle(100);
    }

    private GridView pick(int button, int grid, int item) {
        click(button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView gridView = dialog.findViewById(grid);
        // Clicks the item with its position as the id; the dialog must be closed afterwards.
        gridView.performItemClick(gridView.getChildAt(item), item, item);
        idle(100);
        assertFalse(dialog.isShowing());
        return gridView;
    }

    /** Saves through OK and returns the written JPEG once the page has left. */
    private Bitmap save() {
        mActivity.findViewById(R.id.action_ok).performClick();
        TestSupport.waitFor(() -> mActivity.isFinishing());
        return saved();
    }

    private Bitmap saved() {
        // Exactly one file must be in the save folder, named Puzzle_ followed by digits.
        File[] files = new File(mVolume, "zte_editor/save").listFiles();
        assertEquals(1, files.length);
        mSaved = files[0];
        assertTrue(mSaved.getName().matches("Puzzle_\\d+\\.jpg"));
        return BitmapFactory.decodeFile(mSaved.getPath());
    }

    private static void assertColor(Bitmap bitmap, int x, int y, int color) {
        int actual = bitmap.getPixel(x, y);
        // Tolerance 40 allows for JPEG error; the failure message gives the hex colour and the
        // point.
        assertTrue(Integer.toHexString(actual) + " at " + x + "," + y,
                TestSupport.near(actual, color, 40));
    }

    /** A point of the result picture in the view's coordinates. */
    private float[] at(float x, float y) {
        // The result is fitted into the view keeping its aspect, centred, and shifted by the
        // scroll. Example: a view 480 wide showing a 704 wide result, with width the tighter fit,
        // gives ratio 480/704 ≈ 0.68, so result x 352 lands at 0 + 352 × 0.68 ≈ 240, the view's
        // middle.
        float ratio = Math.min(1f * mView.getWidth() / mView.getResultWidth(),
                1f * mView.getHeight() / mView.getResultHeight());
        return new float[] {(mView.getWidth() - mView.getResultWidth() * ratio) / 2 + x * ratio,
                (mView.getHeight() - mView.getResultHeight() * ratio) / 2 + y * ratio
                        - mView.getScrollY()};
    }

    /** View pixels per result unit. */
    private float scale() {
        // The offsets cancel in the difference, leaving the ratio itself.
        return at(1, 0)[0] - at(0, 0)[0];
    }

    private void touch(int action, float[]... points) {
        long now = SystemClock.uptimeMillis();
        // Every event of a gesture carries the down time of its ACTION_DOWN, as MotionEvent
        // expects.
        mDownTime = action == MotionEvent.ACTION_DOWN ? now : mDownTime;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // With two pointers, a down or up is shifted to pointer index 1, so ACTION_POINTER_DOWN
        // and ACTION_POINTER_UP act on the second finger; moves carry no index.
        int pointerAction = points.length > 1 && action != MotionEvent.ACTION_MOVE
                ? action + (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        MotionEvent event = MotionEvent.obtain(mDownTime, now, pointerAction, points.length, props,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        mView.dispatchTouchEvent(event);
        // Runs the work the event posted and draws, so the next step sees the page updated.
        idle(0);
    }

    private static float[] plus(float[] p, float dx, float dy) {
        return new float[] {p[0] + dx, p[1] + dy};
    }

    @Test
    public void opensPhotosInMosaicSwapsAndSavesJpeg() throws Exception {
        // EXIF orientation 6 marks a 90 degree clockwise turn, so this photo is read as 150 wide
        // and 200 tall.
        String rotated = photo(Color.BLUE, Color.YELLOW, false);
        ExifInterface exif = new ExifInterface(Uri.parse(rotated).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        int[] colors = {Color.RED, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.WHITE, Color.GRAY};
        // Six plain photos, then the turned one last, seven in all.
        String[] uris = Arrays.copyOf(photos(colors), 7);
        uris[6] = rotated;
        open(uris);
        // the screen draws the picture in strips 3072 high; the texture runs on across them
        float[] belowStrip = at(8, 3080);
        assertColor(shown(), (int) belowStrip[0], (int) belowStrip[1], TEX008);
        // long press and drag the red photo onto the green one
        touch(MotionEvent.ACTION_DOWN, at(352, 272));
        idle(1000);
        touch(MotionEvent.ACTION_MOVE, at(352, 400));
        touch(MotionEvent.ACTION_UP, at(352, 762));

        Bitmap saved = save();
        // a 640 wide column inside the 32 frame, photos 10 apart, the turned one 853 high
        assertEquals(704, saved.getWidth());
        assertEquals(3857, saved.getHeight());
        for (int i = 0; i < 6; i++) {
            // Centres step by 480 + 10 = 490; positions 0 and 1 expect green and then red because
            // of the swap, and the rest keep their own colours.
            assertColor(saved, 352, 272 + 490 * i, colors[i < 2 ? 1 - i : i]);
        }
        // The turned photo starts at 32 + 6 × 490 = 2972, so y 3398 lies near its centre.
        assertColor(saved, 100, 3398, Color.BLUE);
        // the marked corner turned to the top right
        assertColor(saved, 600, 3080, Color.YELLOW);
        // x 8 lies in the 32 wide frame, and y 517 lies in the 10 gap between the first two
        // photos, from 512 to 522.
        assertColor(saved, 8, 40, TEX008);
        assertColor(saved, 330, 517, TEX008);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mSaved));
        // The last broadcast must ask the media scanner to scan the saved file; filterEquals
        // compares action, data and the other filter fields, not extras.
        assertTrue(sent.get(sent.size() - 1).filterEquals(scan));
        assertEquals("\"" + mSaved.getName() + "\" saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void templateDragPansAndPinchZooms() throws Exception {
        open(photo(Color.RED, Color.YELLOW, true), photo(Color.GREEN, Color.BLUE, true));
        click(R.id.template_btn);
        // two cells 305 x 620 side by side; each shows the middle 74 x 150 of its photo
        float[] red = at(194, 352);
        touch(MotionEvent.ACTION_DOWN, red);
        // Pans 40 result units, converted to view pixels with scale().
        touch(MotionEvent.ACTION_MOVE, plus(red, 40 * scale(), 0));
        touch(MotionEvent.ACTION_UP, plus(red, 40 * scale(), 0));
        float[] green = at(509, 352);
        float[] left = plus(green, -30, 0);
        touch(MotionEvent.ACTION_DOWN, left);
        // The second finger goes down 60 view pixels from the first; the later move spreads them
        // to 90 apart, 90 / 60 = 1.5.
        touch(MotionEvent.ACTION_POINTER_DOWN, left, plus(green, 30, 0));
        touch(MotionEvent.ACTION_MOVE, left, plus(green, 30, 0));
        touch(MotionEvent.ACTION_MOVE, plus(green, -45, 0), plus(green, 45, 0));
        touch(MotionEvent.ACTION_POINTER_UP, plus(green, -45, 0), plus(green, 45, 0));
        touch(MotionEvent.ACTION_UP, plus(green, -45, 0));

        Bitmap saved = save();
        // the red photo follows the finger, its mark moves right; the green one is zoomed 1.5
        assertColor(saved, 72, 352, Color.RED);
        // The centre mark, 40 photo columns or about 165 result units, spans about 111 to 277
        // around 194 and about 151 to 317 after the 40 unit pan, so 310 is yellow and 72 is red.
        assertColor(saved, 310, 352, Color.YELLOW);
        // Around the centre 509, the green photo's mark spans about ±83 and grows to about ±124
        // when zoomed, so 403 is blue and 650 lies past it in green.
        assertColor(saved, 403, 352, Color.BLUE);
        assertColor(saved, 650, 352, Color.GREEN);
        // x 352 falls between the first cell, which ends near 346, and the second, which starts
        // near 356.
        assertColor(saved, 352, 380, TEX008);
    }

    @Test
    public void templateLongPressDragSwapsPhotos() throws Exception {
        open(photos(Color.RED, Color.GREEN, Color.BLUE));
        click(R.id.template_btn);
        // three cells 200 x 620
        touch(MotionEvent.ACTION_DOWN, at(142, 352));
        // Holding a second before moving makes this a long press, which starts a swap instead of a
        // pan.
        idle(1000);
        float[] target = at(562, 352);
        touch(MotionEvent.ACTION_MOVE, target);
        // the dragged photo is drawn centred on the finger: its opposite corners are in place
        Bitmap shown = shown();
        // Half of the 200 × 620 cell in view pixels, less 3 so the probes stay inside the drawn
        // photo.
        float w = 100 * scale() - 3;
        float h = 310 * scale() - 3;
        assertColor(shown, (int) (target[0] - w), (int) (target[1] - h), Color.RED);
        assertColor(shown, (int) (target[0] + w), (int) (target[1] + h), Color.RED);
        touch(MotionEvent.ACTION_UP, target);

        Bitmap saved = save();
        // Red and blue have changed cells; green in the middle is untouched.
        assertColor(saved, 142, 352, Color.BLUE);
        assertColor(saved, 352, 352, Color.GREEN);
        assertColor(saved, 562, 352, Color.RED);
    }

    @Test
    public void freeTapRaisesDragMovesPinchScalesAndTurns() throws Exception {
        open(photos(Color.RED, Color.GREEN, Color.BLUE));
        click(R.id.free_btn);
        // photos 310 x 232 centred at x 142, 352, 562, overlapping; the later ones on top
        float[] red = at(142, 352);
        // A tap without movement raises the red photo, drawn lowest at first, so 250, 352, where
        // red and green overlap, reads red at the end.
        touch(MotionEvent.ACTION_DOWN, red);
        touch(MotionEvent.ACTION_UP, red);
        float[] blue = at(562, 352);
        // 130 result units down puts the blue centre at y 482.
        float[] moved = plus(blue, 0, 130 * scale());
        touch(MotionEvent.ACTION_DOWN, blue);
        touch(MotionEvent.ACTION_MOVE, moved);
        touch(MotionEvent.ACTION_UP, moved);
        float[] first = plus(moved, -30, 0);
        touch(MotionEvent.ACTION_DOWN, first);
        touch(MotionEvent.ACTION_POINTER_DOWN, first, plus(moved, 30, 0));
        touch(MotionEvent.ACTION_MOVE, first, plus(moved, 30, 0));
        for (int step = 1; step <= 2; step++) {
            // the fingers turn to 40 then 80 degrees, 75 then 90 apart
            double r = 30 + 7.5 * step;
            float dx = (float) (r * Math.cos(Math.toRadians(40 * step)));
            float dy = (float) (r * Math.sin(Math.toRadians(40 * step)));
            touch(MotionEvent.ACTION_MOVE, plus(moved, -dx, -dy), plus(moved, dx, dy));
        }
        touch(MotionEvent.ACTION_POINTER_UP, moved, moved);
        touch(MotionEvent.ACTION_UP, moved);

        Bitmap saved = save();
        assertColor(saved, 250, 352, Color.RED);
        assertColor(saved, 352, 352, Color.GREEN);
        assertColor(saved, 562, 482, Color.BLUE);
        // 1.5 times as long and turned upright, the blue photo reaches 215 above its centre
        assertColor(saved, 562, 267, Color.BLUE);
        // y 482 lies below the red and green photos, which are 232 high around 352, and x 360 lies
        // left of the turned blue one, so texture shows there.
        assertColor(saved, 360, 482, TEX008);
    }

    @Test
    public void pickersChangeLayoutTextureAndFrame() throws Exception {
        open(photos(Color.RED, Color.GREEN));
        click(R.id.template_btn);
        GridView masks = pick(R.id.mask_btn, R.id.mask_grid, 1);
        // Five layouts are offered for two photos; ZteMaskInfo holds indices 0 to 4 for each
        // count.
        assertEquals(5, masks.getCount());
        ImageView icon = masks.getChildAt(1).findViewById(R.id.icon);
        assertEquals(R.drawable.mask_2_002, shadowOf(icon.getDrawable()).getCreatedFromResId());
        pick(R.id.texture_btn, R.id.tex_grid, 0);
        pick(R.id.border_btn, R.id.border_grid, 1);

        Bitmap saved = save();
        // the second layout stacks the photos
        assertColor(saved, 352, 194, Color.RED);
        assertColor(saved, 352, 509, Color.GREEN);
        // the second frame's dashed top edge: textured dashes with gaps between them
        int dashes = 0;
        // Scans row 4, inside the top frame, leaving out 40 pixels at each end.
        for (int x = 40; x < saved.getWidth() - 40; x++) {
            dashes += TestSupport.near(saved.getPixel(x, 4), TEX000, 40) ? 1 : 0;
        }
        // More than 40 textured pixels shows that dashes are drawn; fewer than width − 120 shows
        // that gaps lie between them.
        assertTrue(dashes > 40 && dashes < saved.getWidth() - 120);
    }

    @Test
    public void drawsThePhotosWithNoFrameSet() throws Exception {
        open(photos(Color.RED, Color.GREEN));
        // With the borders cleared the page must still draw the photos, so they are checked on the
        // screen rather than in a saved file.
        mView.setPuzzleBorders(null);
        Bitmap shown = shown();
        float[] red = at(352, 272);
        float[] green = at(352, 762);
        assertColor(shown, (int) red[0], (int) red[1], Color.RED);
        assertColor(shown, (int) green[0], (int) green[1], Color.GREEN);
    }

    @Test
    public void masksAndDecodeRules() throws Exception {
        for (int count = 2; count <= 9; count++) {
            for (int index = 0; index < 5; index++) {
                short[] t = ZteMaskInfo.getTemplateMask(count, index);
                short[] f = ZteMaskInfo.getFreeMask(count, index);
                // Two leading values, then four per photo, so a count of 3 gives 14 entries.
                assertEquals(2 + 4 * count, t.length);
                assertEquals(2 + 4 * count, f.length);
                for (int other = 0; other < index; other++) {
                    // No two indices for the same count may give equal masks.
                    assertFalse(Arrays.equals(t, ZteMaskInfo.getTemplateMask(count, other)));
                    assertFalse(Arrays.equals(f, ZteMaskInfo.getFreeMask(count, other)));
                }
                for (int p = 2; p < t.length; p += 4) {
                    // In template masks, entries p and p + 2 are an x and a width that must fit
                    // within the first value, and p + 1 and p + 3 are a y and a height within the
                    // second.
                    assertTrue(t[p] >= 0 && t[p + 2] > 0 && t[p] + t[p + 2] <= t[0]);
                    assertTrue(t[p + 1] >= 0 && t[p + 3] > 0 && t[p + 1] + t[p + 3] <= t[1]);
                    // Free masks only need their second and third values per photo to lie strictly
                    // inside the first two values.
                    assertTrue(f[p + 1] > 0 && f[p + 1] < f[0] && f[p + 2] > 0 && f[p + 2] < f[1]);
                }
            }
        }
        // Counts outside 2 to 9 and indices outside 0 to 4 give null.
        assertNull(ZteMaskInfo.getTemplateMask(1, 0));
        assertNull(ZteMaskInfo.getFreeMask(10, 0));
        assertNull(ZteMaskInfo.getTemplateMask(3, 5));
        assertNull(ZteMaskInfo.getFreeMask(3, -1));

        // one photo gets no layout
        open(photos(Color.RED));
        // One photo leaves the page with no positions and a result width of 0.
        assertNull(mView.getPositions());
        assertEquals(0, mView.getResultWidth());

        // a photo that fails to decode is left out; Back asks, and Save saves the others
        String[] uris = photos(Color.RED, Color.BLACK, Color.GREEN);
        // The URI of a file that was never written, so this photo fails to decode.
        uris[1] = Uri.fromFile(new File(mVolume, "none.jpg")).toString();
        open(uris);
        mActivity.onBackPressed();
        // The negative button of the Back dialog is the one that saves, as the check of the
        // written file below shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // the page leaves, and the one-photo page below it comes back
        TestSupport.waitFor(() -> mActivity.findViewById(R.id.puzzle) != mView);
        Bitmap saved = saved();
        // Two photos remain: 32 + 480 + 10 + 480 + 32 = 1034.
        assertEquals(1034, saved.getHeight());
        assertColor(saved, 352, 272, Color.RED);
        assertColor(saved, 352, 762, Color.GREEN);
    }
}
