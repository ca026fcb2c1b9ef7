// Stand-in for the Millennial Media 6 SDK: the real one loads its ads from Millennial's servers, which
// are out of reach here; only the members Dear Diary calls.
package com.millennialmedia;

import android.app.Activity;
import android.util.Log;

public class MMSDK {
	private static final String TAG = MMSDK.class.getSimpleName();
	private static volatile boolean sInitialized;

	public static void initialize(Activity activity) {
		Log.d(TAG, "initialize " + activity.getPackageName());
		sInitialized = true;
	}

	public static boolean isInitialized() {
		return sInitialized;
	}
}
