/*
 * Loads an image, from a path in the launching Intent's extras or from the bundled sample asset,
 * and lets the user drag a preview until a wallpaper-sized window covers the screen. It then crops
 * that window and previews blur and mid-tone color balance on a smaller copy, and finally renders
 * the full-size result and sets it as the wallpaper. A single main-thread Handler drives the flow
 * through paired request and DONE message ids. Requests start worker threads or hand effect tasks
 * to the EffectManager, and each task posts its DONE id back so that only the Handler touches
 * views. The bitmap fields are shared between these threads, so the effect methods and the
 * re-crop's recycling synchronize on the activity. The expected order is load, drag, crop, adjust,
 * then save, and a long press after cropping returns to dragging.
 */
package com.selnenex.blur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selnenex.utils.SelnenexAndroidUtils;
import com.selnenex.utils.SelnenexBitmap;
import com.selnenex.utils.SelnenexBitmapUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 *         Loads the input image (or the bundled sample), lets the user drag it
 *         to choose the crop area, then applies blur and color balance on a
 *         scaled preview and finally sets the processed image as wallpaper.
 */
public class CropperActivity extends Activity {

	/**
	 * current touch event
	 */
	public static final int NONE = 0;
	/**
	 * Image dragging
	 */
	public static final int DRAG = 1;
	/**
	 * Image Zooming
	 */
	public static final int ZOOM = 2;


	/**
	 * Logging tag
	 */
	private static final String TAG = CropperActivity.class.getSimpleName();

	/**
	 * constant identifier
	 */
	private static int contstantId = 200000;
	/**
	 * Static initializers run in textual order and use pre-increment, so these ids are 200001
	 * through 200010 in the order written. Each request id is followed by its DONE reply.
	 */
	private static final int THRD_MSG_CROP_IMG = ++contstantId;
	private static final int THRD_MSG_DONE_CROP = ++contstantId;
	private static final int THRD_MSG_APPLY_BLUR = ++contstantId;
	private static final int THRD_MSG_DONE_BLUR = ++contstantId;
	private static final int THRD_MSG_SET_WALLPAPER = ++contstantId;
	private static final int THRD_MSG_DONE_SET_WALLPAPER = ++contstantId;
	private static final int THRD_MSG_REINIT_CROP = ++contstantId;
	private static final int THRD_MSG_DONE_REINIT_CROP = ++contstantId;
	private static final int THRD_MSG_APPLY_COLOR_BALANCE = ++contstantId;
	private static final int THRD_MSG_DONE_COLOR_BALANCE = ++contstantId;

	/**
	 * color balance slider steps below and above the midpoint, and base max blur strength
	 */
	private static final double COL_BALANCE_SB_LEFT_STEP = 0.005;
	/**
	 * A color slider progress p up to 100 maps to 0.5 + p * 0.005, so 0 gives 0.5 and 100 gives
	 * the neutral 1.0. Above 100 it maps to 1.0 + (p - 100) * 0.01, so 150 gives 1.5.
	 */
	private static final double COL_BALANCE_SB_RIGHT_STEP = 0.01;
	/**
	 * Used as the blur slider maximum when the blur preview is at most 180 pixels wide, and scaled
	 * proportionally above that width in initDimensions.
	 */
	private static final int BASE_MAX_BLUR_STRENGTH = 60;

	/**
	 * filename of input image
	 */
	private String mInputImgPath;

	/**
	 * UI : crop gesture detector of input imageview
	 */
	private GestureDetector mGestureDetector;

	/**
	 * UI : onTouch listener of input imageview
	 */
	private View.OnTouchListener mIVGestureListener;

	/**
	 * UI Handler
	 */
	Handler mBlurProcessHandler;

	/**
	 * effect manager
	 */
	private EffectManager mEffectManager;

	/**
	 * UI : Screen Dimensions
	 */
	private int mScreenWidth;
	/**
	 * Filled from SelnenexAndroidUtils in initDimensions; the drag clamp uses them to keep the
	 * preview covering the screen.
	 */
	private int mScreenHeight;

	/**
	 * UI : desired minimum wallpaper dimensions
	 */
	private int mReqW;
	/**
	 * Size of the final cropped wallpaper. It starts as WallpaperManager's desired minimum and
	 * falls back to the screen size when that is unset or smaller than the screen.
	 * mMaxBlurStrength becomes the blur slider maximum.
	 */
	private int mReqH;
	private int mMaxBlurStrength;

	/**
	 * Size of the downscaled copy used for live previews, equal to mReqW and mReqH divided by
	 * mBlurStrengthFactor and truncated.
	 */
	private int mMaxBlurPrevW;
	private int mMaxBlurPrevH;

	/**
	 * current touch event on ImageView
	 */
	int mode = NONE;
	/**
	 * Translation of mCurMat after the latest touch. Its negation is the crop origin in preview
	 * pixels that cropImage reads.
	 */
	float startX = 0;
	float startY = 0;
	/**
	 * touch start Position
	 */
	PointF mPrevImgStartPos = new PointF();

	/**
	 * saved matrix
	 */
	Matrix mSavedMat = new Matrix();

	/**
	 * Current Image matrix shown on preview imageview
	 */
	Matrix mCurMat = new Matrix();
	
	/**
	 * Bitmap chain: mPreviewBitmap is the draggable source and mFinalWallpaperBitmap the full-size
	 * crop taken from it. mBlurPrevInBmp is the crop downscaled, and blur turns it into
	 * mBlurPrevOutBmp. Color balance reads mBlurPrevOutBmp and writes mColBalPrevOutBmp, so the
	 * balance preview always sits on the latest blur.
	 */
	private Bitmap mPreviewBitmap;
	private Bitmap mFinalWallpaperBitmap;
	private Bitmap mBlurPrevInBmp;
	private Bitmap mBlurPrevOutBmp;
	private Bitmap mColBalPrevOutBmp;
	
	/**
	 * UI : Preview image view
	 */
	private ImageView mIVImageCrop;

	/**
	 * UI : Blur Strength Slider
	 */
	private SeekBar mSBApplyBlur;

	/**
	 * UI : Color balance slider
	 */
	private SeekBar mSBColBalRed;
	private SeekBar mSBColBalGreen;
	private SeekBar mSBColBalBlue;

	/**
	 * UI: Crop and Ok button
	 */
	private ImageButton mBtnCrop;
	private ImageButton mBtnOk;

	/**
	 * Progress dialog
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * which slider set is currently shown after a fling
	 */
	private boolean isFlingDown;
	/**
	 * The two flags are always set as opposites. A fling is acted on only when it would switch to
	 * the other set, so a second fling in the same direction does nothing.
	 */
	private boolean isFlingUp;


	/**
	 * whether color balance is applied to the final wallpaper
	 */
	private boolean isColorBalance;

	/**
	 * sample image
	 */
	private boolean isSampleImage;

    /**
     * show Guides flag
     */
    private boolean isShowCropGuide;
    /**
     * Read from preferences in getPreferences with a default of true, and cleared both here and in
     * storage once the guide has been shown.
     */
    private boolean isShowBlurGuide;

    /**
	 * value for effect start parameter and current value
	 */
	private int mBlurStrength;
	/**
	 * mCropShiftX and mCropShiftY record how far the crop window had to be pulled back to stay
	 * inside the preview. The blur preview is offset by the same amounts.
	 */
	private int mCropShiftX;
	private int mCropShiftY;
	/**
	 * Either 2.0 or 3.0. It is the ratio between the full-size crop and its blur preview, and it
	 * also scales the blur strength for the final save.
	 */
	private double mBlurStrengthFactor;
	/**
	 * Mid-tone levels for the color balance effect; 1.0 is the neutral value.
	 */
	private double mMidToneRedInput;
	private double mMidToneGreenInput;
	private double mMidToneBlueInput;
	private double mSLColX;
	private double mSLColY;

	/**
	 * Selnenex bitmap
	 */
	private SelnenexBitmap mSelnenexBitmap;

	/**
	 * Instance field initializers and this constructor run before onCreate, so every listener and
	 * the Handler exist before initView attaches them. View fields are only dereferenced later,
	 * inside callbacks.
	 */
	public CropperActivity() {
		super();
		// Attached only after cropping. It forwards every event to the GestureDetector for long
		// press and fling, and consumes the event so the view does nothing else with it.
		mIVGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		};

		// The button hides itself and detaches the drag listener, so startX and startY cannot
		// change while the crop thread reads them.
		mBtnCropClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				mIVImageCrop.setOnTouchListener(null);
				mBlurProcessHandler.sendEmptyMessage(THRD_MSG_CROP_IMG);
			}
		};

		// Neutral color levels. isFlingDown starts true because the blur slider is the first
		// control set shown after a crop.
		mMidToneRedInput = 1.0;
		mMidToneGreenInput = 1.0;
		mMidToneBlueInput = 1.0;
		isColorBalance = false;
		isFlingDown = true;
		isFlingUp = false;

        isShowCropGuide = false;
        isShowBlurGuide = false;

		mBlurStrength = 0;
		mCropShiftX = 0;
		mCropShiftY = 0;
		
		// A Handler built with only a callback uses the constructing thread's Looper. Activities
		// are constructed on the main thread, so every message below is handled there.
		mBlurProcessHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				int msgId = msg.what;
				if(msgId == THRD_MSG_CROP_IMG)
				{
					// The crop runs off the main thread. It allocates the full-size target, copies
					// the chosen window into it, downscales that with filtering to the preview
					// size, and allocates two output buffers of the same size for blur and color
					// balance.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							mFinalWallpaperBitmap = Bitmap.createBitmap(mReqW , mReqH, Bitmap.Config.ARGB_8888);
							cropImage();
							mBlurPrevInBmp = Bitmap.createScaledBitmap(mFinalWallpaperBitmap, mMaxBlurPrevW, mMaxBlurPrevH, true);
							if(mBlurPrevInBmp != null)
							{
								mBlurPrevOutBmp = Bitmap.createBitmap(mBlurPrevInBmp.getWidth(), mBlurPrevInBmp.getHeight(), Bitmap.Config.ARGB_8888);
								mColBalPrevOutBmp = Bitmap.createBitmap(mBlurPrevInBmp.getWidth(), mBlurPrevInBmp.getHeight(), Bitmap.Config.ARGB_8888);
							}
							
							// When SelnenexBitmap reports that its input was purged, the preview
							// reference is dropped. Dragging cannot resume until a long press
							// reloads the image through loadPreviewBitmap.
							if(mSelnenexBitmap.purgeInputBitmap())
							{
								if(mPreviewBitmap.isRecycled())
								{
									SelnenexAndroidUtils.LOGD(TAG, "mPreviewBitmap is Recycled");
								}
								mPreviewBitmap = null;
								SelnenexAndroidUtils.LOGD(TAG, "Set Null PreviewBitmap");
							}
							// Posted from the worker thread, so the view updates that follow run
							// on the main thread.
							mBlurProcessHandler.sendEmptyMessage(THRD_MSG_DONE_CROP);
						}
					});
					thread.start();
				}
				else if(msgId == THRD_MSG_DONE_CROP)
				{
					SelnenexAndroidUtils.LOGD(TAG, "Done Crop");
					mSBApplyBlur.setVisibility(View.VISIBLE);
                    if(isShowBlurGuide)
                    {
                        setupBlurGuide();
                    }
                    else
                    {
                        mBtnOk.setVisibility(View.VISIBLE);
                    }
					// Scaling by the factor draws the shrunken preview at full size; with factor 2
					// a 540x960 preview fills 1080x1920. Translating by the crop shift moves the
					// content back to where the user dragged it, because the window had been
					// pulled back by that many pixels.
					mIVImageCrop.setScaleType(ScaleType.MATRIX);
					Matrix m = new Matrix();
					m.postScale((float)mBlurStrengthFactor,(float) mBlurStrengthFactor);
					m.postTranslate(-mCropShiftX,-mCropShiftY);
					mIVImageCrop.setImageMatrix(m);
					mIVImageCrop.setImageBitmap(mBlurPrevInBmp);
					mIVImageCrop.setOnTouchListener(mIVGestureListener);
					// Immediately requests a blur at the current strength. That is 0 on the first
					// crop and the last slider value after a re-crop.
					mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_BLUR);
				}
				else if(msgId == THRD_MSG_APPLY_BLUR)
				{
					// Blurring resets isColorBalance, so the saved wallpaper skips color balance until
					// it is applied again. This happens here, in the order the user acted, so a fling
					// after a blur that is still queued keeps the mark.
					isColorBalance = false;
					// The task captures the strength at the moment it is queued, so later slider
					// moves do not change a task that is already waiting.
					mEffectManager.executeEffect(new BlurEffectTask(mBlurStrength));
				}
				else if(msgId == THRD_MSG_DONE_BLUR)
				{
					// A blur that ends after a long press has emptied the view is not shown, as its
					// output is being recycled for the new crop.
					if(mIVImageCrop.getDrawable() != null)
					{
						mIVImageCrop.setImageBitmap(mBlurPrevOutBmp);
					}
					mSBApplyBlur.invalidate();
				}
				else if(msgId == THRD_MSG_SET_WALLPAPER)
				{
					// showProcessDialog creates a dialog only when none exists, and the dialog
					// cannot be cancelled, so a second OK press does not stack dialogs.
					showProcessDialog("Blur", "Setting wallpaper. Please Wait...");
					// The preview is shrunk by mBlurStrengthFactor, so the strength is scaled up
					// by the same factor for the full-size image. For example, slider 30 with
					// factor 2 gives 60, and the int cast truncates.
					int finalBlurStrength = (int) (mBlurStrength * mBlurStrengthFactor);
					mEffectManager.executeEffect(new FinalSaveTask(finalBlurStrength, mMidToneRedInput, mMidToneGreenInput, mMidToneBlueInput, isColorBalance));
				}
				else if(msgId == THRD_MSG_DONE_SET_WALLPAPER)
				{
					dismissProcessDialog();
					// Any effects still queued after the save are discarded.
					mEffectManager.getmBlockingQueue().clear();
				}
				else if(msgId == THRD_MSG_REINIT_CROP)
				{
					// Queued effects are dropped and the view lets go of the blur preview, so
					// nothing but a running effect still uses the bitmaps recycled below.
					mEffectManager.getmBlockingQueue().clear();
					mIVImageCrop.setImageDrawable(null);
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							SelnenexAndroidUtils.LOGD(TAG, "Reinit Crop");
							// The previous crop buffers are recycled before reloading, under the
							// effects' lock so that a running effect ends first.
							// THRD_MSG_CROP_IMG allocates new ones on the next crop.
							synchronized (CropperActivity.this)
							{
								mBlurPrevInBmp.recycle();
								mBlurPrevOutBmp.recycle();
								mFinalWallpaperBitmap.recycle();
							}
							// Rebuilds the source and preview from scratch. mCurMat is not reset,
							// so the previous drag position is restored when the reload finishes.
							loadPreviewBitmap();
							mBlurProcessHandler.sendEmptyMessage(THRD_MSG_DONE_REINIT_CROP);
						}
					});
					thread.start();
				}
				else if(msgId == THRD_MSG_DONE_REINIT_CROP)
				{
					// Back in drag mode: the crop button returns, the drag listener replaces the
					// gesture listener, and the kept matrix positions the reloaded preview.
					showPreviewBitmap();
					mBtnCrop.setVisibility(View.VISIBLE);
					mIVImageCrop.setOnTouchListener(mIVOnTouchListener);
					mIVImageCrop.setScaleType(ScaleType.MATRIX);
					mIVImageCrop.setImageMatrix(mCurMat);
				}
				else if(msgId == THRD_MSG_APPLY_COLOR_BALANCE)
				{
					mEffectManager.executeEffect(new ColorBalanceEffectTask(mMidToneRedInput,mMidToneGreenInput,mMidToneBlueInput));
				}
				else if(msgId == THRD_MSG_DONE_COLOR_BALANCE)
				{
					mIVImageCrop.setImageBitmap(mColBalPrevOutBmp);
				}
				return false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters here. initDimensions must come before initView, which sets the slider
		// maximum from mMaxBlurStrength. getPreferences must also precede initView, which checks
		// isShowCropGuide. decodeIntentValues sets the path or sample flag that loadPreviewBitmap
		// reads.
		initDimensions();
		getPreferences();
		initView();
		decodeIntentValues();
		loadPreviewBitmap();
		showPreviewBitmap();
		// Created last; no effect can be requested before the crop button is pressed.
		mEffectManager = new EffectManager(getApplicationContext());
	}

	private void getPreferences() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		// Both guides default to true, so they show on first run. The setup methods write false so
		// that each guide appears once.
		isShowCropGuide = sharedPref.getBoolean(getString(R.string.key_boolean_show_crop_guide),true);
		isShowBlurGuide = sharedPref.getBoolean(getString(R.string.key_boolean_show_blur_guide),true);

		SelnenexAndroidUtils.LOGD(TAG, "Show Blur Guide : "+isShowBlurGuide);
		SelnenexAndroidUtils.LOGD(TAG, "Show Crop Guide : "+isShowCropGuide);
	}

	/**
	 * Picks the wallpaper size, the preview shrink factor and the blur slider maximum. Example: a
	 * 720x1280 screen whose desired size is unset uses 720x1280, and its area of 921,600 is not
	 * above the threshold, so the factor is 2.0. That gives a 360x640 preview, and 360/180 = 2
	 * makes the maximum 120.
	 */
	private void initDimensions() {

		int[] screenDims = new int[SelnenexAndroidUtils.DISPLAY_STATS_ARRAY_LEN];
		SelnenexAndroidUtils.getDeviceDisplayDimension(this, screenDims);
		mScreenWidth = screenDims[SelnenexAndroidUtils.DISPLAY_WIDTH];
		mScreenHeight = screenDims[SelnenexAndroidUtils.DISPLAY_HEIGHT];

		WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
		mReqW = wm.getDesiredMinimumWidth();
		mReqH = wm.getDesiredMinimumHeight();
		
		SelnenexAndroidUtils.LOGD(TAG, "Desidred W : "+mReqW);
		SelnenexAndroidUtils.LOGD(TAG, "Desidred H : "+mReqH);
		
		// An unset size or one smaller than the screen is replaced by the screen size.
		if(mReqW <= 0 || mReqH <= 0 || mReqW < mScreenWidth || mReqH < mScreenHeight)
		{
			mReqW = mScreenWidth;
			mReqH = mScreenHeight;

			if(mReqW * mReqH > 921600)
			{
				mBlurStrengthFactor = 3.0;
			}
			else
			{
				mBlurStrengthFactor = 2.0;
			}
			SelnenexAndroidUtils.LOGD(TAG, "Blur Strength Factor : "+mBlurStrengthFactor);
			mMaxBlurPrevW = (int) (mReqW / mBlurStrengthFactor);
			mMaxBlurPrevH = (int) (mReqH / mBlurStrengthFactor);
			
			if(mMaxBlurPrevW > 180)
			{
				double scaleMaxBlur = mMaxBlurPrevW /180.0;
				mMaxBlurStrength = (int) (BASE_MAX_BLUR_STRENGTH * scaleMaxBlur);
			}
			else
			{
				mMaxBlurStrength = BASE_MAX_BLUR_STRENGTH;
			}
			SelnenexAndroidUtils.LOGD(TAG, "Max Blur Strength : "+mMaxBlurStrength);
		}
		else if(mReqW > 0 && mReqH > 0 && (mReqW >= mScreenWidth && mReqH >= mScreenHeight))
		{
			if(mReqW * mReqH > 1638400)
			{
				mBlurStrengthFactor = 3.0;
			}
			else
			{
                mBlurStrengthFactor = 2.0;
			}
			SelnenexAndroidUtils.LOGD(TAG, "Blur Strength Factor : "+mBlurStrengthFactor);
			mMaxBlurPrevW = (int) (mReqW / mBlurStrengthFactor);
			mMaxBlurPrevH = (int) (mReqH / mBlurStrengthFactor);

			if(mMaxBlurPrevW > 180)
			{
				double scaleMaxBlur = mMaxBlurPrevW /180.0;
				mMaxBlurStrength = (int) (BASE_MAX_BLUR_STRENGTH * scaleMaxBlur);
			}
			else
			{
				mMaxBlurStrength = BASE_MAX_BLUR_STRENGTH;
			}
			SelnenexAndroidUtils.LOGD(TAG, "Max Blur Strength : "+mMaxBlurStrength);
		}

	}

	/**
	 * Shows a toast instead when the load left no preview.
	 */
	private void showPreviewBitmap() {

		if(mPreviewBitmap != null)
		{
			mIVImageCrop.setImageBitmap(mPreviewBitmap);
		}
		else
		{
			SelnenexAndroidUtils.showToast(getApplicationContext(), "Error : Failed Loading Image", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Returns whether the Intent carried an extras bundle. Extras without the path key select the
	 * sample asset; with no extras at all, neither the path nor the sample flag is set.
	 */
	private boolean decodeIntentValues() {

		boolean hasExtras = false;
		String inputImagePath;
		Intent intent = getIntent();
		if(intent != null)
		{
			Bundle bundle = intent.getExtras();
			if(bundle != null)
			{
				inputImagePath = bundle.getString(ConstantKeys.KEY_INPUT_IMAGE_PATH);
				if(inputImagePath == null)
				{
					isSampleImage = true;
				}
				else
				{
					setInputImgPath(inputImagePath);
				}
				hasExtras = true;
			}
		}
		
		return hasExtras;
	}

	private void setInputImgPath(String inputImagePath) {

		mInputImgPath = inputImagePath;

	}

	/**
	 * setContentView must run before any findViewById. The listener fields used here were already
	 * initialized during construction.
	 */
	private void initView() {

		SelnenexAndroidUtils.setFullScreen(this, false);
		setContentView(R.layout.activity_cropper_layout);
		mIVImageCrop = (ImageView) findViewById(R.id.iv_input_img_crop);

		// blur slider
		mSBApplyBlur = (SeekBar) findViewById(R.id.sb_apply_blur);
		mSBApplyBlur.setMax(mMaxBlurStrength);
		mSBApplyBlur.setOnSeekBarChangeListener(mBlurStrengthChangeListener);

		// color balance slider
		mSBColBalRed = (SeekBar) findViewById(R.id.sb_color_balance_red);
		mSBColBalGreen = (SeekBar) findViewById(R.id.sb_color_balance_green);
		mSBColBalBlue = (SeekBar) findViewById(R.id.sb_color_balance_blue);
		mSBColBalRed.setOnSeekBarChangeListener(mColorBalanceRedBarChangeListener);
		mSBColBalGreen.setOnSeekBarChangeListener(mColorBalanceGreenChangeListener);
		mSBColBalBlue.setOnSeekBarChangeListener(mColorBalanceBlueChangeListener);

		// gesture detector
		mGestureDetector = new GestureDetector(getApplicationContext(), new GestureControl());

		// crop button
		mBtnCrop = (ImageButton) findViewById(R.id.btn_crop_ca);
		mBtnCrop.setOnClickListener(mBtnCropClickListener);

		// ok button
		mBtnOk = (ImageButton) findViewById(R.id.btn_yes_ca);
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBlurProcessHandler.sendEmptyMessage(THRD_MSG_SET_WALLPAPER);
			}
		});
		
		// The drag listener is the first touch mode; the gesture listener replaces it after
		// cropping.
		mIVImageCrop.setOnTouchListener(mIVOnTouchListener);

        if(isShowCropGuide)
        {
            setupCropGuide();
        }
	}

    /**
     * Hides the crop button until the overlay is touched. The touch fades the overlay out over 200
     * ms and reveals the crop button when the fade ends. The touch is not consumed, and the flag
     * is stored as false so the guide is not shown again.
     */
    private void setupCropGuide()
    {
        mBtnCrop.setVisibility(View.GONE);
        TextView cropTitle=(TextView)findViewById(R.id.tv_crop_guide_title);
        TextView cropGuide=(TextView)findViewById(R.id.tv_crop_guide);
        TextView cropGuideContinue=(TextView)findViewById(R.id.tv_crop_guide_continue);
        SelnenexAndroidUtils.setActivityTextViewTypeFace(getApplicationContext(),"fonts/Roboto-Light.ttf", cropTitle, cropGuide, cropGuideContinue);
        RelativeLayout guideCrop = (RelativeLayout) findViewById(R.id.rlout_guide_crop);
        guideCrop.setVisibility(View.VISIBLE);
        guideCrop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CropperActivity.ViewAnimator fadeout = new ViewAnimator(v, 200, mBtnCrop);
                fadeout.playFadeOutAnimation();
                return false;
            }
        });
        isShowCropGuide = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(R.string.key_boolean_show_crop_guide),false);
        editor.commit();
    }

    /**
     * Fades the overlay in. The OK button appears only when a touch fades the overlay out; without
     * the guide, DONE_CROP shows OK directly.
     */
    private void setupBlurGuide()
    {
        TextView blurTitle = (TextView) findViewById(R.id.tv_blur_guide_title);
        TextView blurGuide = (TextView) findViewById(R.id.tv_blur_guide);
        TextView blurGuideContinue = (TextView) findViewById(R.id.tv_blur_guide_continue);
        SelnenexAndroidUtils.setActivityTextViewTypeFace(getApplicationContext(),"fonts/Roboto-Light.ttf", blurTitle, blurGuide, blurGuideContinue);
        RelativeLayout guideBlur = (RelativeLayout) findViewById(R.id.rlout_guide_blur);
        guideBlur.setVisibility(View.VISIBLE);
        ViewAnimator va = new ViewAnimator(guideBlur,200);
        va.playFadeInAnimation();
        guideBlur.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewAnimator fadeout = new ViewAnimator(v, 200, mBtnOk);
                fadeout.playFadeOutAnimation();
                return false;
            }
        });
        isShowBlurGuide = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(R.string.key_boolean_show_blur_guide),false);
        editor.commit();
    }

	/**
	 * Runs on the main thread from onCreate and on a worker thread during re-crop. In both cases
	 * it drops the previous SelnenexBitmap, builds a new one from the asset stream or the file
	 * path, and upscales the preview if it cannot cover the wallpaper size.
	 */
	public void loadPreviewBitmap() {

		if(isSampleImage)
		{
			InputStream inputStream = null;
			try {
				inputStream = getAssets().open("Sample.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The previous SelnenexBitmap is purged before a new one is built, so that only one
			// decoded source is held at a time.
			if(mSelnenexBitmap != null)
			{
				mSelnenexBitmap.purgeInputBitmap();
				mSelnenexBitmap = null;
			}
			mSelnenexBitmap = new SelnenexBitmap(inputStream, mReqW, mReqH, ConstantKeys.MAX_SAVE_WIDTH, ConstantKeys.MAX_SAVE_HEIGHT, true, true, false, true);
		}
		else
		{
			if(mSelnenexBitmap != null)
			{
				mSelnenexBitmap.purgeInputBitmap();
				mSelnenexBitmap = null;
			}
			mSelnenexBitmap = new SelnenexBitmap(mInputImgPath, mReqW, mReqH, ConstantKeys.MAX_SAVE_WIDTH, ConstantKeys.MAX_SAVE_HEIGHT, true, true, false, true);
		}

		// A null preview shows a toast and finishes the activity; the method itself still returns
		// normally.
		mPreviewBitmap = mSelnenexBitmap.getmPreviewBitmap();
		
		SelnenexAndroidUtils.LOGD(TAG,"loadPreviewBitmap : mPreviewBitmap"+mPreviewBitmap);
		if ( mPreviewBitmap == null)
		{
			SelnenexAndroidUtils.showToast(getApplicationContext(), "Error : Failed to open image.", Toast.LENGTH_LONG);
			finish();
		}
		else
		{
			int prevW = mPreviewBitmap.getWidth();
			int prevH = mPreviewBitmap.getHeight();

			// Upscales by the larger of the two ratios so that both sides reach the requirement
			// while the aspect ratio is kept. Example: an 800x600 preview with 1080x1920 required
			// gives scaleW 1.35 and scaleH 3.2. Using 3.2 yields 2560x1920, and ceil prevents a
			// side from ending a pixel short.
			if(prevW < mReqW || prevH < mReqH)
			{
				int finalW = 0;
				int finalH = 0;
				double scale = 0.0;
				double scaleW = (double)mReqW / (double)prevW;
				double scaleH = (double)mReqH / (double)prevH;

				if(scaleW > scaleH)
				{
					scale= scaleW;
				}
				else
				{
					scale = scaleH;
				}

				finalW = (int) Math.ceil(prevW * scale);
				finalH = (int)Math.ceil(prevH * scale);

				SelnenexAndroidUtils.LOGD(TAG,"Scale W : " + scaleW);
				SelnenexAndroidUtils.LOGD(TAG,"Scale H : " + scaleH);

				Bitmap resizedPrevBitmap = Bitmap.createScaledBitmap(mPreviewBitmap, finalW, finalH, true);


				if(resizedPrevBitmap != null)
				{
					SelnenexAndroidUtils.LOGD(TAG,"Preview Bitmap is Resized (upscale) to fill screen dims");

					// The resized image replaces the preview only if SelnenexBitmap frees its old
					// preview. It is then copied to ARGB_8888, the intermediate is recycled, and
					// the copy and its size are stored back into SelnenexBitmap.
					if(mSelnenexBitmap.purgeJustPreviewBitmap())
					{
						mPreviewBitmap = resizedPrevBitmap.copy(Bitmap.Config.ARGB_8888, false);
						SelnenexBitmapUtils.recycleBitmap(resizedPrevBitmap);
						mSelnenexBitmap.setmPreviewBitmap(mPreviewBitmap);
						mSelnenexBitmap.setmPreviewImgWidth(finalW);
						mSelnenexBitmap.setmPreviewImgHeight(finalH);

						SelnenexAndroidUtils.LOGD(TAG,"Preview Bitmap is Resized (upscale) to fill screen dims "+mPreviewBitmap.getWidth());
						SelnenexAndroidUtils.LOGD(TAG,"Preview Bitmap is Resized (upscale) to fill screen dims "+mPreviewBitmap.getHeight());
					}
				}
			}
		}
	}

	/**
	 * UI Listener
	 */
	private View.OnTouchListener mIVOnTouchListener = new View.OnTouchListener() {
		// Drag handler. ACTION_DOWN saves the matrix and the touch point. Each ACTION_MOVE
		// rebuilds the translation from the saved matrix plus the total offset since the press, so
		// small deltas do not accumulate error.
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			SelnenexAndroidUtils.LOGD(TAG,"Single Touch");

			ImageView iv = (ImageView) v;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mSavedMat.set(mCurMat);
				mPrevImgStartPos.set(event.getX(), event.getY());
				mode = DRAG;
				break;

			case MotionEvent.ACTION_MOVE:
				if(mode == DRAG)
				{
					mCurMat.set(mSavedMat);
					float[] savMatVals = new float[9];
					// Index 2 of the matrix values is the X translation and index 5 the Y
					// translation. The clamps keep the top-left edge at or below 0 and the
					// bottom-right edge at or beyond the screen size, measured in raw bitmap
					// pixels.
					mSavedMat.getValues(savMatVals);
					float dx = event.getX() - mPrevImgStartPos.x;
					float dy = event.getY() - mPrevImgStartPos.y;

					// clamp the translation so the image keeps covering the screen
					if(savMatVals[2] + dx > 0)
					{
						dx = 0 - savMatVals[2]; 
					}

					if(savMatVals[5] +  dy > 0)
					{
						dy = 0 - savMatVals[5];
					}

					if((savMatVals[5]+mPreviewBitmap.getHeight()+dy) < (0+mScreenHeight))
					{
						dy = (0+mScreenHeight) - (savMatVals[5]+mPreviewBitmap.getHeight());
					}

					if((savMatVals[2]+mPreviewBitmap.getWidth()+dx) < (0+mScreenWidth))
					{
						dx = (0+mScreenWidth) - (savMatVals[2]+mPreviewBitmap.getWidth());
					}
					mCurMat.postTranslate(dx, dy);
				}
				break;
			}

			// Runs for every action, including ACTION_UP, so startX and startY always hold the
			// last position for cropImage.
			iv.setImageMatrix(mCurMat);
			float[] mCurMatVals = new float[9];
			mCurMat.getValues(mCurMatVals);
			startX = mCurMatVals[2];
			startY = mCurMatVals[5];
			SelnenexAndroidUtils.LOGD(TAG,"startX "+startX);
			SelnenexAndroidUtils.LOGD(TAG,"startY "+startY);

			return true;
		}
	};

	/**
	 * UI blur slider change listener
	 */
	OnSeekBarChangeListener mBlurStrengthChangeListener = new OnSeekBarChangeListener() {

		// When the drag ends, waiting effects are discarded and a blur at the final value is
		// requested. The last position is therefore rendered even if intermediate requests were
		// dropped.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int prog = seekBar.getProgress();
			SelnenexAndroidUtils.LOGD(TAG,"Stop Move : Final Blur Strength: " +prog);
			mEffectManager.mBlockingQueue.clear();
			mBlurStrength = prog;
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_BLUR);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

			// Every progress change queues a blur, whether or not it came from the user.
			mBlurStrength = progress;
            mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_BLUR);
		}
	};

	/**
	 * UI balance slider change listener
	 */
	OnSeekBarChangeListener mColorBalanceRedBarChangeListener = new OnSeekBarChangeListener() {

		// Same mapping and queueing as the green and blue sliders, but writing the red level.
		// Stopping the drag clears waiting effects and requests color balance at the final value.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			SelnenexAndroidUtils.LOGD(TAG,"Stop Move : Final Red Level: " +progress);

			if(progress <= 100)
			{
				mMidToneRedInput = 0.5+(progress * COL_BALANCE_SB_LEFT_STEP);
			}
			else
			{
				mMidToneRedInput = 1.0+((progress - 100) * COL_BALANCE_SB_RIGHT_STEP);
			}

			SelnenexAndroidUtils.LOGD(TAG,"Stop Move redLevel : " +mMidToneRedInput);
			mEffectManager.mBlockingQueue.clear();
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_COLOR_BALANCE);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			SelnenexAndroidUtils.LOGD(TAG,"Red : "+progress);
			// Two linear ranges meeting at 1.0 at progress 100; see the step constants for worked
			// values.
			if(progress <= 100)
			{
				mMidToneRedInput = 0.5+(progress * COL_BALANCE_SB_LEFT_STEP);
			}
			else
			{
				mMidToneRedInput = 1.0+((progress - 100) * COL_BALANCE_SB_RIGHT_STEP);
			}

			SelnenexAndroidUtils.LOGD(TAG,"redLevel : "+mMidToneRedInput);
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_COLOR_BALANCE);
		}
	};

	/**
	 * UI balance slider change listener
	 */
	OnSeekBarChangeListener mColorBalanceGreenChangeListener = new OnSeekBarChangeListener() {

		// Green counterpart of the red listener, using the same level mapping.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			SelnenexAndroidUtils.LOGD(TAG,"Stop Move : Final Green Level: " +progress);

			if(progress <= 100)
			{
				mMidToneGreenInput = 0.5+(progress * COL_BALANCE_SB_LEFT_STEP);
			}
			else
			{
				mMidToneGreenInput = 1.0+((progress - 100) * COL_BALANCE_SB_RIGHT_STEP);
			}
			SelnenexAndroidUtils.LOGD(TAG,"Stop Move greenLevel : " +mMidToneGreenInput);
			mEffectManager.mBlockingQueue.clear();
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_COLOR_BALANCE);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			SelnenexAndroidUtils.LOGD(TAG,"Green : "+progress);

			if(progress <= 100)
			{
				mMidToneGreenInput = 0.5+(progress * COL_BALANCE_SB_LEFT_STEP);
			}
			else
			{
				mMidToneGreenInput = 1.0+((progress - 100) * COL_BALANCE_SB_RIGHT_STEP);
			}

			SelnenexAndroidUtils.LOGD(TAG,"greenLevel : "+mMidToneGreenInput);
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_COLOR_BALANCE);
		}
	};

	/**
	 * UI balance slider change listener
	 */
	OnSeekBarChangeListener mColorBalanceBlueChangeListener = new OnSeekBarChangeListener() {

		// Blue counterpart of the red listener, using the same level mapping.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress = seekBar.getProgress();
			SelnenexAndroidUtils.LOGD(TAG,"Stop Move : Final Blue Level: " +progress);

			if(progress <= 100)
			{
				mMidToneBlueInput = 0.5+(progress * COL_BALANCE_SB_LEFT_STEP);
			}
			else
			{
				mMidToneBlueInput = 1.0+((progress - 100) * COL_BALANCE_SB_RIGHT_STEP);
			}

			SelnenexAndroidUtils.LOGD(TAG,"Stop Move blueLevel : " +mMidToneBlueInput);
			mEffectManager.mBlockingQueue.clear();
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_COLOR_BALANCE);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			SelnenexAndroidUtils.LOGD(TAG,"Blue : "+progress);

			if(progress <= 100)
			{
				mMidToneBlueInput = 0.5+(progress * COL_BALANCE_SB_LEFT_STEP);
			}
			else
			{
				mMidToneBlueInput = 1.0+((progress - 100) * COL_BALANCE_SB_RIGHT_STEP);
			}

			SelnenexAndroidUtils.LOGD(TAG,"blueLevel : "+mMidToneBlueInput);
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_COLOR_BALANCE);
		}
	};

	/**
	 * applyBlur, applyColorBalance, applyFinalSaveEffect and the re-crop's recycling share the
	 * activity lock, so native effects never run at the same time on shared bitmaps.
	 */
	public synchronized void applyBlur(int blurStrength)
	{
		SelnenexAndroidUtils.LOGD(TAG,"Apply Blur Strength :  " + blurStrength);
		// Reads mBlurPrevInBmp and writes mBlurPrevOutBmp. Both were allocated at the same size in
		// the crop step, and the dimensions are taken from the input.
		NativeInterface.nativeApplyFastBlur(mBlurPrevInBmp, mBlurPrevOutBmp, mBlurPrevInBmp.getWidth(), mBlurPrevInBmp.getHeight(), blurStrength);
	}

	public synchronized void applyColorBalance(double rLevel, double gLevel, double bLevel)
	{
		SelnenexAndroidUtils.LOGD(TAG,"Apply Color Balance :  RL : " +rLevel+" GL : "+gLevel+" BL : "+bLevel);
		// Reads the blur output and writes a separate buffer. Repeated slider moves therefore
		// start from the blurred image each time instead of compounding earlier balances.
		NativeInterface.nativeApplyColorBalanceMidTonesRGB(mBlurPrevOutBmp, mColBalPrevOutBmp,  mBlurPrevOutBmp.getWidth(), mBlurPrevOutBmp.getHeight(), rLevel, gLevel, bLevel);
	}

	/**
	 * Called on the crop thread. It turns the drag position into a crop origin and pulls the
	 * window back when it would run past the preview. Example: a 2560-wide preview, a 1080-wide
	 * wallpaper and startX of -1600 give posX 1600. Since 2680 exceeds 2560, the shift is 120 and
	 * posX becomes 1480.
	 */
	public void cropImage()
	{
		// Does nothing when the preview has been dropped or recycled; the target bitmap then keeps
		// its initial pixels.
		if(mPreviewBitmap != null && !mPreviewBitmap.isRecycled())
		{
			int posX = (int) (-startX);
			int posY = (int) (-startY);
			
			mCropShiftX = 0;
			mCropShiftY = 0;

			if((posX+mFinalWallpaperBitmap.getWidth()) > mPreviewBitmap.getWidth())
			{
				mCropShiftX = posX+mFinalWallpaperBitmap.getWidth() - mPreviewBitmap.getWidth();
				posX = posX - mCropShiftX;
				SelnenexAndroidUtils.LOGD(TAG,"Crop Shift X: " +mCropShiftX);
			}

			if((posY+mFinalWallpaperBitmap.getHeight()) > mPreviewBitmap.getHeight())
			{
				mCropShiftY = posY+mFinalWallpaperBitmap.getHeight() - mPreviewBitmap.getHeight();
				posY = posY - mCropShiftY;
				SelnenexAndroidUtils.LOGD(TAG,"Crop Shift Y: " +mCropShiftY);
			}

			NativeInterface.nativeSimpleImageCrop(mPreviewBitmap, mFinalWallpaperBitmap, mPreviewBitmap.getWidth(), mPreviewBitmap.getHeight(), mFinalWallpaperBitmap.getWidth(), mFinalWallpaperBitmap.getHeight(), posX, posY);
		}
	}

	/**
	 * Only creates and shows a dialog when none is current, so repeated calls show a single
	 * dialog.
	 */
	private void showProcessDialog(String title, String message)
	{
		if(null == mProgressDialog)
		{
			mProgressDialog = new ProgressDialog(this);
			
			mProgressDialog.setMessage(message);
			mProgressDialog.setTitle(title);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

		}
	}

	/**
	 * Clearing the field lets the next showProcessDialog call create a fresh dialog.
	 */
	private void dismissProcessDialog()
	{
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Blurs the full-size crop into a new bitmap, applies color balance in place when requested,
	 * and saves a compressed copy under the app directory. It then sets the result as wallpaper
	 * and recycles it. mFinalWallpaperBitmap is left intact, so the user can adjust and save
	 * again.
	 */
	private synchronized void applyFinalSaveEffect(int blurStrength, double rLevel, double gLevel, double bLevel, boolean isColBal)
	{
		int wallW = mFinalWallpaperBitmap.getWidth();
		int wallH = mFinalWallpaperBitmap.getHeight();
		
		Bitmap finalBlurredWallpaper = Bitmap.createBitmap(wallW, wallH, Bitmap.Config.ARGB_8888);
		SelnenexAndroidUtils.LOGD(TAG,"Apply Final Blur Strength :  " + blurStrength);
		NativeInterface.nativeApplyFastBlur(mFinalWallpaperBitmap, finalBlurredWallpaper, wallW, wallH, blurStrength);
		if(isColBal)
		{
			NativeInterface.nativeApplyColorBalanceMidTonesRGB(finalBlurredWallpaper, finalBlurredWallpaper, wallW, wallH, rLevel, gLevel, bLevel);
		}

		SelnenexBitmapUtils.compressAndSaveBitmap(getApplicationContext(), finalBlurredWallpaper, ConstantKeys.APP_DIR, "BW");
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
		try {
			wallpaperManager.setBitmap(finalBlurredWallpaper);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finalBlurredWallpaper.recycle();
		if(finalBlurredWallpaper.isRecycled())
		{
			SelnenexAndroidUtils.LOGD(TAG, "Recycle : Final Blurred Bitmap");
		}
	}

    /**
     * Receives events only while the post-crop gesture listener is attached to the image view.
     */
    class GestureControl extends SimpleOnGestureListener {
		private static final String SUB_TAG = "GestureControl";

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// Consumes single taps without acting on them.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			SelnenexAndroidUtils.LOGD(SUB_TAG,"onLongPress: " + e.toString()); 

			// Resets the flags to the blur-set state that DONE_CROP will show. It hides every
			// control and detaches touch handling so that no gesture arrives while the image
			// reloads.
			isFlingDown = true;
			isFlingUp = false;
			mBtnOk.setVisibility(View.GONE);
			mSBApplyBlur.setVisibility(View.GONE);
			mSBColBalRed.setVisibility(View.GONE);
			mSBColBalGreen.setVisibility(View.GONE);
			mSBColBalBlue.setVisibility(View.GONE);
			mIVImageCrop.setOnTouchListener(null);
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_REINIT_CROP);
		}

		@Override
		public boolean onFling(MotionEvent startEvent, MotionEvent endEvent,
				float vX, float vY) {

			// Set before the direction and distance checks, so any fling marks it. A downward
			// fling then queues a blur, and handling that blur clears the mark again.
			isColorBalance = true;
			if(startEvent.getRawY() > endEvent.getRawY())
			{
				float diff = startEvent.getRawY() - endEvent.getRawY();
				// The fling must travel 20% of the screen height, capped at 200 pixels. A
				// 1920-pixel screen needs 200 and an 800-pixel screen needs 160.
				int screenSpace = (int) (mScreenHeight * 0.2);
				screenSpace = screenSpace < 200 ? screenSpace : 200;
				if(diff > screenSpace && !isFlingUp)
				{
					isFlingDown = false;
					isFlingUp = true;
					SelnenexAndroidUtils.LOGD(SUB_TAG, "onFling UP "); 
					// The three sliders fade in over 500, 300 and 100 ms, so blue finishes first
					// and red last. A color balance is then requested so that the preview shows
					// the current levels.
					CropperActivity.ViewAnimator fadeOut = new ViewAnimator(mSBApplyBlur,50);
					fadeOut.playFadeOutAnimation();
					mSBColBalRed.setVisibility(View.VISIBLE);
					CropperActivity.ViewAnimator fadeInR = new ViewAnimator(mSBColBalRed,500);
					fadeInR.playFadeInAnimation();
					mSBColBalGreen.setVisibility(View.VISIBLE);
					CropperActivity.ViewAnimator fadeInG = new ViewAnimator(mSBColBalGreen,300);
					fadeInG.playFadeInAnimation();
					mSBColBalBlue.setVisibility(View.VISIBLE);
					CropperActivity.ViewAnimator fadeInB = new ViewAnimator(mSBColBalBlue,100);
					fadeInB.playFadeInAnimation();
					mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_COLOR_BALANCE);
				}
			}

			if(startEvent.getRawY() < endEvent.getRawY())
			{
				float diff = endEvent.getRawY() - startEvent.getRawY();
				int screenSpace = (int) (mScreenHeight * 0.2);
				screenSpace = screenSpace < 200 ? screenSpace : 200;
				if(diff > screenSpace && !isFlingDown)
				{
					isFlingDown = true;
					isFlingUp = false;
					SelnenexAndroidUtils.LOGD(SUB_TAG, "onFling DOWN "); 
					// Reverses the upward switch, and the blur request restores the blur-only
					// preview.
					mSBApplyBlur.setVisibility(View.VISIBLE);
					CropperActivity.ViewAnimator fadeIn = new ViewAnimator(mSBApplyBlur,500);
					fadeIn.playFadeInAnimation();
					CropperActivity.ViewAnimator fadeOutR = new ViewAnimator(mSBColBalRed,100);
					fadeOutR.playFadeOutAnimation();
					CropperActivity.ViewAnimator fadeOutG = new ViewAnimator(mSBColBalGreen,300);
					fadeOutG.playFadeOutAnimation();
					CropperActivity.ViewAnimator fadeOutB = new ViewAnimator(mSBColBalBlue,500);
					fadeOutB.playFadeOutAnimation();
					mBlurProcessHandler.sendEmptyMessage(THRD_MSG_APPLY_BLUR);
				}
			}

			return true;
		}
	}

    private View.OnClickListener mBtnCropClickListener;

    /**
     * A queued unit of work that blurs the preview at a fixed strength and then posts
     * THRD_MSG_DONE_BLUR to the Handler.
     */
    public class BlurEffectTask implements Runnable
	{
		private int mEffectStrength;
		Thread mThreadThis;

		public BlurEffectTask(int strength)
		{
			mEffectStrength = strength;
		}

		@Override
		public void run() {

			applyBlur(mEffectStrength);
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_DONE_BLUR);
		}

		public int getmEffectStrength() {
			return mEffectStrength;
		}

		@Override
		public String toString() 
		{
			return "Strength "+mEffectStrength;
		}

		public Thread getmThreadThis() {
			return mThreadThis;
		}
	}

	/**
	 * Snapshots the three levels when it is created, then balances the blur preview and posts
	 * THRD_MSG_DONE_COLOR_BALANCE.
	 */
	public class ColorBalanceEffectTask implements Runnable
	{
		private double mRLevel;
		private double mGLevel;
		private double mBLevel;
		Thread mThreadThis;

		public ColorBalanceEffectTask(double rLevel, double gLevel, double bLevel)
		{
			// The neutral defaults are overwritten by the arguments immediately after.
			mRLevel = mGLevel = mBLevel = 1.0;
			mRLevel = rLevel;
			mGLevel = gLevel;
			mBLevel = bLevel;
		}

		@Override
		public void run() {
			applyColorBalance(mRLevel,mGLevel,mBLevel);
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_DONE_COLOR_BALANCE);
		}
		
		@Override
		public String toString() 
		{
			return "RL : " +mRLevel+" GL : "+mGLevel+" BL : "+mBLevel;
		}

		public Thread getmThreadThis() {
			return mThreadThis;
		}
	}

	/**
	 * Snapshots every save setting at request time, so slider moves during the save do not change
	 * the output. It renders and sets the wallpaper, then posts THRD_MSG_DONE_SET_WALLPAPER.
	 */
	public class FinalSaveTask implements Runnable
	{
		private int mSaveBlurStrength;
		private double mSaveRLevel;
		private double mSaveGLevel;
		private double mSaveBLevel;
		private boolean mIsSaveColorBalance;

		public FinalSaveTask(int blurStrength, double rLevel, double gLevel, double bLevel, boolean isColBal)
		{
			mSaveBlurStrength = 0;
			mSaveRLevel = mSaveGLevel = mSaveBLevel = 1.0;
			mIsSaveColorBalance = false;
			
			mSaveBlurStrength = blurStrength;
			mSaveRLevel = rLevel;
			mSaveGLevel = gLevel;
			mSaveBLevel = bLevel;
			mIsSaveColorBalance = isColBal;
		}
		
		@Override
		public void run() 
		{
			applyFinalSaveEffect(mSaveBlurStrength, mSaveRLevel, mSaveGLevel, mSaveBLevel, mIsSaveColorBalance);
			mBlurProcessHandler.sendEmptyMessage(THRD_MSG_DONE_SET_WALLPAPER);
		}
		
		@Override
		public String toString() 
		{
			return "RL : " +mSaveRLevel+" GL : "+mSaveGLevel+" BL : "+mSaveBLevel+"BS :"+mSaveBlurStrength;
		}
	}

    /**
     * Alpha fade helper. A fade-out hides its view when it ends and may reveal another view; a
     * fade-in makes its view visible when it ends.
     */
    private class ViewAnimator
    {
        private View mView;
        private int mDuration;
        private View mNextVisibleView;

        public ViewAnimator(View view, int duration)
        {
            mView = view;
            mDuration = duration;
        }

        public ViewAnimator(View view, int duration, View nextVisibleView)
        {
            mView = view;
            mDuration = duration;
            mNextVisibleView = nextVisibleView;
        }

        public void playFadeOutAnimation()
        {
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(mDuration);
            animationSet.addAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(mFadeOutAnimationListener);
            mView.startAnimation(alphaAnimation);

        }

        public void playFadeInAnimation()
        {
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(mDuration);
            animationSet.addAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(mFadeInAnimationListener);
            mView.startAnimation(alphaAnimation);

        }

        private Animation.AnimationListener mFadeOutAnimationListener = new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // An alpha animation does not keep its last frame here, so the view would snap
                // back to opaque without GONE. Only after that is the next view shown.
                mView.setVisibility(View.GONE);
                if(mNextVisibleView != null)
                {
                    mNextVisibleView.setVisibility(View.VISIBLE);
                }
            }
        };

        private Animation.AnimationListener mFadeInAnimationListener = new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Callers usually make the view visible before starting the fade; this keeps it
                // visible once the animation ends.
                mView.setVisibility(View.VISIBLE);
            }
        };
    }
}
