// Stand-in for Google Mobile Ads (Google Play services): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
// The banner is a blank view; every load succeeds and onAdLoaded is posted on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = AdView.class.getSimpleName();

	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.d(TAG, "loadAd " + mAdUnitId + " " + (mAdSize == null ? "" : mAdSize.getWidth() + "x" + mAdSize.getHeight())
				+ " childDirected=" + request.mChildDirected);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mAdListener != null) {
				mAdListener.onAdLoaded();
			}
		});
	}
}
