package zte.com.cn.photoeditor.base;

import android.content.Context;

import java.io.File;

/**
 * Stores thumbnail data for a key (a file path) in a file next to it, named key + ".thumb", so
 * deleting the files of the key's folder also removes the thumbnails.
 */
public class ImageCacheService extends EditCacheService {
    private static final String SUFFIX = ".thumb";

    public ImageCacheService(Context context) {
        super(context);
    }

    @Override
    protected File getFile(String key) {
        // Key /a/b.jpg is stored at /a/b.jpg.thumb.
        return new File(key + SUFFIX);
    }

    /**
     * Deleting a thumbnail that does not exist does nothing.
     */
    public synchronized void clearImageData(String key) {
        getFile(key).delete();
    }
}
