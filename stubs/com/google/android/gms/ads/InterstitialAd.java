// Stand-in for Google Mobile Ads (Google Play services): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
// A load succeeds with a blank ad; show() reports opened, then closed; all on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
	private static final String TAG = InterstitialAd.class.getSimpleName();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.d(TAG, "loadAd " + mAdUnitId + " childDirected=" + request.mChildDirected);
		mHandler.post(() -> {
			mLoaded = true;
			if (mAdListener != null) {
				mAdListener.onAdLoaded();
			}
		});
	}

	public void show() {
		mHandler.post(() -> {
			if (!mLoaded) {
				Log.w(TAG, "show: the interstitial has not loaded yet");
				return;
			}
			mLoaded = false;
			if (mAdListener != null) {
				mAdListener.onAdOpened();
			}
			mHandler.post(() -> {
				if (mAdListener != null) {
					mAdListener.onAdClosed();
				}
			});
		});
	}
}
