/*
 * Runs the app against a local MockWebServer that answers from the files map, while shadows record
 * S3Service's notifications to the game and each banner hide. A refresh started with
 * loadExteranlConfigFiles fetches the global and game-specific configs. The tests check that the
 * fetched values override the bundled ones, reach the activity, and become the cache that the next
 * start reads after a 10 s delay. Other tests start from a corrupt cache, refresh in a US time
 * zone, drop and restore connectivity, and fetch single files through S3Service.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLooper;

/**
 * Configuration (config.json, cached remote overrides, remote refresh with handler messages 13 and 16) and
 * remote files, both through S3Service from config.json's s3CloudFrontDomain (http://localhost:8080).
 */
@Config(shadows = { ConfigurationServiceTest.ShadowS3ServiceWrapperJni.class, ConfigurationServiceTest.ShadowBanners.class })
public class ConfigurationServiceTest extends AppTestBase {

	/** The game's side of S3Service's notifications. */
	@Implements(S3ServiceWrapperJni.class)
	public static class ShadowS3ServiceWrapperJni {
		/**
		 * Static because Robolectric creates the shadow itself, and synchronized because waitFor
		 * reads it on the test thread while entries may be added from other threads. Each entry is
		 * the event, a space, then the resource.
		 */
		static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		@Implementation protected void notifyWrapper(String event, String resource) { events.add(event + " " + resource); }
		@Resetter public static void reset() { events.clear(); }
	}

	/** What handler message 13 (HANDLER_ADS_HANDLE) does once ads are off: hide the banners. */
	@Implements(PSDKBannersServiceWrapper.class)
	public static class ShadowBanners {
		/**
		 * Counts hide calls; the refresh test expects exactly one, from message 13.
		 */
		static final AtomicInteger hidden = new AtomicInteger();
		@Implementation protected void hide() { hidden.incrementAndGet(); }
		@Resetter public static void reset() { hidden.set(0); }
	}

	private final MockWebServer server = new MockWebServer();
	/** The server answers these files and 404 for the rest. */
	private final Map<String, String> files = new ConcurrentHashMap<>();

	@Before
	public void startServer() throws Exception {
		ShadowS3ServiceWrapperJni.reset(); // static, and kept from the class's earlier tests
		ShadowBanners.reset();
		// Answers by path: /com.privotec.config/deardiary.json gets its stored body once it has
		// been put. Any path not in files, such as promotion.json, gets 404, which the app reports
		// as fileDoesntExist.
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				String body = files.get(request.getPath());
				return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
			}
		});
		// Port 8080 matches config.json's domain; the server is shut down after each test so that
		// the next test can bind it again.
		server.start(8080);
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void remoteRefreshUpdatesTheActivityAndIsCachedForTheNextStart() throws Exception {
		MainActivity activity = startApp();
		ConfigurationService config = service(ConfigurationService.class);
		// Bundled defaults before any refresh: a 60 minute pause and landscape.
		assertEquals("60", config.get("pauseMinutesBeforeRestart"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// The global config sets the orientation and the game's own deardiary.json sets the pause,
		// so the asserts below need values from both files.
		files.put("/com.privotec.config/globalExternalConfig.json", "{\"orientation\":\"portrait\",\"shortCircuitPurchases\":\"yes\"}");
		files.put("/com.privotec.config/deardiary.json", "{\"pauseMinutesBeforeRestart\":\"5\"}");
		config.loadExteranlConfigFiles();
		// promotion.json is never served, so its fileDoesntExist notification shows the refresh
		// has got that far; the done notification is checked next.
		waitFor("the refresh", () -> ShadowS3ServiceWrapperJni.events.contains("fileDoesntExist com.privotec.promotion/promotion.json"));
		assertTrue(ShadowS3ServiceWrapperJni.events.contains("remoteConfigUpdateDone "));
		assertEquals("portrait", config.get("orientation"));
		assertEquals("5", config.get("pauseMinutesBeforeRestart"));
		// The domain stays the bundled one, since neither remote file sets it.
		assertEquals("http://localhost:8080", config.get("s3CloudFrontDomain"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation()); // message 16
		assertEquals(1, ShadowBanners.hidden.get()); // message 13

		// 10 s later the downloaded files are the cache that the next start reads
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// Destroying the activity and clearing the root injector acts as a process restart, so the
		// second startApp builds its services anew from the cached files.
		controller.pause().stop().destroy();
		newProcess();
		activity = startApp();
		assertEquals("5", service(ConfigurationService.class).get("pauseMinutesBeforeRestart"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	/** Where ApplicationService keeps the config cache, known before the app starts. */
	private static File cacheDir() {
		// getExternalCacheDir returns null when external storage is unavailable, and the internal
		// cache dir is used then.
		File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
		return dir != null ? dir : RuntimeEnvironment.getApplication().getCacheDir();
	}

	@Test
	public void startWithACorruptCachedConfigAndWithoutAnOrientation() throws Exception {
		// Truncated JSON sits in the cache before the start; the app must still start and keep the
		// bundled landscape.
		Files.write(new File(cacheDir(), "globalExternalConfig.json").toPath(), "{\"orientation\":".getBytes(StandardCharsets.UTF_8));
		MainActivity activity = startApp();
		ConfigurationService config = service(ConfigurationService.class);
		assertEquals("landscape", config.get("orientation"));

		// With the key removed from the loaded JSON, setOrientation falls back to portrait.
		config.jObj.remove("orientation");
		activity.setOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void usRefreshWithoutASpecificConfigCompletes() throws Exception {
		// The default zone is process-wide, so it is saved here and restored in finally for the
		// tests that follow.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			startApp();
			ConfigurationService config = service(ConfigurationService.class);
			// Without specificConfigPath there is no game-specific file to fetch, yet the refresh
			// must still send remoteConfigUpdateDone.
			config.jObj.remove("specificConfigPath");
			// In New York the refresh asks for the US variant of the global config, so only that
			// file is served.
			files.put("/com.privotec.config/globalExternalConfigUS.json", "{\"pauseMinutesBeforeRestart\":\"5\"}");
			config.loadExteranlConfigFiles();
			waitFor("the refresh", () -> ShadowS3ServiceWrapperJni.events.contains("remoteConfigUpdateDone "));
			assertEquals("5", config.get("pauseMinutesBeforeRestart"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void connectivityLostAndBackBeforeARefreshLeavesTheCacheAndTheRefreshTimer() throws Exception {
		File cached = new File(cacheDir(), "globalExternalConfig.json");
		Files.write(cached.toPath(), "{\"pauseMinutesBeforeRestart\":\"5\"}".getBytes(StandardCharsets.UTF_8));
		startApp();
		ConfigurationService config = service(ConfigurationService.class);
		assertEquals("5", config.get("pauseMinutesBeforeRestart"));
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // the start's own broadcast, then a while online
		// Connectivity is reported lost and then back, with no refresh in between.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		// Neither the broadcasts nor 11 s of waiting may rewrite the cache.
		assertEquals("{\"pauseMinutesBeforeRestart\":\"5\"}", read(cached));

		// a refresh then moves its download into the cache 10 s later
		files.put("/com.privotec.config/globalExternalConfig.json", "{\"pauseMinutesBeforeRestart\":\"7\"}");
		config.loadExteranlConfigFiles();
		waitFor("the refresh", () -> ShadowS3ServiceWrapperJni.events.contains("fileDoesntExist com.privotec.promotion/promotion.json"));
		// After 9 s of looper time the cache still holds 5; one more second reaches the 10 s delay
		// and the cache then holds 7.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals("{\"pauseMinutesBeforeRestart\":\"5\"}", read(cached));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("{\"pauseMinutesBeforeRestart\":\"7\"}", read(cached));
	}

	@Test
	public void remoteFileIsSavedAndAMissingOneReported() throws Exception {
		startApp();
		// Only level1 is served; level2 answers 404.
		files.put("/deardiary/level1.json", "{\"level\":1}");
		File target = new File(service(ApplicationService.class).getCacheDir(), "levels/level1.json");
		S3Service s3 = service(S3Service.class);

		s3.loadRemoteResource("deardiary/level1.json", target.getPath());
		s3.loadRemoteResource("deardiary/level2.json", target.getPath() + "2");
		List<String> answers = Arrays.asList("fileLoaded deardiary/level1.json", "fileDoesntExist deardiary/level2.json");
		// Both requests start before either answer is awaited, so the notifications may arrive in
		// either order.
		waitFor("both answers", () -> ShadowS3ServiceWrapperJni.events.containsAll(answers));
		assertEquals("{\"level\":1}", read(target));
		// A missing remote file leaves nothing at its target path.
		assertFalse(new File(target.getPath() + "2").exists());
	}
}
