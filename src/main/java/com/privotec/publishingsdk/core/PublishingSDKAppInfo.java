/*
 * Wraps an Activity to report its package name, version name and a cache directory path, returning
 * empty strings when lookups fail.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class PublishingSDKAppInfo {
	private Activity mActivity;
	
	public PublishingSDKAppInfo(Activity activity) {
		mActivity = activity;
	}
	
	public String getAppId() 
	{
		return mActivity.getPackageName();
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getAppVer() {
		String version = "";
		try {
			// Flags of 0 ask for basic package info only; on NameNotFoundException the version
			// stays empty.
			PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			version = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public String getCacheDir() {
		File cacheDir = mActivity.getExternalCacheDir();
		// External cache may be null when shared storage is unavailable, so internal cache is
		// tried next.
		if(cacheDir == null) {
			cacheDir = mActivity.getCacheDir();
		}
		return cacheDir == null ? "" : cacheDir.getAbsolutePath();
	}
}
