package com.privotec.mobile.services.imagepicker;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;


/**
 * Shows the preview of the camera given to SetCamera. The activity opens,
 * stops and releases the camera itself.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";

	private Camera mCamera;
	private boolean mSurfaceReady;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	// camera is null when it could not be opened
	public void SetCamera(Camera camera) {
		mCamera = camera;
		if (mSurfaceReady)
			startPreview();
	}

	// Forget the camera (the activity has stopped and released it)
	public void reset() {
		mCamera = null;
	}

	private void startPreview() {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (Exception e) { // IOException, or the camera's RuntimeException
			Log.e(TAG, "cannot start the camera preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null)
			return;
		try {
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			Log.w(TAG, "stopPreview failed", e);
		}
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (RuntimeException e) {
				Log.w(TAG, "stopPreview failed", e);
			}
		}
	}
}
