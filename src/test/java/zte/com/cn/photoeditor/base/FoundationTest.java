/*
 * Checks the editor's base pieces under Robolectric: the History that records edits, pages built
 * on ActivityState, the ThreadPool, decoding through ImageRequest and the blur helper. setUp opens
 * an editor on a red 40 × 30 photo, so each test starts with one history record, the origin, at
 * index 0. BluePage is the smallest page the tests need: it fills the action bar and content slots
 * and returns a blue bitmap as its result, which OK commits to History under its operation name.
 */
package zte.com.cn.photoeditor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.app.History;
import zte.com.cn.photoeditor.utils.ImageRequest;
import zte.com.cn.photoeditor.utils.ThreadPool;
import zte.com.cn.photoeditor.utils.ZteBitmapUtils;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private File mVolume;
    private ActivityBase mActivity;
    private History mHistory;

    /** A page whose result is a blue photo. */
    public static class BluePage extends ActivityState {
        @Override
        protected void onCreate(android.os.Bundle data, android.os.Bundle storedState) {
            // The action bar layout supplies the OK and Cancel buttons that the tests press.
            setActionBar(R.layout.actionbar_filter);
            setActionBarTitle(R.string.fx);
            setContentView(R.layout.page_default);
        }

        @Override
        protected Bitmap getResultBitmap() {
            return TestSupport.photo(40, 30, Color.BLUE);
        }

        @Override
        protected String getOperationName() {
            // On commit this becomes the name of the history record.
            return "Blue";
        }
    }

    @Before
    public void setUp() throws Exception {
        mVolume = TestSupport.addStorage();
        mActivity = TestSupport.openEditor(TestSupport.photo(40, 30, Color.RED));
        mHistory = mActivity.getApp().getHistory();
    }

    private void addEntry(int color) {
        // The expected count is taken before adding, so the wait ends once this entry is
        // committed.
        int entries = mHistory.getHistoryRecords().size() + 1;
        mHistory.beginAddHistory(TestSupport.photo(40, 30, color));
        // The bitmap goes in first and the name second; the entry is counted only once
        // waitForCommit sees it.
        mHistory.finishAddHistory(mActivity, "Entry");
        TestSupport.waitForCommit(mActivity, entries);
    }

    @Test
    public void historyRecordsOriginAndReturnsIt() {
        assertEquals("Origin", mHistory.getHistoryRecords().get(0).getName());
        assertEquals(0, mHistory.getCurrentHistoryIndex());
        // The cache is dropped before reading, so the origin has to be produced again and must
        // still be red and 40 wide.
        mHistory.releaseCache();
        Bitmap shown = mHistory.getCurrentDisplayedPhoto();
        assertEquals(40, shown.getWidth());
        assertTrue(TestSupport.near(shown.getPixel(20, 15), Color.RED, 8));
    }

    @Test
    public void threadPoolHandsResultToListener() {
        AtomicReference<String> got = new AtomicReference<>();
        // The job runs on a pool thread and its result reaches the listener through the future;
        // the test waits because this happens asynchronously.
        new ThreadPool().submit(jc -> "done", future -> got.set(future.get()));
        TestSupport.waitFor(() -> got.get() != null);
        assertEquals("done", got.get());
    }

    @Test
    public void pageFillsSlotsAndOkCommitsUnderItsName() {
        mActivity.getStateManager().startState(BluePage.class, null);
        // The page's layout is the only child of the content slot, and the menu bar stays empty
        // because the page adds no menu.
        assertEquals(1, ((ViewGroup) mActivity.findViewById(R.id.content)).getChildCount());
        assertEquals(0, ((ViewGroup) mActivity.findViewById(R.id.menu_bar)).getChildCount());
        mActivity.findViewById(R.id.action_ok).performClick();
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Blue", mHistory.getHistoryRecords().get(1).getName());
        assertTrue(TestSupport.near(committed.getPixel(5, 5), Color.BLUE, 8));
        // After OK the activity is finishing.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void cancelLeavesHistoryUnchanged() {
        mActivity.getStateManager().startState(BluePage.class, null);
        mActivity.findViewById(R.id.action_cancel).performClick();
        TestSupport.waitFor(() -> true);
        // Cancel adds no record: only the origin remains.
        assertEquals(1, mHistory.getHistoryRecords().size());
    }

    @Test
    public void undoAndRedoStayWithinTheEntries() {
        addEntry(Color.GREEN);
        assertTrue(mHistory.isUndoAvailable());
        assertFalse(mHistory.isRedoAvailable());
        mHistory.undo();
        assertEquals(0, mHistory.getCurrentHistoryIndex());
        assertTrue(TestSupport.near(mHistory.getCurrentDisplayedPhoto().getPixel(5, 5),
                Color.RED, 8));
        mHistory.redo();
        assertEquals(1, mHistory.getCurrentHistoryIndex());
        // Redo at the last entry leaves the index at 1, so it does not move past the entries.
        mHistory.redo();
        assertEquals(1, mHistory.getCurrentHistoryIndex());
    }

    @Test
    public void thePhotoOpenedAfterTheEditorClosedStartsAtItsOrigin() {
        addEntry(Color.GREEN);
        // After the editor is destroyed, a newly opened photo must not carry the old entries and
        // becomes the only record.
        mActivity.onDestroy();
        mActivity = TestSupport.openEditor(TestSupport.photo(40, 30, Color.BLUE));
        assertEquals(1, mHistory.getHistoryRecords().size());
        assertEquals(0, mHistory.getCurrentHistoryIndex());
        assertFalse(mHistory.isUndoAvailable());
    }

    @Test
    public void decodeAppliesExifRotation() throws Exception {
        File file = TestSupport.writeJpeg(mVolume, "rotated.jpg",
                TestSupport.photo(80, 40, Color.BLUE, Color.RED));
        ExifInterface exif = new ExifInterface(file.getPath());
        // Orientation 6 marks a 90 degree clockwise turn, so decoding must swap 80 × 40 to 40 ×
        // 80.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The argument is a check that answers false every time it is asked.
        Bitmap bitmap = new ImageRequest(mActivity.getApp(), Uri.fromFile(file)).run(() -> false);
        assertEquals(40, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        // the red top-left corner turns to the top-right
        assertTrue(TestSupport.near(bitmap.getPixel(35, 5), Color.RED, 40));
        // A file that does not exist decodes to null.
        assertNull(new ImageRequest(mActivity.getApp(), Uri.fromFile(new File(mVolume, "none")))
                .run(() -> false));
    }

    @Test
    public void blurImageBlursAndKeepsSource() {
        Bitmap src = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        // One white pixel on black, so how far it spreads shows the blur.
        src.setPixel(20, 20, Color.WHITE);
        Bitmap weak = ZteBitmapUtils.createBlurImage(src, 3);
        Bitmap strong = ZteBitmapUtils.createBlurImage(src, 7);
        // The source keeps its white pixel, so the blur result is a separate bitmap.
        assertEquals(Color.WHITE, src.getPixel(20, 20));
        assertTrue(Color.red(weak.getPixel(20, 20)) < 255);
        assertTrue(Color.red(weak.getPixel(21, 20)) > 0);
        // Radius 7 spreads the pixel further, so less of it stays at the centre than with 3.
        assertTrue(Color.red(strong.getPixel(20, 20)) < Color.red(weak.getPixel(20, 20)));
        assertNotNull(strong);
        // Null input gives null.
        assertSame(null, ZteBitmapUtils.createBlurImage(null, 3));
    }
}
