/*
 * Runs a full-screen camera picker whose whole view tree is built in code: onCreate injects
 * services, applies the orientation policy, picks the starting camera and stacks the preview, an
 * overlay image, an instruction image, a bottom bar and buttons in one RelativeLayout. onResume
 * opens the camera and starts the preview, and onPause releases it. The overlay bitmap is fetched
 * from CameraService on the first window focus and fitted with a matrix from a 1024x768 design
 * space to the view's size. Pressing take captures a JPEG. The picture callback turns it into a
 * pixel array of the target size and passes it, with the overlay transform, to
 * ImagePickerWrapperJni; back reports a cancel instead.
 */
package com.privotec.mobile.services.imagepicker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePickerActivityBase extends Activity {
	/**
	 * Intent extra keys read through getIntent(); the defaults used below are gallery shown,
	 * target size 0x0, opacity 255, rear camera and no flips.
	 */
	public static final String EXTRA_SHOW_GALLERY_BUTTON = "showGalleryButton";
	public static final String EXTRA_TARGET_SIZE_X = "targetSizeX";
	public static final String EXTRA_TARGET_SIZE_Y = "targetSizeY";
	public static final String EXTRA_OVERLAY_OPACITY = "overlayOpacity";
	public static final String EXTRA_FRONT_CAMERA = "frontCamera";
	public static final String EXTRA_OVERLAY_FLIP_X = "overlayFlipX";
	public static final String EXTRA_OVERLAY_FLIP_Y = "overlayFlipY";
	
	/**
	 * Initial layout sizes for the bar and instruction images; setImageViewImageAndSize overwrites
	 * them once the matching asset bitmap decodes.
	 */
	public static final int imageBarHeightSize = 119;
	public static final int imageBarWidthSize = 521;
	public static final int imageInstuctionsWidthSize = 345;
	public static final int imageInstuctionsHeightSize = 29;
	
	
	/**
	 * Filled by injectCamera through the injector's injectMembers; onCreate calls setOrientation
	 * and setCameraInfo right after, and both use these services, so injection must come first.
	 */
	@Inject
	private ApplicationService applicationService;
	
	@Inject
	protected AnalyticsService mAnalyticsService;
	@Inject
	private ConfigurationService mConfigurationService;
	@Inject
	private RepositoryService mRepositoryService;
	@Inject
	private UtilsService mUtilsService;
	@Inject
	private CameraService mCameraService;
	
	/**
	 * Open camera, or null while paused, after a failed open, or before onResume; the take button
	 * and setCameraDisplayOrientation check for null.
	 */
	protected Camera mCamera;
	
	protected CameraPreview mPreview;
	/**
	 * Index passed to Camera.open; chosen by setCameraInfo and advanced cyclically by
	 * rotateCamera.
	 */
	private int mCurrentCameraId;
	/**
	 * Set by startPreview from the opened camera's CameraInfo and handed to transformBitmapData
	 * with each capture.
	 */
	private boolean mIsCurrentCameraFrontFacing;
	protected ImageView mOverlayImageView;
	ImageView mImgInstructionsText;
	/**
	 * Per-axis factor from asset pixels to screen pixels, multiplied into every asset-based view
	 * width and height.
	 */
	private PointF mCocosToAndroidFactor;
	/**
	 * Display rotation in degrees (0, 90, 180 or 270) from setCameraDisplayOrientation; used for
	 * the preview and for rotating the captured image.
	 */
	protected int mRotation;
	OrientationEventListener mOrientationListener;
	Bitmap mOverlay;
	/**
	 * The overlay transform sent with a capture. setCameraInfo resets scale to 1 and angle to 0,
	 * and this class does not change them afterwards. They are protected, so subclasses can.
	 */
	protected float mScaleFactor;
	protected float mRotationAngle;
	protected PointF mTranslationOffset;
	/**
	 * Set to the same point as mTranslationOffset when the overlay loads, so the reported
	 * translation is zero unless mTranslationOffset is moved.
	 */
	protected PointF mCenterPoint;
	protected PointF mBaseOverlayTranslation;
	protected PointF mBaseOverlayScale;
	protected Point mTargetSize;
	
	View mRootView;
	
	/**
	 * Static, so all instances share it; each onCreate replaces it, and every add method and the
	 * capture flash append children to the current one.
	 */
	public static RelativeLayout relativeLayout;
	
	/**
	 * Watches the system auto-rotate setting and reapplies the orientation policy when it changes.
	 * Callbacks are posted to a Handler on the thread that constructs the activity.
	 */
	private ContentObserver rotationObserver = new ContentObserver(new Handler())
	{
	@Override
	public void onChange(boolean selfChange)
	{
	setOrientation();
	}
	};
	
	public void setOrientation()
	{
	  // A value of 1 means auto-rotate is on; 0 is used if the setting is missing. With
	  // auto-rotate on, the sensor variants allow both directions of the forced axis; otherwise
	  // the direction is fixed.
	  int val = android.provider.Settings.System.getInt(getContentResolver(),
	    android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
	  
	  boolean forceOrientationHorizontal = mConfigurationService.isLandscapeOrientation();
	  
	  if(forceOrientationHorizontal)
	  {
		  if (val==1 ) {
		      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		   } 
		  else {
		      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		   }
	  }
	  else {
	      if (val==1) {
	          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	       } else {
	          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	       }
	  }
	}
	
	/**
	 * Runs after takePicture delivers the JPEG bytes. The flash starts and the activity finishes
	 * before the image is processed, so the user sees the picker close while the conversion runs.
	 */
	private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			animateTakePicture();
			closeMe();
			
			ImagePickerWrapperJni imagePickerCallback = new ImagePickerWrapperJni();
			
			int rotation = mRotation;
			// The transform is built in portrait axis order when the app is not landscape: a
			// target of 640x480 becomes 480x640. notifySuccessfulPick still gets the unswapped
			// width and height.
			Point targetSize = new Point(mTargetSize.x, mTargetSize.y);
			if (!mConfigurationService.isLandscapeOrientation())
				targetSize = new Point(mTargetSize.y, mTargetSize.x);
			
			Bitmap bitmap = mUtilsService.transformBitmapData(   data,
																targetSize,
																mIsCurrentCameraFrontFacing,
																rotation);
			// Pixels are copied into an int array first so the bitmap can be recycled at once; it
			// must not be touched after recycle.
			int[] bitmapData = mUtilsService.getBitmapPixels(bitmap);
			bitmap.recycle();
			
			// With no overlay the callback receives neutral values: scale 1, zero translation and
			// zero rotation.
			if (mOverlay == null)
			{
				imagePickerCallback.notifySuccessfulPick(bitmapData, mTargetSize.x, mTargetSize.y, 1, 0, 0, 0, false);
			}
			else
			{
				// Moves the offset from screen pixels back into design units. It is measured from
				// the centre, Y is negated so that up is positive, and the result is divided by
				// the base scale. Example: offset.x 424, centre 400, base scale 2 gives 24 / 2 =
				// 12. A flipped axis has a negative base scale, which inverts the sign too.
				float translationXdiff = mTranslationOffset.x - mCenterPoint.x;
				float translationYdiff = -1 * (mTranslationOffset.y - mCenterPoint.y);
				float translationX = (translationXdiff / mBaseOverlayScale.x);
				float translationY = (translationYdiff / mBaseOverlayScale.y);
				imagePickerCallback.notifySuccessfulPick(bitmapData, mTargetSize.x, mTargetSize.y, mScaleFactor, translationX, translationY, mRotationAngle, false);
			}
		}
	};
	
	
	/**
	 * Plays the shutter sound and flashes the screen. A full-size layer added last, so it sits
	 * above every other child, fades from transparent to white in 150 ms. After 200 ms it fades
	 * back over 250 ms.
	 */
	private void animateTakePicture() {
		Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/camera.mp3"), 1, 0, 1, 1);
		ColorDrawable colorDrawables[] = new ColorDrawable[2];
		colorDrawables[0] = new ColorDrawable(Color.TRANSPARENT);
		colorDrawables[1] = new ColorDrawable(Color.WHITE);
		final TransitionDrawable transition = new TransitionDrawable(colorDrawables);
		final FrameLayout frameLayout = new FrameLayout(this); 
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		frameLayout.setBackgroundColor(Color.parseColor("#00000000"));
		relativeLayout.addView(frameLayout, layoutParams);
		frameLayout.setBackgroundDrawable(transition);
		transition.startTransition(150);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() { 
		     public void run() { 
		    	 transition.reverseTransition(250);
		     } 
		}, 200); 
	}


	/**
	 * Clears the bitmap held by CameraService, the same one onWindowFocusChanged reads as the
	 * overlay. It then finishes with a fade in place of the default transition.
	 */
	private void closeMe() {
		mCameraService.setBitmapToTransfer(null);
		finish();				
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Decodes the asset at the resolved path and sizes the view to bitmap size times the factor.
	 * For example, a 345x29 asset with factor (1.5, 1.5) becomes 517x43. The view must already be
	 * added to a layout so getLayoutParams is not null. If decoding fails, the size stays
	 * unchanged.
	 */
	private void setImageViewImageAndSize(ImageView imgView, String imgName)
	{
		BitmapDrawable imgDrawable = new BitmapDrawable(mRepositoryService.resolveFilename(imgName));
		
		imgView.setImageDrawable(imgDrawable);
		if(imgDrawable.getBitmap() != null)
		{
			int imgDrawableWidth = imgDrawable.getBitmap().getWidth();
			int imgDrawableHeight = imgDrawable.getBitmap().getHeight();
			
			imgView.getLayoutParams().width = (int) (imgDrawableWidth * mCocosToAndroidFactor.x);
			imgView.getLayoutParams().height = (int) (imgDrawableHeight * mCocosToAndroidFactor.y);
		}
	}
	/**
	 * Replaces any earlier background with a state list. The pressed entry is added before the
	 * empty state set because the first matching entry wins, and an empty set matches every state.
	 * The button size comes from the normal image only.
	 */
	private void setButtonImagesAndSize(Button button, String imgNormalPath, String imgHoverPath)
	{
		String fullPathTake = mRepositoryService.resolveFilename(imgNormalPath);
		String fullPathTakeP = mRepositoryService.resolveFilename(imgHoverPath);
		
		BitmapDrawable obtakeNormal = new BitmapDrawable(fullPathTake);
		BitmapDrawable obtakePressed = new BitmapDrawable(fullPathTakeP);
				
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] {android.R.attr.state_pressed}, obtakePressed);
		sld.addState(new int[] { }, obtakeNormal);
		button.setBackgroundDrawable(sld);
		
		if(obtakeNormal.getBitmap() != null)
		{
			int obtakeNormalWidth = obtakeNormal.getBitmap().getWidth();
			int obtakeNormalHeight = obtakeNormal.getBitmap().getHeight();
			button.setWidth((int) (obtakeNormalWidth * mCocosToAndroidFactor.x));
			button.setHeight((int)(obtakeNormalHeight * mCocosToAndroidFactor.y));
		}
	}
	
	@Override
	public void onBackPressed() {
		backPressed();
	}

	/**
	 * Logs the event, plays the tap sound and closes, then tells the native side through the JNI
	 * wrapper that picking was cancelled.
	 */
	private void backPressed() {
		mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Back", false);
		Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1, 0, 1, 1);
		closeMe();
		
		ImagePickerWrapperJni imagePickerCallback = new ImagePickerWrapperJni();
		imagePickerCallback.notifyPickingCancelled();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Pairs with registerObserver in onCreate, so the observer does not outlive the activity.
	    getContentResolver().unregisterContentObserver(rotationObserver);
	}
	
	/**
	 * Resets the overlay transform, caches the size factor and builds the orientation listener,
	 * which onResume enables. It then picks the first camera facing the requested way. If none
	 * matches, for example a front camera requested on a rear-only device, id 0 is kept.
	 */
	private void setCameraInfo()
	{
		mCurrentCameraId = 0;
		
		mScaleFactor = 1.0f;
		mTranslationOffset = new PointF(0,0);
		mRotationAngle = 0;
		
	    mCocosToAndroidFactor = mUtilsService.getFactorFromCocosToAndroid(this); 
	    
	    // Each sensor event recomputes the preview rotation from the display rotation, not from
	    // the sensor angle passed in.
	    mOrientationListener = new OrientationEventListener(this.getApplicationContext(), SensorManager.SENSOR_DELAY_UI){ 
	        @Override
	        public void onOrientationChanged(int orientation) {
	        	setCameraDisplayOrientation();
	        }
	    };
	    
	    Intent intent = this.getIntent();
	    boolean useFrontCamera = intent.getBooleanExtra(EXTRA_FRONT_CAMERA, false);
	    
		CameraInfo cameraInfo = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			
			if ((!useFrontCamera && cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) ||
				(useFrontCamera && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT))
			{
				mCurrentCameraId = i;
				break;
			}
		}
	}
	
	private void registerObserver()
	{
		// Passing true also delivers changes for URIs below the setting's URI.
		getContentResolver().registerContentObserver(Settings.System.getUriFor
		(Settings.System.ACCELEROMETER_ROTATION), true,
				rotationObserver);
	}

	private void injectCamera() {
		try
		{
			Injector injector = DI.createInjector(new DIModule(this.getApplicationContext()));
			injector.injectMembers(this);
		}
		catch(Exception e)
		{
			if(Cocos2dxActivity.LOG_ENABLE)
	        {
				System.out.println("ImagePickerActivity - Injector failed.");
	        }
		}
	}
	
	/**
	 * Aligning all four edges stretches the preview over the parent. It is added first so later
	 * children draw on top.
	 */
	private void addCameraPreviewToLayout()
	{
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mPreview = new CameraPreview(this);
		relativeLayout.addView(mPreview, layoutParams);
	}
	
	private void addButtonBackToLayout()
	{
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		Button btnBack = new Button(this);
		// This resource background is replaced by the state list set on the next line.
		btnBack.setBackgroundResource(R.drawable.image_picker_back);
		setButtonImagesAndSize(btnBack, "platform/camera/back.png", "platform/camera/back_press.png");
		btnBack.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
            	backPressed();
            }
    	});
		relativeLayout.addView(btnBack, layoutParams);
	}
	
	/**
	 * Shown unless the extra is false. Hidden, it is still added as INVISIBLE, so it keeps its
	 * layout slot but cannot be seen.
	 */
	private void addGalleryButtonToLayout()
	{
		Intent callee = this.getIntent();
		final boolean showGalleryButton = callee.getBooleanExtra(EXTRA_SHOW_GALLERY_BUTTON, true);
		Button btnGallery = new Button(this);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (showGalleryButton)
		{
			btnGallery.setOnClickListener(new View.OnClickListener() {
	    		@Override
	            public void onClick(View v) {
					mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "PhotoAlbum", false);
					Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1, 0, 1, 1);
					
					// Forwards the picker's own target size to the gallery. onActivityResult
					// closes the picker only if the gallery returns RESULT_OK.
					int targetSizeX = getIntent().getIntExtra(EXTRA_TARGET_SIZE_X, 0);
					int targetSizeY = getIntent().getIntExtra(EXTRA_TARGET_SIZE_Y, 0);
					Intent intent = new Intent(ImagePickerActivityBase.this, GalleryActivity.class);
					intent.putExtra("com.privotec.mpandroid.galleryActivity.isOwner", false);
					intent.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeX", targetSizeX);
					intent.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeY", targetSizeY);
					
					startActivityForResult(intent, 0);
	            }
	    	});
			
			btnGallery.setBackgroundResource(R.drawable.image_picker_close);
			setButtonImagesAndSize(btnGallery, "platform/camera/gallery.png", "platform/camera/gallery_press.png");
		}
		else
		{
			btnGallery.setVisibility(View.INVISIBLE);
		}
		relativeLayout.addView(btnGallery, layoutParams);
	}
	
	/**
	 * Bottom-centre capture button. It disables itself after takePicture so no second capture
	 * starts before the callback, which closes the activity.
	 */
	private void addButtonTakeToLayout()
	{
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.LEFT_OF);
		Button btnTake = new Button(this);
		btnTake.setBackgroundResource(R.drawable.image_picker_take);
		setButtonImagesAndSize(btnTake, "platform/camera/take.png", "platform/camera/take_press.png");
		btnTake.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
    			mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Take", false);
        		// get an image from the camera
        		if (mCamera != null)
        		{
        			mCamera.takePicture(null, null, mPictureCallback);
            		btnTake.setEnabled(false);
        		}
            }
    	});
		relativeLayout.addView(btnTake, layoutParams);
	}
	
	private void addButtonRotateToLayout()
	{
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Button btnRotate = new Button(this);
		
		// Switching only makes sense with two or more cameras; otherwise the button stays
		// invisible and has no listener.
		if(Camera.getNumberOfCameras() <= 1)
		{
			btnRotate.setVisibility(View.INVISIBLE);
		}
		else
		{
			btnRotate.setOnClickListener(new View.OnClickListener() {
	    		@Override
	            public void onClick(View v) {
					mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Rotate", false);
					Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1, 0, 1, 1);
					rotateCamera();
	            }
	    	});
			
			btnRotate.setBackgroundResource(R.drawable.image_picker_switch);
			setButtonImagesAndSize(btnRotate, "platform/camera/rotate.png", "platform/camera/rotate_press.png");
		}
		relativeLayout.addView(btnRotate, layoutParams);
	}

	/**
	 * Full-size view with MATRIX scaling, so the matrix set in onWindowFocusChanged alone decides
	 * where the overlay bitmap lands.
	 */
	private void addOverlayImageViewToLayout() {
		mOverlayImageView = new ImageView(this);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mOverlayImageView.setScaleType(ImageView.ScaleType.MATRIX);
		relativeLayout.addView(mOverlayImageView, layoutParams);
	}
	
	/**
	 * Starts invisible; animateInstructionsText shows it. It is added before the asset sizing runs
	 * because that step needs layout params.
	 */
	private void addImageInstructionsToLayout() {
		LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(imageInstuctionsHeightSize, imageInstuctionsWidthSize);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		mImgInstructionsText = new ImageView(this);
		mImgInstructionsText.setVisibility(View.INVISIBLE);
		relativeLayout.addView(mImgInstructionsText, layoutParams);
		
		mImgInstructionsText.setBackgroundResource(R.drawable.image_picker_instructions_text);
		setImageViewImageAndSize(mImgInstructionsText, "platform/camera/instructions_text.png");
	}
	
	/**
	 * Bottom strip spanning the width; FIT_XY stretches the image to whatever size the view ends
	 * up with.
	 */
	private void addImageBarToLayout()
	{
		LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(imageBarHeightSize, imageBarWidthSize);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		ImageView imgBar = new ImageView(this);
		imgBar.setAdjustViewBounds(false);
		imgBar.setScaleType(ScaleType.FIT_XY);
		imgBar.setVisibility(View.VISIBLE);
		imgBar.setImageResource(R.drawable.image_picker_bar);
		
		relativeLayout.addView(imgBar, layoutParams);
		
		setImageViewImageAndSize(imgBar, "platform/camera/bar.png");
	}
	
	/**
	 * Top-left button that plays the instructions animation. It adds itself to the layout it is
	 * given rather than to the static one.
	 */
	protected void addButtonInstructionsToLayout(RelativeLayout layout)
	{
		LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		Button btnInstructions = new Button(this);
		btnInstructions.setOnClickListener(new View.OnClickListener() 
		{
    		@Override
            public void onClick(View v)
    		{
    			mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Instructions", false);
    			animateInstructionsText();
            }
    	});
		btnInstructions.setBackgroundResource(R.drawable.image_picker_instructions);
		setButtonImagesAndSize(btnInstructions, "platform/camera/instructions.png", "platform/camera/instructions_press.png");
		btnInstructions.setVisibility(View.VISIBLE);
		layout.addView(btnInstructions, layoutParams);
	}
	
	/**
	 * Creates the container and stores it in the shared static field that every add method writes
	 * to.
	 */
	private void initRelativeLayout()
	{
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(layoutParams);
	}
	
	/**
	 * Children draw in the order they are added, so the bar goes in before the buttons to sit
	 * beneath them.
	 */
	private void addButtonsToLayout()
	{
		addImageBarToLayout();
		
		addButtonBackToLayout();
		addGalleryButtonToLayout();
		addButtonTakeToLayout();
		addButtonRotateToLayout();
	}
	
	private void addImagesToLayout()
	{
		addOverlayImageViewToLayout();

		addImageInstructionsToLayout();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ImagePickerActivity", "onCreate start");
		// Create a RelativeLayout container that will hold the camera preview,
		// and set it as the content of our activity.
		super.onCreate(savedInstanceState);
		
		// Try Getting Injector
		injectCamera();
		
		// Register an observer for the auto-rotate setting
		registerObserver();
		
		// Needs mConfigurationService, so it must come after injectCamera.
		setOrientation();
		
		// We need to save relevant camera info for our first camera
		setCameraInfo();
		
		// setCameraInfo must already have run, because the asset sizing in the add methods
		// multiplies by mCocosToAndroidFactor.
		initRelativeLayout();
		
		// Add Camera Wiget
		addCameraPreviewToLayout();
		
		// Add Images To Layout
		addImagesToLayout();
		
		// Add Buttons To Layout
		addButtonsToLayout();
		
		this.setContentView(relativeLayout);
		Log.d("ImagePickerActivity", "onCreate end");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as the user backing out of the gallery, leaves the picker open.
		if (resultCode == RESULT_OK)
		{
			closeMe();
		}

	}
	
	/**
	 * Slides the text in from 100 widths to the left while fading in over 400 ms. At 3400 ms it
	 * slides back out and fades over another 400 ms. Fill-after keeps the final hidden, off-screen
	 * state once the 3800 ms end.
	 */
	private void animateInstructionsText() {
		mImgInstructionsText.setVisibility(View.VISIBLE);
        
        AnimationSet set = new AnimationSet(true);
        
        Animation animation = new TranslateAnimation(
        		Animation.RELATIVE_TO_SELF, -100.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f, 
        		Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f
        		);
        animation.setStartOffset(0);
        animation.setDuration(400);
        set.addAnimation(animation);
        
        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setStartOffset(0);
        animation.setDuration(400);
        set.addAnimation(animation);
        
        animation = new TranslateAnimation(
        		Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, -100.0f, 
        		Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 0.0f
        		);
        animation.setStartOffset(3400);
        animation.setDuration(400);
        set.addAnimation(animation);
        
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setStartOffset(3400);
        animation.setDuration(400);
        set.addAnimation(animation);
		
        set.setFillAfter(true);
        
        mImgInstructionsText.startAnimation(set);
	}
	
	/**
	 * Runs on every focus gain. By the time the window first gains focus, the overlay view has
	 * been laid out, so its width and height are real sizes. The overlay block runs only while no
	 * overlay is loaded, so it retries on each focus until CameraService supplies one.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// This line is necessary to hide the system UI bar.
			mUtilsService.hideSystemUI(getWindow());
			
			if (mOverlay == null)
			{
				mOverlay = mCameraService.getTransferedBitmap();
				if (mOverlay != null)
				{
					mOverlayImageView.setImageBitmap(mOverlay);
					// Opacity from 0 to 255; 255 is fully opaque.
					int param_overlayOpacity = getIntent().getIntExtra(EXTRA_OVERLAY_OPACITY, 255);
					mOverlayImageView.setAlpha(param_overlayOpacity);
					
					Matrix m = new Matrix();

					boolean isFlipX = getIntent().getBooleanExtra(EXTRA_OVERLAY_FLIP_X, false);
					boolean isFlipY = getIntent().getBooleanExtra(EXTRA_OVERLAY_FLIP_Y, false);
					
					float androidDesignWidth;
					float androidDesignHeight;
					
					// Design resolution of the overlay coordinate space, with axes swapped for
					// portrait.
					if (mConfigurationService.isLandscapeOrientation())
					{
						androidDesignWidth = 1024;
						androidDesignHeight = 768;
					}
					else
					{
						androidDesignWidth = 768;
						androidDesignHeight = 1024;
					}
					
					int overlayWidth = mOverlayImageView.getWidth();
					// Example: landscape, view 2048x1536, gives scale (2, 2), and (-2, 2) with
					// flipX.
					float scaleFactorX = ((float) overlayWidth) / androidDesignWidth * (isFlipX ? -1.f : 1.f);
					
					int overlayHeight = mOverlayImageView.getHeight();
					float scaleFactorY = ((float) overlayHeight) / androidDesignHeight * (isFlipY ? -1.f : 1.f);
					
					mBaseOverlayTranslation = new PointF(0, 0);
					// A flip first shifts the bitmap by minus its size so that scaling by a
					// negative factor maps it back onto the view. For example, x in [0, w] becomes
					// [-w, 0], then [0, 2w] with scale -2.
					if (isFlipY)
						mBaseOverlayTranslation.y = -mOverlay.getHeight();
					if (isFlipX)
						mBaseOverlayTranslation.x = -mOverlay.getWidth();
					m.postTranslate(mBaseOverlayTranslation.x, mBaseOverlayTranslation.y);
					
					// Position that centres the bitmap in design space, scaled to the screen. Its
					// half-size uses integer division. Example: design width 1024, bitmap width
					// 600, scale 2 gives (512 - 300) * 2 = 424.
					mTranslationOffset = new PointF(
							(androidDesignWidth / 2.f - mOverlay.getWidth() / 2) * scaleFactorX, 
							(androidDesignHeight / 2.f - mOverlay.getHeight() / 2) * scaleFactorY);
					mCenterPoint = new PointF(mTranslationOffset.x, mTranslationOffset.y);
					
					mBaseOverlayScale = new PointF(scaleFactorX, scaleFactorY);
					m.postScale(scaleFactorX, scaleFactorY);
					
					mOverlayImageView.setScaleType(ImageView.ScaleType.MATRIX);
					mOverlayImageView.setImageMatrix(m);
				}
				
				// Set even when no overlay exists; the picture callback needs it, so a capture
				// depends on a focus gain having happened first.
				int targetSizeX = getIntent().getIntExtra(EXTRA_TARGET_SIZE_X, 0);
				int targetSizeY = getIntent().getIntExtra(EXTRA_TARGET_SIZE_Y, 0);
				mTargetSize = new Point(targetSizeX, targetSizeY);
			}
		}
	}
	private void requestPermissions()
	{
		Context context = this.getApplicationContext();
		// Only asks when the camera permission is missing. The result is just logged, and onResume
		// opens the camera either way.
		if(!PermissionsManager.getInstance().hasSelfPermission(context, Manifest.permission.CAMERA, ImagePickerActivityBase.this))
		{
			PermissionsManager.getInstance().requestAllPermissions(ImagePickerActivityBase.this , PermissionsManager.getInstance().asArray(Manifest.permission.CAMERA), PermissionsManager.CAMERA_REQUEST_CODE );
		}
		
	}
	
	@Override
    @TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		PermissionsManager.getInstance();
		if(PermissionsManager.CAMERA_REQUEST_CODE == requestCode && PermissionsManager.getInstance().hasGranted(grantResults))
	    {
	        Log.d("ImagePickerActivity", "we got permissions for: = " + requestCode);
	    }
	    else
	    {
	        Log.d("ImagePickerActivity", "we did not get permissions for: = " + requestCode);
	    }
	}

	/**
	 * An open failure is printed and leaves mCamera as it was, which is null after stopPreview,
	 * and mIsCurrentCameraFrontFacing keeps its old value. The preview is then handed the camera,
	 * which may be null.
	 */
	private void startPreview() {
		
		// Open the Camera in preview mode
		try {
    		mCamera = Camera.open(mCurrentCameraId);
    		CameraInfo cameraInfo = new CameraInfo();
    		Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
    		mIsCurrentCameraFrontFacing = (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT);			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		setCameraDisplayOrientation();
		
		mPreview.SetCamera(mCamera);
		
	}

	private void setCameraDisplayOrientation() 
	{
		if (mCamera != null)
		{
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(mCurrentCameraId, info);
			// Converts the display's rotation constant into degrees so it can be combined with the
			// sensor mounting angle.
			int deviceRotation = getWindowManager().getDefaultDisplay().getRotation();
		    int cameraOrientation = 0;
		    switch (deviceRotation) {
		        case Surface.ROTATION_0: cameraOrientation = 0; break;
		        case Surface.ROTATION_90: cameraOrientation = 90; break;
		        case Surface.ROTATION_180: cameraOrientation = 180; break;
		        case Surface.ROTATION_270: cameraOrientation = 270; break;
		    }
	
		    
		    // Front sensors are mirrored, so the sum is negated. Example: front sensor at 270 with
		    // display at 0 gives 270, then 90. Rear sensor at 90 with display at 90 gives (90 - 90
		    // + 360) % 360 = 0.
		    if(info.facing == CameraInfo.CAMERA_FACING_FRONT)
		    {
		    	mRotation = (info.orientation + cameraOrientation) % 360;
	            mRotation = (360 - mRotation) % 360;  // compensate the mirror
	        } else {
	        	mRotation = (info.orientation - cameraOrientation + 360) % 360;
	        }
	        mCamera.setDisplayOrientation(mRotation);
	        
		}
	}

	/**
	 * Releases the camera so others can open it and nulls the field so every null check treats it
	 * as closed.
	 */
	private void stopPreview() {
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Cycles through camera ids: with two cameras, id 1 goes to 2, which wraps to 0. It reopens
	 * the camera and recomputes rotation.
	 */
	private void rotateCamera() {
		stopPreview();
		
		mCurrentCameraId++;
		if (mCurrentCameraId >= Camera.getNumberOfCameras())
			mCurrentCameraId = 0;
			 
		startPreview();
	}
	
	@Override
	protected void onStart() {
		Log.d("ImagePickerActivity", "onStart start");
		super.onStart();
		// Runs before onResume, so the permission request is in flight when startPreview tries to
		// open the camera.
		requestPermissions();
		mUtilsService.hideSystemUI(getWindow());
		Log.d("ImagePickerActivity", "onStart end");
	}
	
    @Override
    protected void onResume() {
    	Log.d("ImagePickerActivity", "onResume start");
        super.onResume();
        // Paired with onPause: reset the preview, open the camera, then start orientation updates;
        // onPause undoes the last two.
        mPreview.reset();
        startPreview();
        mOrientationListener.enable();
		Log.d("ImagePickerActivity", "onResume end");
    }

    @Override
    protected void onPause() {
    	Log.d("ImagePickerActivity", "onPause start");
        super.onPause();

        // Because the Camera object is a shared resource, it's very
        // important to release it when the activity is paused.
        stopPreview();
        // Stops sensor callbacks while paused; they would find mCamera null anyway.
        mOrientationListener.disable();
		Log.d("ImagePickerActivity", "onPause end");
    }
}
