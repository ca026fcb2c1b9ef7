// Stand-in for Flurry Ads (com.flurry.android.ads): the real SDK loads its ads from Flurry's servers,
// which are out of reach here; only the members Dear Diary calls.
// fetchAd() gets a blank video ad, reported on the main looper; displayAd() reports it displayed,
// rendered and completed, then closed.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class FlurryAdInterstitial {
	private static final String TAG = FlurryAdInterstitial.class.getSimpleName();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mAdSpace;
	private FlurryAdInterstitialListener mListener;
	private volatile boolean mReady;

	public FlurryAdInterstitial(Context context, String adSpace) {
		mAdSpace = adSpace;
	}

	public void setListener(FlurryAdInterstitialListener listener) {
		mListener = listener;
	}

	public void fetchAd() {
		Log.d(TAG, "fetchAd " + mAdSpace);
		mHandler.post(() -> {
			mReady = true;
			if (mListener != null) {
				mListener.onFetched(this);
			}
		});
	}

	public boolean isReady() {
		return mReady;
	}

	public void displayAd() {
		if (!mReady) {
			Log.w(TAG, "displayAd: nothing fetched for " + mAdSpace);
			return;
		}
		mReady = false;
		mHandler.post(() -> {
			if (mListener != null) {
				mListener.onDisplay(this);
				mListener.onRendered(this);
				mListener.onVideoCompleted(this);
			}
			mHandler.post(() -> {
				if (mListener != null) {
					mListener.onClose(this);
				}
			});
		});
	}
}
