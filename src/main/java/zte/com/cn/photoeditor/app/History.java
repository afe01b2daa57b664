/*
 * Keeps a linear undo/redo list of edited images. Each entry is stored as a compressed full-size
 * copy (longer side at most 960) in one cache service and a 160 thumbnail in another, both under
 * the same timestamped path. An edit first sets the working bitmap mCurrentBitmap, through
 * beginAddHistory or through prepare and addPrepareToHistory. Then finishAddHistory (on the thread
 * pool) or cacheToHistory compresses that bitmap and appends an entry through addHistory. undo,
 * redo and switchTo move mCurrentIndex and re-decode the working bitmap from the full-size cache,
 * while requestThumb decodes thumbnails on the pool. The synchronized methods and CacheRequest
 * share this object's monitor.
 */
package zte.com.cn.photoeditor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import zte.com.cn.photoeditor.base.ActivityBase;
import zte.com.cn.photoeditor.base.EditCacheService;
import zte.com.cn.photoeditor.base.FutureListener;
import zte.com.cn.photoeditor.base.ImageCacheService;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.BytesBufferPool;
import zte.com.cn.photoeditor.utils.DecodeUtils;
import zte.com.cn.photoeditor.utils.Log;
import zte.com.cn.photoeditor.utils.Storage;
import zte.com.cn.photoeditor.utils.ThreadPool;

public class History {
    private final static String TAG = "PhotoEdit_History";
    /**
     * Stays null when neither storage check succeeds; clearCache then returns at once.
     */
    private String mPathPrefix = null;
    private ImageCacheService mCacheService;
    private EditCacheService mFullImageService;
    /**
     * Entries in the order they were added; a new entry always goes to the end after the redo tail
     * is cut off.
     */
    private Vector<HistoryFilter> mHistory;
    /**
     * -1 while the list is empty; otherwise the entry whose image is the working bitmap, so
     * isUndoAvailable and isRedoAvailable compare it with 0 and size() - 1.
     */
    private int mCurrentIndex = -1;
    private HistoryChangeListener mListener;
    private static final int THUMB_SIZE = 160;
    private static final int FULL_SIZE = 960;
    /**
     * Buffers for reading thumbnail data in ThumbRequest; each job returns its buffer in a finally
     * block.
     */
    BytesBufferPool mBufferPool;
    private BytesBufferPool mFullBufferPool;
    /**
     * Working image owned by this class: every method that replaces it recycles the old one first,
     * so callers must not keep using a bitmap after it is replaced.
     */
    private Bitmap mCurrentBitmap;
    /**
     * Candidate result held until addPrepareToHistory copies it or releasePrepare drops it.
     */
    private Bitmap mPrepareBitmap;

    /**
     * One history step: a display name and the path used as the key for both its full-size and
     * thumbnail data.
     */
    public class HistoryFilter {
        private String mName;
        private String mUri;

        public HistoryFilter(String name, String uri) {
            mName = name;
            mUri = uri;
        }

        public String getName() {
            return mName;
        }

        public String getUri() {
            return mUri;
        }
    }

    public interface HistoryChangeListener {
        public void onHistoryChange();
    }

    /**
     * Prefers the internal volume and falls back to mounted external storage. The directory is
     * created when missing, and the result of mkdirs is not checked.
     */
    public History(Context context) {
        if (Storage.isInternalVolumeSupported(context)) {
            mPathPrefix = Storage.getInternalStoragePath(context) + "/zte_editor/cache";
        } else if (Storage.isExternalStorageMounted(context)) {
            mPathPrefix = Storage.getExternalStoragePath(context) + "/zte_editor/cache";
        }
        if (mPathPrefix != null) {
            File path = new File(mPathPrefix);
            if (!path.exists() || !path.isDirectory()) {
                path.mkdirs();
            }
        }
        mHistory = new Vector<HistoryFilter>();
        mCacheService = new ImageCacheService(context);
        mBufferPool = new BytesBufferPool(12, THUMB_SIZE);
        mFullImageService = new EditCacheService(context);
        mFullBufferPool = new BytesBufferPool(1, FULL_SIZE);
    }

    public String getCachePath() {
        return mPathPrefix;
    }

    /**
     * Linear search that stops at the first entry with an equal uri. An unknown uri changes
     * nothing, and choosing the current entry again skips the re-decode.
     */
    public synchronized void switchTo(String uri) {
        int index = 0;
        for (HistoryFilter filter : mHistory) {
            if (!filter.getUri().equals(uri)) {
                index++;
                continue;
            } else {
                if (mCurrentIndex != index) {
                    mCurrentIndex = index;
                    updateCurrentPhoto();
                }
                return;
            }
        }
    }

    public synchronized void redo() {
        if (isRedoAvailable()) {
            mCurrentIndex++;
            updateCurrentPhoto();
        }
    }

    public synchronized void undo() {
        if (isUndoAvailable()) {
            mCurrentIndex--;
            updateCurrentPhoto();
        }
    }

    /**
     * Not synchronized. On an empty list it compares -1 with -1 and gives false.
     */
    public boolean isRedoAvailable() {
        return (mCurrentIndex < mHistory.size() - 1);
    }

    /**
     * Only sets the working bitmap, scaled so its longer side is at most FULL_SIZE; no entry
     * exists until finishAddHistory or cacheToHistory runs.
     */
    public synchronized void beginAddHistory(Bitmap origin) {
        if (mCurrentBitmap != null) {
            if (!mCurrentBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("History beginAddHistory", mCurrentBitmap);
            }
            mCurrentBitmap = null;
        }
        mCurrentBitmap = BitmapUtils.resizeDownBySideLength("History resizeDown", origin, FULL_SIZE,
                true);
    }

    /**
     * Returns at once: the key is the current time in milliseconds, and the entry appears only
     * when the submitted CacheRequest finishes, so the listener is called on a pool thread.
     */
    public void finishAddHistory(ActivityBase act, String name) {
        String cacheUri = getCachePath() + "/" + System.currentTimeMillis() + ".png";
        act.getApp().getThreadPool().submit(new CacheRequest(name, cacheUri));
    }

    /**
     * Runs on the thread pool and reads mCurrentBitmap when it runs, not when it was submitted, so
     * replacing that bitmap before the job starts changes what gets cached. While it runs it holds
     * the history's lock, so the bitmap, the entries and the index change only after it.
     */
    public class CacheRequest implements ThreadPool.Job<String> {
        private String mName;
        private String mPath;

        public CacheRequest(String name, String path) {
            mName = name;
            mPath = path;
        }

        public String run(ThreadPool.JobContext jc) {
            synchronized (History.this) {
                try {
                    long start = System.currentTimeMillis();
                    // Full-size data at quality 90 goes to the edit cache, keyed by mPath.
                    byte[] datas = BitmapUtils.compressToBytes(mCurrentBitmap, 90);
                    mFullImageService.putImageData(mPath, datas);
                    long end = System.currentTimeMillis();
                    Log.e(TAG, "Cache origin used:" + (end - start));
                    // The thumbnail is derived from the same working bitmap and stored at quality
                    // 95 under the same key, so one HistoryFilter uri finds both copies.
                    Bitmap thumb = BitmapUtils.resizeDownBySideLength("History resizeDown",
                            mCurrentBitmap, THUMB_SIZE, false);
                    datas = BitmapUtils.compressToBytes(thumb, 95);
                    mCacheService.putImageData(mPath, datas);
                    BitmapUtils.recycleSilently("History release thumb", thumb);
                    start = System.currentTimeMillis();
                    Log.e(TAG, "Cache thumb used:" + (start - end));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // Appended only after both writes succeeded, and still under the lock.
                addHistory(mName, mPath);
                return null;
            }

        }
    }

    /**
     * Does the same work as CacheRequest, but synchronously on the caller's thread. On failure it
     * recycles the thumbnail and returns without adding an entry.
     */
    public synchronized void cacheToHistory(ActivityBase act, String name) {
        String cachePath = null;
        cachePath = getCachePath() + "/" + System.currentTimeMillis() + ".png";
        byte[] datas = null;
        Bitmap thumb = null;
        try {
            long start = System.currentTimeMillis();
            datas = BitmapUtils.compressToBytes(mCurrentBitmap, 90);
            mFullImageService.putImageData(cachePath, datas);
            long end = System.currentTimeMillis();
            thumb = BitmapUtils.resizeDownBySideLength("History resizeDown", mCurrentBitmap,
                    THUMB_SIZE, false);
            datas = BitmapUtils.compressToBytes(thumb, 95);
            mCacheService.putImageData(cachePath, datas);
            BitmapUtils.recycleSilently("History release thumb", thumb);
            start = System.currentTimeMillis();
        } catch (Exception e) {
            BitmapUtils.recycleSilently("History release thumb", thumb);
            return;
        }
        addHistory(name, cachePath);
    }

    /**
     * Cuts off the redo tail before appending. Example: with size 5 and index 2, the loop runs for
     * i = 3 and 4, each time removing position 3, so entries 3 and 4 go and their thumbnail data
     * is cleared; the add then makes size 4 and index 3.
     */
    private void addHistory(String name, String path) {
        HistoryFilter filter = new HistoryFilter(name, path);
        int size = mHistory.size();
        if (size - 1 > mCurrentIndex) {
            for (int i = mCurrentIndex + 1; i < size; i++) {
                HistoryFilter del = mHistory.remove(mCurrentIndex + 1);
                mCacheService.clearImageData(del.mUri);
            }
        }
        // Vector.add returns true, so the index always lands on the new last entry.
        if (mHistory.add(filter)) {
            mCurrentIndex++;
        }
        // Called on whatever thread added the entry: the pool thread for CacheRequest, the
        // caller's for cacheToHistory.
        if (mListener != null) {
            mListener.onHistoryChange();
        }
    }

    /**
     * Returns null for an index outside the list, such as -1 on an empty history.
     */
    private HistoryFilter getCurrentHistory() {
        if (mCurrentIndex >= 0 && mCurrentIndex < mHistory.size()) {
            return mHistory.get(mCurrentIndex);
        }
        return null;
    }

    public int getCurrentHistoryIndex() {
        return mCurrentIndex;
    }

    /**
     * Returns the working bitmap while it is live; otherwise decodes the current entry's full-size
     * data and keeps it as the new working bitmap. Not synchronized. It returns null when there is
     * no current entry, and when the data is missing it returns whatever mCurrentBitmap holds.
     */
    public Bitmap getCurrentDisplayedPhoto() {
        Bitmap bitmap = null;
        if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
            return mCurrentBitmap;
        }
        HistoryFilter filter = getCurrentHistory();
        if (filter != null) {
            String path = filter.getUri();
            Log.e(TAG, "Decode path:" + path);
            BytesBufferPool.BytesBuffer buf = mFullBufferPool.get();
            boolean found = mFullImageService.getImageData(path, buf);
            if (found) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mCurrentBitmap = DecodeUtils.decodeByteArray("History redecode from cache",
                        buf.data, buf.offset, buf.length, options);
            }
            bitmap = mCurrentBitmap;
        }
        return bitmap;
    }

    /**
     * Callers hold the lock and have set mCurrentIndex to a valid position. The old bitmap is
     * recycled before decoding, so if the cache has no data the working bitmap stays null. An
     * index of -1 leaves it alone.
     */
    private void updateCurrentPhoto() {
        if (mCurrentIndex >= 0) {
            if (mCurrentBitmap != null) {
                if (!mCurrentBitmap.isRecycled()) {
                    BitmapUtils.recycleSilently("History updateCurrentPhoto", mCurrentBitmap);
                }
                mCurrentBitmap = null;
            }
            HistoryFilter filter = mHistory.get(mCurrentIndex);
            String path = filter.getUri();
            BytesBufferPool.BytesBuffer buf = mFullBufferPool.get();
            boolean found = mFullImageService.getImageData(path, buf);
            if (found) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                mCurrentBitmap = DecodeUtils.decodeByteArray("History update current photo",
                        buf.data, buf.offset, buf.length, options);
            }
        }
    }

    /**
     * Like isRedoAvailable this tests mCurrentIndex: undo needs an entry before the current one.
     */
    public boolean isUndoAvailable() {
        return mCurrentIndex > 0;
    }

    /**
     * Drops both bitmaps, the thumbnail buffers and all entries, resets the index to empty, then
     * deletes the files in the cache directory; the listener stays set.
     */
    public synchronized void destory() {
        if (mCurrentBitmap != null) {
            if (!mCurrentBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("History destory cache", mCurrentBitmap);
            }
            mCurrentBitmap = null;
        }
        if (mPrepareBitmap != null) {
            if (!mPrepareBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("History destory prepare", mPrepareBitmap);
            }
            mPrepareBitmap = null;
        }
        if (mBufferPool != null) {
            mBufferPool.clear();
        }
        if (mHistory != null) {
            mHistory.clear();
        }
        mCurrentIndex = -1;
        clearCache();
    }

    /**
     * Not synchronized. Recycles any earlier prepared bitmap and takes ownership of the new one.
     */
    public void prepare(Bitmap bitmap) {
        if (mPrepareBitmap != null) {
            if (!mPrepareBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("History prepare", mPrepareBitmap);
            }
            mPrepareBitmap = null;
        }

        mPrepareBitmap = bitmap;
    }

    public Bitmap getPreparedBitmap() {
        return mPrepareBitmap;
    }

    /**
     * Does nothing when nothing is prepared. Otherwise it copies the prepared bitmap into a new
     * working bitmap, recycles the prepared one, and queues the cache job. That job needs this
     * lock, so it starts only after this method returns.
     */
    public synchronized void addPrepareToHistory(ActivityBase act, String name) {
        if (mPrepareBitmap != null) {
            if (mCurrentBitmap != null) {
                if (!mCurrentBitmap.isRecycled()) {
                    BitmapUtils.recycleSilently("History addPreparetoHistory current",
                            mCurrentBitmap);
                }
                mCurrentBitmap = null;
            }
            mCurrentBitmap = BitmapUtils.createBitmap("History create cahce from prepare",
                    mPrepareBitmap, false);
            if (mPrepareBitmap != null) {
                if (!mPrepareBitmap.isRecycled()) {
                    BitmapUtils.recycleSilently("History addpretohistory release prepare",
                            mPrepareBitmap);
                }
                mPrepareBitmap = null;
            }
            finishAddHistory(act, name);
        }

    }

    /**
     * After this, getCurrentDisplayedPhoto rebuilds the working bitmap from the full-size cache of
     * the current entry.
     */
    public synchronized void releaseCache() {
        if (mCurrentBitmap != null) {
            if (!mCurrentBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("History releaseCache", mCurrentBitmap);
            }
            mCurrentBitmap = null;
        }
    }

    public void releasePrepare() {
        if (mPrepareBitmap != null) {
            if (!mPrepareBitmap.isRecycled()) {
                BitmapUtils.recycleSilently("History release prepare", mPrepareBitmap);
            }
            mPrepareBitmap = null;
        }
    }

    /**
     * Deletes each name listed in the cache directory and ignores failed deletions.
     */
    private void clearCache() {
        if (mPathPrefix == null) {
            return;
        }
        File dir = new File(mPathPrefix);
        if (!dir.exists() && !dir.isDirectory()) {
            return;
        }
        String[] names = dir.list();
        if (names == null) {
            return;
        }
        for (String name : names) {
            Log.e(TAG, "clear file:" + mPathPrefix + "/" + name);
            File file = new File(mPathPrefix + "/" + name);
            file.delete();
        }
    }

    /**
     * A null activity or uri returns without submitting, so the listener is never called.
     */
    public void requestThumb(ActivityBase act, String uri, FutureListener<Bitmap> listener) {
        if (act == null || uri == null) {
            return;
        }
        ThumbRequest request = new ThumbRequest(uri);
        act.getApp().getThreadPool().submit(request, listener);
    }

    public class ThumbRequest implements ThreadPool.Job<Bitmap> {
        String mUri;

        public ThumbRequest(String uri) {
            mUri = uri;
        }

        /**
         * Tries sources in order: the thumbnail cache; then the EXIF thumbnail of the file at the
         * uri, if big enough; then a decode of that file, replaced by the scaled full-size cache
         * data when that cache has the uri. The result is center-cropped to THUMB_SIZE and written
         * to the thumbnail cache for later calls. A cancelled job returns null between steps.
         */
        public Bitmap run(ThreadPool.JobContext jc) {
            Bitmap bitmap = null;
            BytesBufferPool.BytesBuffer buf = mBufferPool.get();
            try {
                boolean found = mCacheService.getImageData(mUri, buf);
                if (jc.isCancelled())
                    return null;
                if (found) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = DecodeUtils.requestDecode("Thumbrequest request thumb from cache.",
                            jc, buf.data, buf.offset, buf.length, options);
                    return bitmap;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap thumb = null;
                    try {
                        ExifInterface exif = new ExifInterface(mUri);
                        if (exif != null) {
                            byte[] exifthumb = exif.getThumbnail();
                            if (exifthumb != null) {
                                thumb = DecodeUtils.decodeIfBigEnough(
                                        "ThumbRequest, create from exif.",
                                        jc, exifthumb, options, THUMB_SIZE);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (thumb == null) {
                        thumb = DecodeUtils.decodeThumbnail(
                                "Thumb request thumb from origin file", jc, mUri, options,
                                THUMB_SIZE);
                        // History keys are not image files, so for them the full-size cache
                        // supplies the thumbnail instead.
                        BytesBufferPool.BytesBuffer buf2 = mFullBufferPool.get();
                        if (mFullImageService.getImageData(mUri, buf2)) {
                            BitmapFactory.Options options1 = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap tmp = DecodeUtils.decodeByteArray(
                                    "Thumb request origin bitmap", buf2.data, buf2.offset,
                                    buf2.length, options1);
                            thumb = BitmapUtils.resizeDownBySideLength(
                                    "Thumb rrequest resizeDown", tmp, THUMB_SIZE, true);
                        }
                    }
                    if (jc.isCancelled())
                        return null;
                    if (thumb != null) {
                        Bitmap croppedThumb = BitmapUtils.resizeAndCropCenter(
                                "History resizeandcropcenter.", thumb, THUMB_SIZE, true);
                        if (jc.isCancelled())
                            return null;
                        byte[] compressedThumb = BitmapUtils.compressBitmap(croppedThumb);
                        if (jc.isCancelled())
                            return null;
                        mCacheService.putImageData(mUri, compressedThumb);
                        return croppedThumb;
                    }
                }
            } finally {
                // Runs on every return path, including the early returns on cancel.
                mBufferPool.recycle(buf);
            }
            return null;
        }
    }

    /**
     * Returns the live Vector itself, so later adds and removals show through it.
     */
    public Vector<HistoryFilter> getHistoryRecords() {
        return mHistory;
    }

    /**
     * Holds a single listener; a new one replaces the old, and null stops the notifications.
     */
    public void setHistoryChangeListener(HistoryChangeListener l) {
        mListener = l;
    }
}
