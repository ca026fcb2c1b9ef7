/*
 * Adapts the InMobi interstitial SDK to the InterstitialsAdsProviders interface. The constructor
 * initializes InMobi with the ad key. cacheAd builds a fresh IMInterstitial, attaches a listener
 * that forwards each SDK event to the LocationInternalDelegate with this provider as source, and
 * starts loading. show displays the ad only in the READY state, and stopAds detaches the listener.
 * Both use the interstitial that cacheAd created, so cacheAd must run first.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialsAdsProviders implements InterstitialsAdsProviders {
    private static final String TAG = InMobiInterstitialsAdsProviders.class.getSimpleName();
    private Activity mActivity;
    private String mAdKey;
    private IMInterstitial mInterstitial;
    /**
     * Set on interaction with the shown ad and cleared each time a screen is shown; it decides
     * what onClosed reports.
     */
    private boolean mAdWasClicked;


    private LocationInternalDelegate mDelegate;

    private InMobiInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate) {
        Log.v(TAG, "interstitial create InMobiInterstitialsAdsProviders: " + adKey);
        mDelegate = delegate;
        mActivity = activity;
        mAdKey = adKey;
        // Same key that cacheAd later passes to each new interstitial.
        InMobi.initialize(activity, adKey);
    }

    public String getName() {
        return "InMobi";
    }

    public boolean cacheAd() {
        Log.v(TAG, "interstitial cacheAd");
        // Each call replaces the previous interstitial, so show and stopAds act on the most recent
        // one.
        mInterstitial = new IMInterstitial(mActivity, mAdKey);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("tp", "c_admob_ce");
        paramMap.put("tp-ver", "0.0.0");
        mInterstitial.setRequestParams(paramMap);

        mInterstitial.setIMInterstitialListener(new IMInterstitialListener() {
            @Override
            public void onShowInterstitialScreen(IMInterstitial interstitial) {
                Log.v(TAG, "interstitial onShowInterstitialScreen");
                // Reset so a click from an earlier showing does not carry over to this one.
                mAdWasClicked = false;
                mDelegate.onShown(null, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onLeaveApplication(IMInterstitial interstitial) {
                Log.v(TAG, "interstitial onLeaveApplication");
            }

            @Override
            public void onInterstitialLoaded(IMInterstitial interstitial) {
                Log.v(TAG, "interstitial complete");
                mDelegate.onLocationLoaded(null, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> map) {
                Log.v(TAG, "interstitial onInterstitialInteraction");
                mAdWasClicked = true;
                mDelegate.onClicked(null, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorcode) {
                Log.v(TAG, "interstitial failed: " + errorcode);
                // Every InMobi error code collapses into the core base error; the specific code
                // only reaches the log.
                mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onDismissInterstitialScreen(IMInterstitial interstitial) {
                Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
                // The delegate gets this provider only if the ad was clicked during this showing:
                // shown, clicked, dismissed passes this; shown then dismissed passes null.
                mDelegate.onClosed(null, mAdWasClicked ? InMobiInterstitialsAdsProviders.this : null);
            }
        });

        mInterstitial.loadInterstitial();

        // True only means loading started; the result arrives later through onLocationLoaded or
        // onLocationFailed.
        return true;
    }

    public void show() {
        // Outside READY the call only logs; no delegate callback fires.
        if (mInterstitial.getState() == IMInterstitial.State.READY) {
            Log.v(TAG, "interstitial showInterstitial");
            mInterstitial.show();
        } else  {
            Log.e(TAG, "interstitial showInterstitial ad not ready state: " +  mInterstitial.getState());
        }
    }

    public void stopAds() {
        mInterstitial.setIMInterstitialListener(null);
    }
}
