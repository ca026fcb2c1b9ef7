/*
 * Launches the app's camera, gallery and image-picker activities from the activity given to
 * setMainActivity. That call must come before any method that starts an activity or checks camera
 * features. Being a Guice singleton, it shares that activity and a single bitmap slot with
 * everyone who injects it. pickImage puts the overlay bitmap into that slot instead of the intent,
 * and getTransferedBitmap hands back whatever was stored there last.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.services.imagepicker.ImagePickerActivity;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityWithOverlayManip;
import com.privotec.mpandroid.CameraActivity;
import com.privotec.mpandroid.GalleryActivity;

import java.io.IOException;

@Singleton
public class CameraService {

	@Inject private UtilsService mUtilsService;
	@Inject private ApplicationService applicationService;
	
	/**
	 * Carries a bitmap between this service and a started activity outside the intent extras. It
	 * stays referenced until it is replaced.
	 */
	private Bitmap mBitmapToTransfer;
	private Activity mMainActivity = null;
	
	public Bitmap getTransferedBitmap()
	{
		return mBitmapToTransfer;
	}
	
	public void setBitmapToTransfer(Bitmap bitmapToTransfer)
	{
		mBitmapToTransfer = bitmapToTransfer;
	}
	
	public void setMainActivity(Activity mainActivity)
	{
		mMainActivity = mainActivity;
	}
	
	public void takePicture() throws IOException
	{
		Intent camera = new Intent(mMainActivity, CameraActivity.class);
		mMainActivity.startActivity(camera);
	}
	
	/**
	 * The target size travels as extras under package-qualified keys, together with an isOwner
	 * flag that is always true.
	 */
	public void pickFromGallery(int targetSizeX , int targetSizeY) throws IOException 
	{
		Intent gallery= new Intent(this.mMainActivity, GalleryActivity.class);
		gallery.putExtra("com.privotec.mpandroid.galleryActivity.isOwner", true);
		gallery.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeX", targetSizeX);
		gallery.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeY", targetSizeY);
		this.mMainActivity.startActivity(gallery);
	}
	
	/**
	 * True when the device reports either a back-facing camera (FEATURE_CAMERA) or a front-facing
	 * one.
	 */
	public boolean isCameraSupported()
	{
		return this.mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) 
				|| this.mMainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}
	
	/**
	 * The overlay goes into the shared bitmap slot, not the intent. overlayManipulation picks
	 * which picker class starts, and every other option travels as an extra under a plain key.
	 */
	public void pickImage(Bitmap overlayImage, boolean overlayManipulation, boolean overlayFlipX, boolean overlayFlipY, int overlayOpacity,
						  boolean frontCamera, boolean showGalleryButton, int targetSizeX, int targetSizeY) {
		setBitmapToTransfer(overlayImage);
		
		Class pickerClass = overlayManipulation ? ImagePickerActivityWithOverlayManip.class : ImagePickerActivity.class;
		Intent imagePickerIntent = new Intent(mMainActivity, pickerClass);
		imagePickerIntent.putExtra("overlayFlipX", overlayFlipX);
		imagePickerIntent.putExtra("overlayFlipY", overlayFlipY);
		imagePickerIntent.putExtra("overlayOpacity", overlayOpacity);
		imagePickerIntent.putExtra("frontCamera", frontCamera);
		imagePickerIntent.putExtra("showGalleryButton", showGalleryButton);
		imagePickerIntent.putExtra("targetSizeX", targetSizeX);
		imagePickerIntent.putExtra("targetSizeY", targetSizeY);
		
		mMainActivity.startActivity(imagePickerIntent);
		// Swaps the default window animation for a fade. Android applies this only when it is
		// called right after startActivity, so the order matters.
		mMainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}
	
}
