// Stand-in for the Millennial Media 6 SDK: the real one loads its ads from Millennial's servers, which
// are out of reach here; only the members Dear Diary calls.
// load() gets a blank ad, reported on the main looper; show() reports it shown, then closed.
package com.millennialmedia;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private static final String TAG = InterstitialAd.class.getSimpleName();

	public static class InterstitialAdMetadata {
	}

	// The stand-in's loads and shows never fail, so none is ever handed out.
	public abstract static class InterstitialErrorStatus {
		public abstract int getErrorCode();
	}

	public interface InterstitialListener {
		void onLoaded(InterstitialAd interstitialAd);

		void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

		void onShown(InterstitialAd interstitialAd);

		void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

		void onClosed(InterstitialAd interstitialAd);

		void onClicked(InterstitialAd interstitialAd);

		void onAdLeftApplication(InterstitialAd interstitialAd);

		void onExpired(InterstitialAd interstitialAd);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mPlacementId;
	private InterstitialListener mListener;
	private volatile boolean mReady;

	private InterstitialAd(String placementId) {
		mPlacementId = placementId;
	}

	public static InterstitialAd createInstance(String placementId) throws MMException {
		if (!MMSDK.isInitialized()) {
			throw new MMException("MMSDK is not initialized");
		}
		return new InterstitialAd(placementId);
	}

	public void setListener(InterstitialListener listener) {
		mListener = listener;
	}

	public void load(Context context, InterstitialAdMetadata metadata) {
		Log.d(TAG, "load " + mPlacementId);
		mHandler.post(() -> {
			mReady = true;
			if (mListener != null) {
				mListener.onLoaded(this);
			}
		});
	}

	public boolean isReady() {
		return mReady;
	}

	/**
	 * Closes on the next loop turn, where a real interstitial waits for the user.
	 */
	public void show(Activity activity) throws MMException {
		if (!mReady) {
			throw new MMException("interstitial " + mPlacementId + " is not loaded");
		}
		mReady = false;
		mHandler.post(() -> {
			if (mListener != null) {
				mListener.onShown(this);
			}
			mHandler.post(() -> {
				if (mListener != null) {
					mListener.onClosed(this);
				}
			});
		});
	}
}
