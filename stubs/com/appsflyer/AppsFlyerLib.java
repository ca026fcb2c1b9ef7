// Stand-in for AppsFlyer's old static AppsFlyerLib: the AppsFlyer SDK served by Maven Central no
// longer has this static API and its servers are out of reach here; keeps the key and currency,
// logs what it is asked to track, and tells the conversion listener that no attribution came.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppsFlyerLib {
	private static final String TAG = AppsFlyerLib.class.getSimpleName();

	private static String sAppsFlyerKey;
	private static String sCurrencyCode;
	private static AppsFlyerConversionListener sConversionListener;

	public static synchronized void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
		sConversionListener = listener;
	}

	public static synchronized void setAppsFlyerKey(String key) {
		sAppsFlyerKey = key;
	}

	public static synchronized void setCurrencyCode(String currencyCode) {
		sCurrencyCode = currencyCode;
	}

	public static synchronized void sendTracking(Context context) {
		if (sAppsFlyerKey == null) {
			Log.w(TAG, "sendTracking: no AppsFlyer key set");
			return;
		}
		Log.d(TAG, "launch tracked for key " + sAppsFlyerKey);
		final AppsFlyerConversionListener listener = sConversionListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() ->
					listener.onInstallConversionFailure("no attribution server reachable"));
		}
	}

	public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		if (sAppsFlyerKey == null) {
			Log.w(TAG, "sendTrackingWithEvent: no AppsFlyer key set");
			return;
		}
		Log.d(TAG, "event " + eventName + " value " + eventValue + " " + sCurrencyCode);
	}
}
