// Stand-in for the AdColony 2 SDK (com.jirbo.adcolony): the real one loads its videos from AdColony's
// servers, which are out of reach here; only the members Dear Diary calls.
// configure() makes a blank video ready in each zone, reported on the main looper.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
	private static final String TAG = AdColony.class.getSimpleName();

	static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final List<AdColonyAdAvailabilityListener> sListeners = new ArrayList<>();
	private static final Set<String> sReadyZones = new HashSet<>();

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		Log.d(TAG, "configure app " + appId + " options " + clientOptions);
		sHandler.post(() -> {
			for (String zoneId : zoneIds) {
				sReadyZones.add(zoneId);
				for (AdColonyAdAvailabilityListener listener : sListeners) {
					listener.onAdColonyAdAvailabilityChange(true, zoneId);
				}
			}
		});
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sListeners.add(listener);
	}

	static boolean isZoneReady(String zoneId) {
		return sReadyZones.contains(zoneId);
	}
}
