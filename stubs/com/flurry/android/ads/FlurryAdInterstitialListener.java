// Stand-in for Flurry Ads (com.flurry.android.ads): the real SDK loads its ads from Flurry's servers,
// which are out of reach here; only the members Dear Diary calls.
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {
	void onFetched(FlurryAdInterstitial ad);

	void onRendered(FlurryAdInterstitial ad);

	void onDisplay(FlurryAdInterstitial ad);

	void onClose(FlurryAdInterstitial ad);

	void onAppExit(FlurryAdInterstitial ad);

	void onClicked(FlurryAdInterstitial ad);

	void onVideoCompleted(FlurryAdInterstitial ad);

	void onError(FlurryAdInterstitial ad, FlurryAdErrorType errorType, int errorCode);
}
