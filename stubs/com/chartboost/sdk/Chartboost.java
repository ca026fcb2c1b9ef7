// Stand-in for the Chartboost SDK: the real one loads its ads from Chartboost's servers, which are out of
// reach here; only the members Dear Diary calls.
// cacheInterstitial() caches a blank ad for the location, reported on the main looper; showInterstitial()
// reports it displayed, then dismissed and closed (failed to load when nothing is cached).
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final Set<String> sCached = new HashSet<String>();
	private static ChartboostDelegate sDelegate = new ChartboostDelegate();

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Log.v(TAG, "startWithAppId " + appId);
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		sDelegate = delegate != null ? delegate : new ChartboostDelegate();
	}

	public static void cacheInterstitial(final String location) {
		sHandler.post(() -> {
			synchronized (sCached) {
				sCached.add(location);
			}
			sDelegate.didCacheInterstitial(location);
		});
	}

	public static boolean hasInterstitial(String location) {
		synchronized (sCached) {
			return sCached.contains(location);
		}
	}

	public static void showInterstitial(final String location) {
		sHandler.post(() -> {
			synchronized (sCached) {
				if (!sCached.remove(location)) {
					sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
					return;
				}
			}
			sDelegate.didDisplayInterstitial(location);
			sHandler.post(() -> {
				sDelegate.didDismissInterstitial(location);
				sDelegate.didCloseInterstitial(location);
			});
		});
	}
}
