// Stand-in for the AppLovin SDK: the real one loads its ads from AppLovin's servers, which are out of
// reach here; only the members Dear Diary calls.
// A load request succeeds with a blank ad, reported on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {
	private static final String TAG = AppLovinSdk.class.getSimpleName();
	private static final Map<String, AppLovinSdk> sInstances = new HashMap<>();

	private final AppLovinAdService mAdService = (size, listener) ->
			new Handler(Looper.getMainLooper()).post(() -> listener.adReceived(new AppLovinAd() {}));

	public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
		AppLovinSdk sdk = sInstances.get(sdkKey);
		if (sdk == null) {
			Log.d(TAG, "new SDK instance for key " + sdkKey + " verbose=" + settings.mVerboseLogging
					+ " banner refresh=" + settings.mBannerAdRefreshSeconds + "s");
			sdk = new AppLovinSdk();
			sInstances.put(sdkKey, sdk);
		}
		return sdk;
	}

	public AppLovinAdService getAdService() {
		return mAdService;
	}
}
