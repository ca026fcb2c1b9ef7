/*
 * Calls the InMobi, StartApp and Millennial adaptors through AdMob's CustomEventBanner and
 * CustomEventInterstitial interfaces, as mediation would. Each listener callback is recorded as a
 * word in mEvents, so a test compares the whole sequence. The banner and interstitial listeners
 * share that one list. The last test swaps in a Millennial SDK whose initialize throws. It uses
 * blocksTheUiThread to check that each request returns instead of hanging the thread it runs on.
 */
package com.privotec.publishingsdk.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.MMSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** AdMob mediation custom events, requested through AdMob's own interfaces. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMobCustomEventsTest {

	/**
	 * Order matters, since the assertions compare the joined list. Cleared between phases of a
	 * test.
	 */
	private final List<String> mEvents = new ArrayList<String>();
	/**
	 * Set only by the banner's onAdLoaded, so a non-null value proves a view was handed over.
	 */
	private View mLoadedView;

	private final CustomEventBannerListener mBannerListener = new CustomEventBannerListener() {
		public void onAdLoaded(View view) { mLoadedView = view; mEvents.add("loaded"); }
		public void onAdFailedToLoad(int errorCode) { mEvents.add("failed"); }
		public void onAdOpened() { mEvents.add("opened"); }
		public void onAdClicked() { mEvents.add("clicked"); }
		public void onAdLeftApplication() { mEvents.add("left"); }
		public void onAdClosed() { mEvents.add("closed"); }
	};

	private final CustomEventInterstitialListener mInterstitialListener = new CustomEventInterstitialListener() {
		public void onAdLoaded() { mEvents.add("loaded"); }
		public void onAdFailedToLoad(int errorCode) { mEvents.add("failed"); }
		public void onAdOpened() { mEvents.add("opened"); }
		public void onAdClicked() { mEvents.add("clicked"); }
		public void onAdLeftApplication() { mEvents.add("left"); }
		public void onAdClosed() { mEvents.add("closed"); }
	};

	@Test
	public void bannerEventReportsTheLoadedAdViewToItsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomEventBanner banner = new InMobiBannerAdaptor();
		// "site-id" is the server parameter, and the mediation request and extras are null.
		banner.requestBannerAd(activity, mBannerListener, "site-id", AdSize.BANNER, null, null);
		// Callbacks posted by the adaptor run only when the main looper is idled, so this comes
		// before the assertion.
		ShadowLooper.idleMainLooper();

		assertEquals("[loaded]", mEvents.toString());
		assertNotNull(mLoadedView);
	}

	@Test
	public void interstitialEventLoadsShowsAndClosesOrFailsWithoutIds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomEventInterstitial interstitial = new StartAppInterstitialAdaptor();
		// The parameter holds two parts separated by a semicolon. With an empty one, below, the
		// request fails instead.
		interstitial.requestInterstitialAd(activity, mInterstitialListener, "dev;app", null, null);
		ShadowLooper.idleMainLooper();
		interstitial.showInterstitial();
		ShadowLooper.idleMainLooper();
		assertEquals("[loaded, opened, closed]", mEvents.toString());

		mEvents.clear();
		new StartAppInterstitialAdaptor().requestInterstitialAd(activity, mInterstitialListener, "", null, null);
		// No idle before this check, so the failure is expected to be reported synchronously.
		assertEquals("[failed]", mEvents.toString());
	}

	@Test
	public void millennialInterstitialNotReadyToShowIsReportedClosedNotClicked() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomEventInterstitial interstitial = new MillenialInterstitialAdaptor();
		interstitial.requestInterstitialAd(activity, mInterstitialListener, "site-id", null, null);
		interstitial.showInterstitial(); // before the ad has loaded
		ShadowLooper.idleMainLooper();
		// "closed" comes before "loaded": showing too early is reported as a close, and the load
		// finishes afterwards.
		assertEquals("[closed, loaded]", mEvents.toString());
	}

	/** The Millennial SDK fails to start. */
	@Implements(MMSDK.class)
	public static class ShadowFailingMMSDK {
		/**
		 * Throws in place of initialize so the adaptors take their failed-start path.
		 * instrumentedPackages in the test's Config lets this SDK class be shadowed.
		 */
		@Implementation protected static void initialize(Activity activity) { throw new IllegalStateException("no network"); }
	}

	@Test
	@Config(instrumentedPackages = "com.millennialmedia", shadows = ShadowFailingMMSDK.class)
	public void millennialEventsOnTheUiThreadGoOnAndFailWhenTheirSdkFailsToStart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(blocksTheUiThread(() -> new MillenialBannerAdaptor().requestBannerAd(activity, mBannerListener, "site-id", AdSize.BANNER, null, null)));
		// The banner's events are not checked, so they are dropped before the interstitial
		// request.
		mEvents.clear();
		assertFalse(blocksTheUiThread(() -> new MillenialInterstitialAdaptor().requestInterstitialAd(activity, mInterstitialListener, "site-id", null, null)));
		assertEquals("[failed]", mEvents.toString());
	}

	/** Runs the request on this, the UI, thread; one still blocked after 5 s is woken and reported. */
	private static boolean blocksTheUiThread(Runnable request) throws InterruptedException {
		// The watchdog sleeps 5 s. If it wakes, it marks the request as blocked and interrupts
		// this thread, which ends a blocking wait inside the request.
		Thread ui = Thread.currentThread();
		// A one-element array, so the lambda can write it. The join below makes the write visible
		// here.
		boolean[] blocked = {false};
		Thread watchdog = new Thread(() -> {
			try { Thread.sleep(5000); blocked[0] = true; ui.interrupt(); } catch (InterruptedException done) { }
		});
		watchdog.start();
		request.run();
		// On a prompt return this ends the watchdog's sleep before it sets anything. join waits
		// until the flag can no longer change.
		watchdog.interrupt();
		watchdog.join();
		// Clears this thread's interrupt flag, whether or not the watchdog set it, so it cannot
		// disturb later waits.
		Thread.interrupted();
		return blocked[0];
	}
}
