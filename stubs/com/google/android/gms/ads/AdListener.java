// Stand-in for Google Mobile Ads (Google Play services): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
