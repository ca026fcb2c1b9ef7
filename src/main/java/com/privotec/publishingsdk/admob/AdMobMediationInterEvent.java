/*
 * Adapts AppLovin interstitials to the AdMob custom-event interstitial interface.
 * requestInterstitialAd stores the activity and listener, builds an AppLovin SDK instance keyed by
 * the server parameter and asks it for the next interstitial; a received ad is kept in lastAd.
 * showInterstitial later wraps that ad in a dialog and forwards the dialog's display, hide and
 * click callbacks to the stored listener. onDestroy clears the shared fields, after which
 * showInterstitial does nothing.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdMobMediationInterEvent implements CustomEventInterstitial {
    private static final String TAG = AdMobMediationInterEvent.class.getSimpleName();
    /**
     * Set only by a successful load; showInterstitial needs it to be non-null before it builds a
     * dialog.
     */
    private AppLovinAd lastAd;
    private Activity mActivity;
    private CustomEventInterstitialListener mListener;
    private AppLovinSdk mSdk;

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest request, Bundle customEventExtras) {
        // The context is cast to Activity, so a non-activity context throws ClassCastException
        // here before any ad work starts.
        this.mActivity = (Activity) context;
        this.mListener = listener;
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        // serverParameter is used as the AppLovin SDK key, so the mediation configuration supplies
        // it.
        this.mSdk = AppLovinSdk.getInstance(serverParameter, settings, this.mActivity);
        this.mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                Log.v(AdMobMediationInterEvent.TAG, "Applovin custom adapter interstitial was loaded");
                AdMobMediationInterEvent.this.lastAd = ad;
                // mListener is read when the callback fires, not captured when the request was
                // made.
                AdMobMediationInterEvent.this.mListener.onAdLoaded();
            }

            @Override
            public void failedToReceiveAd(int code) {
                Log.v(AdMobMediationInterEvent.TAG, "Applovin custom adapter interstitial failed to load");
                // The AppLovin failure code is passed to AdMob unchanged.
                AdMobMediationInterEvent.this.mListener.onAdFailedToLoad(code);
            }
        });
    }

    @Override
    public void showInterstitial() {
        // All three fields must be set: a call before a load succeeds, or after onDestroy, returns
        // without any listener callback.
        if (this.lastAd != null && this.mActivity != null && this.mListener != null) {
            // A new dialog is created on each call, built from the SDK instance made by the last
            // request.
            AppLovinInterstitialAdDialog aid = AppLovinInterstitialAd.create(this.mSdk, this.mActivity);
            aid.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    Log.v(AdMobMediationInterEvent.TAG, "Applovin custom adapter interstitial was closed");
                    AdMobMediationInterEvent.this.mListener.onAdClosed();
                }

                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                    Log.v(AdMobMediationInterEvent.TAG, "Applovin custom adapter interstitial was displayed");
                    AdMobMediationInterEvent.this.mListener.onAdOpened();
                }
            });
            aid.setAdClickListener(new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd appLovinAd) {
                    Log.v(AdMobMediationInterEvent.TAG, "Applovin custom adapter interstitial was clicked");
                    // A click is reported both as a click and as leaving the application.
                    AdMobMediationInterEvent.this.mListener.onAdClicked();
                    AdMobMediationInterEvent.this.mListener.onAdLeftApplication();
                }
            });
            aid.showAndRender(this.lastAd);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing these makes later showInterstitial calls no-ops; mSdk is kept.
        this.lastAd = null;
        this.mActivity = null;
        this.mListener = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
