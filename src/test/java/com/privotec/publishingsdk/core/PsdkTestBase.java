package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the PSDK from the shipped psdk.json on a plain activity and resets it after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class PsdkTestBase {
	/**
	 * The activity is rebuilt before every test, so a test never reuses another test's window or
	 * views.
	 */
	protected Activity activity;
	/**
	 * Counters rather than flags, so a test can assert that a callback fired exactly once, e.g.
	 * configReady == 1.
	 */
	protected final AtomicInteger configReady = new AtomicInteger();
	protected final AtomicInteger psdkReady = new AtomicInteger();
	protected final StartupDelegate delegate = new StartupDelegate() {
		@Override public void onConfigurationReady() { configReady.incrementAndGet(); }
		@Override public void onPSDKReady() { psdkReady.incrementAndGet(); }
	};

	@Before
	public void createActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric reports 0 free bytes by default; downloads check the free space
		ShadowStatFs.registerStats(cacheDir(), 100000, 100000, 100000);
	}

	@After
	public void destroyPsdk() throws InterruptedException {
		// Detaches this test's delegate from the static ServiceManager before the instance is
		// destroyed.
		ServiceManager.setConfigurationDelegate(null);
		// Only a start that succeeded leaves an instance to destroy; tests whose start returned
		// null skip this.
		if (ServiceManager.mServiceManager != null) {
			// 30 rounds of 50 ms give 1.5 s, more than the splash's 1 s minimum.
			for (int i = 0; i < 30; i++) { // let a running splash timer (mintime 1 s) post to this test's looper
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			ServiceManager.mServiceManager.getAppLifeCycleMgr().onDestroy(); // clears the static instance
		}
	}

	protected ServiceManager startPsdk() {
		ServiceManager sm = ServiceManager.start(activity, delegate, null);
		assertNotNull(sm);
		return sm;
	}

	protected String cacheDir() {
		return new PublishingSDKAppInfo(activity).getCacheDir();
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper and waits (up to 30 s) until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 600 steps of 50 ms give the 30 s limit; idling each step runs what was posted to the
		// main looper while waiting.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// Checked once more, so a condition that became true on the last step still passes.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
