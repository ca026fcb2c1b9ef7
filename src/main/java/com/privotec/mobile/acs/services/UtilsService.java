/*
 * Collects Android helpers for a camera and drawing layer. It converts bitmaps to and from ARGB
 * int arrays, and turns a captured image into a bitmap that is downsampled, scaled to cover a
 * target size, centre-cropped, mirrored and rotated. It maps screen points into a fixed design
 * space of 768x1024 in portrait or 1024x768 in landscape, with y counted from the bottom.
 * initializeWidthAndHeight fills the shared design and screen size fields on each call of the
 * factor methods. The remaining methods check manifest permissions, show a toast and set immersive
 * full screen.
 */
package com.privotec.mobile.acs.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.di.DI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UtilsService
{
	/**
	 * Set through setMainActivity. Used only to log an injection failure in
	 * initializeWidthAndHeight.
	 */
	private BaseActivity  mBaseActivity             = null;

	/**
	 * The four size fields are filled by initializeWidthAndHeight and read by the factor methods.
	 * The screen sizes are swapped so they match the configured orientation.
	 */
	private int           mDesignWidth;
	private int           mDesignHeight;
	private int           mScreenWidth;
	private int           mScreenHeight;

	@Inject 
	private ApplicationService applicationService;

	@Inject 
	private ConfigurationService mConfigurationService;

	public void setMainActivity(BaseActivity pBaseActivity)
	{
		mBaseActivity = pBaseActivity;
	}

	public UtilsService() 
	{

	}

	/**
	 * The data array must hold at least width*height ARGB pixels, row by row.
	 */
	public Bitmap getBitmap(int[] data, int width, int height)
	{
		android.util.Log.d("getBitmap", "data.length = " + data.length);
		Bitmap lRet = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);		
		return lRet;
	}

	public int[] getBitmapPixels(Bitmap pBitmap)
	{
		// One int per pixel, with a row stride equal to the width, so the array can be passed back
		// to getBitmap.
		int[] lRes = new int[pBitmap.getWidth() * pBitmap.getHeight()];
		pBitmap.getPixels(lRes, 0, pBitmap.getWidth(), 0, 0, pBitmap.getWidth(),
				pBitmap.getHeight());
		return lRes;
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks before decoding. The stream is not
	 * closed here.
	 */
	public Bitmap transformBitmapData(InputStream is, Point targetSizeRotated, boolean frontFacingCamera, int hwCameraOrientation) throws IOException 
	{
		ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();  
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];     
		int len = 0;
		while ((len = is.read(buffer)) != -1) {
			byteBuff.write(buffer, 0, len);
		}
		return transformBitmapData(byteBuff.toByteArray(),targetSizeRotated, frontFacingCamera, hwCameraOrientation);
	};

	public  Bitmap transformBitmapData(byte[] sourceData, Point targetSizeRotated, boolean frontFacingCamera, int hwOrientation)
	{      
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Each side is decoded at a quarter of its size, so a 4000x3000 image becomes 1000x750.
		options.inSampleSize=4;

		Bitmap rawBmp = BitmapFactory.decodeByteArray(sourceData, 0, sourceData.length,options);

		Matrix m = new Matrix();
		Point retWorkBuffer = new Point(rawBmp.getWidth(), rawBmp.getHeight());
		Point crop = new Point(0,0);

		m.postRotate(hwOrientation);   

		// A target of (0,0) keeps the decoded size, with no scaling and no crop.
		if (targetSizeRotated.x ==0 && targetSizeRotated.y ==0)
		{
			retWorkBuffer = new Point(retWorkBuffer.x, retWorkBuffer.y);
			targetSizeRotated = new Point(retWorkBuffer.x, retWorkBuffer.y);
		}
		else if ((retWorkBuffer.x == targetSizeRotated.x) &&	(retWorkBuffer.y == targetSizeRotated.y))
		{
			retWorkBuffer = new Point(targetSizeRotated.x, targetSizeRotated.y);            
		}
		else
		{
			float lSXRatio = ((float)targetSizeRotated.x) / retWorkBuffer.x;
			float lSYRatio = ((float)targetSizeRotated.y) / retWorkBuffer.y;


			// The larger ratio makes the scaled image cover the target on both axes, and the
			// overflow is cut equally from both sides. Example: decoded 1000x750 with target
			// 480x480 gives sx 0.48 and sy 0.64. The scale of 0.64 yields 640x480, and crop.x is
			// (640-480)/2 = 80.
			float lScalingRatio = lSXRatio > lSYRatio ? lSXRatio : lSYRatio;


			retWorkBuffer = new Point((int)(retWorkBuffer.x * lScalingRatio + 0.5),(int)(retWorkBuffer.y * lScalingRatio + 0.5));

			if (lSXRatio > lSYRatio)
			{
				crop.y = (retWorkBuffer.y - targetSizeRotated.y)/2;
			}
			else if (lSXRatio < lSYRatio)
			{
				crop.x = (retWorkBuffer.x - targetSizeRotated.x)/2;
			}
		}

		if (frontFacingCamera)
		{
			// Gives createScaledBitmap a negative width, and so a negative horizontal scale, for
			// front-camera frames.
			retWorkBuffer.x *= -1;
		}
		Bitmap retPlane = Bitmap.createScaledBitmap(rawBmp, retWorkBuffer.x, retWorkBuffer.y, true);            
		// Takes a window of the target size at the crop offset and applies the rotation to that
		// window, so a 90 or 270 degree rotation swaps the output width and height.
		Bitmap croppedMat = Bitmap.createBitmap(retPlane, crop.x, crop.y, targetSizeRotated.x, targetSizeRotated.y,m,true);

		// The intermediate bitmaps are freed only when createBitmap returned a different instance.
		if (rawBmp != croppedMat)
			rawBmp.recycle();
		if (retPlane != croppedMat)
			retPlane.recycle();
		return croppedMat;
	}

	/**
	 * The design size follows the orientation of the current metrics. Example: on a 1080x1920
	 * portrait screen, the point (540,480) maps to x = 540*768/1080 = 384 and y =
	 * (1920-480)*1024/1920 = 768.
	 */
	public static PointF androidToCocos(Context applicationContext, PointF p)
	{
		DisplayMetrics metrics = applicationContext.getResources().getDisplayMetrics();
		int designWidth = 768;
		int designHeight = 1024;

		if(metrics.widthPixels > metrics.heightPixels)
		{
			designWidth = 1024;
			designHeight = 768;
		}

		PointF res = new PointF(p.x * designWidth / metrics.widthPixels, (metrics.heightPixels - p.y) * designHeight / metrics.heightPixels);
		return res;
	}


	/**
	 * Injects this object from the root injector so that instances built with new still get their
	 * services. The context must be an Activity for the cast to succeed.
	 */
	private void initializeWidthAndHeight(Context applicationContext)
	{
		try
		{
			Injector injector = DI.getRootInjector();
			injector.injectMembers(this);
		}
		catch(Exception e)
		{
			mBaseActivity.log("UtilsService - Injector failed.");
		}

		DisplayMetrics metrics = applicationContext.getResources().getDisplayMetrics(); 
		Display display = ((Activity)applicationContext).getWindowManager().getDefaultDisplay();

		Method mGetRealSize; 
		try {
			// getRealSize is looked up by reflection to get the full display size including system
			// bars. If the lookup or the call fails, the plain display metrics are kept.
			mGetRealSize = Display.class.getMethod("getRealSize", Point.class);

			try
			{      
				Point p = new Point();
				DisplayMetrics realMetrics = new DisplayMetrics();

				mGetRealSize.invoke(display, p);
				realMetrics.widthPixels = p.x;
				realMetrics.heightPixels = p.y;
				metrics = realMetrics;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// In landscape the longer screen side becomes the width, and in portrait the shorter side
		// does.
		if(mConfigurationService.isLandscapeOrientation())
		{
			mDesignWidth = 1024;
			mDesignHeight = 768;

			if(metrics.heightPixels > metrics.widthPixels)
			{
				mScreenWidth = metrics.heightPixels;
				mScreenHeight = metrics.widthPixels;
			}
			else 
			{
				mScreenWidth = metrics.widthPixels;
				mScreenHeight = metrics.heightPixels;
			}
		}
		else
		{
			mDesignWidth = 768;
			mDesignHeight = 1024;

			if(metrics.heightPixels > metrics.widthPixels)
			{
				mScreenHeight = metrics.heightPixels;
				mScreenWidth = metrics.widthPixels;
			}
			else 
			{
				mScreenHeight = metrics.widthPixels;
				mScreenWidth = metrics.heightPixels;
			}
		}
	}

	/**
	 * Distance in design-space units. With the 1080x1920 portrait example, points 1080 pixels
	 * apart horizontally are 768 units apart.
	 */
	public double dist2d(Context applicationContext, double x1, double y1, double x2, double y2)
	{

		initializeWidthAndHeight(applicationContext);

		PointF p1 = androidToCocos(applicationContext, new PointF((float)x1, (float)y1));
		PointF p2 = androidToCocos(applicationContext, new PointF((float)x2, (float)y2));

		return Math.sqrt((p1.x - p2.x)*(p1.x - p2.x) + (p1.y - p2.y)*(p1.y - p2.y));
	}

	/**
	 * Design units per screen pixel. A 1920x1080 landscape screen gives 1024/1920 ≈ 0.533 and
	 * 768/1080 ≈ 0.711.
	 */
	public PointF getFactorFromAndroidToCocos(Context applicationContext)
	{

		initializeWidthAndHeight(applicationContext);

		PointF res = new PointF();

		res.x = (float)mDesignWidth/mScreenWidth;
		res.y = (float)mDesignHeight/mScreenHeight;

		return res;
	}

	/**
	 * The reciprocal of getFactorFromAndroidToCocos: screen pixels per design unit.
	 */
	public PointF getFactorFromCocosToAndroid(Context applicationContext)
	{

		initializeWidthAndHeight(applicationContext);

		PointF res = new PointF();

		res.x = (float)mScreenWidth/mDesignWidth;
		res.y = (float)mScreenHeight/mDesignHeight;

		return res;
	}	

	/**
	 * Checks only the permissions declared in the manifest, as listed by PackageManager. A lookup
	 * failure counts as not declared.
	 */
	public Boolean hasPermission(String premission)
	{
		Log.d("UtilsService", "UtilsService::hasPermission -  check for permission " + premission);

		try {
			Context context = applicationService.getContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(
			        context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if(info.requestedPermissions != null)
			{
				for (String p : info.requestedPermissions) {
					if (p.equals(premission)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("UtilsService", "UtilsService::hasPermission -  has no "+premission+ "permission:");
		return false;
	}

	/**
	 * The message is shown as a long toast centred on screen.
	 */
	public void showMissingPermissions(String missingPremissions)
	{
		Context context = applicationService.getContext();
		Toast toast = Toast.makeText(context, missingPremissions, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void hideSystemUI(Window window)
	{
		// Below KitKat the immersive flags do not exist, so the window is left unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			View decorView = window.getDecorView();

			// Sticky immersive full screen: hide status and navigation bars,
			// with the content laid out under them.
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
