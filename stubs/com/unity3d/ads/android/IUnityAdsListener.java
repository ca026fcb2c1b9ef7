// Stand-in for Unity Ads 1 (com.unity3d.ads.android): the real SDK loads its videos from Unity's servers,
// which are out of reach here; only the members Dear Diary calls.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onFetchCompleted();

	void onFetchFailed();

	void onShow();

	void onHide();

	void onVideoStarted();

	void onVideoCompleted(String rewardItemKey, boolean skipped);
}
