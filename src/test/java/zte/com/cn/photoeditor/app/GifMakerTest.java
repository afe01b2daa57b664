/*
 * Robolectric tests that drive the GIF maker and its frame manager through clicks and synthetic
 * touches, then decode the written GIF with the JDK's ImageIO reader to check frame order, size,
 * delays and transparency. Each test writes solid-colour PNGs to a storage volume made in setUp
 * and opens the maker with their Uris. It then waits for one indicator per photo, acts, and
 * through saved() reads and deletes the one file under zte_editor/save. The frame manager's answer
 * is either fed back from a real GifAdjustActivity or built by hand in reload(). The last two
 * tests call GifEncoder directly without any activity.
 */
package zte.com.cn.photoeditor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.giflib.GifEncoder;
import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class GifMakerTest {
    /**
     * Volume the photos are written to and the saved GIF is looked for in; the mounted-card test
     * points it at another volume so that saved() searches there.
     */
    private File mVolume;

    @Before
    public void setUp() throws Exception {
        mVolume = TestSupport.addStorage();
    }

    /** Uri strings of square PNG photos (exact colours). */
    private ArrayList<String> photos(int size, int... colors) throws Exception {
        ArrayList<String> uris = new ArrayList<>();
        for (int color : colors) {
            // The name comes from the colour int, so two photos of the same colour on one volume
            // share one file and the later write replaces the earlier.
            File file = new File(mVolume, "p" + color + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 PNG is lossless, so every pixel keeps the exact colour the
                // assertions compare with.
                TestSupport.photo(size, size, color).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            uris.add(Uri.fromFile(file).toString());
        }
        return uris;
    }

    private GifMaker openMaker(ArrayList<String> uris) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifMaker.class);
        // setup() takes the activity through create, start and resume, so the maker starts loading
        // the photos named by the "transfer_uris" extra.
        GifMaker maker = Robolectric.buildActivity(GifMaker.class,
                intent.putStringArrayListExtra("transfer_uris", uris)).setup().get();
        ViewGroup indicators = maker.findViewById(R.id.photo_indicator);
        // One indicator per Uri shows that every photo has been loaded; without this wait the
        // tests would act on an empty maker.
        TestSupport.waitFor(() -> indicators.getChildCount() == uris.size());
        return maker;
    }

    private static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        TestSupport.waitFor(() -> true);
    }

    /** Touches the speed bar where it shows the given progress. */
    private static void seek(SeekBar bar, int progress) {
        // Maps progress onto the track between the paddings; for example width 200, paddings 10,
        // max 9 and progress 2 give 10 + 180 * 2 / 9 = 50. The product is int arithmetic and only
        // the division is float.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft()
                - bar.getPaddingRight()) * progress / (float) bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        // Fails at once if the touch landed on another step, rather than later as a wrong delay in
        // the GIF.
        assertEquals(progress, bar.getProgress());
    }

    /** One event with a pointer per (x, y) pair. */
    private static void touch(View view, int action, float... xy) {
        // Pairs are read in order, so an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The pointer id array has two entries, so at most two (x, y) pairs may be passed; the
        // zeros and ones fill metaState, precisions, device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, new int[] {0, 1}, coords, 0,
                1, 1, 0, 0, 0, 0));
    }

    /** The preview's colour at (x, y) of the 320-unit square. */
    private static int preview(GifMaker maker, int x, int y) {
        // Child 1 of content_view is the preview that is rendered here, while child 0 is the
        // adjust view used by the move-and-scale test.
        View view = ((ViewGroup) maker.findViewById(R.id.content_view)).getChildAt(1);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Both axes scale by the width, so the view is taken as square; with width 640 the point
        // (160, 160) reads pixel (320, 320).
        return bitmap.getPixel(x * view.getWidth() / 320, y * view.getWidth() / 320);
    }

    /**
     * Answers FRAMES with the given frames and draws the view, as the screen may, before each turn
     * of the main thread until the maker shows them.
     */
    private static void reload(GifMaker maker, View view, List<String> uris) throws Exception {
        ViewGroup indicators = maker.findViewById(R.id.photo_indicator);
        // A different child at index 0 after the answer shows that the indicators were rebuilt for
        // the new frames.
        View before = indicators.getChildAt(0);
        click(maker, R.id.frame_btn);
        shadowOf(maker).receiveResult(shadowOf(maker).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putStringArrayListExtra("SORTED_URIS",
                        new ArrayList<>(uris)));
        // One scratch canvas is reused for every draw, since only the drawing pass matters and not
        // its pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The main looper is run one task at a time, with a draw before each, so a draw can fall
        // between two frames arriving. When idle it sleeps 1 ms to let background work post, and
        // it fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; indicators.getChildAt(0) == before;) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            view.draw(canvas);
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
        }
        assertEquals(uris.size(), indicators.getChildCount());
    }

    /** Waits for the maker to close after saving and reads the one GIF it wrote. */
    private Gif saved(GifMaker maker) throws Exception {
        TestSupport.waitFor(maker::isFinishing);
        // Saves go to zte_editor/save on the volume, and exactly one file is expected there.
        File[] files = new File(mVolume, "zte_editor/save").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Gif_\\d+\\.gif"));
        // The latest toast must name the saved file.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(files[0].getName()));
        Gif gif = new Gif(files[0]);
        // Deleting the file keeps the one-file check true when a test saves twice, as the ordering
        // test does.
        files[0].delete();
        return gif;
    }

    @Test
    public void savesPhotosInOrderAtChosenSizeAndSpeed() throws Exception {
        GifMaker maker = openMaker(photos(320, Color.RED, Color.GREEN, Color.BLUE));
        // Size small turns the 320-pixel photos into a 160-pixel GIF, and the speed button shows
        // the seek bar.
        click(maker, R.id.size_btn, R.id.size_small, R.id.speed_btn);
        SeekBar bar = maker.findViewById(R.id.speedSeekBar);
        assertEquals(4, bar.getProgress()); // the default delay 5
        // The progresses seen here fit a delay of (progress + 1) * 10 hundredths of a second: 4
        // gives 50 and 2 gives 30.
        seek(bar, 2);
        click(maker, R.id.save_btn);
        Gif gif = saved(maker);
        assertEquals(160, gif.width);
        // Sampled at the centre of the 160-pixel GIF, one colour per frame in the order given.
        assertArrayEquals(new int[] {Color.RED, Color.GREEN, Color.BLUE}, gif.colors(80, 80));
        assertArrayEquals(new int[] {30, 30, 30}, gif.delays);
        // The first broadcast is a media scan request for the saved .gif.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().getPath().endsWith(".gif"));
    }

    @Test
    public void ordersPlayBackwardsAndPingPong() throws Exception {
        ArrayList<String> uris = photos(320, Color.RED, Color.GREEN, Color.BLUE);
        GifMaker maker = openMaker(uris);
        // orderBA reverses the frames, and the speed bar is opened to be moved and then reset.
        click(maker, R.id.order_btn, R.id.orderBA, R.id.speed_btn);
        SeekBar bar = maker.findViewById(R.id.speedSeekBar);
        seek(bar, 7);
        // Reset returns the bar to progress 4, so the delays come back to 50 despite the earlier
        // seek to 7.
        click(maker, R.id.speedReset, R.id.save_btn);
        assertEquals(4, bar.getProgress());
        Gif gif = saved(maker);
        assertEquals(240, gif.width); // medium unless chosen
        assertArrayEquals(new int[] {Color.BLUE, Color.GREEN, Color.RED}, gif.colors(120, 120));
        assertArrayEquals(new int[] {50, 50, 50}, gif.delays);

        // A→B→A, saved through Back and the quit dialog: the ends are not held twice
        maker = openMaker(uris);
        click(maker, R.id.order_btn, R.id.orderABA);
        maker.onBackPressed(); // closes the order bar
        maker.onBackPressed();
        // The negative button of the quit dialog shown on the second Back saves, and the maker
        // then closes just as with the save button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        assertArrayEquals(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.GREEN},
                saved(maker).colors(120, 120));
    }

    @Test
    public void pingPongPreviewHoldsOnePhotoAndIsLeftForward() throws Exception {
        GifMaker maker = openMaker(photos(320, Color.RED));
        click(maker, R.id.order_btn, R.id.orderABA);
        // A second of looper time lets the ping-pong preview run; with one photo it still shows
        // red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Color.RED, preview(maker, 160, 160));

        // a small first photo over two large ones, left on the way back from the third
        ArrayList<String> uris = photos(160, Color.RED);
        uris.addAll(photos(320, Color.GREEN, Color.BLUE));
        maker = openMaker(uris);
        click(maker, R.id.order_btn, R.id.orderABA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Switching to forward order after 1.5 s of ping-pong must leave the preview on the first
        // photo, whatever photo it had reached.
        click(maker, R.id.orderAB);
        // The 160-pixel first photo covers the top-left quarter of the 320-unit preview, and the
        // rest is transparent (0).
        assertEquals(Color.RED, preview(maker, 80, 80));
        assertEquals(0, preview(maker, 240, 240));
    }

    @Test
    public void moreMovesAndScalesEachPhotoAndKeepsTheRestTransparent() throws Exception {
        GifMaker maker = openMaker(photos(160, Color.RED, Color.GREEN));
        // Size large makes the GIF 320 pixels wide, so each 160-pixel photo starts at half size;
        // More opens the adjust view.
        click(maker, R.id.size_btn, R.id.size_large, R.id.more_btn);
        View adjust = ((ViewGroup) maker.findViewById(R.id.content_view)).getChildAt(0);
        TestSupport.waitFor(() -> adjust.getWidth() > 0);
        float d = 160 * adjust.getWidth() / 320f; // 160 GIF pixels at size large
        // pinch the first photo to twice its size
        touch(adjust, MotionEvent.ACTION_DOWN, 10, 50);
        // The pointer index is shifted into the action bits so the down is reported for the second
        // pointer.
        touch(adjust, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 50, 30, 50);
        touch(adjust, MotionEvent.ACTION_MOVE, 10, 50, 30, 50);
        touch(adjust, MotionEvent.ACTION_MOVE, 10, 50, 50, 50);
        touch(adjust, MotionEvent.ACTION_UP, 10, 50);
        // drag the second photo 160 pixels right and down
        ((ViewGroup) maker.findViewById(R.id.photo_indicator)).getChildAt(1).performClick();
        touch(adjust, MotionEvent.ACTION_DOWN, 20, 20);
        // A first move at the down point comes before the real step, so the drag is measured from
        // the starting position.
        touch(adjust, MotionEvent.ACTION_MOVE, 20, 20);
        touch(adjust, MotionEvent.ACTION_MOVE, 20 + d, 20 + d);
        touch(adjust, MotionEvent.ACTION_UP, 20 + d, 20 + d);
        click(maker, R.id.done_btn, R.id.save_btn);
        Gif gif = saved(maker);
        assertEquals(320, gif.width);
        // The second photo has left the top-left corner, so that spot is transparent in its frame.
        assertArrayEquals(new int[] {Color.RED, 0}, gif.colors(20, 20));
        assertArrayEquals(new int[] {Color.RED, Color.GREEN}, gif.colors(220, 220));
        // Neither photo reaches the top-right corner, so both frames stay transparent there.
        assertArrayEquals(new int[] {0, 0}, gif.colors(300, 20));
    }

    @Test
    public void frameManagerOrderReachesTheGif() throws Exception {
        ArrayList<String> uris = photos(320, Color.RED, Color.GREEN, Color.BLUE);
        GifMaker maker = openMaker(uris);
        click(maker, R.id.frame_btn);
        ShadowActivity.IntentForResult request = shadowOf(maker).getNextStartedActivityForResult();
        // The maker sends the current order to the frame manager under SORTED_URIS.
        assertEquals(uris, request.intent.getStringArrayListExtra("SORTED_URIS"));
        GifAdjustActivity frames = Robolectric.buildActivity(GifAdjustActivity.class,
                request.intent).setup().get();
        ViewGroup grid = frames.findViewById(R.id.adjustlayout);
        TestSupport.waitFor(() -> grid.getChildCount() == 3);
        // long-press blue and drop it on the first cell
        grid.getChildAt(2).performLongClick();
        // The drop is dispatched to the view two levels above the photo view, which receives the
        // drag moves.
        View root = (View) frames.findViewById(R.id.photoview).getParent().getParent();
        // Half a cell's width is used for both coordinates, which is the centre of the first cell
        // when cells are square.
        float cell = grid.getChildAt(0).getWidth() / 2f;
        touch(root, MotionEvent.ACTION_MOVE, cell, cell);
        touch(root, MotionEvent.ACTION_UP, cell, cell);
        // deselect green and red: Done refuses a single frame
        grid.getChildAt(1).performClick();
        grid.getChildAt(2).performClick();
        click(frames, R.id.done_btn);
        // With one frame left selected, Done does not close the frame manager.
        assertFalse(frames.isFinishing());
        // pick yellow
        click(frames, R.id.add_btn);
        Intent pick = shadowOf(frames).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries a new yellow photo's Uri as its data.
        shadowOf(frames).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(photos(320, Color.YELLOW).get(0))));
        TestSupport.waitFor(() -> grid.getChildCount() == 4);
        click(frames, R.id.done_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(frames).getResultCode());

        ViewGroup indicators = maker.findViewById(R.id.photo_indicator);
        View before = indicators.getChildAt(0);
        // The frame manager's result intent is handed back to the maker as the answer to its
        // original request.
        shadowOf(maker).receiveResult(request.intent, Activity.RESULT_OK,
                shadowOf(frames).getResultIntent());
        TestSupport.waitFor(() -> indicators.getChildAt(0) != before);
        click(maker, R.id.save_btn);
        // The deselected frames are dropped: blue, which was moved first, then the added yellow.
        assertArrayEquals(new int[] {Color.BLUE, Color.YELLOW}, saved(maker).colors(120, 120));
    }

    @Test
    public void savesOnTheMountedCardPastAnUnmountedOne() throws Exception {
        GifMaker maker = openMaker(photos(64, Color.RED, Color.GREEN));
        File unmounted = TestSupport.addStorage(true, "unmounted");
        // mVolume now names the mounted volume, which is where saved() looks for the GIF.
        mVolume = TestSupport.addStorage(true, "mounted");
        click(maker, R.id.save_btn);
        assertArrayEquals(new int[] {Color.RED, Color.GREEN}, saved(maker).colors(32, 32));
        // Nothing may be created on the unmounted volume.
        assertFalse(new File(unmounted, "zte_editor").exists());
    }

    @Test
    public void fewerFramesReloadWhileThePreviewOrAdjustViewShowsALaterPhoto() throws Exception {
        // large photos, so that they come back one by one while the views draw
        List<String> uris = photos(1600, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        GifMaker maker = openMaker(new ArrayList<>(uris));
        ViewGroup area = maker.findViewById(R.id.content_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // on the fourth photo
        // Three frames replace four while the preview, idled onto the fourth photo, draws.
        reload(maker, area.getChildAt(1), uris.subList(0, 3));
        click(maker, R.id.more_btn);
        ((ViewGroup) maker.findViewById(R.id.photo_indicator)).getChildAt(2).performClick();
        reload(maker, area.getChildAt(0), uris.subList(0, 2));
    }

    @Test
    public void frameManagerClosedWhileDecodingIgnoresTheLateFrames() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifAdjustActivity.class)
                .putStringArrayListExtra("SORTED_URIS", photos(320, Color.RED, Color.GREEN));
        ActivityController<GifAdjustActivity> frames =
                Robolectric.buildActivity(GifAdjustActivity.class, intent).create();
        ViewGroup grid = frames.get().findViewById(R.id.adjustlayout);
        frames.destroy(); // Back, before the frames are decoded
        // The wait ends once a dialog has been shown and dismissed, which is when late frames
        // would arrive.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        // No cells may be added to the grid of a destroyed activity.
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void failedSaveToastsAndStaysOpen() throws Exception {
        GifMaker maker = openMaker(photos(64, Color.RED, Color.GREEN));
        new File(mVolume, "zte_editor").createNewFile(); // no folder can be made under a file
        click(maker, R.id.save_btn);
        // The save runs asynchronously, so the test waits for its toast before checking the text.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(maker.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(maker.isFinishing());
    }

    @Test
    public void encoderKeepsTransparencyAndModifiesOneDelay() throws Exception {
        File file = new File(mVolume, "t.gif");
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Opaque red, red at alpha 0x80 (128), red at alpha 0x7F (127) and fully transparent
        // pixels, which test the 128 threshold.
        bitmap.setPixels(new int[] {Color.RED, 0x80FF0000, 0x7FFF0000, 0}, 0, 2, 0, 0, 2, 2);
        GifEncoder encoder = new GifEncoder();
        encoder.begin(file.getPath(), 2, 2);
        for (int i = 0; i < 3; i++) {
            // The last argument gives a delay in seconds, and 0.5 becomes 50 hundredths in the
            // file.
            assertTrue(encoder.writeFrame(bitmap, 0, 0, 2, 2, 0.5f));
        }
        encoder.end();
        encoder.end(); // nothing open: no harm
        // Only frame 1 changes to 1.2 seconds, or 120 hundredths; frames 0 and 2 keep 50.
        encoder.modifyDuration(file.getPath(), 1, 1.2f);
        Gif gif = new Gif(file);
        assertArrayEquals(new int[] {50, 120, 50}, gif.delays);
        for (int[] frame : gif.frames) { // alpha below 128 is transparent (0)
            assertArrayEquals(new int[] {Color.RED, Color.RED, 0, 0}, frame);
        }
    }

    @Test
    public void encoderKeepsAFlatAreaAndTheGradientBesideIt() throws Exception {
        int[] argb = new int[120 * 120]; // two thirds white, then a band of 4800 colours
        for (int i = 0; i < argb.length; i++) {
            int x = i % 120, y = i / 120;
            // In the band rows 80 to 119, red runs 0 to 238, green 0 to 234 and blue 255 down to
            // 136, so the 120 x 40 pixels all differ.
            argb[i] = y < 80 ? Color.WHITE : Color.rgb(x * 2, (y - 80) * 6, 255 - x);
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, 120, 120, Bitmap.Config.ARGB_8888);
        File file = new File(mVolume, "flat.gif");
        GifEncoder encoder = new GifEncoder();
        encoder.begin(file.getPath(), 120, 120);
        assertTrue(encoder.writeFrame(bitmap, 0, 0, 120, 120, 0.5f));
        encoder.end();
        int[] frame = new Gif(file).frames[0];
        // The flat white area must stay within 2 of white.
        assertTrue(TestSupport.near(frame[0], Color.WHITE, 2));
        // More than 100 distinct colours show that the gradient was not flattened into a few.
        assertTrue(Arrays.stream(frame).distinct().count() > 100);
        for (int i = 0; i < argb.length; i++) { // every colour used stands near its pixel
            assertTrue("pixel " + i, TestSupport.near(frame[i], argb[i], 24));
        }
    }

    /** The frames (ARGB, 0 where transparent) and delays, as the JDK's GIF decoder reads them. */
    static final class Gif {
        final int width;
        final int[][] frames;
        final int[] delays;

        Gif(File file) throws Exception {
            // Takes the first GIF reader that ImageIO offers.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(file));
            // Passing true lets the reader scan the whole stream to count frames.
            int n = reader.getNumImages(true);
            width = reader.getWidth(0);
            frames = new int[n][];
            delays = new int[n];
            for (int i = 0; i < n; i++) {
                BufferedImage image = reader.read(i);
                // Frames must be square, since one width serves for both axes.
                assertEquals(width, image.getHeight());
                frames[i] = image.getRGB(0, 0, width, width, null, 0, width);
                // Any pixel with alpha 0 becomes 0, so transparency compares equal whatever RGB
                // value it carries.
                frames[i] = Arrays.stream(frames[i]).map(c -> c >>> 24 == 0 ? 0 : c).toArray();
                // The native GIF metadata tree holds the GraphicControlExtension with each frame's
                // delay.
                IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i)
                        .getAsTree("javax_imageio_gif_image_1.0");
                // delayTime is stored in hundredths of a second.
                delays[i] = Integer.parseInt(((IIOMetadataNode) tree
                        .getElementsByTagName("GraphicControlExtension").item(0))
                        .getAttribute("delayTime"));
            }
        }

        /** Each frame's colour at (x, y). */
        int[] colors(int x, int y) {
            // Row-major indexing, y * width + x, matches how getRGB filled each frame.
            return Arrays.stream(frames).mapToInt(f -> f[y * width + x]).toArray();
        }
    }
}
