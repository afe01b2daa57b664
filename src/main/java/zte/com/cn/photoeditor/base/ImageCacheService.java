package zte.com.cn.photoeditor.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zte.com.cn.photoeditor.utils.BytesBufferPool;
import zte.com.cn.photoeditor.utils.Log;

/**
 * Stores thumbnail data for a key (a file path) in a file next to it, named key + ".thumb", so
 * deleting the files of the key's folder also removes the thumbnails.
 */
public class ImageCacheService {
    private static final String TAG = "PhotoEdit_ImageCacheService";
    private static final String SUFFIX = ".thumb";

    public ImageCacheService(Context context) {
    }

    private static File getFile(String key) {
        return new File(key + SUFFIX);
    }

    /**
     * A failed write is logged; the key then has no data.
     */
    public synchronized void putImageData(String key, byte[] data) {
        File file = getFile(key);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to write " + file, e);
            file.delete();
        }
    }

    /**
     * Fills buf with the data stored for key; false when there is none.
     */
    public synchronized boolean getImageData(String key, BytesBufferPool.BytesBuffer buf) {
        File file = getFile(key);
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

    public synchronized void clearImageData(String key) {
        getFile(key).delete();
    }
}
