package zte.com.cn.photoeditor.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zte.com.cn.photoeditor.utils.BytesBufferPool;
import zte.com.cn.photoeditor.utils.Log;

/**
 * Stores full-size image data for a key (a file path) in the file at that path.
 */
public class EditCacheService {
    private static final String TAG = "PhotoEdit_EditCacheService";

    public EditCacheService(Context context) {
    }

    /**
     * The key is the path itself; subclasses map a key to another file.
     */
    protected File getFile(String key) {
        return new File(key);
    }

    /**
     * A failed write is logged; the key then has no data.
     */
    public synchronized void putImageData(String key, byte[] data) {
        File file = getFile(key);
        try {
            // Closed in finally so the file is released even when the write fails.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to write " + file, e);
            // A half-written file is removed, so getImageData reports no data rather than cut
            // bytes.
            file.delete();
        }
    }

    /**
     * Fills buf with the data stored for key; false when there is none.
     */
    public synchronized boolean getImageData(String key, BytesBufferPool.BytesBuffer buf) {
        File file = getFile(key);
        // isFile is false both for a missing file and for a directory.
        if (!file.isFile()) {
            return false;
        }
        try {
            buf.readFrom(file);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Failed to read " + file, e);
            return false;
        }
    }
}
