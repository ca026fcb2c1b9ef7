/*
 * Opens a web view activity through an Intent that carries the URL, the view's position and size,
 * and the close button's position, image and sound, and it can later ask that same activity to
 * close. Call setMainActivity and setWebViewActivityClass before opening, because every Intent is
 * built from both. mIntent marks a web view as open: opening sets it, onWebViewClosed clears it,
 * and closeWebView sends its request only while mIntent is set.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Intent;

import com.google.inject.Singleton;

@Singleton
public class WebViewService
{
	/**
	 * Static, so every instance shares this class.
	 */
	private static Class<?> mWebViewActivityClass;
	private Activity mMainActivity;
	private Intent mIntent = null;
	
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_X = "x";
	public static final String EXTRA_Y = "y";
	public static final String EXTRA_WIDTH = "width";
	public static final String EXTRA_HEIGHT = "height";
	public static final String EXTRA_CLOSE_BTN_X = "closeBtnX";
	public static final String EXTRA_CLOSE_BTN_Y = "closeBtnY";
	public static final String EXTRA_CLOSE_BTN_FILENAME = "closeBtnFilename";
    public static final String EXTRA_CLOSE_BTN_SOUND_FILE = "closeBtnSoundFile" ;

	public void setWebViewActivityClass(Class<?> activityClass)
	{
		mWebViewActivityClass = activityClass;
	}
	
	public void setMainActivity(Activity pMainActivity)
	{
		mMainActivity = pMainActivity;
	} 
	
	public void openWebViewWithUrl(String url, float x, float y, float width, float height, float closeBtnX, float closeBtnY, String closeBtnFilename, String closeBtnSoundFile)
	{
		mIntent = new Intent(mMainActivity, mWebViewActivityClass);
		mIntent.putExtra(EXTRA_URL, url);
		mIntent.putExtra(EXTRA_X, x);
		mIntent.putExtra(EXTRA_Y, y);
		mIntent.putExtra(EXTRA_WIDTH, width);
		mIntent.putExtra(EXTRA_HEIGHT, height);
		mIntent.putExtra(EXTRA_CLOSE_BTN_X, closeBtnX);
		mIntent.putExtra(EXTRA_CLOSE_BTN_Y, closeBtnY);
		mIntent.putExtra(EXTRA_CLOSE_BTN_FILENAME, closeBtnFilename);
        mIntent.putExtra(EXTRA_CLOSE_BTN_SOUND_FILE, closeBtnSoundFile);
		// If the web view activity is already on top, it receives this Intent rather than a new
		// instance being created.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The result returns to the main activity with request code 1.
		mMainActivity.startActivityForResult(mIntent, 1);
	}

	public void closeWebView()
	{
		if (mIntent != null)
		{
			Intent closeIntent = new Intent(mMainActivity, mWebViewActivityClass);
			closeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Goes out with SINGLE_TOP, so an open instance on top gets this finish flag instead
			// of a new instance starting.
			closeIntent.putExtra("finish", true);
			mMainActivity.startActivity(closeIntent);
		}
	}
	
	public void onWebViewClosed()
	{
		mIntent = null;
	}
}
