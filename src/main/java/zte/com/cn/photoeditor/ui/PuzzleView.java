/*
 * Lays out a set of photo bitmaps as a collage in one of three modes and draws it scaled to fit
 * the view. Mode 1 places rotated pictures from a mask, mode 2 fills template cells from a mask,
 * and mode 3 stacks pictures in a vertical list. The setters store inputs and clear the validity
 * flags. onDraw then rebuilds what is stale in a fixed order: positions (initPosition), the framed
 * border strips (drawBorders), then the tiled fill (drawPuzzleBackground). It then draws the
 * strips and pictures through mDisplayRect. Positions live in result coordinates of mResultWidth
 * by mResultHeight, and touch handling edits rects, source crops, scroll or list order. mBitmaps,
 * mUris and mPositions are kept parallel by index. The static helpers draw the same frame, fill
 * and photos onto any canvas.
 */
package zte.com.cn.photoeditor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Vector;

import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.Log;

public class PuzzleView  extends View {
    private final static String TAG = "PhotoEdit_PuzzleView";
    /**
     * The pictures to lay out; the index of each one matches its entry in mUris and mPositions,
     * and every reorder below moves all parallel lists together.
     */
    private Vector<Bitmap> mBitmaps;
    private Vector<Uri> mUris;
    /**
     * Border pieces, indexed 0 to 3 for the top-left, top-right, bottom-left and bottom-right
     * corners, 4 and 5 for the top and bottom edges, and 6 and 7 for the left and right edges;
     * drawBorders reads all eight.
     */
    private Vector<Bitmap> mBorders = new Vector<Bitmap>();
    /**
     * Horizontal strips of the framed, tiled background, each at most MAX_DRAWING_SIZE tall,
     * stacked top to bottom to cover the full result height.
     */
    private Vector<Bitmap> mRenderedBackground = new Vector<Bitmap>();
    /**
     * Mask layout as read by initPosition: entries 0 and 1 are the inner width and height, then
     * four shorts per picture (left, top, width, height in mode 2; rotation, centre x, centre y,
     * maximum size in mode 1).
     */
    private short [] mMask;

    /**
     * The picture paint is reused for the photos and for copying the background strips to the
     * screen.
     */
    private Paint mPicturePaint;
    private Paint mBorderPaint;
    private Paint mBackgroundPaint;
    private Paint mPositionPaint;
    /**
     * Optional tile repeated over the inside of the frame; null means the inside stays plain
     * white.
     */
    private Bitmap mBackground;
    // 1: rotated pictures from mask, 2: template from mask, 3: vertical list
    private int mMode;

    /**
     * Own size from onSizeChanged; mode 3 scrolling keeps the scroll offset within this size minus
     * the parent's inner size.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Parent size minus its padding, the visible area used as the scroll limit in mode 3.
     */
    private int mMaxWidth;
    private int mMaxHeight;

    /**
     * One entry per bitmap, rebuilt by initPosition; the rects are in result coordinates, not
     * screen pixels.
     */
    private Vector<PositionInfo> mPositions;
    /**
     * Size of the whole collage including paddings; it sets the display aspect ratio and the size
     * of the background strips.
     */
    private int mResultWidth;
    private int mResultHeight;

    /**
     * Dirty flags for the lazy rebuild in onDraw; a setter that clears one makes the next draw
     * recompute that stage.
     */
    private boolean mIsPositionValid;
    private boolean mIsBorderValid;
    private boolean mIsBackgroundValid;

    //touch events handler
    private int mTemplateSelectIndex = -1;
    /**
     * True from a second finger going down until any pointer lifts, switching ACTION_MOVE from
     * drag handling to pinch and rotate.
     */
    private boolean mIsMultiTouchEvent;
    /**
     * Previous positions of the first two pointers; -1 marks them unset, so the first two-finger
     * move only records positions.
     */
    private float mLastMutilTouchX1;
    private float mLastMutilTouchY1;
    private float mLastMutilTouchX2;
    private float mLastMutilTouchY2;

    /**
     * Set when a mode 1 touch lands on a picture, allowing single-finger moves to drag that
     * picture.
     */
    private boolean mFreeSelected;
    private float mCurrentTouchX;
    private float mCurrentTouchY;
    /**
     * Index of the picture picked up by a long press; it is skipped in the normal pass and drawn
     * last, under the finger.
     */
    private int mCurrentDragPic;
    private boolean mIsDraging;

    private GestureDetector mGestureDetector;
    //display parameters
    private boolean mDisplayInited;
    /**
     * Where the collage appears inside the view, in view pixels, with the result's aspect ratio
     * kept and centred.
     */
    private RectF mDisplayRect;
    //borders info
    private int mBorderLeftWidth;
    private int mBorderRightWidth;
    private int mBorderTopHeight;
    private int mBorderBottomHeight;
    //paddings
    private int [] mPaddings;
    //the max drawing size, also used for background.
    public static final int MAX_DRAWING_SIZE = getDrawingMaxSize();
    /**
     * Upper limit exposed for callers; with the drawing limit it is fixed by the two helpers
     * below.
     */
    public static final int MAX_SUPPORT_SIZE = getMaxSupportSize();

    private static final int getDrawingMaxSize() {
        return 3072;
    }
    private static final int getMaxSupportSize() {
        return 32766;
    }

    private VibrateObserver mVibrate;

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPuzzleView();
    }

    /**
     * The border paint's DST_ATOP keeps pixels already in a strip in front where border pieces
     * overlap, and draws the piece as-is on still-transparent pixels. The background paint's
     * SRC_IN draws the tile only where the strip already has alpha, so the transparent area
     * outside the frame stays empty.
     */
    private void initPuzzleView() {
        mPicturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mPositionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPositionPaint.setColor(Color.RED);
        mPositionPaint.setStrokeWidth(2f);
        mPositionPaint.setStyle(Paint.Style.STROKE);
        mGestureDetector = new GestureDetector(new MyGuestureListener());

        setScaleX(1.0f);
        setScaleY(1.0f);
    }

    public void setUris(Vector<Uri> uris) {
        this.mUris = uris;
    };

    /**
     * Switches layout and marks every cached stage stale. The mask must match the new mode: mode 1
     * and 2 layouts, or null for mode 3. Bitmaps and paddings must already be set, because
     * initPosition runs here at once. Scrolling is reset so a mode 3 scroll offset does not carry
     * over.
     */
    public void changeToMode(int mode, short [] mask) {
        mMask = mask;
        mIsPositionValid = false;
        mIsBorderValid = false;
        mIsBackgroundValid = false;
        mDisplayInited = false;

        mMode = mode;
        scrollTo(0, 0);
        initPosition();
        invalidate();
    }

    /**
     * Computes every PositionInfo and the result size for the current mode. Paddings are read as
     * left, right, top and bottom. It does nothing while a mode 1 or 2 mask is missing, leaving
     * the flag false. Otherwise it needs mBitmaps and mPaddings set, and mode 1 and 2 need at
     * least four mask entries per bitmap after the first two.
     */
    private void initPosition() {
        //a mask is needed unless in mode 3
        if (mMode == 3 || mMask != null) {
            // The existing vector is cleared in place rather than replaced, so a reference taken
            // from getPositions stays current.
            if(null != mPositions) {
                mPositions.clear();
            } else {
                mPositions = new Vector<PositionInfo>();
            }

            //calculate position
            if (mMode == 2) {
                // Mode 2 centre-crops each photo to its cell's aspect ratio. Example: a 4000x3000
                // photo in a 500x500 cell gives 4000*500 > 3000*500, so cropHeight = 3000 and
                // cropWidth = 3000. With left = 500 and top = 0, the source is (500, 0, 3500,
                // 3000).
                mResultWidth = mMask[0] + mPaddings[0] + mPaddings[1];
                mResultHeight = mMask[1] + mPaddings[2] + mPaddings[3];

                int index = 2;
                int size = mBitmaps.size();
                for (int i = 0; i < size; i++) {
                    Bitmap bitmap = mBitmaps.get(i);
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();

                    RectF dstRect = new RectF(
                            mMask[index] + mPaddings[0],
                            mMask[index + 1] + mPaddings[2],
                            mMask[index] + mPaddings[0] + mMask[index + 2],
                            mMask[index + 1] + mPaddings[2]  + mMask[index + 3]);

                    //make the photo always almost full all the way in template puzzle
                    float dWidth = dstRect.width();
                    float dHeight = dstRect.height();
                    float cropWidth;
                    float cropHeight;
                    if(bitmapWidth * dHeight > bitmapHeight * dWidth) {
                        cropHeight = bitmapHeight;
                        cropWidth = cropHeight * dWidth / dHeight;
                    } else {
                        cropWidth = bitmapWidth;
                        cropHeight = cropWidth * dHeight / dWidth;
                    }

                    int left = (int)((bitmapWidth - cropWidth) /2);
                    int top = (int)((bitmapHeight - cropHeight) / 2);

                    Rect srcRect = new Rect(left, top, bitmapWidth - left, bitmapHeight - top);
                    PositionInfo position = new PositionInfo(srcRect, dstRect);
                    mPositions.add(position);

                    index += 4;
                }
            } else if (mMode == 1) {
                // Mode 1 fits each photo's longer side to the mask's maximum size around a centre
                // point. Example: a 3000x4000 photo with maximum size 600 is taller than wide, so
                // it gets 600 high and 600*3000/4000 = 450 wide, centred on (x, y). The whole
                // bitmap is used as the source.
                mResultWidth = mMask[0] + mPaddings[0] + mPaddings[1];
                mResultHeight = mMask[1] + mPaddings[2] + mPaddings[3];

                int index = 2;
                int size = mBitmaps.size();
                for (int i = 0; i < size; i++) {
                    Bitmap bitmap = mBitmaps.get(i);
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();

                    float rotation = mMask[index];
                    float x = mMask[index + 1] + mPaddings[0];
                    // The y offset is the top padding, mPaddings[2], as in mode 2.
                    float y = mMask[index + 2] + mPaddings[2];
                    float maxSize = mMask[index + 3];

                    float maxWidth = maxSize;
                    float maxHeight = maxSize;
                    if(bitmapHeight > bitmapWidth) {
                        maxHeight = maxSize;
                        maxWidth = maxHeight * bitmapWidth/ bitmapHeight;
                    } else {
                        maxWidth = maxSize;
                        maxHeight = maxWidth * bitmapHeight/ bitmapWidth;
                    }
                    // The rect is centred on the mask point, so the drawing code can rotate it
                    // about its own centre.
                    RectF dstRect = new RectF(x - maxWidth/2, y - maxHeight/2, x + maxWidth/2,
                                                             y + maxHeight/2);
                    if(bitmapWidth * dstRect.height() > bitmapHeight * dstRect.width()) {
                        float srcHeight = bitmapWidth;
                        float srcWidth = srcHeight * dstRect.height() / dstRect.width();
                    }
                    Rect srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                    PositionInfo position = new PositionInfo(srcRect, dstRect, rotation, maxSize);
                    mPositions.add(position);

                    index += 4;
                }
            } else if (mMode == 3) {
                // Mode 3 stacks pictures at a fixed width of 640 with a gap of 10 between them.
                // Example: two 1000x500 photos with all paddings 20 are 320 high each. The first
                // starts at y = 20 and the next at 350, and y ends at 680. The height is then 680
                // + 20 - 10 = 690, dropping the trailing gap, and the width is 640 + 40 = 680.
                mResultWidth = 640;
                int size = mBitmaps.size();
                float x = mPaddings[0];
                float y = mPaddings[2];
                for (int i = 0; i < size; i++) {
                    Bitmap bitmap = mBitmaps.get(i);
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    float dWidth = mResultWidth;
                    float dHeight = dWidth * bitmapHeight / bitmapWidth;

                    Rect srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                    RectF dstRect = new RectF(x, y, x + dWidth, y + dHeight);

                    PositionInfo position = new PositionInfo(srcRect, dstRect);
                    mPositions.add(position);

                    y = y + dHeight + 10;
                }
                // The cast keeps the fractional part of the stacked heights out of the integer
                // result size.
                mResultHeight = (int) y + mPaddings[3] - 10;
                mResultWidth += mPaddings[0] + mPaddings[1] ;
            }
            mIsPositionValid = true;
            //update view size
            requestLayout();
            // requestLayout lets onMeasure apply the new mode 3 height; for other modes onMeasure
            // keeps the default measure.
            Log.e(TAG, "Position initilized.");
        }
    }

    /**
     * Stores the caller's vector itself, so the reorders done by touch handling are visible to the
     * caller too.
     */
    public void setPuzzleBitmaps(Vector<Bitmap> bitmaps) {
        mBitmaps = bitmaps;
        mIsPositionValid = false;
    }

    public void setPuzzleMask(short [] mask) {
        mMask = mask;
        mIsPositionValid = false;
    }

    public void setPuzzleMode(int mode) {
        mMode = mode;
        mIsPositionValid = false;
        initPosition();
        invalidate();
    }

    /**
     * The old background is locked, passed to BitmapUtils.recycleSilently and dropped before the
     * new one is stored. Only the tile stage is marked stale, because the border strips do not
     * depend on the tile.
     */
    public void setPuzzleBackground(Bitmap background) {
        if(null != mBackground) {
            synchronized (mBackground) {
                BitmapUtils.recycleSilently("PuzzleView setbg, release old bg.", mBackground);
                mBackground = null;
            }
        }
        mBackground = background;
        mIsBackgroundValid = false;
    }

    /**
     * Takes over the caller's pieces: the old set goes to BitmapUtils.recycleSilently, the new
     * bitmaps are copied into mBorders, and the caller's list is emptied. All three stages go
     * stale because the border sizes feed the strip layout and the fill.
     */
    public void setPuzzleBorders(ArrayList<Bitmap> borders) {
        if(null != mBorders)
        {
            for(Bitmap bmp : mBorders)
            {
                BitmapUtils.recycleSilently("PuzzleView release border when set borders.", bmp);
            }
            mBorders.clear();
        }

        if (null != borders) {
            for (Bitmap border : borders) {
                mBorders.add(border);
            }
            borders.clear();
        }

        mIsBorderValid = false;
        mIsBackgroundValid = false;
        mIsPositionValid = false;
    }

    /**
     * The array is held by reference; it must have four entries (left, right, top, bottom) before
     * initPosition runs.
     */
    public void setPuzzlePaddings(int [] paddings) {
        mPaddings = paddings;
        mIsPositionValid = false;
    }

    /**
     * Fits the result into the view with its aspect ratio kept. It stays uninitialised while
     * either size is zero. Because it needs the result size, positions must have been computed,
     * for example by changeToMode, before the first draw can succeed.
     */
    private void initDisplayRect() {
        int vWidth = getWidth();
        int vHeight = getHeight();
        if(vWidth > 0 && vHeight > 0 && mResultWidth > 0 && mResultHeight > 0) {
            float dWidth;
            float dHeight;
            //make left and right side align to edge
            if(mResultWidth * vHeight > mResultHeight * vWidth) {
                // Example: a 1080x1920 view and a 1000x1500 result give 1000*1920 > 1500*1080. The
                // result is therefore wider relative to the view, so dWidth = 1080 and dHeight =
                // 1620.
                dWidth = vWidth;
                dHeight = 1.0f * dWidth * mResultHeight / mResultWidth;
            } else {
                dHeight = vHeight;
                dWidth = 1.0f * dHeight * mResultWidth / mResultHeight;
            }

            // Continuing the example, the rect runs from (0, 150) to (1080, 1770), leaving equal
            // black bands above and below.
            mDisplayRect = new RectF((vWidth - dWidth)/2, (vHeight - dHeight)/2,
                                     (vWidth + dWidth)/2, (vHeight + dHeight)/2);
            mDisplayInited = true;
        }
    }

    /**
     * Returns the number of bitmaps, or 0 when none are set.
     */
    public int getMaskIndex() {
        return mBitmaps == null ? 0 : mBitmaps.size();
    }

    /**
     * Each pass paints black first, then rebuilds stale stages in dependency order: display rect,
     * positions, border strips, tiled fill. It then draws the strips and finally the pictures on
     * top. Returning early after the black fill shows an empty view rather than a half-built
     * collage.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //draw background(outside puzzle)
        canvas.drawARGB(255, 0, 0, 0);
        //check if ready to draw
        if(null == mBitmaps || ((mMode == 1 || mMode == 2) && mMask == null)) {
            // Modes 1 and 2 cannot lay anything out without a mask, so only the black fill is
            // drawn.
            return;
        }

        // It is tried again on every draw, because onSizeChanged and changeToMode clear the flag
        // and the view may have no size yet.
        if(!mDisplayInited) {
            initDisplayRect();
        }

        if(!mDisplayInited) {
            Log.e(TAG, "Display not init, Nothing to draw");
            return;
        }
        RectF displayBounds = mDisplayRect;
        if(!mIsPositionValid) {
            initPosition();
        }
        //draw borders
        if(!mIsBorderValid) {
            // Both rebuilds are lazy. drawPuzzleBackground needs the strips from drawBorders, so
            // this order matters. With no borders set, the strips stay invalid and neither the
            // frame nor the fill is shown.
            drawBorders();
        }

        //tile background
        if(!mIsBackgroundValid) {
            drawPuzzleBackground();
        }

        drawIntervalBitmap(canvas, displayBounds);

        drawPictures(canvas, displayBounds);
    }

    /**
     * Copies each background strip into the display rect one below another, scaled by display
     * width over result width. Example: a 3072-pixel strip with a ratio of 0.5 takes 1536 view
     * pixels, and the next strip starts there. Nothing is drawn until both the strips and their
     * fill are built.
     */
    private void drawIntervalBitmap(Canvas canvas, RectF displayBounds) {
        if(!mIsBorderValid || !mIsBackgroundValid) {
            return;
        }
        float dLeft = displayBounds.left;
        float dTop = displayBounds.top;
        float ratio = displayBounds.width() / mResultWidth;
        float top = dTop;
        for(Bitmap bitmap : mRenderedBackground) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            canvas.drawBitmap(bitmap, new Rect(0, 0, width, height),
                    new RectF(dLeft, top, dLeft + width * ratio, top + height * ratio),
                    mPicturePaint);
            top += height * ratio;
        }
    }

    /**
     * Paints the inside of the frame white on each strip, then tiles the optional background over
     * it with SRC_IN. It runs once per rebuild of the strips and marks the fill valid even when
     * there are zero strips or no tile.
     */
    private void drawPuzzleBackground() {
        if(!mIsBorderValid || mIsBackgroundValid) {
            return;
        }

        // Zero strips means drawBorders produced none. The background is then marked valid
        // without drawing anything; with no borders set, drawBorders leaves the borders invalid
        // and this returns above.
        int count = mRenderedBackground.size();
        // The tile size is read only when a tile exists; the loop below skips tiling before any
        // division by these zeros.
        int width = (null == mBackground) ? 0 : mBackground.getWidth();
        int height = (null == mBackground) ? 0 : mBackground.getHeight();

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        float currentTop = 0;
        for(int i = 0; i < count; i++) {
            Bitmap bitmap = mRenderedBackground.get(i);
            int currentBackgroundHeight = bitmap.getHeight();
            Canvas canvas  = new Canvas(bitmap);

            //fill inside puzzle bounds with white
            if (i == 0 && i == count - 1) {
                // Only the first strip leaves out the top border and only the last leaves out the
                // bottom border. A single strip leaves out both, so the white area never covers
                // the top and bottom frame edges.
                canvas.drawRect(new RectF(mBorderLeftWidth, mBorderTopHeight,
                                            mResultWidth - mBorderRightWidth,
                                            bitmap.getHeight() - mBorderBottomHeight),
                                            fillPaint);
            } else if (i == 0) {
                canvas.drawRect(new RectF(mBorderLeftWidth, mBorderTopHeight,
                                            mResultWidth - mBorderRightWidth,
                                            bitmap.getHeight()),
                                            fillPaint);
            } else if (i == count - 1) {
                canvas.drawRect(new RectF(mBorderLeftWidth, 0.0f,
                                            mResultWidth - mBorderRightWidth,
                                            bitmap.getHeight() - mBorderBottomHeight),
                                            fillPaint);
            } else {
                canvas.drawRect(new RectF(mBorderLeftWidth, 0.0f,
                                            mResultWidth - mBorderRightWidth,
                                            bitmap.getHeight()),
                                            fillPaint);
            }

            if(null == mBackground) {
                continue;
            }

            // currentTop is the strip's offset in the result, so the tiling goes on from the strip
            // above instead of restarting at each strip's top.
            float alreadyDrawCount = 1.0f * currentTop / height;
            // Example: a tile 500 high, with the second strip starting at 3072 in the result,
            // gives 3072/500 = 6.144 tiles already drawn. The fraction 0.144 shifts the first row
            // to drawTop = -72, so the rows continue the pattern from the strip above.
            float drawTop = -(alreadyDrawCount - (int)alreadyDrawCount) * height;
            // Counts are rounded up so the last column and row cover the strip edge; for the
            // example strip above, (height + 72)/500 is rounded up.
            int columnCount = (int)Math.ceil(1.0f * mResultWidth/width);
            int rowCount = (int)Math.ceil((currentBackgroundHeight - drawTop)/height);
            for (int j = 0; j < rowCount; j++) {
                float drawleft = 0.0f;
                for(int k = 0; k< columnCount; k++) {
                    canvas.drawBitmap(mBackground, new Rect(0, 0, width, height),
                            new RectF(drawleft, drawTop, drawleft + width, drawTop + height),
                            mBackgroundPaint);
                    drawleft += width;
                }
                drawTop += height;
            }
            currentTop += currentBackgroundHeight;
        }
        mIsBackgroundValid = true;
    }

    /**
     * Draws every picture from its source crop into its mapped destination, clipped to the inside
     * of the frame. The dragged picture is left out of the normal pass and drawn last under the
     * finger.
     */
    private void drawPictures(Canvas canvas, RectF displayRect) {
        if(null != mBitmaps) {
            int size = mBitmaps.size();
            // The ratio here is result pixels per view pixel, the inverse of the one in
            // drawIntervalBitmap. The clip below turns the border thicknesses into view pixels, so
            // photos never cover the frame. The clip is set outside save and restore, so it stays
            // in force for the rest of the draw.
            float ratio = mResultWidth / displayRect.width();
            //clip rect
            canvas.clipRect(displayRect.left + (float)mBorderLeftWidth/ ratio, displayRect.top + (float)mBorderTopHeight/ ratio,
                            displayRect.right - (float)mBorderRightWidth/ ratio, displayRect.bottom - (float)mBorderBottomHeight/ ratio);
            for(int i = 0; i < size; i++) {
                // A picture held by a long press is skipped here so it appears only once, at the
                // finger.
                if(mIsDraging && mCurrentDragPic == i) {
                    continue;
                }
                Bitmap drawBitmap = mBitmaps.get(i);
                PositionInfo position = mPositions.get(i);

                RectF mappedRect = mapRectToDisplayRect(position.mDstRect, displayRect);
                canvas.save();
                // Moving the origin to the rect's centre lets mode 1 rotate the photo about its
                // centre; the rect is then moved to be centred on that origin.
                canvas.translate(mappedRect.centerX(), mappedRect.centerY());
                if(mMode == 1) {
                    canvas.rotate(position.mRotation);
                }
                mappedRect.offset(- mappedRect.centerX(), - mappedRect.centerY());
                canvas.drawBitmap(drawBitmap, position.mSrcRect, mappedRect, mPicturePaint);
                canvas.restore();
            }

            //draw the picture when draged.
            if (mIsDraging) {
                // The red outline marks the slot the dragged picture came from; the photo itself
                // keeps its mapped size but follows the touch point.
                canvas.save();
                Bitmap drawBitmap = mBitmaps.get(mCurrentDragPic);
                PositionInfo position = mPositions.get(mCurrentDragPic);
                RectF mappedRect = mapRectToDisplayRect(position.mDstRect, displayRect);
                canvas.drawRect(mappedRect, mPositionPaint);
                // Touch coordinates are turned into view-content coordinates by adding scroll. The
                // canvas is not translated, so the photo is centred on the finger.
                float x = mCurrentTouchX + getScrollX();
                float y = mCurrentTouchY + getScrollY();
                canvas.drawBitmap(drawBitmap, position.mSrcRect,
                        new RectF(x - mappedRect.width()/2 , y - mappedRect.height()/2,
                                x + mappedRect.width() /2, y + mappedRect.height()/2),
                                mPicturePaint);
                canvas.restore();
            }
        }
    }

    /**
     * Maps a rect from result coordinates to view coordinates by dividing by result width over
     * display width and adding the display origin. Example: a 2160-wide result in a 1080-wide
     * display gives a ratio of 2. The rect (100, 200, 500, 600) becomes (50, 100, 250, 300) plus
     * the display rect's left and top.
     */
    private RectF mapRectToDisplayRect(RectF src, RectF displayRect) {
        float dWidth = displayRect.width();
        float dLeft = displayRect.left;
        float dTop = displayRect.top;
        float ratio = 1.0f * mResultWidth / dWidth;
        float width = src.width();
        float height = src.height();
        float left = src.left / ratio + dLeft;
        float top = src.top / ratio + dTop;
        float right = left + width / ratio;
        float bottom = top + height / ratio;

        return new RectF(left, top, right, bottom);
    }

    /**
     * Builds the frame strips from the eight border pieces: corners at their own size, with edges
     * stretched so a whole number of pieces fills each side. Strips are split at MAX_DRAWING_SIZE,
     * and edge pieces continue across a split from the same phase. It needs all eight pieces and a
     * computed result size, and leaves the strips invalid when there are no borders.
     */
    private void drawBorders() {
        //nothing to do without borders or when already drawn
        if(null == mBorders || mBorders.isEmpty() || mIsBorderValid) {
            return;
        }

        //first, clear old background
        if(null != mRenderedBackground) {
            // Old strips go to BitmapUtils.recycleSilently before new ones are built, since every
            // rebuild creates a new set.
            for(Bitmap bitmap : mRenderedBackground) {
                if (null != bitmap && !bitmap.isRecycled()) {
                    BitmapUtils.recycleSilently("PuzzleView create new bglist,  release old.", bitmap);
                }
            }
            mRenderedBackground.clear();
        }

        // Strip count is the result height divided by the limit, rounded up. Example: 7000 / 3072
        // = 2, and 2*3072 = 6144 < 7000, so there are 3 strips of 3072, 3072 and 856.
        int backgroundCount = mResultHeight / MAX_DRAWING_SIZE;

        if (backgroundCount * MAX_DRAWING_SIZE < mResultHeight) {
            backgroundCount += 1;
        }

        int currentTop = 0;
        float currentBottom = 0;
        Vector<Bitmap> borders = mBorders;

        // Left and bottom thicknesses come from the two opposite corners, top-left and
        // bottom-right; the other corners are drawn at these same sizes.
        Bitmap topLeftBorder = borders.get(0);
        mBorderLeftWidth = topLeftBorder.getWidth();
        mBorderTopHeight = topLeftBorder.getHeight();
        Bitmap bottomRightBorder = borders.get(3);
        mBorderRightWidth = bottomRightBorder.getWidth();
        mBorderBottomHeight = bottomRightBorder.getHeight();
        Bitmap leftBorderSource = borders.get(6);
        int leftOriginWidth = leftBorderSource.getWidth();
        int leftOriginHeight = leftBorderSource.getHeight();
        // The side edges are stretched so a whole number of pieces spans the height between the
        // corners. Example: a 7000 result with corners 60 high leaves 6880. A 200-pixel piece
        // gives ceil(34.4) = 35 pieces of 196.57 each.
        int borderCount = (int) Math.ceil(1.0f * (mResultHeight - mBorderTopHeight - mBorderBottomHeight) / leftOriginHeight);
        float leftBorderHeight = 1.0f * (mResultHeight - mBorderTopHeight - mBorderBottomHeight) / borderCount;
        Bitmap rightBorderSource = borders.get(7);
        int rightOriginWidth = rightBorderSource.getWidth();
        int rightOriginHeight = rightBorderSource.getHeight();
        borderCount = (int) Math.ceil(1.0f * (mResultHeight - mBorderTopHeight - mBorderBottomHeight) / rightOriginHeight);
        float rightBorderHeight = 1.0f * (mResultHeight - mBorderTopHeight - mBorderBottomHeight) / borderCount;

        //draw border bitmaps.
        for (int i = 0; i < backgroundCount; i++) {
            // Every strip but the last is exactly MAX_DRAWING_SIZE; the last takes what is left,
            // so the strips add up to the result height.
            int backgroundHeight;
            if (i == backgroundCount - 1) {
                backgroundHeight = mResultHeight - currentTop;
            } else {
                backgroundHeight = MAX_DRAWING_SIZE;
            }
            // Each strip spans the full result width and is added to mRenderedBackground only
            // after all its edges are drawn.
            Bitmap backgroud = BitmapUtils.createBitmap("PuzzleView drawborders, create new bmp", mResultWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
            currentBottom += backgroundHeight;
            Canvas canvas  = new Canvas(backgroud);

            //Top edge
            Bitmap edgeBitmap;
            // Like the side edges, top and bottom use a whole number of stretched pieces, each
            // drawn from one pixel left of its slot. The last piece also reaches one pixel past
            // its right end, closing gaps left by fractional widths.
            int horizontalBorderCount; //including the last cropped piece
            float bw;
            float left;
            if (i == 0) {
                //top left edge
                Bitmap topLeftCorner = borders.get(0);
                // Only the first strip holds the top corners and top edge; only the last holds the
                // bottom corners and bottom edge.
                canvas.drawBitmap(topLeftCorner,
                        new Rect(0, 0, mBorderLeftWidth, mBorderTopHeight),
                        new RectF(0, 0, mBorderLeftWidth, mBorderTopHeight), mBorderPaint);

                //top right edge
                Bitmap topRightCorner = borders.get(1);
                canvas.drawBitmap(topRightCorner,
                        new Rect(0, 0, mBorderRightWidth, mBorderTopHeight),
                        new RectF(mResultWidth - mBorderRightWidth, 0, mResultWidth, mBorderTopHeight), mBorderPaint);

                //top side
                edgeBitmap = borders.get(4);
                int topBorderOriginWidth = edgeBitmap.getWidth();
                int topBorderOriginHeight = edgeBitmap.getHeight();

                horizontalBorderCount = (int) Math.ceil(1.0f * (mResultWidth - mBorderLeftWidth - mBorderRightWidth) / topBorderOriginWidth);
                bw = 1.0f * (mResultWidth - mBorderLeftWidth - mBorderRightWidth) / horizontalBorderCount;

                left = mBorderLeftWidth;
                // All pieces but the last start one pixel early and end at their slot's right
                // edge, so neighbouring pieces overlap by one pixel.
                for (int j = 0; j < horizontalBorderCount-1; j++) {
                    canvas.drawBitmap(edgeBitmap,
                            new Rect(0, 0, topBorderOriginWidth, topBorderOriginHeight),
                            new RectF(left - 1, 0, left + bw, topBorderOriginHeight),
                            mBorderPaint);
                    left += bw;
                }
                //the last piece, widened on both sides
                canvas.drawBitmap(edgeBitmap,
                        new Rect(0, 0, topBorderOriginWidth, topBorderOriginHeight),
                        new RectF(left - 1, 0, left + bw + 1, topBorderOriginHeight),
                        mBorderPaint);
            }

            //bottom edge
            if (i == backgroundCount - 1) {
                //bottom left
                Bitmap bottomLeftCorner = borders.get(2);
                // Bottom pieces are placed from the strip's own height, because this strip starts
                // partway down the result.
                canvas.drawBitmap(bottomLeftCorner,
                        new Rect(0, 0, mBorderLeftWidth, mBorderBottomHeight),
                        new RectF(0, backgroundHeight - mBorderBottomHeight, mBorderLeftWidth, backgroundHeight), mBorderPaint);

                //bottom right
                Bitmap bottomRightCorner = borders.get(3);
                canvas.drawBitmap(bottomRightCorner,
                        new Rect(0, 0, mBorderRightWidth, mBorderBottomHeight),
                        new RectF(mResultWidth - mBorderRightWidth, backgroundHeight - mBorderBottomHeight, mResultWidth, backgroundHeight), mBorderPaint);


                //bottom side
                Log.e(TAG, "backgorundHeight:" + backgroundHeight + ", resultHeight:" + mResultHeight);
                edgeBitmap = borders.get(5);
                int bottomBorderOriginWidth = edgeBitmap.getWidth();
                int bottomBorderOriginHeight = edgeBitmap.getHeight();

                horizontalBorderCount = (int) Math.ceil(1.0f * (mResultWidth - mBorderLeftWidth - mBorderRightWidth) / bottomBorderOriginWidth);
                bw = 1.0f * (mResultWidth - mBorderLeftWidth - mBorderRightWidth) / horizontalBorderCount;

                //start from left.
                left = mBorderLeftWidth;
                for (int j = 0; j < horizontalBorderCount-1; j++) {
                    canvas.drawBitmap(edgeBitmap,
                            new Rect(0, 0, bottomBorderOriginWidth, bottomBorderOriginHeight),
                            new RectF(left - 1, backgroundHeight - bottomBorderOriginHeight, left + bw, backgroundHeight),
                            mBorderPaint);
                    left += bw;
                }
                //the last piece, widened on both sides
                canvas.drawBitmap(edgeBitmap,
                        new Rect(0, 0, bottomBorderOriginWidth, bottomBorderOriginHeight),
                        new RectF(left - 1, backgroundHeight - bottomBorderOriginHeight, left + bw + 1, backgroundHeight),
                        mBorderPaint);
            }

            //left edge;
            edgeBitmap = borders.get(6);
            float currentLeftTop;
            float currentLeftBottom;
            // The first strip starts the side edge below the top corner and the last strip ends it
            // above the bottom corner. Middle strips run the full strip height.
            if(i == 0 && backgroundCount == 1) {
                currentLeftTop = mBorderTopHeight;
                currentLeftBottom = backgroundHeight - mBorderBottomHeight;
            } else if (i == 0) {
                currentLeftTop = mBorderTopHeight;
                currentLeftBottom = backgroundHeight;
            } else if(i == backgroundCount - 1) {
                // Inner strips start at the negative fraction of a piece left over from the strips
                // above. Example: with pieces 196.57 high and this strip at 3072, (3072 -
                // 60)/196.57 = 15.32. The first piece starts at -0.32*196.57 = -63, continuing the
                // piece cut at the previous strip's bottom.
                float alreadyDrawedLeftCount = (float)(currentTop - mBorderTopHeight)/ leftBorderHeight;
                currentLeftTop = -(alreadyDrawedLeftCount - (int)alreadyDrawedLeftCount) * leftBorderHeight;
                currentLeftBottom = backgroundHeight - mBorderBottomHeight;
            } else {
                float alreadyDrawedLeftCount = (float)(currentTop - mBorderTopHeight)/ leftBorderHeight;
                currentLeftTop = -(alreadyDrawedLeftCount - (int)alreadyDrawedLeftCount) * leftBorderHeight;
                currentLeftBottom = backgroundHeight;
            }
            // Pieces are drawn until the next would start at or past the bottom limit; the last
            // one may extend beyond the strip and is cut off by the bitmap edge.
            while(currentLeftTop < currentLeftBottom) {
                canvas.drawBitmap(edgeBitmap,
                        new Rect(0, 0, leftOriginWidth, leftOriginHeight),
                        new RectF(0, currentLeftTop, leftOriginWidth, currentLeftTop +  leftBorderHeight),
                        mBorderPaint);
                currentLeftTop += leftBorderHeight;
            }

            //right
            edgeBitmap = borders.get(7);
            // The right edge repeats the left-edge logic with its own piece height, so the two
            // sides can have differently sized pieces.
            float currentRightTop;
            float currentRightBottom;
            if(i == 0 && backgroundCount == 1) {
                currentRightTop = mBorderTopHeight;
                currentRightBottom = backgroundHeight - mBorderBottomHeight;
            } else if (i == 0) {
                currentRightTop = mBorderTopHeight;
                currentRightBottom = backgroundHeight;
            } else if(i == backgroundCount - 1) {
                float alreadyDrawedRightCount = (float)(currentTop - mBorderTopHeight)/ rightBorderHeight;
                currentRightTop = -(alreadyDrawedRightCount - (int)alreadyDrawedRightCount) * rightBorderHeight;
                currentRightBottom = backgroundHeight - mBorderBottomHeight;
            } else {
                float alreadyDrawedRightCount = (float)(currentTop - mBorderTopHeight)/ rightBorderHeight;
                currentRightTop = -(alreadyDrawedRightCount - (int)alreadyDrawedRightCount) * rightBorderHeight;
                currentRightBottom = backgroundHeight;
            }
            while(currentRightTop < currentRightBottom) {
                canvas.drawBitmap(edgeBitmap,
                        new Rect(0, 0, rightOriginWidth, rightOriginHeight),
                        new RectF(mResultWidth - rightOriginWidth, currentRightTop, mResultWidth, currentRightTop + rightBorderHeight),
                        mBorderPaint);
                currentRightTop += rightBorderHeight;
            }

            // currentTop is the strip's offset in the result and drives the phase of the side
            // pieces in the next strip.
            currentTop += backgroundHeight;
            mRenderedBackground.add(backgroud);
        }

        mIsBorderValid = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent's inner size is read here and becomes the mode 3 scroll bound in
        // onTouchEvent; the display rect is rebuilt on the next draw for the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;

        View parent = (View)getParent();
        if(null != parent) {
            mMaxWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            mMaxHeight = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
        }

        //re-calculate display parameters
        mDisplayInited = false;
    }

    /**
     * Handles touches by mode. A touch down selects a picture (mode 1) or cell (mode 2).
     * Single-finger moves drag a picture, pan a cell's crop or scroll. Two-finger moves scale and
     * rotate, and lifting a finger drops a long-press drag. Every event is also fed to the gesture
     * detector and redrawn. Returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mCurrentTouchX = event.getX();
            mCurrentTouchY = event.getY();
            // In mode 1 a hit moves the touched picture to the end of the lists, so later moves
            // act on the last position.
            if(mMode == 1) {
                checkSelectTexture(mCurrentTouchX, mCurrentTouchY);
            }
            if(mMode == 2) {
                checkSelectTemplateTexture(mCurrentTouchX, mCurrentTouchY);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            //scale and rotation
            if (mIsMultiTouchEvent) {
                // Scale is the ratio of the new two-finger distance to the previous one and
                // rotation is the change in the line's angle. Both are applied as deltas each
                // move, so they add up over the gesture.
                int count = event.getPointerCount();
                if (count >= 2) {
                    // A negative value means pointer down or up just cleared the stored points, so
                    // this move only records positions; any real negative coordinate is treated
                    // the same way.
                    if (mLastMutilTouchX1 < 0 || mLastMutilTouchY1 < 0 || mLastMutilTouchX2 < 0 || mLastMutilTouchY2 < 0) {
                        mLastMutilTouchX1 = event.getX(0);
                        mLastMutilTouchY1 = event.getY(0);
                        mLastMutilTouchX2 = event.getX(1);
                        mLastMutilTouchY2 = event.getY(1);
                        break;
                    }
                    float touchX1 = event.getX(0);
                    float touchY1 = event.getY(0);
                    float touchX2 = event.getX(1);
                    float touchY2 = event.getY(1);

                    float rotation = getPuzzleRotation(mLastMutilTouchX1, mLastMutilTouchY1, mLastMutilTouchX2, mLastMutilTouchY2, touchX1, touchY1, touchX2, touchY2);
                    float preDis = (float) Math.sqrt(Math.pow(mLastMutilTouchX2 - mLastMutilTouchX1, 2) + Math.pow(mLastMutilTouchY2 - mLastMutilTouchY1, 2));
                    float curDis = (float) Math.sqrt(Math.pow(touchX2 - touchX1, 2) + Math.pow(touchY2 - touchY1, 2));
                    // Example: fingers going from 100 to 150 pixels apart give a scale of 1.5 for
                    // this step.
                    float scale = curDis / preDis;

                    if(mMode == 1) {
                        // Mode 1 always transforms the last picture, the one the touch down
                        // brought to the front, growing its rect about its centre.
                        PositionInfo position = mPositions.get(mPositions.size() - 1);
                        position.mRotation += rotation;
                        float width = position.mDstRect.width();
                        float height = position.mDstRect.height();
                        float x = position.mDstRect.centerX();
                        float y = position.mDstRect.centerY();
                        position.mDstRect.set(x - width*scale/2, y - height* scale/2,
                                              x + width*scale/2, y + height* scale/2);
                    } else if (mMode == 2) {
                        if(null != mPositions && mTemplateSelectIndex >= 0 && mTemplateSelectIndex < mPositions.size()) {
                            PositionInfo position = mPositions.get(mTemplateSelectIndex);
                            Bitmap bitmap = mBitmaps.get(mTemplateSelectIndex);
                            int bWidth = bitmap.getWidth();
                            int bHeight = bitmap.getHeight();
                            Rect srcRect = position.mSrcRect;
                            float width = srcRect.width();
                            float height = srcRect.height();
                            float x = srcRect.centerX();
                            float y = srcRect.centerY();
                            //no rotation in template puzzle, pinching changes the cropped source area.
                            width /= scale;
                            // Pinching in mode 2 zooms by shrinking the crop. Example: a 3000x3000
                            // crop with a scale of 1.25 becomes 2400x2400. It is accepted only
                            // while each side is over a fifth of the bitmap and under its full
                            // size, so a 4000x3000 photo allows heights between 600 and 3000.
                            height /= scale;
                            if (width > bWidth/5 && width < bWidth &&
                                height > bHeight/5 && height < bHeight) {
                                //handle out of range
                                if (x - width/2 < 0 || width/2 + x > bitmap.getWidth()) {
                                    // A crop that would leave the bitmap is re-centred on the
                                    // bitmap's middle on that axis rather than shifted to the
                                    // edge.
                                    x = bitmap.getWidth()/2;
                                }
                                if (y - height/2 < 0 || height/2 + y > bitmap.getHeight()) {
                                    y = bitmap.getHeight()/2;
                                }
                                float left = x - width/2;
                                float top = y - height/2;
                                srcRect.set((int)left, (int)top, (int)(left + width), (int)(top + height));
                            }
                        }
                    }
                    // The stored points move only after a two-finger step, so the next step is
                    // measured from here.
                    mLastMutilTouchX1 = touchX1;
                    mLastMutilTouchY1 = touchY1;
                    mLastMutilTouchX2 = touchX2;
                    mLastMutilTouchY2 = touchY2;
                }
                break;
            }

            //single point touch,  offset.
            float dx = event.getX() - mCurrentTouchX;
            // dx and dy are relative to the last stored touch point, which is updated at the end
            // of every move, so each move applies only its own increment.
            float dy = event.getY() - mCurrentTouchY;
            //crop source
            if (!mIsDraging && mMode == 2 && mTemplateSelectIndex >= 0) {
                // Panning a cell moves its crop opposite the finger so the photo seems to follow
                // it. The view delta is scaled to result pixels and applied to the source rect,
                // then clamped so the crop stays inside the bitmap at its current size.
                PositionInfo position = mPositions.get(mTemplateSelectIndex);
                Bitmap bitmap = mBitmaps.get(mTemplateSelectIndex);
                Rect srcRect = position.mSrcRect;
                float ratio = mResultWidth / mDisplayRect.width();
                float moveX = -dx * ratio;
                float moveY = -dy * ratio;

                int left = srcRect.left;
                int top = srcRect.top;
                int width = srcRect.width();
                int height = srcRect.height();

                left += (int)moveX;
                top += (int)moveY;
                //handle range
                if(left < 0) {
                    left = 0;
                } else if (left > bitmap.getWidth() - width) {
                    left = bitmap.getWidth() - width;
                }
                if(top < 0) {
                    top = 0;
                } else if (top > bitmap.getHeight() - height) {
                    top = bitmap.getHeight() - height;
                }

                srcRect.set(left, top, left + width, top + height);
            //move the selected picture.
            } else if (mMode == 1 && mFreeSelected) {
                // The finger delta is scaled to result pixels and added to the front picture's
                // rect, moving it with the finger.
                float ratio = mResultWidth / mDisplayRect.width();
                PositionInfo position = mPositions.get(mPositions.size() - 1);
                position.mDstRect.offset(dx * ratio, dy * ratio);
                mCurrentTouchX = event.getX();
                mCurrentTouchY = event.getY();
            } else if (mMode == 3) {
                // Mode 3 scrolls the list within 0 to view size minus the parent's inner size. It
                // scrolls against the finger normally and with it during a long-press drag, so a
                // dragged picture can be carried along the list.
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                float dsX = dx;
                float dsY;
                if (mIsDraging){
                    dsY = dy;
                } else {
                    dsY = -dy;
                }

                //handle range
                if (scrollX + dsX < 0) {
                    dsX = -scrollX;
                } else if (scrollX + dsX > mViewWidth - mMaxWidth) {
                    dsX = mViewWidth - mMaxWidth - scrollX;
                }

                if (scrollY + dsY < 0) {
                    dsY = -scrollY;
                } else if (scrollY + dsY > mViewHeight - mMaxHeight) {
                    dsY = mViewHeight - mMaxHeight - scrollY;
                }
                // Example: scrollY 100, a finger move of dy = -30 and a bound of 900 give dsY =
                // 30, so the view scrolls to 130.
                scrollBy((int)dsX, (int)dsY);
            }
            //update to current position
            mCurrentTouchX = event.getX();
            mCurrentTouchY = event.getY();
            break;
        // Button presses and outside touches change no state, but still reach the gesture detector
        // and redraw below.
        case MotionEvent.ACTION_BUTTON_PRESS:
            break;
        case MotionEvent.ACTION_OUTSIDE:
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger switches moves to pinch handling and clears the stored points so the
            // next move seeds them.
            mIsMultiTouchEvent = true;
            mLastMutilTouchX1 = -1;
            mLastMutilTouchY1 = -1;
            mLastMutilTouchX2 = -1;
            mLastMutilTouchY2 = -1;
            break;
        // Lifting any finger ends the gesture: stored points reset and, below, multi-touch, drag
        // and selection flags are cleared even when other fingers stay down.
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastMutilTouchX1 = -1;
            mLastMutilTouchY1 = -1;
            mLastMutilTouchX2 = -1;
            mLastMutilTouchY2 = -1;

            //end of drag in mode 3, swap with the picture under the touch point.
            if (mIsDraging && mMode == 3)
            {
                // A mode 3 drop swaps the dragged picture with the one under the finger, mapped
                // into result coordinates including scroll.
                float x = event.getX();
                float y = event.getY();
                float ratio = mResultWidth / mDisplayRect.width();
                x = (x - mDisplayRect.left + getScrollX()) * ratio;
                y = (y + getScrollY() - mDisplayRect.top) * ratio;

                // Only the first other picture containing the point is swapped; the dragged
                // picture's own slot is ignored.
                for (int i = 0; i < mPositions.size(); i++ ) {
                    if (i == mCurrentDragPic) {
                        continue;
                    }
                    PositionInfo position = mPositions.get(i);
                    if (x > position.mDstRect.left && x < position.mDstRect.right &&
                        y < position.mDstRect.bottom && y > position.mDstRect.top) {
                        Bitmap b1, b2;
                        Uri u1, u2;
                        // The higher index is removed first so the lower index still points at the
                        // right element. Example: i = 1 and drag = 3 remove index 3, then 1.
                        // Adding at 1 and then at 3 puts each item in the other's slot, with
                        // bitmaps and URIs swapped alike.
                        if (i < mCurrentDragPic) {
                             b2 = mBitmaps.remove(mCurrentDragPic);
                             b1 = mBitmaps.remove(i);
                             u2 = mUris.remove(mCurrentDragPic);
                             u1 = mUris.remove(i);
                            mBitmaps.add(i, b2);
                            mBitmaps.add(mCurrentDragPic, b1);
                            mUris.add(i, u2);
                            mUris.add(mCurrentDragPic, u1);
                        } else {
                            b1 = mBitmaps.remove(i);
                            b2 = mBitmaps.remove(mCurrentDragPic);
                            u1 = mUris.remove(i);
                            u2 = mUris.remove(mCurrentDragPic);
                            mBitmaps.add(mCurrentDragPic, b1);
                            mBitmaps.add(i, b2);
                            mUris.add(mCurrentDragPic, u1);
                            mUris.add(i, u2);
                        }
                        // Mode 3 heights depend on each photo's aspect ratio, so the whole list is
                        // laid out again on the next draw.
                        mIsPositionValid = false;
                        break;
                    }
                }
            }
            //end of drag template puzzle.
            if (mIsDraging && mMode == 2)
            {
                // Mode 2 maps the drop point without scroll, since the template view is not
                // scrolled here.
                float x = event.getX();
                float y = event.getY();
                float ratio = mResultWidth / mDisplayRect.width();
                x = (x - mDisplayRect.left) * ratio;
                y = (y - mDisplayRect.top) * ratio;

                for (int i = 0; i < mPositions.size(); i++ ) {
                    if (i == mCurrentDragPic) {
                        continue;
                    }
                    PositionInfo position = mPositions.get(i);
                    if (x > position.mDstRect.left && x < position.mDstRect.right &&
                        y < position.mDstRect.bottom && y > position.mDstRect.top) {
                        Bitmap b1, b2;
                        Uri u1, u2;
                        if (i < mCurrentDragPic) {
                             b2 = mBitmaps.remove(mCurrentDragPic);
                             b1 = mBitmaps.remove(i);
                             u2 = mUris.remove(mCurrentDragPic);
                             u1 = mUris.remove(i);
                            mBitmaps.add(i, b2);
                            mBitmaps.add(mCurrentDragPic, b1);
                            mUris.add(i, u2);
                            mUris.add(mCurrentDragPic, u1);
                        } else {
                            b1 = mBitmaps.remove(i);
                            b2 = mBitmaps.remove(mCurrentDragPic);
                            u1 = mUris.remove(i);
                            u2 = mUris.remove(mCurrentDragPic);
                            mBitmaps.add(mCurrentDragPic, b1);
                            mBitmaps.add(i, b2);
                            mUris.add(mCurrentDragPic, u1);
                            mUris.add(i, u2);
                        }
                        //refresh position
                        reInitTemplePosition(i);
                        // Template cells keep their rects; only the two swapped pictures need new
                        // centre crops for their new cells.
                        reInitTemplePosition(mCurrentDragPic);
                        break;
                    }
                }
            }
            mIsMultiTouchEvent = false;
            mIsDraging = false;
            mFreeSelected = false;
            break;
        }
        // The detector sees every event after the switch, so long press and tap can set state that
        // the next move or up event uses.
        mGestureDetector.onTouchEvent(event);
        invalidate();
        return true;

    }
    /**
     * Finds the topmost mode 1 picture under a touch point, testing each rotated rect by undoing
     * its centre offset and rotation on the point. Pictures are checked from last drawn to first,
     * so overlapping ones resolve to the one on top. A hit is moved to the end of all three lists
     * and enables dragging.
     */
    private void checkSelectTexture(float x, float y) {
        //check touch point
        if(!mDisplayInited) {
            return;
        }
        Bitmap selectedBitmap = null;
        // The touch point is moved into result coordinates: scroll is added, the display origin is
        // taken off and the ratio scales view pixels to result pixels.
        float ratio = mResultWidth / mDisplayRect.width();
        x = (x + getScrollX() - mDisplayRect.left) * ratio;
        y = (y + getScrollY() - mDisplayRect.top) * ratio;
        int i = 0;

        Matrix matrix = new Matrix();
        float[] point = new float[2];

        int size = mPositions.size();

        for (i = size - 1; i >= 0; i--)
        {
            PositionInfo position = mPositions.get(i);
            point[0] = x;
            point[1] = y;
            //map the point into the picture's unrotated space
            matrix.reset();
            // Moving the rect's centre to the origin and rotating by minus its angle puts the
            // point in the picture's own axes, so a plain half-width and half-height test decides
            // the hit.
            matrix.postTranslate(- (position.mDstRect.left + position.mDstRect.width()/2),
                                 - (position.mDstRect.top + position.mDstRect.height()/2));
            matrix.postRotate(-position.mRotation);
            matrix.mapPoints(point);
            if (point[0] > -position.mDstRect.width()/2 &&
                point[0] < position.mDstRect.width()/2 &&
                point[1] > -position.mDstRect.height()/2 &&
                point[1] < position.mDstRect.height()/2)
            {
                selectedBitmap = mBitmaps.remove(i);
                break;
            }
        }

        //move the selected picture to the top
        if (null != selectedBitmap)
        {
            // The loop index i still holds the hit position here, so the position and URI at the
            // same index move with the bitmap.
            mBitmaps.add(selectedBitmap);
            PositionInfo position = mPositions.remove(i);
            Uri uri = mUris.remove(i);
            mPositions.add(position);
            mUris.add(uri);
            mFreeSelected = true;
        }
    }
    /**
     * Returns the angle in degrees between the line through the first two points and the line
     * through the last two, using the tangent difference formula. Either line being vertical
     * returns 0, and perpendicular lines return 90. Example: a first slope of 0 and a second of 1
     * give atan((0 - 1)/(0 + 1)) = -45 degrees, returned as 45.
     */
    private static float getPuzzleRotation(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        float rotation = 0;
        if(x2 == x1 || x4 == x3) {
            return rotation;
        }
        float tanA = (y2 - y1)/(x2 - x1);
        float tanB = (y4 - y3)/(x4 - x3);
        if(tanA * tanB + 1 == 0) {
            rotation = 90.0f;
        } else {
            float radians = (float) Math.atan((tanA - tanB)/(tanA * tanB + 1));
            rotation = (float) Math.toDegrees(-radians);
        }
        return rotation;
    }

    /**
     * Only mode 3 sizes the view to its content: the width from the spec, with the height scaled
     * to the result's aspect ratio so the list can be scrolled. Example: a 680x690 result in a
     * 1080-wide spec gives 690*1080/680 = 1095 pixels, with integer division. Other modes keep the
     * default measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //logic size to scale UI drawing
        if (mResultWidth != 0 && mMode == 3) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            Log.e(TAG, "set size to:" + mResultWidth + "," + mResultHeight + "mode:" + mode);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height =  mResultHeight * width / mResultWidth;
            width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Supplies the tap and long-press handling; the remaining callbacks return false and do
     * nothing.
     */
    class MyGuestureListener implements GestureDetector.OnGestureListener{
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        /**
         * A tap in mode 2 selects the cell under the finger again, so a cell can be picked without
         * a new touch down.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            boolean result = false;
            if(mMode == 2) {
                checkSelectTemplateTexture(event.getX(), event.getY());
                result = true;
            }
            return result;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        /**
         * A long press in modes 2 and 3 vibrates, then starts a drag on the first picture in list
         * order under the finger. The vibration happens even when no picture is hit.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            if ((mMode == 3 || mMode == 2) && mDisplayInited) {
                shortVibrate();
                float x = event.getX();
                float y = event.getY();

                // The same view-to-result mapping as in checkSelectTexture; scroll is added for
                // the mode 3 list.
                float ratio = mResultWidth / mDisplayRect.width();
                x = (x + getScrollX() - mDisplayRect.left) * ratio;
                y = (y + getScrollY() - mDisplayRect.top) * ratio;
                int i = 0;
                for (PositionInfo position : mPositions) {
                    if (x > position.mDstRect.left && x < position.mDstRect.right && y > position.mDstRect.top
                            && y < position.mDstRect.bottom) {
                        mIsDraging = true;
                        mCurrentDragPic = i;
                        break;
                    }
                    i++;

                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

    }

    /**
     * Records which template cell contains the touch point in mTemplateSelectIndex, or -1 when the
     * mode is not 2, there are no positions or nothing is hit. Returns whether a cell was found.
     * It reads mDisplayRect, so it relies on the display rect having been built.
     */
    private boolean checkSelectTemplateTexture(float x, float y) {
        boolean result = false;
        if(mMode != 2) {
            mTemplateSelectIndex = -1;
        } else if(null != mPositions){
            //check touch point
            float ratio = mResultWidth / mDisplayRect.width();
            x = (x + getScrollX() - mDisplayRect.left) * ratio;
            y = (y + getScrollY() - mDisplayRect.top) * ratio;
            int i = 0;
            for(PositionInfo position : mPositions) {
                if(x > position.mDstRect.left && x < position.mDstRect.right &&
                   y >position.mDstRect.top && y < position.mDstRect.bottom) {
                    mTemplateSelectIndex = i;
                    result = true;
                    break;
                }
                i++;
            }
            if(!result) {
                mTemplateSelectIndex = -1;
            }
        } else {
            mTemplateSelectIndex = -1;
        }
        return result;
    }

    /**
     * Recomputes the centre crop of one template cell for the bitmap now at that index, keeping
     * the cell rect, with the same arithmetic as mode 2 in initPosition. Indexes outside the
     * position list are ignored.
     */
    private void reInitTemplePosition(int index) {
        if(null != mPositions && index >= 0 && index < mPositions.size()) {
            PositionInfo position = mPositions.get(index);
            Bitmap bitmap = mBitmaps.get(index);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            RectF dstRect = position.mDstRect;

            //make the photo always almost full all the way in template puzzle
            float dWidth = dstRect.width();
            float dHeight = dstRect.height();
            float cropWidth;
            float cropHeight;
            if(bitmapWidth * dHeight > bitmapHeight * dWidth) {
                cropHeight = bitmapHeight;
                cropWidth = cropHeight * dWidth / dHeight;
            } else {
                cropWidth = bitmapWidth;
                cropHeight = cropWidth * dHeight / dWidth;
            }

            int left = (int)((bitmapWidth - cropWidth) /2);
            int top = (int)((bitmapHeight - cropHeight) / 2);

            // The crop is written into the existing source rect, so anything holding this
            // PositionInfo sees the change.
            position.mSrcRect.set(left, top, bitmapWidth - left, bitmapHeight - top);
        }
    }

    /**
     * Passes every bitmap the view holds (photos, tile, border pieces and strips) to
     * BitmapUtils.recycleSilently; the caller's photo vector is the same object as mBitmaps.
     */
    public void release() {
        if (null != mBitmaps) {
            for(Bitmap bitmap : mBitmaps)
            {
                BitmapUtils.recycleSilently("PuzzleView release bitmaps", bitmap);
            }
        }
        if(null != mBackground) {
            BitmapUtils.recycleSilently("PuzzleView release background", mBackground);
        }
        if(null != mBorders) {
            for(Bitmap bitmap : mBorders)
            {
                BitmapUtils.recycleSilently("PuzzleView release borders", bitmap);
            }
        }
        if (null != mRenderedBackground) {
            for(Bitmap bitmap : mRenderedBackground)
            {
                BitmapUtils.recycleSilently("PuzzleView release bglist", bitmap);
            }
        }
    }

    /**
     * Returns the view's own vector, so the caller sees later layout changes and touch edits.
     */
    public Vector<PositionInfo> getPositions() {
        return mPositions;
    }

    public int getResultWidth() {
        return mResultWidth;
    }

    public int getResultHeight() {
        return mResultHeight;
    }

    public Vector<Uri> getUris() {
        return mUris;
    }

    /**
     * Placement of one picture: the crop in bitmap pixels, and its target rect in result
     * coordinates.
     */
    public class PositionInfo {
        public Rect mSrcRect;
        public RectF mDstRect;
        /**
         * Rotation in degrees applied about the rect centre, used only when the mode is 1.
         */
        public float mRotation;
        /**
         * The mask's maximum-size value, set only by the mode 1 layout.
         */
        public float mMaxSize;

        public PositionInfo(Rect srcRect, RectF dstRect) {
            mSrcRect = srcRect;
            mDstRect = dstRect;
        }

        public PositionInfo(Rect srcRect, RectF dstRect, float rotation, float maxSize) {
            mSrcRect = srcRect;
            mDstRect = dstRect;
            mRotation = rotation;
            mMaxSize = maxSize;
        }
    }

    /**
     * Draws the whole frame onto one canvas at the given size in one pass, stretching edges to
     * whole piece counts with the same one-pixel overlap as the strip version. Each piece goes to
     * BitmapUtils.recycleSilently after use and the list is emptied, so a border list can be
     * passed here only once. The list needs eight pieces and borderSize four entries.
     */
    public static void drawBorders(Canvas canvas, int newBitmapWidth, int newBitmapHeight,
                   ArrayList<Bitmap> borders, Paint paint, float [] borderSize) {
        if(null == borders) {
              return;
        }
        
        Bitmap topLeftBorder = borders.get(0);
        float borderWidth = topLeftBorder.getWidth();
        float borderHeight = topLeftBorder.getHeight();
        // As in the strip version, the left width and top height come from the top-left corner and
        // the right and bottom ones from the bottom-right corner.
        float leftWidth = topLeftBorder.getWidth();
        float topHeight = topLeftBorder.getHeight();
        canvas.drawBitmap(topLeftBorder,
                new Rect(0, 0, topLeftBorder.getWidth(), topLeftBorder.getHeight()),
                new RectF(0, 0, borderWidth, borderHeight),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", topLeftBorder);

        //border on the top and right.
        Bitmap topRightBorder = borders.get(1);
        borderWidth = topRightBorder.getWidth();
        borderHeight = topRightBorder.getHeight();
        canvas.drawBitmap(topRightBorder,
                new Rect(0, 0, topRightBorder.getWidth(), topRightBorder.getHeight()),
                new RectF(newBitmapWidth - borderWidth, 0, newBitmapWidth, borderHeight),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", topRightBorder);

        //border on the bottom
        Bitmap bottomLeftBorder = borders.get(2);
        borderWidth = bottomLeftBorder.getWidth();
        borderHeight = bottomLeftBorder.getHeight();
        canvas.drawBitmap(bottomLeftBorder,
                new Rect(0, 0, bottomLeftBorder.getWidth(), bottomLeftBorder.getHeight()),
                new RectF(0, newBitmapHeight - borderHeight, borderWidth, newBitmapHeight),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", bottomLeftBorder);

        Bitmap bottomRightBorder = borders.get(3);
        borderWidth = bottomRightBorder.getWidth();
        borderHeight = bottomRightBorder.getHeight();
        float rightWidth = bottomRightBorder.getWidth();
        float bottomHeight = bottomRightBorder.getHeight();
        canvas.drawBitmap(bottomRightBorder,
                new Rect(0, 0, bottomRightBorder.getWidth(), bottomRightBorder.getHeight()),
                new RectF(newBitmapWidth - borderWidth, newBitmapHeight - borderHeight, newBitmapWidth, newBitmapHeight),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", bottomRightBorder);

        // border on the top
        Bitmap edgeBitmap = borders.get(4);
        borderWidth = edgeBitmap.getWidth();
        borderHeight = edgeBitmap.getHeight();

        // Example: a 1000-wide canvas with corners 50 wide leaves 900; a 120-wide piece gives
        // ceil(7.5) = 8 pieces of 112.5 each.
        int borderCount = (int) Math.ceil(1.0f * (newBitmapWidth - leftWidth - rightWidth)/ borderWidth);
        borderWidth = 1.0f * (newBitmapWidth - leftWidth - rightWidth) / borderCount;

        float left = leftWidth;
        for (int i = 0; i < borderCount -1; i++) {
            canvas.drawBitmap(edgeBitmap,
                    new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                    new RectF(left - 1, 0, left + borderWidth, borderHeight),
                    paint);
            left += borderWidth;
        }
        //the last piece, widened on both sides.
        canvas.drawBitmap(edgeBitmap,
                new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                new RectF(left - 1, 0, left + borderWidth + 1, borderHeight),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", edgeBitmap);

        // border on the bottom
        edgeBitmap = borders.get(5);
        borderWidth = edgeBitmap.getWidth();
        borderHeight = edgeBitmap.getHeight();

        borderCount = (int) Math.ceil(1.0f * (newBitmapWidth - leftWidth - rightWidth) / borderWidth);
        borderWidth = 1.0f * (newBitmapWidth - leftWidth - rightWidth) / borderCount;

        left = leftWidth;
        for (int i = 0; i < borderCount-1; i++) {
            canvas.drawBitmap(edgeBitmap,
                    new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                    new RectF(left - 1, newBitmapHeight - borderHeight, left + borderWidth, newBitmapHeight),
                    paint);
            left += borderWidth;
        }
        //the last piece.
        canvas.drawBitmap(edgeBitmap,
                new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                new RectF(left - 1, newBitmapHeight - borderHeight, left + borderWidth + 1, newBitmapHeight),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", edgeBitmap);

        edgeBitmap = borders.get(6);
        borderWidth = edgeBitmap.getWidth();
        borderHeight = edgeBitmap.getHeight();

        // The side edges span the height between the corner thicknesses, divided into stretched
        // pieces the same way as the top and bottom.
        borderCount = (int) Math.ceil(1.0f * (newBitmapHeight - topHeight -bottomHeight)/ borderHeight);
        borderHeight = 1.0f * (newBitmapHeight - topHeight - bottomHeight) / borderCount;

        float top = topHeight;
        // Like the top and bottom edges, this loop runs borderCount - 1 times and the last piece
        // ends at the bottom border's top edge.
        for (int i = 0; i < borderCount - 1; i++) {
            canvas.drawBitmap(edgeBitmap,
                    new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                    new RectF(0, top - 1, borderWidth, top + borderHeight),
                    paint);
            top += borderHeight;
        }
        //the bottom
        canvas.drawBitmap(edgeBitmap,
                new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                new RectF(0, top - 1, borderWidth, top + borderHeight + 1),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", edgeBitmap);

        edgeBitmap = borders.get(7);
        borderWidth = edgeBitmap.getWidth();
        borderHeight = edgeBitmap.getHeight();

        borderCount = (int) Math.ceil(1.0f * (newBitmapHeight - topHeight -bottomHeight)/ borderHeight);
        borderHeight = 1.0f * (newBitmapHeight - topHeight - bottomHeight) / borderCount;

        top = topHeight;
        for (int i = 0; i < borderCount - 1; i++) {
            canvas.drawBitmap(edgeBitmap,
                    new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                    new RectF(newBitmapWidth - borderWidth, top - 1, newBitmapWidth, top + borderHeight),
                    paint);
            top += borderHeight;
        }
        //the bottom
        canvas.drawBitmap(edgeBitmap,
                new Rect(0, 0, edgeBitmap.getWidth(), edgeBitmap.getHeight()),
                new RectF(newBitmapWidth - borderWidth, top - 1, newBitmapWidth, top + borderHeight + 1),
                paint);
        BitmapUtils.recycleSilently("PuzzleView save release border", edgeBitmap);
        // Once the list is emptied, the border thicknesses are reported as left, right, top and
        // bottom, the order drawBackground reads.
        borders.clear();

        //border size.
        borderSize[0] = leftWidth;
        borderSize[1] = rightWidth;
        borderSize[2] = topHeight;
        borderSize[3] = bottomHeight;
    }

    /**
     * Fills the inside of the frame white, using borderSize in the left, right, top, bottom order
     * written by drawBorders.
     */
    public static void drawBackground(Canvas canvas, int width, int height, float [] borderSize) {
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        canvas.drawRect(borderSize[0], borderSize[2], width - borderSize[1], height - borderSize[3], fillPaint);
    }

    /**
     * Draws one photo into its target rect, rotated about the rect centre when the mode is 1. The
     * offset moves position.mDstRect itself, leaving it centred on (0, 0) after the call.
     */
    public static void drawPhoto(Canvas canvas, Bitmap photo, PositionInfo position, Paint photoPaint, int mode) {
        RectF dstRect = position.mDstRect;
        Rect srcRect = position.mSrcRect;

        canvas.save();
        canvas.translate(dstRect.centerX(), dstRect.centerY());
        if(mode == 1) {
            canvas.rotate(position.mRotation);
        }
        dstRect.offset(- dstRect.centerX(), - dstRect.centerY());
        canvas.drawBitmap(photo, srcRect, dstRect, photoPaint);
        canvas.restore();
    }

    /**
     * Callback used for the short vibration given when a long press starts a drag.
     */
    public interface VibrateObserver {
        public void shortVibrate();
    }

    public void setVibrate(VibrateObserver vibrate) {
        this.mVibrate = vibrate;
    }

    /**
     * Does nothing when no observer has been set.
     */
    private void shortVibrate() {
        if(null != mVibrate) {
            mVibrate.shortVibrate();
        }
    }
}
