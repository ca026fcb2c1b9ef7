package com.privotec.mpandroid;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as Android does (as StartExample) and closes it without leaving PSDK timers to the next test. */
public final class GameApp {
	private GameApp() {}

	/**
	 * Pair each launch with close, or the PSDK's static instance and timers carry into the next
	 * test.
	 */
	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true); // starts the PSDK
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return controller;
	}

	public static void close(ActivityController<MainActivity> controller) throws InterruptedException {
		// 30 rounds of 50 ms is 1.5 s, longer than the 1 s splash minimum.
		for (int i = 0; i < 30; i++) { // let the splash timer (mintime 1 s) post to this test's looper, as PsdkTestBase does
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		controller.pause().stop().destroy(); // clears the PSDK's static instance
	}
}
