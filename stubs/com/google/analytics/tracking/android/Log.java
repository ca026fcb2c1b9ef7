// Stand-in for the Google Analytics v3 SDK's Log: the GA v3 library is not served by any registry
// reachable here; prints through android.util.Log.
package com.google.analytics.tracking.android;

public class Log {
	private static final String TAG = "GAV3";

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
