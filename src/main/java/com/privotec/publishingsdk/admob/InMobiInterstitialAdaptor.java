/*
 * Adapts InMobi interstitials to the AdMob custom-event interstitial interface.
 * requestInterstitialAd performs a one-time SDK initialization and the same platform and version
 * checks as the banner adaptor, then creates and loads an IMInterstitial whose listener relays
 * load, show, click and dismiss events to AdMob. showInterstitial displays the ad only when its
 * state is READY, and onDestroy releases it.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialAdaptor implements CustomEventInterstitial {
    /**
     * Separate from the banner adaptor's flag, so each of the two classes calls InMobi.initialize
     * on its own first request.
     */
    private static Boolean isAppInitialize = false;
    private static final String TAG = InMobiInterstitialAdaptor.class.getSimpleName();
    private IMInterstitial adInterstitial;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest request, Bundle customEventExtras) {
        Activity activity = (Activity) context;
        String site = serverParameter;
        Log.d(TAG, "requestBannerAd site: " + site);
        if (!isAppInitialize.booleanValue()) {
            InMobi.initialize(activity, site);
            isAppInitialize = true;
        }
        // API levels below 7, or an InMobi version not starting with "4", fail with code 0 and
        // leave adInterstitial unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
            Log.e(TAG, "Please Integrate with the SDK version greater than 7");
            listener.onAdFailedToLoad(0);
        } else if (!InMobi.getVersion().substring(0, 1).equals("4")) {
            Log.e(TAG, "Please integrate with new sdk" + InMobi.getVersion());
            listener.onAdFailedToLoad(0);
        } else {
            // The server parameter is used both as the initialization ID and as the site for this
            // interstitial.
            this.adInterstitial = new IMInterstitial(activity, site);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("tp", "c_admob_ce");
            extras.put("tp-ver", "0.0.0");
            this.adInterstitial.setRequestParams(extras);
            this.adInterstitial.setIMInterstitialListener(new IMInterstitialListener() {
                @Override
                public void onShowInterstitialScreen(IMInterstitial ad) {
                    Log.d(InMobiInterstitialAdaptor.TAG, "onShowInterstitialScreen");
                    listener.onAdOpened();
                }

                @Override
                public void onLeaveApplication(IMInterstitial ad) {
                    Log.d(InMobiInterstitialAdaptor.TAG, "onLeaveApplication");
                    listener.onAdLeftApplication();
                }

                @Override
                public void onInterstitialLoaded(IMInterstitial ad) {
                    Log.d(InMobiInterstitialAdaptor.TAG, "onInterstitialLoaded");
                    // A successful load only signals readiness to AdMob; the ad is displayed later
                    // by showInterstitial.
                    listener.onAdLoaded();
                }

                @Override
                public void onInterstitialInteraction(IMInterstitial ad, Map<String, String> map) {
                    Log.d(InMobiInterstitialAdaptor.TAG, "onInterstitialInteraction");
                    // An interaction counts as both a click and leaving the application.
                    listener.onAdClicked();
                    listener.onAdLeftApplication();
                }

                @Override
                public void onInterstitialFailed(IMInterstitial ad, IMErrorCode errorcode) {
                    Log.d(InMobiInterstitialAdaptor.TAG, "onInterstitialFailed");
                    // The InMobi error code is not forwarded; AdMob always receives 0.
                    listener.onAdFailedToLoad(0);
                }

                @Override
                public void onDismissInterstitialScreen(IMInterstitial ad) {
                    Log.d(InMobiInterstitialAdaptor.TAG, "onDismissInterstitialScreen");
                    listener.onAdClosed();
                }
            });
            Log.d(TAG, "requestInterstitialAd loadInterstitial");
            this.adInterstitial.loadInterstitial();
        }
    }

    @Override
    public void showInterstitial() {
        // Expects adInterstitial to have been created by an earlier request; the state is read on
        // every call, so it reflects how far loading has got.
        Log.d(TAG, "showInterstitial state: " + this.adInterstitial.getState());
        if (this.adInterstitial.getState() == IMInterstitial.State.READY) {
            this.adInterstitial.show();
        } else {
            Log.e(TAG, "showInterstitial ad not ready state: " + this.adInterstitial.getState());
        }
    }

    @Override
    public void onDestroy() {
        // Null when the request stopped at one of the checks before the interstitial was created.
        if (this.adInterstitial != null) {
            this.adInterstitial.destroy();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
