// Stand-in for the Vungle 3 SDK (com.vungle.publisher): the real one loads its videos from Vungle's
// servers, which are out of reach here; only the members Dear Diary calls.
// init() makes a blank (zero-length) video playable, reported on the main looper; playAd() reports it
// started and fully viewed, then ended.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class VunglePub {
	private static final String TAG = VunglePub.class.getSimpleName();
	private static final VunglePub sInstance = new VunglePub();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private EventListener[] mListeners = new EventListener[0];
	private volatile boolean mPlayable;

	public static VunglePub getInstance() {
		return sInstance;
	}

	public void init(Context context, String appId) {
		Log.d(TAG, "init " + appId);
		mHandler.post(() -> {
			mPlayable = true;
			for (EventListener listener : mListeners) {
				listener.onAdPlayableChanged(true);
			}
		});
	}

	public void setEventListeners(EventListener... listeners) {
		mListeners = listeners;
	}

	public boolean isAdPlayable() {
		return mPlayable;
	}

	public void playAd() {
		mHandler.post(() -> {
			for (EventListener listener : mListeners) {
				listener.onAdStart();
				listener.onVideoView(true, 0, 0);
			}
			mHandler.post(() -> {
				for (EventListener listener : mListeners) {
					listener.onAdEnd(true);
				}
			});
		});
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}
}
