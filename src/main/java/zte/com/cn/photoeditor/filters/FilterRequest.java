/*
 * Runs one of four bitmap effects as a thread-pool job, picked by the type code fixed at
 * construction. run() builds a working bitmap from the origin with BitmapUtils.createBitmap,
 * passes it with any mask to the matching filter class, and returns what that filter returns. The
 * OLD_PHOTO and FX paths need both bitmaps and release the mask themselves, so a caller must not
 * reuse a mask after submitting it. Missing inputs or an unknown type code yield null, and the job
 * context is never read.
 */
package zte.com.cn.photoeditor.filters;

import android.graphics.Bitmap;

import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.ThreadPool;
import zte.com.cn.photoeditor.utils.ZteBitmapUtils;

public class FilterRequest implements ThreadPool.Job<Bitmap> {
    /**
     * Type codes read only by run(); a value outside 1 to 4 reaches the default branch and returns
     * null.
     */
    public static final int LOMO = 1;
    public static final int OLD_PHOTO = 2;
    public static final int FX = 3;
    public static final int SOFT_LIGHT = 4;

    private Bitmap mOriginBitmap;
    private Bitmap mMaskBitmap;
    private int mType;

    public FilterRequest(Bitmap origin, int type) {
        mType = type;
        mOriginBitmap = origin;
    }

    public FilterRequest(Bitmap origin, Bitmap mask, int type) {
        mType = type;
        mOriginBitmap = origin;
        mMaskBitmap = mask;
    }

    @Override
    public Bitmap run(ThreadPool.JobContext jc) {
        Bitmap result = null;
        switch (mType) {
            case LOMO:
                if (mOriginBitmap != null) {
                    result = ImageFilterLomo.applyFilter(
                            BitmapUtils.createBitmap("Lomo create bitmap.",
                                    mOriginBitmap, false));
                } else {
                    // A null origin returns early, and any mask given with it is left untouched on
                    // this path.
                    return null;
                }

                break;
            case OLD_PHOTO:
                if (mOriginBitmap != null && mMaskBitmap != null) {
                    result = BitmapUtils.createBitmap("oldphoto create bitmap.",
                            mOriginBitmap, false);
                    // The mask is stretched to the working bitmap's size because the filter passes
                    // only that bitmap's width and height to native code; a 256x256 mask on a
                    // 1024x768 photo becomes 1024x768.
                    Bitmap scaledMask = Bitmap.createScaledBitmap(mMaskBitmap,
                            result.getWidth(), result.getHeight(), true);
                    // The original mask is recycled once a scaled copy exists; this job takes
                    // ownership of mMaskBitmap. An immutable mask already of that size comes back
                    // as itself and is kept.
                    if (scaledMask != mMaskBitmap) {
                        BitmapUtils.recycleSilently("oldphoto release mask.", mMaskBitmap);
                    }
                    // ImageFilterOldPhoto recycles scaledMask after applying, so it must not be used
                    // past this call.
                    result = ImageFilterOldPhoto.applyFilter(result, scaledMask);
                } else {
                    return null;
                }
                break;
            case FX:
                if (mOriginBitmap != null && mMaskBitmap != null) {
                    result = BitmapUtils.createBitmap("Fx create result.",
                            mOriginBitmap, false);
                    result = ImageFilterFx.apply(result, mMaskBitmap);
                    // Unlike OLD_PHOTO, the mask is used at its own size and is recycled here once
                    // the filter has returned.
                    BitmapUtils.recycleSilently("fx release result.", mMaskBitmap);
                } else {
                    // With a mask but no origin, the mask is still released before returning null,
                    // so the job owns the mask on every FX path.
                    if (mMaskBitmap != null) {
                        BitmapUtils.recycleSilently("fx release mask.", mMaskBitmap);
                    }
                    return null;
                }
                break;
            case SOFT_LIGHT:
                if (mOriginBitmap != null) {
                    // A blurred version of the origin, made with the argument 7, is the second
                    // input to the soft-light blend.
                    Bitmap blurred = ZteBitmapUtils.createBlurImage(mOriginBitmap, 7);
                    result = ImageFilterSoftLight.applyFilter(BitmapUtils.createBitmap(
                            "softlight create result.", mOriginBitmap, false), blurred);
                    BitmapUtils.recycleSilently("Softlight release mask..", mMaskBitmap);
                } else {
                    return null;
                }
                break;
            default:
                break;
        }
        return result;
    }
}
