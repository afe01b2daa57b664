package zte.com.cn.photoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.photoeditor.app.GifMaker;
import zte.com.cn.photoeditor.app.PhotoEditor;

/**
 * The start command (see README): opens the app on the photos named by -Dphotos the way a phone
 * would, plays the user's -Dsteps and writes what the screen shows to the PNG -Dout. Like the
 * phone, it starts the app's activities that the one on screen starts, hands their results back,
 * and answers a request for a gallery photo with -Dpick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartEditor {
    private Activity mActivity;
    private ActivityController<? extends Activity> mController;
    // the activities below the one on screen, and the intents with which each started the next
    private final ArrayDeque<ActivityController<? extends Activity>> mCallers = new ArrayDeque<>();
    /**
     * Pushed and popped together with mCallers, so the top intent is always the one the top caller
     * used to start the activity now on screen.
     */
    private final ArrayDeque<Intent> mRequests = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        TestSupport.addStorage();
        // An empty -Dphotos still splits to one empty name, which becomes the URI of the working
        // directory.
        String[] photos = System.getProperty("photos", "").split(",");
        ArrayList<String> uris = new ArrayList<>();
        for (String photo : photos) {
            uris.add(Uri.fromFile(new File(photo).getAbsoluteFile()).toString());
        }
        String mode = System.getProperty("mode", "edit");
        Intent intent;
        if ("gif".equals(mode)) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName("zte.com.cn.photoeditor",
                    GifMaker.class.getName()).putStringArrayListExtra("transfer_uris", uris);
        } else if ("puzzle".equals(mode)) {
            intent = new Intent("zte.com.cn.photoeditor.puzzle").setClassName(
                    "zte.com.cn.photoeditor", PhotoEditor.class.getName())
                    .putStringArrayListExtra("transfer_uris", uris);
        } else {
            // Edit mode opens only the first photo; gif and puzzle modes take the whole list.
            intent = new Intent(Intent.ACTION_EDIT, Uri.parse(uris.get(0))).setClassName(
                    "zte.com.cn.photoeditor", PhotoEditor.class.getName());
        }
        // Puzzle mode differs from edit mode only in the intent's action; both run PhotoEditor.
        Class<? extends Activity> cls = "gif".equals(mode) ? GifMaker.class : PhotoEditor.class;
        launch(cls, intent);
        settle();
        // The trim keeps leading blanks from giving an empty first step; an unset -Dsteps gives
        // one empty step, which the check below skips.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                play(step);
                settle();
                // Runs after settle, so an activity or result that the step's background work asks
                // for has already been recorded.
                follow();
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Finished: " + mActivity.isFinishing());
        if (!mActivity.isFinishing()) { // a finished activity's window is gone
            File out = new File(System.getProperty("out", "photoeditor-screen.png"))
                    .getAbsoluteFile();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality 100 has no effect.
                screen().compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen: " + out);
        }
    }

    /**
     * Starts an activity as the phone does, in one turn of the main thread: what other threads
     * post to it meanwhile waits until its window is shown and laid out.
     */
    private void launch(Class<? extends Activity> cls, Intent intent) {
        synchronized (Looper.getMainLooper().getQueue()) {
            mController = Robolectric.buildActivity(cls, intent).setup();
        }
        mActivity = mController.get();
    }

    /**
     * As the phone: starts the app's activity that the one on screen asked for, answers a gallery
     * pick, or hands a finished activity's result back to the one below it.
     */
    private void follow() throws Exception {
        // Handles one request per step; a second request raised in the same step waits for the
        // next step.
        ShadowActivity.IntentForResult next = shadowOf(mActivity).getNextStartedActivityForResult();
        // Without -Dpick the gallery answers as if the user cancelled.
        if (next != null && Intent.ACTION_PICK.equals(next.intent.getAction())) {
            String pick = System.getProperty("pick");
            Intent photo = pick == null ? null
                    : new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile()));
            shadowOf(mActivity).receiveResult(next.intent,
                    pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, photo);
        } else if (next != null && next.intent.getComponent() != null
                && mActivity.getPackageName().equals(next.intent.getComponent().getPackageName())) {
            // The caller is only stopped, not destroyed, so it keeps its state until the started
            // activity finishes.
            mCallers.push(mController.pause().stop());
            mRequests.push(next.intent);
            launch(Class.forName(next.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), next.intent);
        } else if (mActivity.isFinishing() && !mCallers.isEmpty()) {
            // The result is read before destroy, while the shadow still holds it.
            int code = shadowOf(mActivity).getResultCode();
            Intent result = shadowOf(mActivity).getResultIntent();
            mController.pause().stop().destroy();
            mController = mCallers.pop().restart();
            mActivity = mController.get();
            // The result reaches the caller before resume, the order in which Android calls
            // onActivityResult and onResume.
            shadowOf(mActivity).receiveResult(mRequests.pop(), code, result);
            mController.resume();
        } else {
            // Nothing changed, so no extra settle.
            return;
        }
        settle();
    }

    /**
     * name: click; name#i: tap item or child i; name=text: type; name@x1:y1:x2:y2: drag;
     * name~x1:y1:x2:y2: long press, then drag through the window; back.
     */
    private void play(String step) {
        System.out.println("Step: " + step);
        if ("back".equals(step)) {
            mActivity.onBackPressed();
            return;
        }
        // The view name is the text before the first of #, =, @ or ~, so a name cannot contain
        // those marks.
        String name = step.split("[#=@~]")[0];
        View view = find(name);
        if (step.contains("#")) {
            // i is an adapter position; the child index is i minus the first visible position, so
            // the item must be on screen.
            int i = Integer.parseInt(step.substring(step.indexOf('#') + 1));
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                View child = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(child, i, list.getAdapter().getItemId(i));
            } else {
                ((ViewGroup) view).getChildAt(i).performClick();
            }
        } else if (step.contains("=")) {
            ((TextView) view).setText(step.substring(step.indexOf('=') + 1));
        } else if (step.contains("@") || step.contains("~")) {
            // Expects four numbers x1:y1:x2:y2, given relative to the view; fewer makes the parse
            // below throw.
            String[] p = step.substring(name.length() + 1).split(":");
            // a long press goes through the window, which may hand the drag to another view
            boolean hold = step.contains("~");
            int[] at = new int[2];
            if (hold) {
                // Shifts the points by the view's place in the window so the root view gets them
                // at the same spot; for a plain drag the offset stays 0:0.
                view.getLocationInWindow(at);
                view = view.getRootView();
            }
            float x1 = Float.parseFloat(p[0]) + at[0], y1 = Float.parseFloat(p[1]) + at[1];
            float x2 = Float.parseFloat(p[2]) + at[0], y2 = Float.parseFloat(p[3]) + at[1];
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
            if (hold) {
                // Waits 100 ms past the long-press timeout so the pending long-press callback
                // fires before the first move.
                shadowOf(Looper.getMainLooper()).idleFor(
                        Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            }
            long m = SystemClock.uptimeMillis();
            // Ten moves 20 ms apart, each a tenth of the way: 0:0:100:50 passes 10:5, 20:10 …
            // 100:50, and the up follows 20 ms after the last move.
            for (int k = 1; k <= 10; k++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, m + 20 * k,
                        MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, m + 220, MotionEvent.ACTION_UP, x2, y2, 0));
        } else {
            view.performClick();
        }
    }

    private View find(String name) {
        int id = mActivity.getResources().getIdentifier(name, "id", "zte.com.cn.photoeditor");
        // getIdentifier returns 0 when the app has no such id; the framework's ids are tried next.
        if (id == 0) {
            id = mActivity.getResources().getIdentifier(name, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its view wins over one in the activity with the
        // same id.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = mActivity.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("No view " + name + " on the screen");
        }
        return view;
    }

    /**
     * Lets the main thread and the thread pool finish what the last step started, then draws the
     * window once, as the phone's display does.
     */
    private void settle() throws InterruptedException {
        // 30 rounds of 50 ms give the thread pool about 1.5 s to post its results back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!mActivity.isFinishing()) {
            // Draws once and drops the bitmap, so views that only update while drawing are current
            // for the next step.
            screen();
        }
    }

    /** The window, with a dialog that shows drawn over it at its centre. */
    private Bitmap screen() {
        View decor = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Dims the window with black at alpha 96 of 255 before the dialog is drawn over it.
            canvas.drawARGB(96, 0, 0, 0);
            // Centres the dialog: a 300 px wide dialog in a 360 px wide window starts at x = 30.
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f,
                    (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }
}
