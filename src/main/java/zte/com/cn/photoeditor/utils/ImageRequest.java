/*
 * Loads a bitmap from a content URI as a thread-pool job. It opens the URI three times: once as a
 * file descriptor so the EXIF parser can report the rotation, and twice as a stream. The first
 * stream goes to DecodeUtils.requestOptionFromStream to fill the options, and the second to
 * DecodeUtils.requestDecode to produce the bitmap. The decoded bitmap is passed to
 * BitmapUtils.rotateBitmap with that rotation and then to resizeDownBySideLength with 1024. The
 * JobContext is checked for cancellation after decoding and again after resizing, and a cancelled
 * job recycles its bitmap and returns null.
 */
package zte.com.cn.photoeditor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import zte.com.cn.exiflib.ExifParser;
import zte.com.cn.photoeditor.base.Application;

public class ImageRequest implements ThreadPool.Job<Bitmap> {

    private static final String TAG = "PhotoEdit_ImageRequest";
    private Application mApplication;
    private Uri mUri;

    public ImageRequest(Application app, Uri uri) {
        mApplication = app;
        mUri = uri;
    }

    @Override
    public Bitmap run(ThreadPool.JobContext jc) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        ParcelFileDescriptor pfd;
        Bitmap bmp = null;
        try {
            // Read the EXIF rotation first, then decode bounds and the bitmap.
            int orientation = 0;
            // A null descriptor skips the EXIF step and leaves orientation at 0, so the image is
            // decoded without rotation.
            pfd = mApplication.getContentResolver().openFileDescriptor(mUri, "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                ExifParser parser = null;
                try {
                    parser = new ExifParser(fd);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get parser.");
                }
                // A parser that failed to construct counts as no rotation rather than ending the
                // load.
                orientation = (parser != null) ? parser.getRotation() : 0;
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close file descriptor..");
                    e.printStackTrace();
                }
            }
            InputStream inputStream = mApplication.getContentResolver().openInputStream(mUri);
            options = DecodeUtils.requestOptionFromStream("ImageRequest, got options.",
                    inputStream, options, 1024);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Failed to close file stream.");
                }
            }
            // The stream is opened again because requestOptionFromStream read the first one and it
            // was then closed. The options object returned by that call drives this decode.
            inputStream = mApplication.getContentResolver().openInputStream(mUri);
            bmp = DecodeUtils.requestDecode("ImageRequest request decode", jc,
                    inputStream, options, 1024);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("jdoe", "Failed to close stream after decode.");
                }
            }
            if (bmp != null) {
                bmp = BitmapUtils.rotateBitmap("ImageRequest", bmp, orientation, true);
            }
        } catch (FileNotFoundException e1) {
            Log.e(TAG, "Failed to find file.");
        }
        // This check runs even when decoding failed. On this path the result is null whatever was
        // decoded.
        if (jc.isCancelled()) {
            if (bmp != null && !bmp.isRecycled()) {
                BitmapUtils.recycleSilently("ImageRequest release as jc is cancled", bmp);
            }
            bmp = null;
        } else {
            if (bmp == null) {
                Log.w(TAG, "Decode orig failed:" + mUri);
                bmp = null;
            } else {
                bmp = BitmapUtils.resizeDownBySideLength("ImageRequest resizeDown",
                        bmp, 1024, true);
                // Cancellation is checked again after the resize, so a job cancelled during
                // resizing also recycles its bitmap and returns null.
                if (jc.isCancelled()) {
                    if (bmp != null && !bmp.isRecycled()) {
                        Log.e(TAG, "recycled bitmap as user cancel.");
                        BitmapUtils.recycleSilently("ImageRequest, relase as jc is cancled.", bmp);
                    }
                    bmp = null;
                }
            }
        }
        return bmp;
    }
}
