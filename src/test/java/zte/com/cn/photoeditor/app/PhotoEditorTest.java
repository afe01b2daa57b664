/*
 * Drives the photo editor activity end to end under Robolectric. Each test opens it on an edit
 * intent with a JPEG written to a test volume, waits for the first history record, then works its
 * menu, history list, save and back buttons. The helpers share mActivity and mHistory, which open
 * sets, so open or openPhoto must run before shown, tap or editToBw. Results are checked through
 * history records, toasts, the written file and the colour drawn at the centre of the display.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.ui.HorizontalListView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    /**
     * Photo colour that the display and history checks compare against through TestSupport.near
     * with a tolerance of 12, since the photo passes through JPEG.
     */
    private static final int ORANGE = Color.rgb(220, 120, 40);
    /**
     * Test storage from TestSupport.addStorage, set again for each test by setUp; photos are
     * written into it and saved JPEGs are looked for in it.
     */
    private File mVolume;
    private PhotoEditor mActivity;
    private History mHistory;

    @Before
    public void setUp() throws Exception {
        mVolume = TestSupport.addStorage();
    }

    /**
     * Builds and fully sets up the activity on an ACTION_EDIT intent, then keeps the app's History
     * so later checks read the records the activity writes.
     */
    private PhotoEditor open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_EDIT, uri);
        mActivity = Robolectric.buildActivity(PhotoEditor.class, intent).setup().get();
        mHistory = mActivity.getApp().getHistory();
        return mActivity;
    }

    /**
     * Waits both for the menu and for exactly one record, the origin, so tests start from a loaded
     * photo with nothing edited yet.
     */
    private void openPhoto() throws Exception {
        File photo = TestSupport.writeJpeg(mVolume, "photo.jpg", TestSupport.photo(80, 60, ORANGE));
        open(Uri.fromFile(photo));
        TestSupport.waitFor(() -> mActivity.findViewById(R.id.menu_container) != null
                && mHistory.getHistoryRecords().size() == 1);
    }

    /** The colour that the default page's display shows at the photo's centre. */
    private int shown() {
        // Draws the display into an off-screen bitmap of its own size and samples the centre of
        // the rectangle the photo occupies, so the sample lands on the photo wherever the display
        // places it.
        ZteDisplayView display = mActivity.findViewById(R.id.display);
        Bitmap screen = Bitmap.createBitmap(display.getWidth(), display.getHeight(),
                Bitmap.Config.ARGB_8888);
        display.draw(new Canvas(screen));
        RectF bounds = display.getDisplayBounds();
        return screen.getPixel((int) bounds.centerX(), (int) bounds.centerY());
    }

    private void tap(int listId, int i) {
        TestSupport.tap(mActivity, listId, i);
    }

    /** Fx's B&W from the menu, committed with OK. */
    private void editToBw() {
        // Menu item 0 opens Fx and Fx item 2 is B&W; OK is pressed only once a prepared bitmap
        // exists, and a commit count of 2 means the origin plus this edit.
        tap(R.id.menu_container, 0);
        tap(R.id.fx_area, 2);
        TestSupport.waitFor(() -> mHistory.getPreparedBitmap() != null);
        mActivity.findViewById(R.id.action_ok).performClick();
        TestSupport.waitForCommit(mActivity, 2);
        TestSupport.waitFor(() -> mActivity.findViewById(R.id.menu_container) != null);
    }

    @Test
    public void openingAPhotoShowsItOnTheDefaultPage() throws Exception {
        openPhoto();
        assertEquals(mActivity.getString(R.string.Origin), mHistory.getHistoryRecords().get(0).getName());
        assertTrue(TestSupport.near(shown(), ORANGE, 12));
        // The default page's menu shows eight items.
        assertEquals(8, ((HorizontalListView) mActivity.findViewById(R.id.menu_container)).getChildCount());
    }

    @Test
    public void aPhotoThatDoesNotDecodeOrNoPhotoToastsAndCloses() throws Exception {
        File bad = new File(mVolume, "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // Bytes that no image decoder accepts, so opening ends in the load_failed toast and
            // the activity finishing.
            out.write("not a photo".getBytes());
        }
        open(Uri.fromFile(bad));
        TestSupport.waitFor(() -> mActivity.isFinishing());
        assertEquals(mActivity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());

        // An edit intent with no data: the activity is already finishing when setup returns, with
        // a different toast.
        mActivity = Robolectric.buildActivity(PhotoEditor.class, new Intent(Intent.ACTION_EDIT))
                .setup().get();
        assertTrue(mActivity.isFinishing());
        assertEquals(mActivity.getString(R.string.failed_load_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEditThenAHistoryTapShowsTheOriginAgain() throws Exception {
        openPhoto();
        editToBw();
        int grey = shown();
        // The ints widen to the double overload of assertEquals, so 12 is the allowed difference
        // between red and blue; near-equal channels mean grey.
        assertEquals(Color.red(grey), Color.blue(grey), 12);
        mActivity.findViewById(R.id.history_btn).performClick();
        TestSupport.waitFor(() -> mActivity.isHistoryShowing());
        ListView list = mActivity.findViewById(R.id.history_list);
        // Two rows: the origin at position 0 and the B&W edit at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(mActivity.getString(R.string.bw), ((History.HistoryFilter) list.getAdapter()
                .getItem(1)).getName());
        // Clicking position 0 moves the current index back to the origin and the display shows
        // orange again.
        list.performItemClick(null, 0, 0);
        assertEquals(0, mHistory.getCurrentHistoryIndex());
        assertTrue(TestSupport.near(shown(), ORANGE, 12));
        // Back closes the history panel here instead of leaving the activity.
        mActivity.onBackPressed();
        assertFalse(mActivity.isHistoryShowing());
    }

    @Test
    public void theDefaultPageWithoutAPhotoLeavesAndKeepsItsMenuOffset() {
        // A bare ActivityBase with the main layout and no photo loaded; the default page is
        // started and destroyed, and the menu offset of 30 set beforehand must still be there.
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        activity.setMenuScrollX(30);
        activity.getStateManager().startState(DefaultPage.class, null);
        activity.getStateManager().destroy();
        assertEquals(30f, activity.getMenuScrollX(), 0f);
    }

    @Test
    public void saveWritesAJpegOfTheCurrentPhoto() throws Exception {
        openPhoto();
        editToBw();
        mActivity.findViewById(R.id.save_btn).performClick();
        TestSupport.waitFor(() -> mActivity.isFinishing());
        // Exactly one file on the volume may start with photo_.
        File[] saved = mVolume.listFiles((dir, name) -> name.startsWith("photo_"));
        assertEquals(1, saved.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getName()));
        Bitmap bitmap = BitmapFactory.decodeFile(saved[0].getPath());
        // Width 80 shows the save keeps the photo's size; the grey centre shows it holds the B&W
        // edit rather than the origin.
        assertEquals(80, bitmap.getWidth());
        int pixel = bitmap.getPixel(40, 30);
        assertEquals(Color.red(pixel), Color.blue(pixel), 12);
    }

    @Test
    public void backWithUnsavedWorkAsksDiscardOrSave() throws Exception {
        openPhoto();
        // Back right after opening, with no edit made, already raises the dialog and keeps the
        // activity open until its positive button is pressed.
        mActivity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(mActivity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> mActivity.isFinishing());
    }
}
