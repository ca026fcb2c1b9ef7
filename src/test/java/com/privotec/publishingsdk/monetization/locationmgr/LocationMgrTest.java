/*
 * Exercises the location manager through the game bridge. It checks which interstitial locations
 * are ready after a report, the order of show and close events, the pause after a closed pop-up,
 * the display-count rule, and how a purchased ad removal turns every location off. For tests named
 * "locationShownEverySecond", startApp first writes a cached configuration into the external
 * cache, so that run uses a levelEnd rule of every second display. Time moves through
 * ShadowSystemClock instead of real waiting, and readiness is checked after each step.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.MonetizationTestBase;
import com.privotec.publishingsdk.services.LocationMgrAttributes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The game's interstitial locations through LocationMgrServiceBridge (psdk.json: sessionStart, levelEnd); remove ads. */
public class LocationMgrTest extends MonetizationTestBase {
	/**
	 * The two attribute flags combined with OR. Readiness and show return this mask for a cached
	 * interstitial location, and 0 when it is not ready or was not shown.
	 */
	private static final long INTER = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST | LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
	@Rule public final TestName name = new TestName();

	@Override
	@Before
	public void startApp() {
		if (name.getMethodName().startsWith("locationShownEverySecond")) { // the locations as last fetched: levelEnd every second display
			// Written under the external cache before the app starts, so the app can read it as
			// its last fetched configuration.
			File cache = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttpsdk/configuration.json");
			cache.getParentFile().mkdirs();
			// put receives a String, so the locationMgr value is stored as an escaped JSON string
			// inside the outer object rather than as a nested object.
			String locationMgr = "{\"locations\":{\"levelEnd\":{\"source\":[\"interstitial\"],\"showEveryXDisplays\":2}}}";
			try {
				Files.write(cache.toPath(), new JSONObject().put("locationMgr", locationMgr).toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		super.startApp();
	}

	@Test
	public void reportedLocationIsShownOnceThenWaitsForTheInterval() throws Exception {
		waitFor("levelEnd loaded", () -> game.contains("loaded levelEnd " + INTER));
		assertTrue(game.contains("loaded sessionStart " + INTER));
		// \d+ accepts any count, so only the shape of the event is checked.
		assertTrue(analytics.toString(), analytics.stream().anyMatch(e -> e.matches("start session pop up cache - post launch \\{\"inter\":\"\\d+\"\\}")));
		assertTrue(bridge.isLocationConfigured("levelEnd"));
		assertEquals(0, bridge.show("levelEnd")); // the game has not reported the location

		bridge.reportLocation("sessionStart");
		// Once the location is reported, both readiness and show return the full attribute mask.
		assertEquals(INTER, bridge.isLocationReady("sessionStart"));
		assertEquals(INTER, bridge.show("sessionStart"));
		waitFor("closed", () -> game.contains("closed sessionStart " + INTER));
		// The positions in the shared log show that the show event came before the close.
		assertTrue(game.toString(), game.indexOf("shown sessionStart " + INTER) < game.indexOf("closed sessionStart " + INTER));

		// the interstitial is cached again, but a pop-up was just closed: the next waits 15 s (default sequence 0, 15, 30)
		waitFor("cached again", () -> analytics.stream().filter(e -> e.contains("Ad Received")).count() >= 2);
		// Both locations are reported again while the pause after the close is still running.
		bridge.reportLocation("levelEnd");
		bridge.reportLocation("sessionStart");
		// Right after the close the location is not ready, even though it was reported and an ad
		// is cached.
		assertEquals(0, bridge.isLocationReady("levelEnd"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
		assertEquals(INTER, bridge.isLocationReady("levelEnd"));
		assertEquals(0, bridge.isLocationReady("sessionStart")); // once a session
	}

	@Test
	public void locationShownEverySecondDisplayAsConfigured() throws Exception {
		waitFor("levelEnd loaded", () -> game.contains("loaded levelEnd " + INTER));
		bridge.reportLocation("levelEnd");
		assertEquals(INTER, bridge.show("levelEnd"));
		waitFor("closed", () -> game.contains("closed levelEnd " + INTER));
		// Counts every "Ad Received" event so far: the first load plus the refill after the close.
		waitFor("cached again", () -> analytics.stream().filter(e -> e.contains("Ad Received")).count() >= 2);
		// Moves past the 15 s pause, so only the display-count rule decides the next reports.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
		bridge.reportLocation("levelEnd");
		assertEquals(0, bridge.isLocationReady("levelEnd")); // the display after a shown one is skipped
		bridge.reportLocation("levelEnd");
		// The next report is the second display, so the location is ready again with the full
		// mask.
		assertEquals(INTER, bridge.isLocationReady("levelEnd"));
	}

	@Test
	public void purchasedAdRemovalStopsEverySource() throws Exception {
		waitFor("levelEnd loaded", () -> game.contains("loaded levelEnd " + INTER));
		bridge.reportLocation("levelEnd");
		assertEquals(INTER, bridge.isLocationReady("levelEnd"));

		// Records the ad removal as bought on the SDK's singleton.
		ServiceManager.instance().purchaseAd();
		bridge.enable(true); // the game's own switch does not bring the pop-ups back
		// Checks five locations, including those that use other sources, against report,
		// readiness, show and configured.
		for (String location : Arrays.asList("sessionStart", "levelEnd", "moreGames", "pause", "moreApps")) {
			bridge.reportLocation(location);
			assertEquals(location, 0, bridge.isLocationReady(location));
			assertEquals(location, 0, bridge.show(location));
			assertFalse(location, bridge.isLocationConfigured(location));
		}
	}
}
