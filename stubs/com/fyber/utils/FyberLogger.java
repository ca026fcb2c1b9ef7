// Stand-in for the Fyber SDK: the real one fetches its offers and videos from Fyber's servers, which are
// out of reach here; only the members Dear Diary calls.
package com.fyber.utils;

import android.util.Log;

public class FyberLogger {
	private static final String TAG = FyberLogger.class.getSimpleName();

	public static void enableLogging(boolean enabled) {
		Log.d(TAG, "logging " + (enabled ? "on" : "off"));
	}
}
