/*
 * Tests the promotion page location against a local HTTPS server that serves a page description, a
 * zipped skin and a zipped ad unit. Before the base class starts the app, startApp reads the test
 * name: names starting with "failed" get a 404 for the page request, and names starting with
 * "malformed" get an ad unit list with a bare number in it. In the main test, the page activity is
 * built from the intent the main activity started and a link is tapped through its WebView client.
 * The test then checks the close event, the store link, the click analytics and the counts written
 * to adUnits.json.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.monetization.MonetizationTestBase;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The promotion page of location moreGames from psdk.json's server localhost:8083, with Chartboost as fallback. */
public class PromotionPageTest extends MonetizationTestBase {
	/**
	 * Port 8083 here matches the port passed to server.start below.
	 */
	private static final String SERVER = "https://localhost:8083";
	/**
	 * One ad unit with one creative set. skinUrl and compressedResources both point back at this
	 * server, so both downloads go through the dispatcher.
	 */
	private static final String PAGE = "{\"promotionPage\":{\"skinUrl\":\"" + SERVER + "/skin.zip\",\"adUnits\":[{\"adUnitId\":\"au1\","
			+ "\"bundleId\":\"com.other.game\",\"creativeSets\":[{\"compressedResources\":\"" + SERVER + "/au1.zip\",\"resources\":{\"icon\":\"icon.png\"}}]}]}}";
	@Rule public final TestName name = new TestName();
	private final MockWebServer server = new MockWebServer();
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Override
	@Before
	public void startApp() {
		// For "failed" tests the page request falls through to the 404 below.
		final boolean pageMissing = name.getMethodName().startsWith("failed");
		// Replacing "}]}]}}" with "}]},5]}}" closes the only ad unit and then appends the number
		// 5, so adUnits becomes [{...},5].
		final String page = name.getMethodName().startsWith("malformed") ? PAGE.replace("}]}]}}", "}]},5]}}") : PAGE;
		server.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				// Matched by prefix, so parameters after location=moreGames do not change the
				// answer.
				if (path.startsWith("/promotion-page/?AppId=com.privotec.deardiary&store=google&orientation=landscape&location=moreGames") && !pageMissing) {
					return new MockResponse().setBody(page);
				}
				// Each archive holds one entry: index.html for the skin, and icon.png for the ad
				// unit to match its icon resource.
				if (path.equals("/skin.zip") || path.equals("/au1.zip")) {
					return new MockResponse().setBody(new Buffer().write(zip(path.equals("/skin.zip") ? "index.html" : "icon.png")));
				}
				// Every other path gets 404, including the page request in the "failed" test.
				return new MockResponse().setResponseCode(404);
			}
		});
		// Robolectric reports 0 free bytes by default; downloads check the free space
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 100000, 100000, 100000);
		// A new self-signed certificate for localhost on each run. The default factory trusts only
		// it, so the app's downloads reach this server.
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		// The port is fixed to match SERVER; if the port is taken, the test fails here with an
		// AssertionError.
		try { server.start(8083); } catch (Exception e) { throw new AssertionError(e); }
		super.startApp();
	}

	@After
	public void stopServer() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		server.shutdown();
	}

	/**
	 * Returns an in-memory zip with one entry of the given name that holds a small HTML body,
	 * whatever the name.
	 */
	private static byte[] zip(String entry) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("<html></html>".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return bytes.toByteArray();
	}

	@Test
	public void pageIsShownClickedAndClosedAndCountsImpressions() throws Exception {
		// The path is built from the app info's cache directory. The file's existence shows the ad
		// unit list has been stored.
		File adUnits = new File(new PublishingSDKAppInfo(controller.get()).getCacheDir() + "/ttpsdk/promoPage/moreGames/adUnits.json");
		waitFor("moreGames loaded", () -> game.contains("loaded moreGames 1") && adUnits.exists());
		assertTrue(bridge.isLocationConfigured("moreGames") && bridge.isLocationConfigured("pause")); // page with Chartboost as fallback
		bridge.reportLocation("moreGames");
		assertEquals(1, bridge.show("moreGames"));
		// The page is started for a result; the next assertion checks that it targets
		// WebViewActivity.
		Intent page = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get(); // resumed: the page is shown
		web.onWindowFocusChanged(true);
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// The link carries the ad unit id and a URL-encoded store link; with close=yes the page
		// closes after the click.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "privotec://appshelf?id=au1&link=market%3A%2F%2Fdetails%3Fid%3Dcom.other.game&close=yes");
		waitFor("closed", () -> game.contains("closed moreGames 1"));
		assertTrue(game.toString(), game.indexOf("shown moreGames 1") < game.indexOf("closed moreGames 1"));
		// The decoded store link is the next activity the main activity starts.
		assertEquals("market://details?id=com.other.game", shadowOf(controller.get()).getNextStartedActivity().getDataString());
		assertTrue(analytics.toString(), analytics.contains("Location Manager Pop Ups - Click {\"TT campaign\":\"moreGames\"}"));
		// the app was opened once: before it came only the page (the app shelf leaves another source's page alone)
		assertEquals(WebViewActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// laid out again after the close, with the counts
		waitFor("counts", () -> read(adUnits).contains("\"totalClicks\":1") && read(adUnits).contains("\"totalImpressions\":1"));
	}

	@Test
	public void failedPageDownloadFallsBackToChartboost() throws Exception {
		waitFor("moreGames loaded", () -> game.contains("loaded moreGames 1"));
		bridge.reportLocation("moreGames");
		// The page request got a 404, yet the location still loads and shows through its fallback.
		assertEquals(1, bridge.show("moreGames"));
		waitFor("closed", () -> game.contains("closed moreGames 1"));
		assertTrue(game.contains("shown moreGames 1"));
		assertNull(shadowOf(controller.get()).getNextStartedActivity()); // Chartboost, not the page
	}

	@Test
	public void malformedAdUnitListRejectsThePage() throws Exception {
		// After the page request arrives, the test sleeps two seconds of real time, so any
		// download that followed would already be counted.
		waitFor("page requested", () -> server.getRequestCount() >= 1);
		Thread.sleep(2000);
		assertEquals(1, server.getRequestCount()); // neither the skin nor the first ad unit is downloaded
	}

	/**
	 * Returns an empty string on any read failure, so the counts poll keeps waiting while the file
	 * is missing.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
