// Stand-in for the AppLovin SDK: the real one loads its ads from AppLovin's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.applovin.sdk;

public class AppLovinSdkSettings {
	boolean mVerboseLogging;
	long mBannerAdRefreshSeconds;

	public void setVerboseLogging(boolean verboseLogging) {
		mVerboseLogging = verboseLogging;
	}

	public void setBannerAdRefreshSeconds(long seconds) {
		mBannerAdRefreshSeconds = seconds;
	}
}
