// Stand-in for the InMobi 4 SDK: the real one loads its ads from InMobi's servers, which are out of
// reach here; only the members Dear Diary calls.
// loadInterstitial() gets a blank ad, reported on the main looper; show() reports the screen shown,
// then dismissed.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IMInterstitial {
	private static final String TAG = IMInterstitial.class.getSimpleName();

	public enum State {
		INIT, LOADING, READY, ACTIVE
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final String mPropertyId;
	private Map<String, String> mRequestParams = new HashMap<>();
	private IMInterstitialListener mListener;
	private State mState = State.INIT;

	public IMInterstitial(Activity activity, String propertyId) {
		mPropertyId = propertyId;
	}

	public void setRequestParams(Map<String, String> params) {
		mRequestParams = params;
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		mListener = listener;
	}

	public State getState() {
		return mState;
	}

	public void loadInterstitial() {
		Log.d(TAG, "loadInterstitial " + mPropertyId + " params " + mRequestParams);
		mState = State.LOADING;
		mHandler.post(() -> {
			mState = State.READY;
			if (mListener != null) {
				mListener.onInterstitialLoaded(this);
			}
		});
	}

	/**
	 * The dismiss follows on the next loop turn, where a real ad waits for the user.
	 */
	public void show() {
		if (mState != State.READY) {
			Log.w(TAG, "show: not ready, state " + mState);
			return;
		}
		mState = State.ACTIVE;
		mHandler.post(() -> {
			if (mListener != null) {
				mListener.onShowInterstitialScreen(this);
			}
			mHandler.post(() -> {
				mState = State.INIT;
				if (mListener != null) {
					mListener.onDismissInterstitialScreen(this);
				}
			});
		});
	}

	public void destroy() {
		mListener = null;
		mState = State.INIT;
	}
}
