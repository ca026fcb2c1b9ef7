/*
 * Adapts InMobi banners to the AdMob custom-event banner interface. requestBannerAd initializes
 * the InMobi SDK once per process with the site ID taken from the server parameter, rejects old
 * platforms or InMobi versions not in the 4 line, maps the requested height to an InMobi slot size
 * and starts loading an IMBanner. The banner's listener relays InMobi events to the AdMob listener
 * and hands the banner view itself over on success. onDestroy releases the banner if one was
 * created.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.HashMap;
import java.util.Map;

public class InMobiBannerAdaptor implements CustomEventBanner {
    /**
     * Static, so it is shared by every instance of this class: only the first request calls
     * InMobi.initialize, and that request's site ID is the one used for initialization.
     */
    private static Boolean isAppInitialize = false;
    private static final String TAG = InMobiBannerAdaptor.class.getSimpleName();
    private IMBanner bannerAdView;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest request, Bundle customEventExtras) {
        int slotSize;
        Activity activity = (Activity) context;
        String site = serverParameter;
        Log.d(TAG, "requestBannerAd site: " + site);
        // Initialization runs before the checks below, so it still happens when the request is
        // then rejected.
        if (!isAppInitialize.booleanValue()) {
            InMobi.initialize(activity, site);
            isAppInitialize = true;
        }
        // ECLAIR_MR1 is API level 7; devices below it get failure code 0 and no banner is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
            Log.e(TAG, "Please Integrate with the SDK version greater than 7");
            listener.onAdFailedToLoad(0);
        } else if (!InMobi.getVersion().substring(0, 1).equals("4")) {
            Log.e(TAG, "Please integrate with new sdk" + InMobi.getVersion());
            listener.onAdFailedToLoad(0);
        } else {
            // map the requested height to an InMobi slot size id
            if (adSize.getHeight() <= 48) {
                slotSize = 9;
            } else if (adSize.getHeight() <= 50) {
                slotSize = IMBanner.INMOBI_AD_UNIT_320X50;
            } else if (adSize.getHeight() <= 60) {
                slotSize = IMBanner.INMOBI_AD_UNIT_468X60;
            } else if (adSize.getHeight() <= 90) {
                slotSize = IMBanner.INMOBI_AD_UNIT_728X90;
            } else if (adSize.getHeight() <= 250) {
                slotSize = 10;
            } else if (adSize.getHeight() <= 600) {
                slotSize = 13;
            } else {
                slotSize = 9;
            }
            // The server parameter serves both as the initialization ID above and as the site for
            // this banner.
            this.bannerAdView = new IMBanner(activity, site, slotSize);
            this.bannerAdView.setRefreshInterval(-1);
            this.bannerAdView.setAnimationType(AnimationType.ANIMATION_OFF);
            // These request parameters are attached to the banner before loading, so they go with
            // its request.
            HashMap<String, String> extras = new HashMap<>();
            extras.put("tp", "c_admob_ce");
            extras.put("tp-ver", "0.0.0");
            this.bannerAdView.setRequestParams(extras);
            // The anonymous listener captures the AdMob listener of this request, so events from
            // this banner reach only that listener.
            this.bannerAdView.setIMBannerListener(new IMBannerListener() {
                @Override
                public void onShowBannerScreen(IMBanner imBanner) {
                    Log.d(InMobiBannerAdaptor.TAG, "onShowBannerScreen");
                    listener.onAdOpened();
                }

                @Override
                public void onLeaveApplication(IMBanner imBanner) {
                    Log.d(InMobiBannerAdaptor.TAG, "onLeaveApplication");
                    listener.onAdLeftApplication();
                }

                @Override
                public void onDismissBannerScreen(IMBanner imBanner) {
                    Log.d(InMobiBannerAdaptor.TAG, "onDismissBannerScreen");
                    listener.onAdClosed();
                }

                @Override
                public void onBannerRequestSucceeded(IMBanner imBanner) {
                    Log.d(InMobiBannerAdaptor.TAG, "onBannerRequestSucceeded");
                    // On success the IMBanner itself is handed to AdMob as the view to display.
                    listener.onAdLoaded(imBanner);
                }

                @Override
                public void onBannerRequestFailed(IMBanner imBanner, IMErrorCode errorcode) {
                    Log.d(InMobiBannerAdaptor.TAG, "onBannerRequestFailed");
                    // The InMobi error code is not forwarded; AdMob always receives 0 here.
                    listener.onAdFailedToLoad(0);
                }

                @Override
                public void onBannerInteraction(IMBanner imBanner, Map<String, String> map) {
                    Log.d(InMobiBannerAdaptor.TAG, "onBannerInteraction");
                    // InMobi's banner interaction is reported to AdMob as a click.
                    listener.onAdClicked();
                }
            });
            Log.d(TAG, "requestBannerAd loadBanner");
            // The outcome arrives through the listener set above, not as a result of this call.
            this.bannerAdView.loadBanner();
        }
    }

    @Override
    public void onDestroy() {
        // Null when no request was made or the request returned at one of the checks before the
        // banner was created.
        if (this.bannerAdView != null) {
            this.bannerAdView.destroy();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
