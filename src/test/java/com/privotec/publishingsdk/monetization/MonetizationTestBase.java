package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.chartboost.sdk.Chartboost;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app (MainActivity, PSDK from the shipped psdk.json, the game's appIsReady) and records what reaches
 * the game's location manager delegate and the PSDK analytics (no analytics agent is configured: its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MonetizationTestBase.ShadowLocationMgrDelegateWrapperJni.class, MonetizationTestBase.ShadowAnalyticsImpl.class })
public abstract class MonetizationTestBase {
	// Static because the static shadow classes have no test instance; synchronized because
	// callbacks may arrive off the test thread.
	protected static final List<String> game = Collections.synchronizedList(new ArrayList<String>());
	protected static final List<String> analytics = Collections.synchronizedList(new ArrayList<String>());
	protected ActivityController<MainActivity> controller;
	protected LocationMgrServiceBridge bridge;

	@Implements(LocationMgrDelegateWrapperJni.class)
	public static class ShadowLocationMgrDelegateWrapperJni {
		/**
		 * The game's JNI callbacks are recorded instead of called; the attributes are kept where
		 * tests assert them.
		 */
		@Implementation protected void onLocationLoaded(String location, long attributes) { game.add("loaded " + location + " " + attributes); }
		@Implementation protected void onLocationFailed(String location, String reason) { game.add("failed " + location); }
		@Implementation protected void onLocationShown(String location, long attributes) { game.add("shown " + location + " " + attributes); }
		@Implementation protected void onLocationClosed(String location, long attributes) { game.add("closed " + location + " " + attributes); }
		@Implementation protected void onLocationShowFailed(String location, long attributes) { game.add("showFailed " + location); }
	}

	@Implements(className = "com.privotec.publishingsdk.analytics.AnalyticsImpl")
	public static class ShadowAnalyticsImpl {
		/**
		 * Records each event as its name and parameters; targets and timed are not kept.
		 */
		@Implementation protected void logEvent(long targets, String log, JSONObject params, boolean timed) { analytics.add(log + " " + params); }
	}

	@Before
	public void startApp() {
		// Cleared first, since the static lists outlive the previous test.
		game.clear();
		analytics.clear();
		// a new app process: the Chartboost SDK (a static stand-in kept by the test sandbox) has nothing cached yet
		ReflectionHelpers.<Set<?>>getStaticField(Chartboost.class, "sCached").clear();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		SystemClock.setCurrentTimeMillis(1700000000000L); // Robolectric's wall clock starts at 0; a device's does not
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// Focus is given as a device gives it after the launch.
		controller.windowFocusChanged(true);
		ServiceManager.instance().getAppLifeCycleMgr().appIsReady(); // the game has loaded
		// Taken after the start, from the injector the app set up.
		bridge = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
	}

	@After
	public void stopApp() {
		// Runs pending main-thread work before the teardown, and again for what the teardown
		// posts.
		ShadowLooper.idleMainLooper();
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper, its clock 10 ms on per step (delayed posts), and waits (up to 30 s) until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			// The looper clock moves 10 ms per step, so delayed posts of up to 6 s in all can run
			// while real time passes by 50 ms.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		// Lists what the game received, to show where the flow stopped.
		assertTrue("timed out waiting for " + what + "; game got " + game, condition.getAsBoolean());
	}
}
