// Stand-in for the StartApp SDK: the real one loads its ads from StartApp's servers, which are out of
// reach here; only the members Dear Diary calls.
// loadAd() gets a blank ad, reported on the main looper; showAd() reports it displayed, then hidden
// (not displayed when nothing is loaded).
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class StartAppAd extends Ad {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mLoaded;

	public StartAppAd(Context context) {
	}

	public void loadAd(AdEventListener listener) {
		mHandler.post(() -> {
			mLoaded = true;
			listener.onReceiveAd(this);
		});
	}

	public void showAd(AdDisplayListener listener) {
		mHandler.post(() -> {
			if (!mLoaded) {
				listener.adNotDisplayed(this);
				return;
			}
			mLoaded = false;
			listener.adDisplayed(this);
			mHandler.post(() -> listener.adHidden(this));
		});
	}
}
