// Stand-in for the InMobi 4 SDK: the real one loads its ads from InMobi's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public class InMobi {
	private static final String TAG = InMobi.class.getSimpleName();

	public static void initialize(Activity activity, String propertyId) {
		Log.d(TAG, "initialize " + propertyId);
	}

	/**
	 * A fixed string here, not an actual SDK build.
	 */
	public static String getVersion() {
		return "4.0.0";
	}
}
