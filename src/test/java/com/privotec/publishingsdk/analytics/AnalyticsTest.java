/*
 * Starts the PSDK through PsdkTestBase and checks that events, purchases, language and engagement
 * requests reach the agents the targets choose. It also checks that a remotely emptied key removes
 * its agent. A MockWebServer on port 8084 plays DeltaDNA: the engage path gets fixed parameters,
 * and every other request is recorded with its body. Flurry is observed through its log tag, TT
 * through the file of what it has sent, and engagement through the analytics delegate, which
 * stores results in engaged. Setup registers that delegate and teardown clears it.
 */
package com.privotec.publishingsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Psdk.json's analytics agents (Flurry, TT, DeltaDNA on localhost:8084), purchases, language, engagement. */
public class AnalyticsTest extends PsdkTestBase {
	/**
	 * The agent class name that agentExists is asked about.
	 */
	private static final String TT = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
	private final MockWebServer deltaDna = new MockWebServer();
	private final List<String> collected = new CopyOnWriteArrayList<>();
	private final Map<String, JSONObject> engaged = new ConcurrentHashMap<>();

	@Before
	public void startDeltaDna() throws Exception {
		deltaDna.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) {
				// Engagement gets a canned answer. Everything else is kept as "path body" for
				// later matching.
				if (request.getPath().equals("/engage/ddna-key")) {
					return new MockResponse().setBody("{\"parameters\":{\"offer\":\"gems\"}}");
				}
				collected.add(request.getPath() + " " + request.getBody().readUtf8());
				return new MockResponse();
			}
		});
		deltaDna.start(8084);
		// Engagement results arrive keyed by decision point, such as "shop".
		ServiceManager.setAnalyticsDelegate(engaged::put);
	}

	@After
	public void stopDeltaDna() throws Exception {
		// ServiceManager holds the delegate statically, so it is cleared before this test's map
		// goes away.
		ServiceManager.setAnalyticsDelegate(null);
		deltaDna.shutdown();
	}

	private static String logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	private String ttSent() {
		// A missing file reads as empty, so waitFor can poll before TT's first write.
		File sent = new File(activity.getFilesDir(), "ttanalytics/tt-stream.sent");
		try {
			return sent.exists() ? read(sent) : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void eventsReachTheAgentsChosenByTheTargets() throws Exception {
		ServiceManager sm = startPsdk();
		sm.getAppLifeCycleMgr().onResume();
		waitFor("configuration", () -> configReady.get() == 1);
		Analytics analytics = sm.getAnalytics();
		JSONObject params = new JSONObject().put("level", "3");
		// The assertions below expect target 1 to reach only Flurry, 2 only TT and 4 only
		// DeltaDNA. A last argument of true marks the event as timed, which shows as "(timed)" in
		// the Flurry log.
		analytics.logEvent(1, "flurryOnly", params, true);
		analytics.logEvent(2, "ttOnly", params, false);
		analytics.logEvent(4, "ddnaOnly", params, false);
		analytics.endLogEvent("flurryOnly", new JSONObject().put("won", "yes"));
		analytics.logEvent(1, "flurryBare", params, true);
		analytics.endLogEvent("flurryBare", null); // ended without params
		analytics.reportPurchase("1.99", "EUR", "gems");
		((Language) analytics).setLanguage("fr");
		assertTrue(analytics.requestEngagement("shop", new JSONObject()));

		// The language is set last, so its line is the marker that the calls before it have
		// reached Flurry.
		waitFor("flurry events", () -> logs("FlurryAgent").contains("Selected App Language {Language Code=fr}"));
		String flurry = logs("FlurryAgent");
		assertTrue(flurry, flurry.contains("event flurryOnly {level=3} (timed)"));
		assertTrue(flurry, flurry.contains("timed event flurryOnly {won=yes} ended"));
		assertTrue(flurry, flurry.contains("timed event flurryBare {} ended"));
		assertTrue(flurry, flurry.contains("event reportPurchase"));
		assertFalse(flurry, flurry.contains("ttOnly") || flurry.contains("ddnaOnly"));

		waitFor("tt records", () -> ttSent().contains("Selected App Language"));
		String tt = ttSent();
		assertTrue(tt, tt.contains("\"event\":\"ttOnly\"") && tt.contains("\"event\":\"reportPurchase\""));
		assertFalse(tt, tt.contains("flurryOnly") || tt.contains("ddnaOnly"));

		waitFor("engagement", () -> engaged.containsKey("shop"));
		assertEquals("gems", engaged.get("shop").getJSONObject("parameters").getString("offer"));
		waitFor("ddna event", () -> collected.stream().anyMatch(c -> c.contains("\"eventName\":\"ddnaOnly\"")));
		// DeltaDNA's collect path carries the key, and a gameStarted event is expected among the
		// bodies.
		assertTrue(collected.stream().anyMatch(c -> c.startsWith("/collect/ddna-key {\"eventName\":\"gameStarted\"")));
		// Purchases are expected not to be sent to DeltaDNA.
		assertFalse(collected.toString(), collected.toString().contains("reportPurchase"));
	}

	@Test
	public void agentWhoseKeyIsEmptiedRemotelyIsRemoved() throws Exception {
		// A certificate for localhost. The default HTTPS factory is swapped to one that trusts it,
		// so the PSDK's fetch from port 8443 succeeds. The finally block restores the old factory.
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		MockWebServer config = new MockWebServer();
		config.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		// The remote configuration empties TT's key and gives flurry an empty object.
		config.enqueue(new MockResponse().setBody("{\"analytics\":{\"ttAnalytics\":{\"key\":\"\"},\"flurry\":{}}}"));
		config.start(8443);
		try {
			ServiceManager sm = startPsdk();
			AnalyticsImpl analytics = (AnalyticsImpl) sm.getAnalytics();
			// Logged while TT still exists, so it is expected to reach TT's sent file despite the
			// later removal.
			analytics.logEvent(2, "beforeFetch", null, false);
			assertTrue(analytics.agentExists(TT));
			sm.getAppLifeCycleMgr().onResume();
			// Blocks for up to 30 s until the PSDK has fetched the configuration.
			config.takeRequest(30, TimeUnit.SECONDS);
			waitFor("tt agent removed", () -> !analytics.agentExists(TT));
			assertTrue(ttSent().contains("beforeFetch")); // submitted before removal
			assertFalse(analytics.agentExists("com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent")); // flurry: {}
			assertTrue(analytics.agentExists("com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent"));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			config.shutdown();
		}
	}
}
