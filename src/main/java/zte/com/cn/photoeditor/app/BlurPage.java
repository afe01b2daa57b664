/*
 * Lets the user blur the current photo outside a circular or tilted-band focus area. onCreate
 * shows the photo, opens a processing dialog and submits BlurPrepareRequest to the thread pool to
 * build a blurred copy; when it finishes, a handler message runs initBlur, which sets default
 * radii and the first filter. After that, a finished overlay touch, a released seek bar or a mode
 * button calls applyFilter. applyFilter copies the current displayed photo, passes it and the
 * blurred copy to ImageFilterBlur, hands the result to the history's prepare and shows it. Center,
 * rotation and radii are kept in photo pixels and divided by the overlay's ratio before the
 * overlay gets them.
 */
package zte.com.cn.photoeditor.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;

import zte.com.cn.photoeditor.R;
import zte.com.cn.photoeditor.base.ActivityState;
import zte.com.cn.photoeditor.base.Future;
import zte.com.cn.photoeditor.base.FutureListener;
import zte.com.cn.photoeditor.filters.ImageFilterBlur;
import zte.com.cn.photoeditor.ui.BlurView;
import zte.com.cn.photoeditor.ui.ZteDisplayView;
import zte.com.cn.photoeditor.utils.BitmapUtils;
import zte.com.cn.photoeditor.utils.ThreadPool;
import zte.com.cn.photoeditor.utils.Utils;
import zte.com.cn.photoeditor.utils.ZteBitmapUtils;

public class BlurPage extends ActivityState implements View.OnClickListener {
    /**
     * Message code sent once the blurred copy is ready; it is the only code the handler acts on.
     */
    private static final int INIT_TO_BLUR = 3;
    private static final double PI = Math.PI;
    /**
     * Fractions of mMaxRadius for the starting inner radius and band width; a 4000x3000 photo
     * gives 2000, so inner 1000 and interval 200.
     */
    private static final float INIT_INNER_RADIUS = 0.5f;
    private static final float INIT_INTERVAL_RADIUS = 0.1f;

    /**
     * Photo-pixel focus center, set to the photo's middle in onCreate and then replaced by the
     * overlay's callback.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Degrees, turned into radians with PI / 180 in applyFilter.
     */
    private float mRotation;
    /**
     * Inner radius and transition width in photo pixels; the outer edge is their sum. The 50s are
     * replaced in initBlur.
     */
    private float mRadiusIn = 50;
    private float mRadiusInterval = 50;

    private ZteDisplayView mDisplay;

    private BlurView mBlurView;
    private SeekBar mIntervalSeekBar;
    private SeekBar mInnerSeekBar;
    private View mCircleBlurBtn;
    private View mRectBlurBtn;

    /**
     * Half the larger photo side; also the max of both seek bars.
     */
    private int mMaxRadius;
    /**
     * Stays null until the background job's result arrives, and is null as well when there was no
     * photo.
     */
    private Bitmap mBlurBitmap;

    /*0 is no blur;
    1 is circle blur;
    2 is rectangle blur*/
    private int mBlurType;

    /**
     * Built without a Looper, so messages run on the thread that created the page. The future's
     * listener only posts a message, so initBlur and dismissing the dialog run on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_TO_BLUR:
                    initBlur();
                    dismissProcessingDialog();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Starts in circle mode with the default radii, matching the circle button selected in
     * onCreate.
     */
    private void initBlur() {
        mBlurType = ImageFilterBlur.CIRCLE_BLUR;
        mRadiusIn = mMaxRadius * INIT_INNER_RADIUS;
        mRadiusInterval = mMaxRadius * INIT_INTERVAL_RADIUS;
        // The overlay draws in view pixels, so the photo-pixel radii are divided by its ratio;
        // the page is laid out by now, so the ratio is known.
        mBlurView.setInnerRadius(mRadiusIn / mBlurView.getRatio());
        mBlurView.setInterval(mRadiusInterval / mBlurView.getRatio());
        applyFilter();
    }

    /**
     * Center and rotation are only stored; the filter reruns on touch end, so a drag does not
     * reprocess the full photo on each move.
     */
    private BlurView.OnBlurParamChangedListener mBlurListener = new BlurView
            .OnBlurParamChangedListener() {
        @Override
        public void onRotationChanged(float rotation) {
            mRotation = rotation;
        }

        @Override
        public void onInnerRadiusChanged(float radius) {
            mRadiusIn = radius;
            // Keeps both bars in step with the overlay; the casts truncate and a SeekBar clamps
            // progress to 0..max.
            mInnerSeekBar.setProgress((int) mRadiusIn);
            mIntervalSeekBar.setProgress((int)mRadiusInterval);
        }

        @Override
        public void onCenterChange(final int x, final int y) {
            mCenterX = x;
            mCenterY = y;
        }

        @Override
        public void onTouchEnded() {
            applyFilter();
        }
    };

    /**
     * While a bar is dragged only the overlay follows; the costly filter runs once, on release.
     */
    private SeekBar.OnSeekBarChangeListener mSeekChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int id = seekBar.getId();
                    switch (id) {
                        case R.id.intervalSeekbar:
                            mRadiusInterval = seekBar.getProgress();
                            // Dividing by the overlay's ratio turns photo pixels into overlay
                            // units, as in initBlur.
                            mBlurView.setInterval(mRadiusInterval / mBlurView.getRatio());
                            applyFilter();
                            break;
                        case R.id.innerSeekbar:
                            mRadiusIn = seekBar.getProgress();
                            mBlurView.setInnerRadius(mRadiusIn / mBlurView.getRatio());
                            applyFilter();
                            break;
                        default:
                            //do nothing
                            break;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //do nothing
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set from code, by the overlay listener or onCreate, reports
                    // fromUser false and so does not rewrite the radii here.
                    if(fromUser) {
                        int id = seekBar.getId();
                        switch (id) {
                            case R.id.intervalSeekbar:
                                mRadiusInterval = seekBar.getProgress();
                                mBlurView.setInterval(mRadiusInterval / mBlurView.getRatio());
                                break;
                            case R.id.innerSeekbar:
                                mRadiusIn = seekBar.getProgress();
                                mBlurView.setInnerRadius(mRadiusIn / mBlurView.getRatio());
                                break;
                            default:
                                //do nothing
                                break;
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        super.onCreate(data, storedState);

        Resources res = mActivity.getResources();
        final int height = res.getDimensionPixelSize(R.dimen.blur_menu_height);
        // The menu slides up from its own height over 200 ms after a 200 ms delay; the tab bar
        // slides at once.
        Animation menuAnim = new TranslateAnimation(0, 0, height, 0);
        menuAnim.setDuration(200);
        menuAnim.setStartOffset(200);
        final int tabHeight = res.getDimensionPixelSize(R.dimen.firstlevel_tab_height);
        Animation firstTabAnim = new TranslateAnimation(0, 0, tabHeight, 0);
        firstTabAnim.setDuration(200);

        // The light theme picks the green variants of the action bar, menu and tab layouts.
        int currentTheme = Utils.getCurrentThemeProperties(res);
        if (currentTheme == Utils.getField_Theme_ZTE_Light()) {
            setActionBar(R.layout.actionbar_filter_green);
        } else {
            setActionBar(R.layout.actionbar_filter);
        }
        setActionBarTitle(R.string.blur);

        setContentView(R.layout.page_blur);

        if (currentTheme == Utils.getField_Theme_ZTE_Light()) {
            setMenuBar(R.layout.menu_blur_2s_green, menuAnim);
            setFirstTabBar(R.layout.firstlevel_tab_blur_green, firstTabAnim);
        } else {
            setMenuBar(R.layout.menu_blur_2s, menuAnim);
            setFirstTabBar(R.layout.firstlevel_tab_blur, firstTabAnim);
        }

        mDisplay = (ZteDisplayView)mActivity.findViewById(R.id.display);

        Bitmap bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Integer halves: a 1080x1920 photo gives center (540, 960) and max radius 960.
        mCenterX = bitmapWidth / 2;
        mCenterY = bitmapHeight / 2;
        mMaxRadius = Math.max(bitmapWidth, bitmapHeight) / 2;
        mDisplay.setDisplayBitmap(bitmap);

        // Stays up until the handler handles INIT_TO_BLUR.
        showProcessingDialog();
        mActivity.getApp().getThreadPool().submit(new BlurPrepareRequest(),
                new FutureListener<Bitmap>() {
                    @Override
                    public void onFutureDone(Future<Bitmap> future) {
                        mBlurBitmap = future.get();
                        mHandler.sendEmptyMessage(INIT_TO_BLUR);
                    } });

        mBlurView = (BlurView)mActivity.findViewById(R.id.blur_view);
        // A copy of the display's photo bounds, so the overlay can map its positions to the photo.
        mBlurView.setPhotoBounds(new RectF(mDisplay.getPhotoBounds()));
        mBlurView.setOnBlurParamChangedListener(mBlurListener);

        mIntervalSeekBar = (SeekBar) mActivity.findViewById(R.id.intervalSeekbar);
        mIntervalSeekBar.setOnSeekBarChangeListener(mSeekChangeListener);
        // Both radii range from 0 to mMaxRadius on their bars.
        mIntervalSeekBar.setMax(mMaxRadius);

        mInnerSeekBar = (SeekBar) mActivity.findViewById(R.id.innerSeekbar);
        mInnerSeekBar.setOnSeekBarChangeListener(mSeekChangeListener);
        mInnerSeekBar.setMax(mMaxRadius);

        mCircleBlurBtn = mActivity.findViewById(R.id.cblur_btn);
        mCircleBlurBtn.setOnClickListener(this);
        mCircleBlurBtn.setSelected(true);
        mRectBlurBtn = mActivity.findViewById(R.id.rblur_btn);
        mRectBlurBtn.setOnClickListener(this);

        // Matches the values initBlur sets later, so the bars show the defaults before the first
        // filter runs; the overlay gets them in initBlur, once its ratio to the photo is known.
        mInnerSeekBar.setProgress((int) (mMaxRadius * INIT_INNER_RADIUS));
        mIntervalSeekBar.setProgress((int)(mMaxRadius * INIT_INTERVAL_RADIUS));
    }

    /**
     * Each run starts from the history's current displayed photo, not the last result, so blurs
     * never stack; prepare stores the result that getResultBitmap returns.
     */
    private void applyFilter() {
        if (mBlurType == ImageFilterBlur.CIRCLE_BLUR) {
            Bitmap bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
            Bitmap photo = BitmapUtils.createBitmap(
                    "BlurPage applyFilter",
                    bitmap, false);

            // The outer radius is inner plus interval, e.g. 1000 + 200 = 1200.
            ImageFilterBlur.applyCircleBlur(photo, mBlurBitmap, mCenterX, mCenterY,
                    mRadiusIn, mRadiusIn + mRadiusInterval);
            mActivity.getApp().getHistory().prepare(photo);
            mDisplay.setDisplayBitmap(photo);
        } else if (mBlurType == ImageFilterBlur.RECT_BLUR) {
            // The band's center line passes through the center at mRotation; cy is where it
            // crosses x = 0. Center (540, 960) at 45 degrees gives 960 - 1 * 540 = 420.
            float cy = mCenterY;
            // Java's % keeps the sign, so the angle stays between -180 and 180.
            mRotation = mRotation % 180;
            // The tangent of 90 degrees is unbounded, so that angle is nudged to 90.1 and stored
            // back before use.
            if (mRotation != 90.00) {
                cy = (float) (mCenterY - Math.tan(mRotation * PI / 180) * mCenterX);
            } else {
                mRotation = 90.10f;
                cy = (float) (mCenterY - Math.tan(mRotation * PI / 180) * mCenterX);
            }
            //ratio that turns the perpendicular blur distance into a vertical one
            float factor;
            if (Math.abs(mRotation) > 90) {
                factor = (float) Math.sin((mRotation - 90) * PI / 180);
            } else {
                factor = (float)Math.cos(mRotation * PI / 180);
            }

            Bitmap bitmap = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
            Bitmap photo = BitmapUtils.createBitmap(
                    "BlurPage apply from cache",
                    bitmap, false);
            // The slope tan(mRotation) gives the band's angle alongside its y-intercept cy.
            ImageFilterBlur.applyRectBlur(photo, mBlurBitmap, cy, mRadiusIn / factor,
                    (mRadiusIn + mRadiusInterval) / factor,
                    (float)Math.tan(mRotation * PI / 180));
            mActivity.getApp().getHistory().prepare(photo);
            mDisplay.setDisplayBitmap(photo);
        }
    }

    /**
     * Switching mode keeps the current center, rotation and radii and reruns the filter with them.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.cblur_btn:
                mBlurType = ImageFilterBlur.CIRCLE_BLUR;
                mBlurView.setMode(BlurView.CIRCLE_MODE);
                mRectBlurBtn.setSelected(false);
                mCircleBlurBtn.setSelected(true);
                applyFilter();
                break;
            case R.id.rblur_btn:
                mBlurType = ImageFilterBlur.RECT_BLUR;
                mBlurView.setMode(BlurView.RECTANGLE_MODE);
                mCircleBlurBtn.setSelected(false);
                mRectBlurBtn.setSelected(true);
                applyFilter();
                break;
            default:
                // do nothing
                break;
        }
    }

    //override from ActivityState
    @Override
    protected Bitmap getResultBitmap() {
        // The bitmap last passed to the history's prepare by applyFilter.
        return mActivity.getApp().getHistory().getPreparedBitmap();
    }

    @Override
    protected String getOperationName() {
        return mActivity.getResources().getString(R.string.blur);
    }

    /**
     * Runs on the thread pool to build the blurred copy that applyFilter combines with the sharp
     * photo.
     */
    class BlurPrepareRequest implements ThreadPool.Job<Bitmap> {
        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            Bitmap photo = mActivity.getApp().getHistory().getCurrentDisplayedPhoto();
            Bitmap blur = null;
            // With no photo the job returns null, and that null becomes mBlurBitmap.
            if (photo == null) {
                //do nothing
            } else {
                int width = photo.getWidth();
                int height = photo.getHeight();
                //800*640
                int blurTimes = 3;
                // Above 512000 pixels the count passed to createBlurImage rises from 3 to 7; a
                // 1080x1920 photo has 2073600 and gets 7.
                if (width * height > 640 * 800) {
                    blurTimes = 7;
                }
                blur = ZteBitmapUtils.createBlurImage(photo, blurTimes);
            }
            return blur;
        }
    }
}
