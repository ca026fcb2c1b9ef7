/*
 * Starts the app once under Robolectric and prints what came up instead of asserting anything. It
 * prints the application class, the injector's bindings from com.privotec packages, the configured
 * and requested orientation, and the ServiceManager services that are not null. Two shadows print
 * the game's side of the PSDK ready callbacks and of the engine's pause and resume, so their lines
 * interleave with the test's own steps. The order follows a real launch: launch intent, setup,
 * window focus, connectivity broadcast and a looper idle. Then come appIsReady and a wait for the
 * splash, and finally pause, resume and GameApp.close.
 */
package com.privotec.mpandroid;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.inject.Key;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKServicesWrapperJni;
import com.privotec.publishingsdk.core.ServiceManager;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and plays the game's part (appIsReady once loaded); prints what came up.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StartExample.ShadowPSDKServicesWrapperJni.class, StartExample.ShadowCocos2dxRenderer.class })
public class StartExample {

	/** The game's side of the PSDK ready callbacks. */
	@Implements(PSDKServicesWrapperJni.class)
	public static class ShadowPSDKServicesWrapperJni {
		@Implementation protected void onConfigurationReady() { System.out.println("game: onConfigurationReady"); }
		@Implementation protected void onPSDKReady() { System.out.println("game: onPSDKReady"); }
		@Implementation protected void onSplashScreenAdded() { System.out.println("game: onSplashScreenAdded"); }
		@Implementation protected void onSplashScreenDone() { System.out.println("game: onSplashScreenDone"); }
	}

	/** The game's side of the engine's pause and resume. */
	@Implements(Cocos2dxRenderer.class)
	public static class ShadowCocos2dxRenderer {
		@Implementation protected static void nativeOnPause() { System.out.println("game: engine paused"); }
		@Implementation protected static void nativeOnResume() { System.out.println("game: engine resumed"); }
	}

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		// The manifest's launcher intent, so the activity starts as Android would start it, not
		// from a hand-made intent.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity activity = controller.get();
		controller.windowFocusChanged(true);
		// the system then announces the network with its connectivity broadcast
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the messages posted by setup and the broadcast before any service is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Lists every key bound in the root injector. The name filter keeps only the app's own
		// types.
		for (Key<?> key : DI.getRootInjector().getAllBindings().keySet()) {
			if (key.getTypeLiteral().getRawType().getName().startsWith("com.privotec")) {
				System.out.println("service: " + key.getTypeLiteral());
			}
		}
		System.out.println("orientation: " + DI.getRootInjector().getInstance(ConfigurationService.class).getOrientation()
				+ ", requested orientation " + activity.getRequestedOrientation() + " (SCREEN_ORIENTATION_LANDSCAPE is 0)");
		ServiceManager sm = ServiceManager.instance();
		// A getter returns null for a service that was not created here. The loop below skips
		// those, so only the services that exist are printed.
		Object[] psdk = { sm.getConfigurationFetcher(), sm.getExtConfiguration(), sm.getRuntimeConfig(), sm.getAnalytics(),
				sm.getBanners(), sm.getLocationMgr(), sm.getAppShelfService(), sm.getRewardedAdsService(), sm.getSocialGameService(),
				sm.getAppsFlyer(), sm.getCrashMonitoringToolService(), sm.getGameLevelData(), sm.getYouTubeService() };
		for (Object service : psdk) {
			if (service != null) {
				System.out.println("PSDK service: " + service.getClass().getName());
			}
		}

		System.out.println("game: appIsReady");
		sm.getAppLifeCycleMgr().appIsReady();
		// Idling between sleeps lets the splash's timed messages run as real time passes, so the
		// ready and splash callbacks print before the pause.
		for (int i = 0; i < 30; i++) { // the splash stays its minimum time (1 s)
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		// Pause and resume reach the engine shadow, which prints its own lines between these.
		System.out.println("pause");
		controller.pause();
		System.out.println("resume");
		controller.resume();
		System.out.println("destroy");
		GameApp.close(controller);
		System.out.println("done");
	}
}
