package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.MainActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity from the launch intent as MainActivityLaunchTest does; services then come from DI's root injector. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;

	/** DI's root injector is static, as in a process; a new process (test or restart) starts without it. */
	@Before
	@After
	public void newProcess() throws Exception {
		// Cleared before each test so an injector left by an earlier test is not reused, and after
		// it so the next class starts without one.
		Field root = DI.class.getDeclaredField("rootInjector");
		root.setAccessible(true);
		root.set(null, null);
	}

	protected MainActivity startApp() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// The connectivity broadcast a device sends on coming online; the refresh timing tests
		// count from this one.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return controller.get();
	}

	protected static <T> T service(Class<T> type) {
		return DI.getRootInjector().getInstance(type);
	}

	@After
	public void destroyApp() {
		// Null when the test never called startApp.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Runs the main looper and waits (up to 30 s) until the condition holds, then runs the looper once more. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 600 rounds of 50 ms give the 30 s limit.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper(); // what the other threads posted before the condition held
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
