// Stand-in for Unity Ads 1 (com.unity3d.ads.android): the real SDK loads its videos from Unity's servers,
// which are out of reach here; only the members Dear Diary calls.
// init() gets a blank video, reported on the main looper; show() reports it shown, started and
// completed (not skipped), then hidden. A blank video has no reward item, so its key is null.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {
	private static final String TAG = UnityAds.class.getSimpleName();

	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static IUnityAdsListener sListener;
	private static volatile boolean sReady;
	private static String sZone;

	public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
		Log.d(TAG, "init game " + gameId);
		sListener = listener;
		sHandler.post(() -> {
			sReady = true;
			sListener.onFetchCompleted();
		});
	}

	public static void changeActivity(Activity activity) {
		// nothing is shown on an activity
	}

	public static boolean canShow() {
		return sReady;
	}

	public static boolean canShowAds() {
		return sReady;
	}

	public static void setZone(String zoneId) {
		sZone = zoneId;
	}

	public static void show() {
		Log.d(TAG, "show zone " + sZone);
		sHandler.post(() -> {
			sListener.onShow();
			sListener.onVideoStarted();
			sListener.onVideoCompleted(null, false);
			sHandler.post(() -> sListener.onHide());
		});
	}
}
