/*
 * Runs the main activity under Robolectric without the monetization base class and checks the
 * rewarded-ad callbacks the game receives. A shadow of the native delegate wrapper records each
 * callback name in a static synchronized list; setup clears the list and the tests compare it as
 * an ordered string. startApp queues one configuration response on a local HTTPS server at port
 * 8443, launches the activity, announces connectivity, marks the app ready and waits for an ad to
 * report ready. The first test then plays a waterfall ad and checks that banners hide during it
 * and come back after. The second plays Fyber videos and hands their results back by hand.
 */
package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fyber.ads.videos.RewardedVideoActivity;
import com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni;
import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The game's rewarded-ad calls through RewardedAdsServiceBridge; psdk.json's waterfall, or Fyber alone when fetched. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RewardedAdsTest.ShadowRewardedJni.class)
public class RewardedAdsTest {
	/**
	 * Static because the shadow methods have no reference to the test instance. A synchronized
	 * list so that adds from other threads do not corrupt it.
	 */
	static final List<String> game = Collections.synchronizedList(new ArrayList<String>());

	@Implements(RewardedAdsDelegateWrapperJni.class)
	public static class ShadowRewardedJni {
		/**
		 * Each callback adds its short name, so a whole flow reads as a list such as [ready, will
		 * show, reward, close].
		 */
		@Implementation protected void adIsReady() { game.add("ready"); }
		@Implementation protected void adIsNotReady() { game.add("not ready"); }
		@Implementation protected void adWillShow() { game.add("will show"); }
		@Implementation protected void adShouldReward() { game.add("reward"); }
		@Implementation protected void adShouldNotReward() { game.add("no reward"); }
		@Implementation protected void adDidClose() { game.add("close"); }
	}

	private final MockWebServer server = new MockWebServer();
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	/**
	 * Null until startApp builds it; stop tears it down only if a test got that far.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * Created for each test; readiness, playing state and showAd all go through it.
	 */
	private final RewardedAdsServiceBridge rewardedAds = new RewardedAdsServiceBridge();

	@Before
	public void startHttpsServer() throws Exception {
		// Cleared first because the static list outlives each test.
		game.clear();
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		// Started with no response queued; startApp queues the one configuration it serves.
		server.start(8443);
	}

	@After
	public void stop() throws Exception {
		if (controller != null) {
			// Pauses, stops and destroys the activity so it does not remain alive into the next
			// test.
			controller.pause().stop().destroy();
		}
		// Puts back the factory captured when the test object was built, so later tests use the
		// normal trust store.
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		server.shutdown();
	}

	private MainActivity startApp(String fetchedConfiguration) throws Exception {
		server.enqueue(new MockResponse().setBody(fetchedConfiguration));
		// A launcher intent, as when the app is opened from the home screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		controller.windowFocusChanged(true);
		// Announces the network as the system would, before the app is marked ready.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ServiceManager.instance().getAppLifeCycleMgr().appIsReady(); // the game, once loaded
		// Any "ready" callback counts, whichever network fills first.
		waitFor("an ad ready", () -> game.contains("ready"));
		assertTrue(rewardedAds.isAdReady());
		return controller.get();
	}

	@Test
	public void waterfallAdPlaysRewardsAndBringsTheBannerBack() throws Exception {
		startApp("{}");
		// Shows a banner through the wrapper from the DI root injector, so the test can check that
		// the banner hides during the ad.
		PSDKBannersServiceWrapper banners = DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class);
		assertTrue(banners.show());
		// Showing the banner finishes on the main looper, so the looper is drained before the
		// check.
		ShadowLooper.idleMainLooper();
		assertTrue(ServiceManager.instance().getBanners().isShown());

		rewardedAds.showAd(); // AdColony, first in the waterfall
		// The banner is hidden as soon as showAd returns, before the looper runs.
		assertFalse(ServiceManager.instance().getBanners().isShown());
		ShadowLooper.idleMainLooper();
		// One looper pass runs the whole flow, including the reward and the close, and brings the
		// banner back.
		assertEquals("[ready, will show, reward, close]", game.toString());
		assertTrue(ServiceManager.instance().getBanners().isShown());
		assertFalse(rewardedAds.isAdPlaying());
		banners.hide();
	}

	@Test
	public void fetchedFyberAppIdPlaysFyberAloneAndItsResultDecidesTheReward() throws Exception {
		MainActivity activity = startApp("{\"rewardedAds\":{\"fyberAppId\":\"fyber-app-id\"}}");
		ShadowActivity shadow = shadowOf(activity);

		rewardedAds.showAd();
		// Fyber plays in its own activity, started for a result from the main activity.
		ShadowActivity.IntentForResult video = shadow.getNextStartedActivityForResult();
		assertEquals(RewardedVideoActivity.class.getName(), video.intent.getComponent().getClassName());
		assertTrue(rewardedAds.isAdPlaying());
		// The video activity is built here and its result code and intent are handed back to the
		// main activity by hand.
		Activity played = Robolectric.buildActivity(RewardedVideoActivity.class, video.intent).setup().get();
		shadow.receiveResult(video.intent, shadowOf(played).getResultCode(), shadowOf(played).getResultIntent());
		int ready = game.indexOf("ready"); // Fyber may first report not ready while its request is pending
		assertEquals("[ready, will show, reward, close]", game.subList(ready, ready + 4).toString());

		// the next video, left before its end
		waitFor("the next video", () -> rewardedAds.isAdReady());
		// Cleared only after the next ad is ready, so the entries that follow belong to the second
		// video.
		game.clear();
		rewardedAds.showAd();
		video = shadow.getNextStartedActivityForResult();
		// A canceled result whose engagement status is CLOSE_ABORTED, as when the video is left
		// early, must yield no reward.
		shadow.receiveResult(video.intent, Activity.RESULT_CANCELED, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_ABORTED"));
		assertEquals("[will show, no reward, close]", game.subList(0, 3).toString());
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls up to 600 times with 50 ms sleeps, about 30 s of real time, and drains the main
		// looper on each pass so posted callbacks run.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// Checks once more after the loop, so a condition met on the last pass still passes and a
		// timeout names what was awaited.
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
