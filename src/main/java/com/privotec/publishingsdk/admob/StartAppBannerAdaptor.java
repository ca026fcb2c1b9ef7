/*
 * Adapts StartApp banners to AdMob's custom-event banner mediation. requestBannerAd reads the
 * server parameter, may start the StartApp SDK, and wraps a StartApp Banner in a new
 * RelativeLayout sized from the requested AdSize. The Banner's callbacks are forwarded to the
 * AdMob listener, and the banner's parent container is what gets reported as loaded. The Banner
 * instance is kept so that onDestroy can reach it later.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

public class StartAppBannerAdaptor implements CustomEventBanner {

	/**
	 * Set only when requestBannerAd gets a non-empty server parameter, so it can still be null
	 * when onDestroy runs.
	 */
	private Banner mBanner;

	@Override
	public void onDestroy() {
		if (mBanner != null)
			mBanner.destroyDrawingCache();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void requestBannerAd(Context context,
			final CustomEventBannerListener listener, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest, Bundle extras) {

		// serverParameter is expected as "<developerId>;<appId>"
		if (serverParameter != null && !serverParameter.isEmpty()) {
			// For example, "dev123;app456" yields developer "dev123" and app "app456", which are
			// passed to init in app-then-developer order; a parameter without exactly one
			// separator or with an empty half skips init, but the banner is still built.
			String[] split = serverParameter.split(";");
			if (split.length == 2 && split[0].length() > 0
					&& split[1].length() > 0)
				StartAppSDK.init((Activity) context, split[1], split[0], false);

			// The container is one pixel taller than the AdSize's pixel height, and its width is
			// the exact pixel width for this context.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					adSize.getWidthInPixels(context),
					adSize.getHeightInPixels(context) + 1);

			RelativeLayout relativeLayout = new RelativeLayout(
					context);
			relativeLayout.setLayoutParams(layoutParams);

			mBanner = new Banner((Activity) context, new BannerListener() {

				@Override
				public void onClick(View view) {
					// A StartApp click is reported to AdMob as a click followed by leaving the
					// application.
					listener.onAdClicked();
					listener.onAdLeftApplication();
				}

				@Override
				public void onFailedToReceiveAd(View view) {
					listener.onAdFailedToLoad(0);
				}

				@Override
				public void onReceiveAd(View view) {
					// Reports the banner's parent, the RelativeLayout built above, as the ad view,
					// not the Banner itself.
					listener.onAdLoaded((View) view.getParent());
				}
			});

			mBanner.setLayoutParams(layoutParams);
			relativeLayout.addView(mBanner);
		} else
			listener.onAdFailedToLoad(0);
	}
}
