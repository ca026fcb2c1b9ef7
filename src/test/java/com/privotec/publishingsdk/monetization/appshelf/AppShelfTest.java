/*
 * Drives the app shelf end to end under Robolectric. A local HTTPS server answers the shelf lookup
 * with a configuration URL, then serves that configuration and a zipped skin. The tests show the
 * shelf through the game bridge, build the page activity from the intent the main activity
 * started, and tap custom-scheme links through its WebView client. Shadows of the engine's
 * activity, helper and native wrapper write calls into the shared game log, so assertions compare
 * ordered event lists. startApp sets up the dispatcher, the free-space stats and the trust store
 * before super.startApp, so they are in place when the app starts; stopServer undoes the
 * process-wide trust change.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.MonetizationTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The app shelf of location moreApps from psdk.json's server localhost:8081, through MainActivity's WebViewDelegate. */
@Config(shadows = { AppShelfTest.ShadowCocos2dxActivity.class, AppShelfTest.ShadowCocos2dxHelper.class, AppShelfTest.ShadowActionUtilsWrapperJni.class })
public class AppShelfTest extends MonetizationTestBase {
	// The dispatcher and CONF build their URLs from this value, and startApp starts the server on
	// port 8081 to match it.
	private static final String SERVER = "https://localhost:8081";
	// The server returns this text unchanged and the first test compares it character for
	// character with getHouseAdsConfiguration, so any edit here must keep the two in step.
	private static final String CONF = "{\"skinUrl\":\"" + SERVER + "/skin.zip\",\"apps\":[{\"id\":\"com.other.game\"}]}";

	// Records each setState call as "setState N" in the game log; the expected lists show 1 after
	// a tapped app and 0 after a back press.
	@Implements(Cocos2dxActivity.class) // an activity's shadow must stay a ShadowActivity
	public static class ShadowCocos2dxActivity extends ShadowActivity {
		@Implementation protected void setState(int state) { game.add("setState " + state); }
	}

	// Logs "play <path>" instead of playing. No such entry appears in the expected event lists,
	// which shows a tapped sound is played only by the page.
	@Implements(Cocos2dxHelper.class)
	public static class ShadowCocos2dxHelper {
		@Implementation public static void playEffectWithPitch(String path, float pitch, float pan, float gain, int loop) { game.add("play " + path); }
	}

	// Logs the native callback that the startAnimationEnded link triggers, so its place in the
	// event order can be asserted.
	@Implements(ActionUtilsWrapperJni.class)
	public static class ShadowActionUtilsWrapperJni {
		@Implementation protected void onAppshelfStartAnimationEnded() { game.add("startAnimationEnded"); }
	}

	// startApp reads the running test's name to choose how the server behaves.
	@Rule public final TestName name = new TestName();
	private final MockWebServer server = new MockWebServer();
	// Taken when the test object is built, before startApp swaps in a factory that trusts only
	// this run's certificate, so stopServer can put the original back.
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Override
	@Before
	public void startApp() {
		// For tests whose names start with "failed", the shelf lookup falls through to the 404
		// below, so the configuration URL is never obtained.
		final boolean noShelf = name.getMethodName().startsWith("failed");
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				// The lookup matches the whole path and query exactly, including parameter order;
				// a query built any other way also gets the 404.
				if (path.equals("/app-shelf/?AppId=com.privotec.deardiary&store=google&orientation=landscape&language=en") && !noShelf) {
					return new MockResponse().setBody(SERVER + "/conf.json?name=more%20apps"); // the configuration's URL
				}
				if (path.equals("/conf.json?name=more%20apps")) {
					return new MockResponse().setBody(CONF);
				}
				if (path.equals("/skin.zip")) {
					// Builds a fresh one-entry zip for each request; showShelf later checks that
					// index.html exists in the unpacked directory.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
						zip.putNextEntry(new ZipEntry("index.html"));
						zip.write("<html></html>".getBytes());
					} catch (Exception e) {
						// dispatch cannot declare the checked exception, so it is rethrown as an
						// AssertionError.
						throw new AssertionError(e);
					}
					return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
				}
				// Any other path gets 404, including the shelf lookup in the "failed" test.
				return new MockResponse().setResponseCode(404);
			}
		});
		// Robolectric reports 0 free bytes by default; downloads check the free space
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 100000, 100000, 100000);
		// A new self-signed certificate for localhost on each run. The server presents it and the
		// default factory trusts only it, so the app's HTTPS connections reach this server.
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		// The port is fixed to match SERVER; if another process holds it, the test fails here with
		// an AssertionError.
		try { server.start(8081); } catch (Exception e) { throw new AssertionError(e); }
		super.startApp();
		// the system announces the network: billing sets up its helper, which MainActivity's activity results go through
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@After
	public void stopServer() throws Exception {
		// Restores the default factory before shutting down, so later tests do not connect with
		// this run's trust store.
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		server.shutdown();
	}

	/** Shows moreApps as the game does; returns the started shelf page, resumed and focused (the page is loaded). */
	private ActivityController<WebViewActivity> showShelf() throws Exception {
		// Runs pending main-thread work first, so startup events reach the log before it is
		// cleared.
		ShadowLooper.idleMainLooper();
		game.clear();
		// The location has to be reported before show returns a nonzero result.
		bridge.reportLocation("moreApps");
		assertEquals(1, bridge.show("moreApps"));
		// The main activity starts the shelf for a result. The shadow returns that intent so the
		// test can build the page activity itself.
		IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE, started.requestCode);
		String dir = started.intent.getStringExtra(WebViewActivity.EXTRA_APP_SHELF_DIR);
		// The page URL points at index.html inside the unpacked skin directory that the same
		// intent carries.
		assertEquals("file://" + dir + "/index.html", started.intent.getStringExtra(WebViewActivity.EXTRA_URL));
		assertTrue(new File(dir, "index.html").exists());
		// setup takes the page through create, start and resume. Focus is then given by hand, and
		// "shown" is awaited because it reaches the log later.
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
		web.get().onWindowFocusChanged(true);
		waitFor("shown", () -> game.contains("shown moreApps 1"));
		return web;
	}

	/** The page finishes; the system hands its result to MainActivity and stops it. */
	private void finish(ActivityController<WebViewActivity> web) throws Exception {
		// The page finishes itself after a closing link or a back press. The result is then handed
		// to the main activity by hand below.
		waitFor("page finished", () -> web.get().isFinishing());
		// The page's own intent serves as the request intent, so the shadow can match the result
		// to the pending startActivityForResult.
		shadowOf(controller.get()).receiveResult(web.get().getIntent(), shadowOf(web.get()).getResultCode(), null);
		// Runs the rest of the page's lifecycle, as the system would after it finishes.
		web.pause().stop().destroy();
		waitFor("closed", () -> game.contains("closed moreApps 1"));
		// Drains the callbacks posted during the close, so the next step starts from an idle main
		// looper.
		ShadowLooper.idleMainLooper();
	}

	private static void tap(WebViewActivity web, String url) {
		// Takes the WebView as the first child of the content view; tap depends on that layout.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// Calls the client as a link click would. The assertion requires the client to consume the
		// custom-scheme URL rather than load it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
	}

	/** What reached the game and MainActivity, but the "loaded" reports (sent once a fetch ends or a pop-up closes, at most once). */
	private static List<String> events() {
		// Uses startsWith, so every entry beginning with "loaded" is dropped whatever follows it.
		return game.stream().filter(e -> !e.startsWith("loaded")).collect(Collectors.toList());
	}

	@Test
	public void shelfIsShownPlaysSoundsOpensTappedAppAndClosesByLinkOrBack() throws Exception {
		waitFor("moreApps ready", () -> bridge.isLocationReady("moreApps") == 1);
		// The configuration fetched through the URL from the lookup is handed to the game
		// unchanged.
		assertEquals(CONF, bridge.getHouseAdsConfiguration());

		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Each player gets empty media info so that it can start. The create listener collects the
		// shadows so the test can check which file played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<WebViewActivity> web = showShelf();
		String dir = web.get().getIntent().getStringExtra(WebViewActivity.EXTRA_APP_SHELF_DIR);
		WebView view = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
		assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs()); // the page's scripts reach no other origin
		// The taps go straight to the WebView client, so no page script runs.
		tap(web.get(), "privotec://startAnimationEnded");
		tap(web.get(), "privotec://playSound?soundFile=tap.mp3");
		// the page's own player plays the sound; MainActivity's Cocos2dxHelper does not play it again
		assertEquals(1, players.size());
		// The sound name from the link is resolved against the unpacked skin directory.
		assertEquals(DataSource.toDataSource(web.get(), Uri.parse("file://" + dir + "/tap.mp3")), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		tap(web.get(), "privotec://appshelf?id=com.other.game&close=yes");
		finish(web);
		assertEquals("market://details?id=com.other.game", shadowOf(controller.get()).getNextStartedActivity().getDataString());
		// The tapped app adds setState 1. The back press in the second round adds setState 0
		// instead, and no market link.
		assertEquals(Arrays.asList("shown moreApps 1", "startAnimationEnded", "setState 1", "closed moreApps 1"), events());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(15)); // the interval after a closed pop-up (0, 15, 30)
		web = showShelf();
		// Back closes the page without opening any app.
		web.get().onBackPressed();
		finish(web); // its onStop reports a close too: the location was already closed by the result
		assertEquals(Arrays.asList("shown moreApps 1", "setState 0", "closed moreApps 1"), events());
	}

	@Test
	public void failedFetchIsReportedAsTheLastErrorAndLeavesTheShelfNotReady() throws Exception {
		waitFor("started", () -> game.contains("loaded levelEnd 3")); // the PSDK's start is through
		// The failure is read from the service's last-error slot, not from the game log.
		waitFor("fetch failed", () -> ServiceManager.instance().getAppShelfService().getPSDKLastError()
				== PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_GET_CONFIGURATION_URLS_FROM_SERVER_ERROR);
		// With no configuration, the location stays at 0 and the configuration string is empty.
		assertEquals(0, bridge.isLocationReady("moreApps"));
		assertEquals("", bridge.getHouseAdsConfiguration());
	}
}
