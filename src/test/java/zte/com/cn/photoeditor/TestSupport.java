package zte.com.cn.photoeditor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import zte.com.cn.photoeditor.app.History;
import zte.com.cn.photoeditor.base.ActivityBase;

/**
 * What the tests share: the phone's storage volume, photos made on the spot, and waiting for work
 * that the thread pool hands back to the main thread.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Registers one mounted, non-removable volume on a new temporary folder and returns it. */
    public static File addStorage() throws IOException {
        // Each call adds a volume on a new folder; earlier volumes stay registered.
        return addStorage(false, "mounted");
    }

    /** Registers one volume, a card when removable, in the given state on a new temporary folder. */
    public static File addStorage(boolean removable, String state) throws IOException {
        File dir = Files.createTempDirectory("volume").toFile();
        Context context = RuntimeEnvironment.getApplication();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // A card is named after its temporary folder, so several cards get distinct ids; every
        // internal volume is named "internal".
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(removable ? dir.getName() : "internal",
                dir, removable ? "Card" : "Internal", Process.myUserHandle(), state)
                .setIsRemovable(removable).build());
        return dir;
    }

    /**
     * The editor's activity with the photo as the history's Origin entry, ready for a page to be
     * started on it through its StateManager.
     */
    public static ActivityBase openEditor(Bitmap photo) {
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        History history = activity.getApp().getHistory();
        // The size is read before the add, so the wait below is for exactly this one entry, which
        // is cached on another thread.
        int size = history.getHistoryRecords().size();
        history.beginAddHistory(photo);
        history.finishAddHistory(activity, "Origin");
        waitFor(() -> history.getHistoryRecords().size() == size + 1);
        return activity;
    }

    /** The history's newest photo, once the page's commit has been cached. */
    public static Bitmap waitForCommit(ActivityBase activity, int entries) {
        History history = activity.getApp().getHistory();
        waitFor(() -> history.getHistoryRecords().size() == entries);
        return history.getCurrentDisplayedPhoto();
    }

    /** Taps item i of a list, as a finger on the item would. */
    public static void tap(Activity activity, int listId, int i) {
        AdapterView<?> list = activity.findViewById(listId);
        // Passes i as child index and item id alike, so it holds only while item 0 is the first
        // child.
        list.performItemClick(list.getChildAt(i), i, i);
    }

    /** A photo of one colour with a marked top-left quarter. */
    public static Bitmap photo(int width, int height, int color, int mark) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        // The mark is a quarter of each side: 400 x 300 gives a 100 x 75 corner.
        Bitmap corner = Bitmap.createBitmap(width / 4, height / 4, Bitmap.Config.ARGB_8888);
        corner.eraseColor(mark);
        canvas.drawBitmap(corner, 0, 0, null);
        return bitmap;
    }

    public static Bitmap photo(int width, int height, int color) {
        // The mark has the photo's colour, so the photo is one plain colour.
        return photo(width, height, color, color);
    }

    public static File writeJpeg(File dir, String name, Bitmap bitmap) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so colours read back need near(), not equality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit; the sleep below lets pool threads run between main-looper turns.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more turn runs whatever the work that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when each channel is within tolerance of the expected colour. */
    public static boolean near(int actual, int expected, int tolerance) {
        // Alpha is not compared.
        return Math.abs(Color.red(actual) - Color.red(expected)) <= tolerance
                && Math.abs(Color.green(actual) - Color.green(expected)) <= tolerance
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= tolerance;
    }
}
