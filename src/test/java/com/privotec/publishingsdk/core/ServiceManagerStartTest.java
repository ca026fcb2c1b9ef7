/*
 * Exercises ServiceManager.start and the AppLifeCycleMgr it returns under Robolectric. The tests
 * cover which services psdk.json creates, starts that fail without a usable psdk.json, resume
 * states derived from how long the app was paused, the splash view's lifetime, log upload through
 * a proxied MockWebServer, the Unity entry point, total game time and expansion callbacks. Most
 * tests follow the app's call order (start, onResume, appIsReady, onPaused) and use waitFor to
 * pump the main looper while background work finishes. Tests that replace process-wide state, such
 * as the default ProxySelector or the static expansion delegate, restore it in finally blocks.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl;
import com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

public class ServiceManagerStartTest extends PsdkTestBase {

	/** An activity whose assets the test can swap, to start without (or with a broken) psdk.json. */
	public static class AssetsActivity extends Activity {
		/**
		 * Null until a test assigns it; once set, every asset lookup, psdk.json included, goes to
		 * this manager.
		 */
		AssetManager assets;
		/**
		 * Falls back to the activity's own assets while no test has swapped them.
		 */
		@Override public AssetManager getAssets() { return assets != null ? assets : super.getAssets(); }
	}

	@Test
	public void startCreatesTheConfiguredServices() {
		ServiceManager sm = startPsdk();
		// start keeps the instance in static state, so instance() returns the same object.
		assertSame(sm, ServiceManager.instance());
		assertEquals("en", sm.getLanguage());
		assertTrue(sm.getConfigurationFetcher() instanceof ConfigurationFetcherImpl);
		assertTrue(sm.getExtConfiguration() instanceof ExternalConfiguration);
		assertTrue(sm.getRuntimeConfig() instanceof RuntimeConfigImpl);
		assertEquals(RuntimeConfigStatus.Initialized, sm.getRuntimeConfig().getStatus());
		assertNull(sm.getBanners()); // not in psdk.json
	}

	@Test
	public void startWithoutOrWithBrokenPsdkJsonReturnsNull() throws Exception {
		AssetsActivity a = Robolectric.buildActivity(AssetsActivity.class).setup().get();
		// The system assets have no psdk.json, so start returns null instead of throwing.
		a.assets = Resources.getSystem().getAssets(); // framework assets only: no psdk.json
		assertNull(ServiceManager.start(a, delegate, null));

		File apk = new File(a.getCacheDir(), "broken.apk");
		// AssetManager.addAssetPath reads a zip laid out like an APK, so the file must sit under
		// assets/; its JSON is cut off after the first key.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/psdk.json"));
			zip.write("{ \"global\": ".getBytes(StandardCharsets.UTF_8));
		}
		a.assets = new AssetManager();
		a.assets.addAssetPath(apk.getPath());
		assertNull(ServiceManager.start(a, delegate, null));
	}

	@Test
	public void resumeDetectsRestartAndSessionsAndWaitsForTheApp() throws Exception {
		SystemClock.setCurrentTimeMillis(1700000000000L); // Robolectric's clock starts at 0, which the PSDK reads as "never paused"
		AppLifeCycleMgr lc = startPsdk().getAppLifeCycleMgr();
		// The first resume after start counts as an app restart.
		assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, lc.onResume());
		waitFor("onConfigurationReady", () -> configReady.get() == 1);
		// onPSDKReady also waits for appIsReady, while onConfigurationReady does not.
		assertEquals(0, psdkReady.get());
		lc.appIsReady();
		waitFor("onPSDKReady", () -> psdkReady.get() == 1);

		lc.onPaused();
		// Pausing and resuming at once, with no clock change, is a plain resume.
		assertEquals(AppLifeCycleResumeState.ALCRS_RESUME, lc.onResume());
		lc.onPaused();
		// 301 s is past the 300 s session time but below the 3600 s restart time, so the result is
		// a new session.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(301)); // sessionTime 300
		assertEquals(AppLifeCycleResumeState.ALCRS_NEW_SESSION, lc.onResume());
		lc.onPaused();
		// 3601 s exceeds the restart time, so the resume is treated as a restart.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3601)); // restartTime 3600
		assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, lc.onResume());
	}

	@Test
	public void splashIsShownAtRestartAndRemovedWhenTheAppIsReady() throws Exception {
		AppLifeCycleMgr lc = startPsdk().getAppLifeCycleMgr();
		ViewGroup content = activity.findViewById(android.R.id.content);
		lc.onResume();
		// The splash is added as the only child of the content view, as an ImageView.
		waitFor("splash view", () -> content.getChildCount() == 1 && content.getChildAt(0) instanceof ImageView);
		waitFor("onConfigurationReady", () -> configReady.get() == 1);
		// The splash stays up after the configuration is ready; only appIsReady removes it.
		assertEquals(1, content.getChildCount());
		lc.appIsReady();
		waitFor("splash removed", () -> content.getChildCount() == 0 && psdkReady.get() == 1);
	}

	@Test
	public void splashEndingAfterThePsdkIsDestroyedIsStillRemoved() throws Exception {
		AppLifeCycleMgr lc = startPsdk().getAppLifeCycleMgr();
		ViewGroup content = activity.findViewById(android.R.id.content);
		lc.onResume();
		waitFor("splash view", () -> content.getChildCount() == 1);
		lc.appIsReady();
		lc.onDestroy(); // the activity goes while the splash still shows its minimum time
		// The splash timer still removes the view even though the lifecycle manager was destroyed
		// before it fired.
		waitFor("splash removed", () -> content.getChildCount() == 0);
	}

	@Test
	public void missingSplashImageIsSkippedAndThePsdkGetsReady() throws Exception {
		// The shipped psdk.json is copied with only the splash image name changed.
		String json = new String(activity.getAssets().open("psdk.json").readAllBytes(), StandardCharsets.UTF_8);
		AssetsActivity a = Robolectric.buildActivity(AssetsActivity.class).setup().get();
		File apk = new File(a.getCacheDir(), "splash.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/psdk.json"));
			// Only the quoted literal "Default.png" is replaced, so other text containing that
			// name is left alone.
			zip.write(json.replace("\"Default.png\"", "\"Missing.png\"").getBytes(StandardCharsets.UTF_8));
		}
		a.assets = new AssetManager();
		a.assets.addAssetPath(apk.getPath());
		AppLifeCycleMgr lc = ServiceManager.start(a, delegate, null).getAppLifeCycleMgr();
		lc.onResume();
		lc.appIsReady();
		// Readiness is still reported when the splash image cannot be found.
		waitFor("onPSDKReady", () -> psdkReady.get() == 1);
	}

	@Test
	public void logFileIsKeptWhenTheUploadFailsSentAsUtf8AndDroppedOnRedirect() throws Exception {
		MockWebServer logServer = new MockWebServer(); // stands in as proxy for the logger's fixed host
		// Responses go out in queue order: the first upload gets 500, the second gets 302.
		logServer.enqueue(new MockResponse().setResponseCode(500));
		logServer.enqueue(new MockResponse().setResponseCode(302)); // tells the logger to stop
		logServer.start();
		ProxySelector oldSelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override public List<Proxy> select(URI uri) {
				// Other hosts connect directly, so the PSDK's remaining traffic bypasses the log
				// server.
				return Collections.singletonList("logs.example".equals(uri.getHost())
						? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", logServer.getPort())) : Proxy.NO_PROXY);
			}
			@Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
		});
		try {
			ServiceManager sm = startPsdk();
			sm.setLogLevel(3);
			sm.getAppLifeCycleMgr().onResume(); // the runtime config's download logs through the PSDK logger
			File log = new File(cacheDir(), "ttpsdk/PSDK.log");
			waitFor("log line", () -> log.exists() && log.length() > 0);

			// Pausing triggers the log upload.
			sm.getAppLifeCycleMgr().onPaused();
			RecordedRequest upload = logServer.takeRequest(30, TimeUnit.SECONDS);
			assertTrue(upload.getRequestLine().startsWith("POST http://logs.example/log/"));
			// The body is a JSON object whose "log" array holds entries with component and message
			// fields.
			JSONObject line = new JSONObject(upload.getBody().readUtf8()).getJSONArray("log").getJSONObject(0);
			assertEquals("HttpConnector", line.getString("component"));

			CountDownLatch pausedTasksDone = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this latch opens
			// only after tasks queued earlier, such as the logger's pause task, have finished.
			AsyncTask.SERIAL_EXECUTOR.execute(pausedTasksDone::countDown); // after the logger's onPaused task
			assertTrue(pausedTasksDone.await(30, TimeUnit.SECONDS));
			// After the 500 the uploaded line is still in the file.
			assertTrue(read(log).contains(line.getString("message")));

			long kept = log.length();
			sm.getLogger().log("Game", "Caf\u00e9 \u2713", 3);
			waitFor("second log line", () -> log.length() > kept);
			sm.getAppLifeCycleMgr().onPaused();
			String body = logServer.takeRequest(30, TimeUnit.SECONDS).getBody().readUtf8();
			assertTrue(body, body.contains("\"message\":\"Caf\u00e9 \u2713\""));
			CountDownLatch redirectTasksDone = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(redirectTasksDone::countDown);
			assertTrue(redirectTasksDone.await(30, TimeUnit.SECONDS));
			// After the 302 the file is either gone or no longer holds the new line.
			assertFalse(log.exists() && read(log).contains("Caf\u00e9")); // not queued again after the redirect
		} finally {
			ProxySelector.setDefault(oldSelector);
			logServer.shutdown();
		}
	}

	@Test
	public void unityStartOnTheUiThreadReturnsAndTakesALanguageWithoutAnalytics() {
		Thread main = Thread.currentThread();
		Thread watchdog = new Thread(() -> {
			try { Thread.sleep(10000); main.interrupt(); } catch (InterruptedException stopped) { }
		});
		watchdog.start();
		// The inline configuration has only a global section, with no analytics section.
		ServiceManager sm = ServiceManager.unityStart(
				"{\"global\": {\"store\": \"google\", \"language\": \"en\", \"orientation\": \"landscape\"}}", activity, null, delegate);
		watchdog.interrupt();
		assertNotNull(sm);
		// The call must not throw even though psdk.json configures no analytics.
		sm.getAnalytics(); // analytics is not configured: a stand-in takes the calls
		sm.setLanguage("fr");
		assertEquals("fr", sm.getLanguage());
	}

	@Test
	public void totalGameTimeCountsTheForegroundTimeOnce() throws Exception {
		SystemClock.setCurrentTimeMillis(1700000000000L); // so that the resume below is the same session
		AppLifeCycleMgr lc = startPsdk().getAppLifeCycleMgr();
		PSDKTimeManager time = ServiceManager.instance().getPsdkTimeManager();
		lc.onResume();
		Thread.sleep(1000);
		long played = time.getTotalGameTime();
		lc.onPaused();
		// Waits until the pause's serial tasks have finished, so the resume sees the pause's
		// bookkeeping.
		CountDownLatch pausedTasksDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(pausedTasksDone::countDown);
		assertTrue(pausedTasksDone.await(30, TimeUnit.SECONDS));
		assertEquals(AppLifeCycleResumeState.ALCRS_RESUME, lc.onResume());
		long total = time.getTotalGameTime();
		// About one second of foreground time was played. A double count at pause or resume would
		// push total to about 2000 ms against played near 1000, past the 500 ms margin.
		assertTrue(played + " then " + total, total - played < 500);
	}

	@Test
	public void callbacksReachADelegateThatInheritsThem() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		class Recorder implements DynamicAppExpansionDelegate {
			@Override public void contentDidLoad(List<String> ids) { calls.add("loaded " + ids); }
			@Override public void contentFailedToLoad(List<String> ids, LoadingStatus error) { calls.add("failed " + ids + " " + error); }
			@Override public void contentLoadProgressUpdate(List<String> ids, int progress) { calls.add("progress " + ids); }
		}
		ServiceManager.setDynamicAppExpansionDelegate(new Recorder() { }); // declares none of them itself
		try {
			ServiceManager sm = startPsdk();
			sm.getAppLifeCycleMgr().onResume();
			sm.getAppLifeCycleMgr().appIsReady();
			waitFor("onPSDKReady", () -> psdkReady.get() == 1);
			// level9 is not in psdk.json, so loading fails without any progress or load calls.
			sm.getDynamicAppExpansion().loadContent(Collections.singletonList("level9")); // not in psdk.json
			// The check runs right after loadContent with no wait, so the failure callback must
			// arrive before loadContent returns.
			assertEquals("[failed [level9] FailedNotApplicable]", calls.toString());
		} finally {
			// The delegate is static and would otherwise leak into later tests.
			ServiceManager.setDynamicAppExpansionDelegate(null);
		}
	}
}
