/*
 * Adapts the StartApp SDK to the interstitial provider interface. The constructor initializes the
 * SDK from a semicolon-separated key and creates one ad object, cacheAd starts a load whose result
 * reaches the delegate as loaded or failed, and show displays the ad. The display listener
 * forwards shown, show-failed, clicked and closed events, sharing a click flag that decides what
 * onClosed receives.
 */
package com.privotec.publishingsdk.adsproviders.startapp;

import android.app.Activity;
import android.util.Log;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class StartAppInterstitialsAdsProviders implements InterstitialsAdsProviders{

    private final static String TAG = StartAppInterstitialsAdsProviders.class.getSimpleName();
    private Activity mActivity;
    private StartAppAd mStartAppAd;
    private LocationInternalDelegate mDelegate;
    /**
     * Set by adClicked, cleared by adDisplayed, and read later in adHidden's UI-thread runnable.
     */
    private boolean mAdWasClicked;

    private StartAppInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate) {
        Log.v(TAG,"interstitial create StartAppInterstitialsAdsProviders: "+ adKey);
        mDelegate = delegate;
        mActivity = activity;
        // The key needs at least two parts, or indexing throws; the second part is passed before
        // the first, so "a;b" passes "b" then "a".
        String[] ids = adKey.split(";");
        StartAppSDK.init(mActivity, ids[1], ids[0], false);
        mStartAppAd = new StartAppAd(activity);
    }

    @Override
    public void stopAds() {

    }

    @Override
    public String getName() {
        return "StartApp";
    }

    @Override
    public boolean cacheAd() {
        Log.v(TAG,"interstitial cacheAd");
        // Always true, because the load result arrives later through mAdEventListener, not through
        // this return value.
        boolean bResult = true;

        mStartAppAd.loadAd(mAdEventListener);

        return bResult;
    }

    private AdEventListener mAdEventListener = new AdEventListener() {
        @Override
        public void onReceiveAd(Ad ad) {
            Log.v(TAG,"interstitial complete ad: "+ ad);
            mDelegate.onLocationLoaded(null,StartAppInterstitialsAdsProviders.this);
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            Log.v(TAG,"interstitial failed");
            mDelegate.onLocationFailed(null,PublishingSDKErrors.PSDK_CORE_BASE_ERROR,StartAppInterstitialsAdsProviders.this);
        }
    };

    @Override
    public void show() {
        mStartAppAd.showAd(mAdDisplayListener);
    }

    AdDisplayListener mAdDisplayListener = new AdDisplayListener() {
        @Override
        public void adHidden(Ad ad) {
            Log.v(TAG, "interstitial adHidden");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG,"interstitial close mAdWasClicked: "+mAdWasClicked);
                    // Posted to the UI thread, it passes this provider only if a click happened
                    // since the last adDisplayed, otherwise null.
                    mDelegate.onClosed(null,mAdWasClicked?StartAppInterstitialsAdsProviders.this:null);
                }
            });
        }

        @Override
        public void adDisplayed(Ad ad) {
            Log.v(TAG, "interstitial adDisplayed");
            // Reset on each display so a click from an earlier showing does not carry over into
            // the next close.
            mAdWasClicked = false;
            mDelegate.onShown(null,StartAppInterstitialsAdsProviders.this);
        }

        @Override
        public void adNotDisplayed(Ad ad) {
            Log.v(TAG, "interstitial adNotDisplayed");
            mDelegate.onShowFailed(null,StartAppInterstitialsAdsProviders.this);
        }

        @Override
        public void adClicked(Ad ad) {
            Log.v(TAG, "interstitial adClicked");
            mAdWasClicked = true;
            mDelegate.onClicked(null,StartAppInterstitialsAdsProviders.this);
        }
    };


}
