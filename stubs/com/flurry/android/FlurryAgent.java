// Stand-in for Flurry Analytics' FlurryAgent: the real agent reports to Flurry's servers, which are
// out of reach here; keeps the session state and timed events and logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgent {
	private static final String TAG = FlurryAgent.class.getSimpleName();

	private static String sApiKey;
	private static boolean sSessionActive;
	private static final Map<String, Long> sTimedEventStarts = new HashMap<>();

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.d(TAG, "capture uncaught exceptions: " + capture);
	}

	public static synchronized void init(Context context, String apiKey) {
		sApiKey = apiKey;
		Log.d(TAG, "init with key " + apiKey);
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		if (sApiKey == null) {
			sApiKey = apiKey;
		}
		sSessionActive = true;
		Log.d(TAG, "session started for key " + apiKey);
	}

	public static synchronized void onEndSession(Context context) {
		sSessionActive = false;
		Log.d(TAG, "session ended");
	}

	public static synchronized boolean isSessionActive() {
		return sSessionActive;
	}

	public static void logEvent(String eventName, boolean timed) {
		logEvent(eventName, null, timed);
	}

	/**
	 * This stub only logs the event and, for a timed one, remembers its start time. The real
	 * FlurryAgent sends events to Flurry's servers.
	 */
	public static synchronized void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		if (timed) {
			sTimedEventStarts.put(eventName, System.currentTimeMillis());
		}
		Log.d(TAG, "event " + eventName + " " + parameters + (timed ? " (timed)" : ""));
	}

	public static synchronized void endTimedEvent(String eventName, Map<String, String> parameters) {
		Long start = sTimedEventStarts.remove(eventName);
		if (start == null) {
			Log.w(TAG, "endTimedEvent: " + eventName + " was not started");
			return;
		}
		Log.d(TAG, "timed event " + eventName + " " + parameters + " ended after "
				+ (System.currentTimeMillis() - start) + " ms");
	}
}
