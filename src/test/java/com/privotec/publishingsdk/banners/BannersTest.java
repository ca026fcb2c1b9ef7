/*
 * Runs MainActivity with the banner waterfall and drives it through PSDKBannersServiceWrapper as
 * the game would, checking which ad view ends up in the activity's layout. Shadows let each
 * network be made to fail. ShadowAdView posts onAdFailedToLoad while adMobFails is set, and
 * ShadowAppLovinSdk returns an ad service that posts failedToReceiveAd while appLovinFails is set;
 * otherwise both run the real code. ShadowBannersJni records the game's callbacks in game. A local
 * HTTPS server on port 8443 serves a banners configuration, and house ad files are written to the
 * cache before the activity gets focus. The test then shows and hides the banner three times,
 * failing one more network each round.
 */
package com.privotec.publishingsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.PSDKBannersServiceDelegateJni;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The game's banner calls through PSDKBannersServiceWrapper, with psdk.json's waterfall (AdMob, AppLovin, house ads). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.ads", "com.applovin.sdk"},
		shadows = {BannersTest.ShadowBannersJni.class, BannersTest.ShadowAdView.class, BannersTest.ShadowAppLovinSdk.class})
public class BannersTest {
	// Vector, so appends from any thread are synchronized.
	static final List<String> game = new Vector<>();
	// Static, because the shadows read them. Reset at the start of the test.
	static boolean adMobFails, appLovinFails; // the networks answer "no fill"

	@Implements(PSDKBannersServiceDelegateJni.class)
	public static class ShadowBannersJni {
		@Implementation protected void onBannerShown() { game.add("shown"); }
		@Implementation protected void onBannerHidden() { game.add("hidden"); }
		@Implementation protected void onBannerFailed() { game.add("failed"); }
		@Implementation protected void onBannerConfigurationUpdate() { game.add("config"); }
	}

	@Implements(AdView.class) // a View's shadow must extend ShadowView, or adding the view to a layout throws
	public static class ShadowAdView extends ShadowView {
		@RealObject AdView real;
		@Implementation protected void loadAd(AdRequest request) {
			// The listener comes from AdView's field. The failure is posted to the main looper, so
			// it arrives later, as a network answer would.
			AdListener listener = ReflectionHelpers.getField(real, "mAdListener");
			if (adMobFails) new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(3));
			else reflector(Real.class, real).loadAd(request);
		}
		@ForType(AdView.class) interface Real { @Direct void loadAd(AdRequest request); }
	}

	@Implements(AppLovinSdk.class)
	public static class ShadowAppLovinSdk {
		@RealObject AppLovinSdk real;
		@Implementation protected AppLovinAdService getAdService() {
			if (!appLovinFails) return reflector(Real.class, real).getAdService();
			// The lambda implements the ad service's single request method and answers every
			// request with a posted failure.
			return (size, listener) -> new Handler(Looper.getMainLooper()).post(() -> listener.failedToReceiveAd(204));
		}
		@ForType(AppLovinSdk.class) interface Real { @Direct AppLovinAdService getAdService(); }
	}

	private final MockWebServer server = new MockWebServer();
	// Captured when the test object is built, so stop can put it back.
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private ActivityController<MainActivity> controller;

	@After
	public void stop() throws Exception {
		// Null if the test failed before launching.
		if (controller != null) controller.pause().stop().destroy();
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		server.shutdown();
	}

	@Test
	public void showFallsThroughTheWaterfallToHouseAdsAndFollowsTheConfiguration() throws Exception {
		game.clear();
		adMobFails = appLovinFails = false;
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		// The only response queued: it asks for top alignment and a blocking view.
		server.enqueue(new MockResponse().setBody("{\"banners\":{\"showAdsAtTop\":true,\"showBlockingAdsView\":true}}"));
		server.start(8443);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity activity = controller.get();
		// Written before focus and the broadcast, so the house ad files exist before the service
		// looks for them.
		String houseAds = new PublishingSDKAppInfo(activity).getCacheDir() + "/ttpsdk/houseAds/";
		new File(houseAds).mkdirs();
		Files.write(new File(houseAds, "index.html").toPath(), "<html>house ad</html>".getBytes());
		// The test later waits for houseAds.json, which it expects to appear once house ads are
		// loaded from these files.
		Files.write(new File(houseAds, "houseAds_new.json").toPath(), "{}".getBytes());
		controller.windowFocusChanged(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ServiceManager.instance().getAppLifeCycleMgr().appIsReady(); // the game, once loaded

		PSDKBannersServiceWrapper banners = DI.getRootInjector().getInstance(PSDKBannersServiceWrapper.class);
		// The first request to the server must be the banners configuration fetch.
		assertTrue(server.takeRequest(30, TimeUnit.SECONDS).getPath().contains("banners"));
		waitFor("fetched banners configuration", () -> game.contains("config"));
		waitFor("house ads loaded", () -> new File(houseAds, "houseAds.json").exists());
		assertTrue(banners.isAlignedToTop());
		assertTrue(banners.isBlockingViewNeeded());
		RelativeLayout layout = activity.getRelativeLayout();
		float density = activity.getResources().getDisplayMetrics().density;

		// the house ad is ready at once; AdMob's banner replaces it when loaded, at the top, over a blocking view
		assertTrue(banners.show());
		ShadowLooper.idleMainLooper();
		// The house ad WebView is gone once AdMob's banner has loaded.
		assertNull(find(layout, WebView.class));
		RelativeLayout.LayoutParams ad = (RelativeLayout.LayoutParams) find(layout, AdView.class).getLayoutParams();
		RelativeLayout.LayoutParams blocking = (RelativeLayout.LayoutParams) find(layout, BlockingView.class).getLayoutParams();
		// Sizes are converted from dp with the density; for example, 50 × 1.5 gives 75 px, and the
		// blocking view gets 75 + 2 × 1.5 = 78 px.
		assertEquals((int) (banners.getAdHeight() * density), ad.height);
		assertEquals((int) (ad.height + 2 * density), blocking.height); // default margin 2
		// A nonzero rule value means the rule is set.
		assertNotEquals(0, ad.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertNotEquals(0, blocking.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		banners.hide();
		assertNull(find(layout, AdView.class));
		assertNull(find(layout, BlockingView.class));

		// AdMob fails: AppLovin is asked next
		adMobFails = true;
		banners.show();
		ShadowLooper.idleMainLooper();
		assertNull(find(layout, AdView.class));
		assertTrue(find(layout, AppLovinAdView.class) != null);
		banners.hide();

		// both fail: house ads from the cache
		appLovinFails = true;
		banners.show();
		ShadowLooper.idleMainLooper();
		assertNull(find(layout, AppLovinAdView.class));
		WebView house = find(layout, WebView.class);
		// The house ad is loaded from the cached index.html, with the banner size as query
		// parameters.
		assertEquals("file://" + houseAds + "index.html?height=60&width=468", shadowOf(house).getLastLoadedUrl());
		// "config" once, then "shown" and "hidden" for each round. The third round's hide comes
		// after this check.
		assertEquals("[config, shown, hidden, shown, hidden, shown]", game.toString());

		// a click in the house ad opens the advertised app's store page
		assertTrue(shadowOf(house).getWebViewClient().shouldOverrideUrlLoading(house, "privotec://open?id=com.example.other"));
		assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
		banners.hide();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return (T) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	// Polls for about 30 s, idling the main looper between checks, then fails with the awaited
	// description.
	private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}
}
