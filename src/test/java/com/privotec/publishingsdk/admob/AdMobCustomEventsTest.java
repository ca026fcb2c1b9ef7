package com.privotec.publishingsdk.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** P17: AdMob mediation custom events, requested through AdMob's own interfaces. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMobCustomEventsTest {

	private final List<String> mEvents = new ArrayList<String>();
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
		banner.requestBannerAd(activity, mBannerListener, "site-id", AdSize.BANNER, null, null);
		ShadowLooper.idleMainLooper();

		assertEquals("[loaded]", mEvents.toString());
		assertNotNull(mLoadedView);
	}

	@Test
	public void interstitialEventLoadsShowsAndClosesOrFailsWithoutIds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomEventInterstitial interstitial = new StartAppInterstitialAdaptor();
		interstitial.requestInterstitialAd(activity, mInterstitialListener, "dev;app", null, null);
		ShadowLooper.idleMainLooper();
		interstitial.showInterstitial();
		ShadowLooper.idleMainLooper();
		assertEquals("[loaded, opened, closed]", mEvents.toString());

		mEvents.clear();
		new StartAppInterstitialAdaptor().requestInterstitialAd(activity, mInterstitialListener, "", null, null);
		assertEquals("[failed]", mEvents.toString());
	}
}
