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
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.photoeditor.app.GifMaker;
import zte.com.cn.photoeditor.app.PhotoEditor;

/**
 * The start command (see README): opens the app on the photos named by -Dphotos the way a phone
 * would, plays the user's -Dsteps and writes what the screen shows to the PNG -Dout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartEditor {
    private Activity mActivity;

    @Test
    public void start() throws Exception {
        TestSupport.addStorage();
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
            intent = new Intent(Intent.ACTION_EDIT, Uri.parse(uris.get(0))).setClassName(
                    "zte.com.cn.photoeditor", PhotoEditor.class.getName());
        }
        Class<? extends Activity> cls = "gif".equals(mode) ? GifMaker.class : PhotoEditor.class;
        mActivity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                play(step);
                settle();
            }
        }
        File out = new File(System.getProperty("out", "photoeditor-screen.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Finished: " + mActivity.isFinishing());
        System.out.println("Screen: " + out);
    }

    /** name: click; name#i: tap item i; name=text: type; name@x1:y1:x2:y2: drag; back. */
    private void play(String step) {
        System.out.println("Step: " + step);
        if ("back".equals(step)) {
            mActivity.onBackPressed();
            return;
        }
        String name = step.split("[#=@]")[0];
        View view = find(name);
        if (step.contains("#")) {
            int i = Integer.parseInt(step.substring(step.indexOf('#') + 1));
            AdapterView<?> list = (AdapterView<?>) view;
            View child = list.getChildAt(i - list.getFirstVisiblePosition());
            list.performItemClick(child, i, list.getAdapter().getItemId(i));
        } else if (step.contains("=")) {
            ((TextView) view).setText(step.substring(step.indexOf('=') + 1));
        } else if (step.contains("@")) {
            String[] p = step.substring(step.indexOf('@') + 1).split(":");
            float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]);
            float x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
            for (int k = 1; k <= 10; k++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k,
                        MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k / 10, y1 + (y2 - y1) * k / 10, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2, y2, 0));
        } else {
            view.performClick();
        }
    }

    private View find(String name) {
        int id = mActivity.getResources().getIdentifier(name, "id", "zte.com.cn.photoeditor");
        if (id == 0) {
            id = mActivity.getResources().getIdentifier(name, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = mActivity.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("No view " + name + " on the screen");
        }
        return view;
    }

    /** Lets the main thread and the thread pool finish what the last step started. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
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
            canvas.drawARGB(96, 0, 0, 0);
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f,
                    (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }
}
