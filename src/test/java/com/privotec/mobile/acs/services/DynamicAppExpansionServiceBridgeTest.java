/*
 * Starts MainActivity under PrivotecApplication, marks the app ready and waits for onPSDKReady
 * before taking the expansion bridge from the root injector. A MockWebServer on port 8082 serves
 * level2.zip only while zip is set. Shadows of the JNI callbacks append, in order, each message
 * the game would get to game. The tests load, fail, cancel and reload level2, and check the
 * callbacks, the bridge's status and progress, and whether the unpacked directory exists.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKServicesWrapperJni;
import com.privotec.mobile.services.PrivotecApplication;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LoadingStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The game loads, cancels and reads expansion content (psdk.json "dynamicAppExpansion") through the bridge. */
@Config(application = PrivotecApplication.class, shadows = {
		DynamicAppExpansionServiceBridgeTest.ShadowDelegateJni.class, DynamicAppExpansionServiceBridgeTest.ShadowPsdkJni.class })
public class DynamicAppExpansionServiceBridgeTest extends PsdkTestBase {
	// Static and synchronized: the shadows write to it from whatever thread the callbacks run on,
	// and the tests read it and match its whole string form.
	static final List<String> game = Collections.synchronizedList(new ArrayList<String>());

	/** What reaches the game. */
	@Implements(DynamicAppExpansionDelegateWrapperJni.class)
	public static class ShadowDelegateJni {
		/**
		 * Progress entries read like "progress level2 0", and failures carry the LoadingStatus
		 * ordinal as the error.
		 */
		@Implementation protected void contentLoadProgressUpdate(String id, int progress) { game.add("progress " + id + " " + progress); }
		@Implementation protected void contentDidLoad(String id) { game.add("loaded " + id); }
		@Implementation protected void contentFailedToLoad(String id, int error) { game.add("failed " + id + " " + error); }
	}

	@Implements(PSDKServicesWrapperJni.class)
	public static class ShadowPsdkJni {
		/**
		 * Marks that the PSDK is ready; setup waits for it, so each list starts with this entry.
		 */
		@Implementation protected void onPSDKReady() { game.add("psdk ready"); }
	}

	private final MockWebServer server = new MockWebServer();
	// Volatile because MockWebServer's dispatcher thread reads it while a test swaps in a new
	// response.
	private volatile MockResponse zip; // served at /level2.zip, else 404
	private DynamicAppExpansionServiceBridge bridge;

	@Before
	public void startApp() throws Exception {
		// Cleared first so that the list's first entry is the psdk ready of this start.
		game.clear();
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				return "/level2.zip".equals(request.getPath()) && zip != null ? zip : new MockResponse().setResponseCode(404);
			}
		});
		server.start(8082);
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ServiceManager.instance().getAppLifeCycleMgr().appIsReady(); // the game, once loaded
		waitFor("onPSDKReady", () -> game.contains("psdk ready"));
		bridge = DI.getRootInjector().getInstance(DynamicAppExpansionServiceBridge.class);
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	// The directory that level2 unpacks into; the failure and cancel tests check that it does not
	// remain.
	private File contentDir() {
		return new File(cacheDir(), "ttpsdk/dynamicAppExpansion/level2");
	}

	// One entry, maps/room.txt holding "room"; closing the stream before toByteArray writes the
	// zip's central directory, without which the archive could not be read.
	private static MockResponse roomZip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("maps/room.txt"));
			out.write("room".getBytes(StandardCharsets.UTF_8));
		}
		return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
	}

	@Test
	public void contentLoadsWithProgressAndItsFilesResolve() throws Exception {
		zip = roomZip();
		// Nothing resolves before the content is loaded.
		assertNull(bridge.getFileFullPath("maps/room.txt"));

		bridge.loadContent("level2");
		waitFor("contentDidLoad", () -> game.contains("loaded level2"));
		// progress at the start and each second until loaded
		assertTrue(game.toString(), game.toString().matches("\\[psdk ready, progress level2 0(, progress level2 \\d+)*, loaded level2]"));
		// The bridge gives the status as the LoadingStatus ordinal, an int as the game sees it.
		assertEquals(LoadingStatus.Ready.ordinal(), bridge.getContentStatus("level2"));
		assertEquals(100, bridge.getLoadingProgress("level2"));
		// The resolved path points at the unpacked file, whose contents match the zip entry.
		assertEquals("room", read(new File(bridge.getFileFullPath("maps/room.txt"))));
	}

	@Test
	public void missingContentReportsFailure() throws Exception {
		bridge.loadContent("level2,level9"); // level2's zip is not on the server, level9 is not configured
		waitFor("contentFailedToLoad", () -> game.contains("failed level2 " + LoadingStatus.FailedNotApplicable.ordinal()));
		assertTrue(game.contains("failed level9 " + LoadingStatus.FailedNotApplicable.ordinal()));
		// level2's status stays FailedNotApplicable after the callback, and no partial directory
		// is left behind.
		assertEquals(LoadingStatus.FailedNotApplicable.ordinal(), bridge.getContentStatus("level2"));
		assertFalse(contentDir().exists());
	}

	@Test
	public void cancellingStopsTheLoad() throws Exception {
		// 128 KiB at 2 KiB a second would take a minute, longer than waitFor's timeout
		zip = new MockResponse().setBody(new Buffer().write(new byte[128 * 1024])).throttleBody(2048, 1, TimeUnit.SECONDS);
		bridge.loadContent("level2");
		// Progress above zero means bytes have arrived, but the throttled body is far from done.
		waitFor("download under way", () -> bridge.getLoadingProgress("level2") > 0);
		assertEquals(LoadingStatus.InProgress.ordinal(), bridge.getContentStatus("level2"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the next progress report reaches the game too
		// Exactly three entries: psdk ready, progress 0, and the report after one more second.
		assertEquals(3, game.size());

		bridge.cancelLoading("level2");
		// Cancelling removes the partial directory and returns the status to Idle.
		waitFor("download stopped", () -> !contentDir().exists());
		assertEquals(LoadingStatus.Idle.ordinal(), bridge.getContentStatus("level2"));
		// neither loaded nor failed
		assertTrue(game.toString(), game.toString().matches("\\[psdk ready, progress level2 0(, progress level2 \\d+)+]"));
	}

	@Test
	public void loadingAgainRightAfterCancellingLoadsTheContent() throws Exception {
		zip = new MockResponse().setBody(new Buffer().write(new byte[128 * 1024])).throttleBody(2048, 1, TimeUnit.SECONDS);
		bridge.loadContent("level2");
		waitFor("download under way", () -> bridge.getLoadingProgress("level2") > 0);
		bridge.cancelLoading("level2");
		// The next request for level2.zip gets the small real archive, while the cancelled request
		// keeps its throttled body.
		zip = roomZip();
		bridge.loadContent("level2"); // the cancelled download is still waiting for its next chunk
		waitFor("loaded or failed", () -> game.toString().contains("loaded") || game.toString().contains("failed"));
		// Longer than the one-second throttle period, so the cancelled download gets its next
		// chunk and ends before the check for a failure.
		Thread.sleep(1500); // the cancelled download ends
		assertFalse(game.toString(), game.toString().contains("failed"));
		// The file from the second load resolves.
		assertNotNull(bridge.getFileFullPath("maps/room.txt"));
	}
}
