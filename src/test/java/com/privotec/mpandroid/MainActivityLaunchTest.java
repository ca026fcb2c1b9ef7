/*
 * Launches MainActivity with the launcher intent and checks what it sets up: the application
 * class, its layout, the injected configuration service, landscape orientation and a running
 * ServiceManager. A delegate registered with the lifecycle manager then logs back, activity
 * result, start, stop, resume and destroy, while a shadow of the Cocos2dx renderer logs engine
 * pause and resume. Both logs are compared in order after a scripted pause, stop, restart, resume,
 * pause, stop and destroy, and a latch waits for the two onPaused calls.
 */
package com.privotec.mpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.ActivityInfo;

import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PrivotecApplication;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;

/** The launcher activity starts the DI services, the engine view and the PSDK, and forwards its lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityLaunchTest.ShadowCocos2dxRenderer.class)
public class MainActivityLaunchTest {
	/**
	 * A synchronized list, so entries added from any thread are seen.
	 */
	static final List<String> engine = Collections.synchronizedList(new ArrayList<String>());

	/** The game's side of the engine's pause and resume. */
	@Implements(Cocos2dxRenderer.class)
	public static class ShadowCocos2dxRenderer {
		@Implementation protected static void nativeOnPause() { engine.add("pause"); }
		@Implementation protected static void nativeOnResume() { engine.add("resume"); }
	}

	@Test
	public void launchStartsThePsdkAndForwardsTheLifecycle() throws Exception {
		// The application built for the test is PrivotecApplication.
		assertEquals(PrivotecApplication.class, RuntimeEnvironment.getApplication().getClass());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// Window focus is delivered as after a real launch.
		controller.windowFocusChanged(true);
		// the system then announces the network with its connectivity broadcast
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs whatever the broadcast posted to the main looper.
		ShadowLooper.idleMainLooper();
		MainActivity activity = controller.get();

		ServiceManager sm = ServiceManager.instance();
		assertNotNull(sm);
		assertNotNull(activity.getRelativeLayout());
		// The activity holds the same ConfigurationService instance that the root injector gives.
		assertSame(DI.getRootInjector().getInstance(ConfigurationService.class), activity.configurationService);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// The latch waits for two onPaused calls, one for each pause below; pauses are counted
		// here and never added to the seen list.
		final CountDownLatch paused = new CountDownLatch(2);
		sm.getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
			public void onStart() { seen.add("start"); }
			public void onStop() { seen.add("stop"); }
			public void onPaused() { paused.countDown(); }
			public void onResume(AppLifeCycleResumeState state) { seen.add("resume"); }
			public boolean onBackPressed() { seen.add("back"); return true; }
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) { seen.add("result " + requestCode); return false; }
			public void onDestroy() { seen.add("destroy"); }
		});
		// Clears the engine calls from launch, so only those from the lifecycle below are
		// compared.
		engine.clear();
		activity.onBackPressed();
		activity.onActivityResult(7, Activity.RESULT_OK, null);
		// The restart yields stop, start and resume, and on the engine side pause then resume.
		controller.pause().stop().restart().resume();
		// The final pause, stop and destroy add stop and destroy to the log and one more engine
		// pause.
		controller.pause().stop().destroy();
		assertEquals("[back, result 7, stop, start, resume, stop, destroy]", seen.toString());
		assertEquals("[pause, resume, pause]", engine.toString());
		// Waits up to 5 seconds for both onPaused calls, and fails if they have not arrived.
		assertTrue(paused.await(5, TimeUnit.SECONDS));
	}
}
