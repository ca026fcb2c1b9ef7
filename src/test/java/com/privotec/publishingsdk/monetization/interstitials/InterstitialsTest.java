/*
 * Checks interstitial mediation for one location while the ad networks' SDK classes are shadowed.
 * The AdMob interstitial always fails to load, and posts that failure to the main looper. The
 * AppLovin SDK returns either its real ad service or one that reports no fill. Before the base
 * class starts the app, startApp reads the test name: "locationFails" tests get no fill from both
 * networks, and "fetched" tests get a configuration that names only the AdMob provider, served
 * over local HTTPS. Static fields in the AdMob shadow record what the last request asked for, so
 * startApp resets them for each test.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotec.publishingsdk.monetization.MonetizationTestBase;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Psdk.json's providers admob, then applovin, for the location levelEnd; the networks' answers are set here. */
@Config(instrumentedPackages = { "com.google.android.gms.ads", "com.applovin.sdk" }, shadows = { InterstitialsTest.ShadowInterstitialAd.class, InterstitialsTest.ShadowAppLovinSdk.class })
public class InterstitialsTest extends MonetizationTestBase {

	/** AdMob has no ad to fill. */
	@Implements(InterstitialAd.class)
	public static class ShadowInterstitialAd {
		/**
		 * Set by the last loadAd call and null until a request is made in the current test.
		 */
		static Boolean childDirected;
		static String adUnitId;
		@RealObject InterstitialAd ad;
		@Implementation protected void loadAd(AdRequest request) {
			// Reads private SDK fields by name, so these lines depend on the field names inside
			// the SDK.
			childDirected = ReflectionHelpers.getField(request, "mChildDirected");
			adUnitId = ReflectionHelpers.getField(ad, "mAdUnitId");
			AdListener listener = ReflectionHelpers.getField(ad, "mAdListener");
			// Posted instead of called inline, so the failure arrives on the main thread after
			// loadAd has returned.
			new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(3));
		}
	}

	/** AppLovin fills, unless a test says it has no ad either. */
	@Implements(AppLovinSdk.class)
	public static class ShadowAppLovinSdk {
		/**
		 * Static so startApp can set it before the SDK is created; it is reassigned at the start
		 * of each test.
		 */
		static boolean noFill;
		@RealObject AppLovinSdk sdk;
		@Implementation protected AppLovinAdService getAdService() {
			// The reflector's @Direct call runs the real getAdService and skips this shadow, so it
			// does not call itself. The no-fill service answers each request with a failure posted
			// to the main looper.
			return !noFill ? reflector(AppLovinSdkReflector.class, sdk).getAdService()
					: (size, listener) -> new Handler(Looper.getMainLooper()).post(() -> listener.failedToReceiveAd(204));
		}
	}

	// Gives the shadow a way to call the real AppLovinSdk method it overrides.
	@ForType(AppLovinSdk.class)
	interface AppLovinSdkReflector {
		@Direct AppLovinAdService getAdService();
	}

	@Rule public final TestName name = new TestName();

	@Override
	@Before
	public void startApp() {
		// True only for tests whose names start with "locationFails"; every other test gets the
		// real AppLovin service.
		ShadowAppLovinSdk.noFill = name.getMethodName().startsWith("locationFails");
		ShadowInterstitialAd.childDirected = null;
		ShadowInterstitialAd.adUnitId = null;
		// Only "fetched" tests start the configuration server. The others run on the locally
		// bundled configuration.
		if (name.getMethodName().startsWith("fetched")) {
			serve("{\"interstitial\":{\"interstitialsProviders\":[{\"provider\":\"admob\"}]}}");
		}
		super.startApp();
	}

	private final MockWebServer server = new MockWebServer();
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	/** The configuration server (psdk.json's localhost:8443) answers with this configuration. */
	private void serve(String configuration) {
		// A new self-signed certificate for localhost on each run. The default factory trusts only
		// it, so the app's HTTPS fetch reaches this server.
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		server.enqueue(new MockResponse().setBody(configuration));
		try {
			// One response is queued, so only the first request receives this configuration.
			server.start(8443);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@After
	public void stopServer() throws Exception {
		// Puts back the factory captured when the test object was built, so later tests use the
		// normal trust store.
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		server.shutdown();
	}

	@Test
	public void adFromTheFirstProviderThatFillsIsShownAndCachedAgain() throws Exception {
		// The AdMob attempt always fails, so the ad that is received and logged comes from
		// AppLovin.
		waitFor("levelEnd loaded", () -> game.contains("loaded levelEnd 3"));
		assertTrue(analytics.toString(), analytics.contains("TT Mediation Interstitial Ad {\"Ad Received\":\"applovin\"}"));
		assertFalse(analytics.contains("TT Mediation Interstitial Ad {\"Ad Received\":\"admob\"}"));

		bridge.reportLocation("levelEnd");
		assertEquals(3, bridge.show("levelEnd"));
		// After the show, the test waits until five levelEnd entries exist, which includes the
		// second "loaded" after the ad is cached again.
		waitFor("cached again", () -> levelEnd().size() == 5);
		assertEquals(Arrays.asList("loaded levelEnd 3", "shown levelEnd 3", "failed levelEnd", "closed levelEnd 3", "loaded levelEnd 3"), levelEnd());
	}

	@Test
	public void locationFailsWhenNoProviderFills() throws Exception {
		// With both networks failing, the location reports failure and never logs a load.
		waitFor("levelEnd failed", () -> game.contains("failed levelEnd"));
		assertFalse(game.contains("loaded levelEnd 3"));
		assertEquals(0, bridge.isLocationReady("levelEnd"));
	}

	@Test
	public void fetchedAdMobProviderWithoutAdKeyUsesTheLocalKeyAndAsksForChildDirectedAds() throws Exception {
		waitFor("levelEnd failed", () -> game.contains("failed levelEnd")); // AdMob, the only provider, has no fill
		assertEquals("ca-app-pub-0000000000000000/0000000000", ShadowInterstitialAd.adUnitId); // psdk.json's key
		assertTrue(ShadowInterstitialAd.childDirected); // psdk.json leaves the default, child-directed
	}

	private static java.util.List<String> levelEnd() {
		// Streams the log while holding its monitor. The filter keeps only entries that contain "
		// levelEnd", with the leading space.
		synchronized (game) {
			return game.stream().filter(e -> e.contains(" levelEnd")).collect(Collectors.toList());
		}
	}
}
