// Stand-in for Google Analytics (Play services): not served by any registry reachable here
// (Google's Maven repository is out of reach); hits are logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = Tracker.class.getSimpleName();

	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "hit for " + mTrackingId + ": " + params);
	}
}
