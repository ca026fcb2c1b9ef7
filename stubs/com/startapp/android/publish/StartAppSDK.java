// Stand-in for the StartApp SDK: the real one loads its ads from StartApp's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {
	private static final String TAG = StartAppSDK.class.getSimpleName();

	public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
		Log.d(TAG, "init developer " + developerId + " app " + appId + " return ads " + returnAds);
	}
}
