/*
 * Saves the edited bitmap to a destination file chosen beforehand, often with getNewFile. The work
 * runs through AsyncTask: doInBackground compresses the bitmap on a worker thread, and its Uri, or
 * null, is handed to onPostExecute, which passes it to the callback on the main thread. One task
 * instance holds one destination and one callback.
 */
package zte.com.cn.photoeditor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Storage;

/**
 * Writes the edited photo as a JPEG copy off the main thread and reports the saved file's Uri, or
 * null, on the main thread.
 */
public class SaveCopyTask extends AsyncTask<Bitmap, Void, Uri> {
    private static final String TAG = "PhotoEdit_SaveCopyTask";
    /**
     * JPEG quality on Bitmap.compress's 0..100 scale.
     */
    private static final int QUALITY = 95;

    public interface Callback {
        void onComplete(Uri result);
    }

    private final File mDestination;
    private final Callback mCallback;

    public SaveCopyTask(Context context, Uri source, File dst, Callback callback) {
        mDestination = dst;
        mCallback = callback;
    }

    /**
     * A new file beside a file source, named after it with the time; any other source saves in
     * <storage>/zte_editor/save.
     */
    public static File getNewFile(Context context, Uri source) {
        // Name used when the source is not a file Uri, giving for example IMG_<millis>.jpg.
        String name = "IMG";
        File dir = null;
        if (source != null && "file".equals(source.getScheme())) {
            File file = new File(source.getPath());
            dir = file.getParentFile();
            name = file.getName();
            int dot = name.lastIndexOf('.');
            // A dot at index 0 is kept, so a name such as ".hidden" stays whole rather than
            // becoming empty.
            if (dot > 0) {
                name = name.substring(0, dot);
            }
        }
        // Falls back to the app's save folder when there is no parent folder or it cannot be
        // written to.
        if (dir == null || !dir.canWrite()) {
            dir = new File(Storage.getStoragePath(context) + "/zte_editor/save");
            dir.mkdirs();
        }
        // The millisecond time keeps repeated saves apart: photo.jpg becomes photo_<millis>.jpg in
        // the same folder.
        return new File(dir, name + "_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected Uri doInBackground(Bitmap... params) {
        Bitmap bitmap = params[0];
        // A missing or recycled bitmap cannot be compressed, so the task reports null without
        // creating the file.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // try-with-resources closes the stream on success and on failure alike.
        try (FileOutputStream out = new FileOutputStream(mDestination)) {
            // compress returning false also ends in null; the file may then be left behind.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                return Uri.fromFile(mDestination);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to save " + mDestination, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Uri result) {
        mCallback.onComplete(result);
    }
}
