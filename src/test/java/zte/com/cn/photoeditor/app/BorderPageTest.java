/*
 * Drives the border page of the editor under Robolectric and checks BorderParser directly. Each
 * page test opens a 240 x 180 grey photo with a blue part and starts BorderPage. It taps an item
 * in the border or bright list, commits, then checks the committed bitmap's size and pixels and
 * the name of the new history record. The parser tests build byte streams with frameFile: a
 * 28-byte text header, four little-endian paddings, then PNG pieces, each with its length in
 * front.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;
import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.utils.BorderParser;

@RunWith(RobolectricTestRunner.class)
public class BorderPageTest {
    /**
     * The base colour of the test photo; pixel checks away from the blue part compare against it.
     */
    private static final int GRAY = Color.rgb(100, 100, 100);
    private ActivityBase mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.addStorage();
        mActivity = TestSupport.openEditor(TestSupport.photo(240, 180, GRAY, Color.BLUE));
        // The page is started only after the editor holds the photo, and every findViewById in the
        // tests looks up this page's views.
        mActivity.getStateManager().startState(BorderPage.class, null);
    }

    private void tap(int listId, int position) {
        TestSupport.tap(mActivity, listId, position);
    }

    /**
     * The opened photo takes history record 0, so the border edit must land at index 1;
     * waitForCommit is given 2 for that count.
     */
    private Bitmap commit() {
        mActivity.findViewById(R.id.action_ok).performClick();
        Bitmap committed = TestSupport.waitForCommit(mActivity, 2);
        assertEquals("Border",
                mActivity.getApp().getHistory().getHistoryRecords().get(1).getName());
        return committed;
    }

    @Test
    public void frameGrowsPhotoByScaledPaddingsAndCommits() {
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tab_border).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.tab_bright).getVisibility());
        assertTrue(mActivity.findViewById(R.id.tab_border_btn).isSelected());
        // Item 0 is the first frame; the display grows before anything is committed.
        tap(R.id.tab_border, 0);
        // 240 / 12 = 20 px of frame for a 32 px padding: scale 0.625, 20 px on each side
        ZteDisplayView display = mActivity.findViewById(R.id.display);
        // 240 + 2 x 20 = 280 wide, and likewise 180 + 40 = 220 high after commit.
        assertEquals(280, display.getPhotoBounds().width());
        Bitmap framed = commit();
        assertEquals(280, framed.getWidth());
        assertEquals(220, framed.getHeight());
        // The frame's own colour, checked near two opposite corners inside the 20 px band.
        int corner = Color.rgb(100, 20, 20);
        assertTrue(TestSupport.near(framed.getPixel(3, 3), corner, 12));
        assertTrue(TestSupport.near(framed.getPixel(276, 216), corner, 12));
        // Framed pixel (25, 25) is photo pixel (5, 5) shifted by the 20 px frame, in the blue
        // part; (200, 150) maps to (180, 130), in the grey part.
        assertTrue(TestSupport.near(framed.getPixel(25, 25), Color.BLUE, 12));
        assertTrue(TestSupport.near(framed.getPixel(200, 150), GRAY, 12));
    }

    @Test
    public void brightOverlayLightensPhotoAndCommits() {
        // Switching tabs hides the border list and shows the bright list.
        mActivity.findViewById(R.id.tab_bright_btn).performClick();
        assertEquals(View.GONE, mActivity.findViewById(R.id.tab_border).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tab_bright).getVisibility());
        tap(R.id.tab_bright, 0);
        Bitmap lit = commit();
        // The overlay keeps the photo's size, unlike a frame.
        assertEquals(240, lit.getWidth());
        // the light spot brightens the middle; the overlay's black rim leaves the corner as it was
        int middle = lit.getPixel(150, 120);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) > 150);
        assertTrue(TestSupport.near(lit.getPixel(238, 178), GRAY, 12));
    }

    /**
     * Writes v low byte first; ByteArrayOutputStream.write keeps only the low 8 bits of its
     * argument, so 300 becomes 0x2C, 0x01, 0, 0.
     */
    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /**
     * The header text is 28 bytes and the four paddings take 16 more, so the pieces start at
     * offset 44. Piece i is 10 + i px wide, which lets a test tell the pieces apart by width.
     */
    private static byte[] frameFile(int pieces) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("ZTE PhotoEditor Single Frame".getBytes());
        for (int padding : new int[] {5, 6, 7, 8}) {
            writeInt(out, padding);
        }
        for (int i = 0; i < pieces; i++) {
            Bitmap piece = Bitmap.createBitmap(10 + i, 4, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            piece.compress(Bitmap.CompressFormat.PNG, 100, png);
            writeInt(out, png.size());
            out.writeBytes(png.toByteArray());
        }
        return out.toByteArray();
    }

    @Test
    public void parserReadsHeaderPaddingsAndNeedsEightPieces() {
        // The parser fills this array with the four paddings in file order.
        int[] paddings = new int[4];
        ArrayList<Bitmap> pieces = BorderParser.SingleBorderParse(
                new ByteArrayInputStream(frameFile(8)), paddings);
        assertArrayEquals(new int[] {5, 6, 7, 8}, paddings);
        assertEquals(8, pieces.size());
        assertEquals(10, pieces.get(0).getWidth());
        assertEquals(17, pieces.get(7).getWidth());
        // A file with only seven pieces gives null, and so does a null stream.
        assertNull(BorderParser.SingleBorderParse(
                new ByteArrayInputStream(frameFile(7)), new int[4]));
        assertNull(BorderParser.SingleBorderParse(null, new int[4]));
    }

    @Test
    public void multiFrameFileByPathTakesEightFrames() throws Exception {
        // the same records after the multi-frame header, which carries no paddings
        byte[] single = frameFile(8);
        // MultiBorderParse is given a path here, so the data must be written to a real file.
        File file = File.createTempFile("border", ".dat");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // This header is also 28 bytes, the trailing space included, so it replaces the
            // single-frame header byte for byte.
            out.write("ZTE PhotoEditor Multi Frame ".getBytes());
            // Skips the 44 bytes of single header and paddings, keeping only the eight
            // length-prefixed PNGs.
            out.write(single, 44, single.length - 44);
        }
        ArrayList<Bitmap> frames = BorderParser.MultiBorderParse(file.getPath());
        assertEquals(8, frames.size());
        assertEquals(17, frames.get(7).getWidth());
        // The stream overload must read the same file to the same eight frames.
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(8, BorderParser.MultiBorderParse(in).size());
        }
    }
}
