/*
 * Checks AppsFlyer through the PSDK: launch tracking once per session, purchase forwarding, and
 * the path of conversion data to DeltaDNA. Counts come from exact AppsFlyerLib log messages. The
 * clock is set and then advanced with ShadowSystemClock to cross the session gap. A MockWebServer
 * on port 8084 stands in for DeltaDNA, so the attribution event can be read from request bodies.
 */
package com.privotec.publishingsdk.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.core.ServiceManager;

import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** Psdk.json's appsFlyer key (no remote configuration server); purchases with currency; conversion data to DeltaDNA (localhost:8084). */
public class AppsFlyerTest extends PsdkTestBase {

	private static long count(String message) {
		// Counts whole-message matches only, so a longer line with the same start does not count.
		return ShadowLog.getLogsForTag("AppsFlyerLib").stream().filter(l -> l.msg.equals(message)).count();
	}

	@Test
	public void tracksOncePerSessionReportsPurchasesAndAttribution() throws Exception {
		MockWebServer deltaDna = new MockWebServer();
		deltaDna.setDispatcher(new Dispatcher() {
			@Override public MockResponse dispatch(RecordedRequest request) { return new MockResponse(); }
		});
		deltaDna.start(8084);
		try {
			// A fixed start time, so the advance below gives a known gap.
			SystemClock.setCurrentTimeMillis(1700000000000L);
			ServiceManager sm = startPsdk();
			AppLifeCycleMgr lc = sm.getAppLifeCycleMgr();
			lc.onResume(); // restart: the configuration is loaded (no remote server) and AppsFlyer starts
			waitFor("launch tracked", () -> count("launch tracked for key af-key") == 1);
			lc.onPaused();
			lc.onResume(); // same session
			lc.onPaused();
			// 301 s after the pause. The test expects this gap to start a new session, while the
			// quick pause and resume before it did not.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
			lc.onResume(); // new session
			waitFor("launch tracked again", () -> count("launch tracked for key af-key") == 2);

			sm.getAnalytics().reportPurchase("4.99", "USD", "gems"); // the analytics forward purchases to AppsFlyer
			sm.getAppsFlyer().reportPurchase("0", "USD"); // price zero: not reported
			waitFor("purchase", () -> count("event purchase value 4.99 USD") == 1);
			assertEquals(0, count("event purchase value 0 USD"));

			// the AppsFlyer SDK hands conversion data to the listener the PSDK registered
			Field listener = AppsFlyerLib.class.getDeclaredField("sConversionListener");
			listener.setAccessible(true);
			((AppsFlyerConversionListener) listener.get(null)).onInstallConversionDataLoaded(Collections.singletonMap("media_source", "news"));
			String body = "";
			// Reads requests until one carries the attribution event. Each wait is up to 30 s, and
			// the assert fails if none arrives.
			while (!body.contains("appsFlyerAttribution")) {
				RecordedRequest event = deltaDna.takeRequest(30, TimeUnit.SECONDS);
				assertNotNull("no attribution event", event);
				body = event.getBody().readUtf8();
			}
			assertTrue(body, body.contains("\"media_source\":\"news\""));
		} finally {
			deltaDna.shutdown();
		}
	}
}
