/*
 * Wraps a Flurry interstitial as a rewarded-ad provider. init stores the keys, activity and
 * delegate, then requestNewAd builds an interstitial for the configured space, attaches a
 * FlurryAdsDelegate as its listener and starts a fetch. Readiness checks and showAd query that
 * interstitial, and onResume refetches one that is not loaded. The listener calls requestNewAd
 * again after each close, so every shown ad is replaced by a new interstitial.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.ads.FlurryAdInterstitial;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public class FlurryAdsBridge extends AdsProviderBridgeImpl {

    private final static String TAG = FlurryAdsBridge.class.getSimpleName();
    private Activity mActivity;
    private AdsProviderDelegate mDelegate;
    private FlurryAdInterstitial mFlurryAdInterstitial;
    private ConfigurationFetcherHelper mKeys;


    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        // The flag is set before requestNewAd so that a failure there can clear it again.
        mEnabled = true;
        mKeys = keys;
        mActivity = activity;
        mDelegate = delegate;

        requestNewAd();
    }

    /**
     * Each call discards the previous interstitial and listener, so init must have set mKeys,
     * mActivity and mDelegate first. Any exception leaves the bridge disabled, and isAdReady then
     * reports false.
     */
    public void requestNewAd() {
        try {

            final String flurryVideoSpace = mKeys.getString("flurryVideoSpace");

            mFlurryAdInterstitial = new FlurryAdInterstitial(mActivity, flurryVideoSpace);

            final FlurryAdsDelegate flurryAdsDelegate = new FlurryAdsDelegate(mDelegate, this);
            mProviderDelegate = flurryAdsDelegate;

            mFlurryAdInterstitial.setListener(flurryAdsDelegate);

            mFlurryAdInterstitial.fetchAd();

        } catch (final Exception e) {

            Log.e(TAG, "FlurryAdsBridge failed initialization, Exception:  " + e.getMessage());

            mEnabled = false;
        }
    }

    @Override
    public boolean isAdReady() {

        boolean retval = false;

        // Without the enabled flag or a built interstitial the answer is false and Flurry is not
        // asked.
        if (mEnabled && mFlurryAdInterstitial != null) {
            retval = mFlurryAdInterstitial.isReady();
        }

        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));

        return retval;
    }

    @Override
    public boolean showAd() {

        boolean shown = false;

        if (isAdReady()) {

            Log.d(TAG, "showAd.");

            mFlurryAdInterstitial.displayAd();
            shown = true;
        }

        return shown;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {

        // The fetch happens only when nothing is loaded, so resuming keeps an ad that is already
        // ready.
        if (mFlurryAdInterstitial != null && !mFlurryAdInterstitial.isReady()) {

            mFlurryAdInterstitial.fetchAd();
        }

    }

    @Override
    public void onPaused() {
        // do nothing
    }

    @Override
    public String getName() {

        return "FlurryAds";
    }

    @Override
    public boolean internalIsAdReady() {

        // Unlike isAdReady, this check ignores the enabled flag and does not log.
        boolean ret = mFlurryAdInterstitial != null && mFlurryAdInterstitial.isReady();
        return ret;
    }
}
