/*
 * Receives Flurry interstitial events and forwards them to the shared AdsProviderDelegate under
 * the provider name FlurryAds. Construction registers that name with the delegate. Fetch, display,
 * close and video completion map to ready, will-show, close-plus-not-ready and reward calls. A
 * closed ad makes the bridge build and fetch a new interstitial, while a failed fetch is retried
 * on the same interstitial after a delay.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FlurryAdsDelegate extends ProvidersDelegate implements FlurryAdInterstitialListener {

    private final static String TAG = FlurryAdsDelegate.class.getSimpleName();
    private FlurryAdsBridge mBridge;

    public FlurryAdsDelegate(AdsProviderDelegate delegate, FlurryAdsBridge bridge) {
        assert (delegate != null);

        mDelegate = delegate;
        mEnabled = true;
        mDelegate.registerProvider("FlurryAds");
        mBridge = bridge;
    }

    @Override
    public void onFetched(FlurryAdInterstitial arg0) {
        mDelegate.adIsReady("FlurryAds");
        Log.d(TAG, "Ad is ready.");
    }

    @Override
    public void onAppExit(FlurryAdInterstitial arg0) {
    }

    @Override
    public void onClicked(FlurryAdInterstitial arg0) {
    }

    @Override
    public void onClose(FlurryAdInterstitial arg0) {

        mDelegate.adDidClose("FlurryAds");

        Log.d(TAG, "ad did close.");

        // Reported after the close, so the ad counts as unavailable until the fetch started by
        // requestNewAd arrives at onFetched.
        mDelegate.adIsNotReady("FlurryAds");

        // request new ad
        mBridge.requestNewAd();
    }

    @Override
    public void onDisplay(FlurryAdInterstitial arg0) {
        mDelegate.adWillShow("FlurryAds");
        Log.d(TAG, "ad will show.");
    }

    @Override
    public void onError(FlurryAdInterstitial currentFlurryAdInterstitial, FlurryAdErrorType errorType, int errorCode) {

        // Only fetch failures are handled, and other error types change no state.
        if (errorType == FlurryAdErrorType.FETCH) {
            mDelegate.adIsNotReady("FlurryAds");

            Log.d(TAG, "Ad is not ready. Will try to fetch ad in again in (about) 30 seconds.");

            // A one-thread scheduler runs a single retry 30 seconds later. Calling shutdown right
            // after scheduling still lets that delayed task run under the executor's default
            // policy, and the thread is freed afterwards.
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    currentFlurryAdInterstitial.fetchAd();
                }
            }, 30, TimeUnit.SECONDS);
            scheduledExecutorService.shutdown();

        }
    }

    @Override
    public void onRendered(FlurryAdInterstitial arg0) {
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial arg0) {
        mDelegate.adShouldReward("FlurryAds");
        Log.d(TAG, "Ad should reward.");
    }
}
