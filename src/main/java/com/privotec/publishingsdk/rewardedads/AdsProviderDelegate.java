/*
 * Keeps a ready flag per registered provider, the connection state and which provider is playing,
 * all guarded by this object's lock. Readiness updates go through reportReadiness. It computes the
 * combined state under the lock and calls the RewardedAdsDelegate outside it, and only when the
 * value differs from the last one reported.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the events of every rewarded ads provider and passes them on to the RewardedAdsDelegate.
 * An ad is ready while there is a connection and at least one provider has an ad ready; the delegate
 * hears of each change of that state. The banner hidden for a video is shown again when the video closes.
 */
public class AdsProviderDelegate {
    private static final String TAG = AdsProviderDelegate.class.getSimpleName();

    private final RewardedAdsDelegate mDelegate;
    /**
     * Maps each provider name to its last reported readiness; registration adds a provider as not
     * ready.
     */
    private final Map<String, Boolean> mProvidersReady = new HashMap<>();
    private String mPlayingProvider;
    private boolean mConnectivity;
    private boolean mBannerWasShown;
    /**
     * Null means nothing has been reported yet, so the next reportReadiness always calls the
     * delegate.
     */
    private Boolean mReportedReady;

    public AdsProviderDelegate(RewardedAdsDelegate delegate, boolean connectivity) {
        mDelegate = delegate;
        mConnectivity = connectivity;
    }

    public synchronized void registerProvider(String provider) {
        // A provider that is already known keeps its current state.
        if (!mProvidersReady.containsKey(provider)) {
            mProvidersReady.put(provider, false);
        }
    }

    public void updateConnectivityStatus(boolean connectivity) {
        synchronized (this) {
            mConnectivity = connectivity;
        }
        reportReadiness();
    }

    public synchronized void updateBannersWasShownStatus(boolean bannerWasShown) {
        mBannerWasShown = bannerWasShown;
    }

    public synchronized boolean isAdPlaying() {
        return mPlayingProvider != null;
    }

    public void adIsReady(String provider) {
        setProviderReady(provider, true);
    }

    public void adIsNotReady(String provider) {
        setProviderReady(provider, false);
    }

    public void adWillShow(String provider) {
        Log.d(TAG, provider + " will show");
        synchronized (this) {
            mPlayingProvider = provider;
        }
        mDelegate.adWillShow();
    }

    public void adDidClose(String provider) {
        Log.d(TAG, provider + " did close");
        boolean showBanner;
        synchronized (this) {
            mPlayingProvider = null;
            // The banner flag is read and cleared together, so the banner is shown at most once
            // for each time the flag is set.
            showBanner = mBannerWasShown;
            mBannerWasShown = false;
            // report the readiness again after the video
            mReportedReady = null;
        }
        mDelegate.adDidClose();
        reportReadiness();

        // The banner is shown only after the delegate has heard of the close and the readiness.
        Banners banners = ServiceManager.instance() != null ? ServiceManager.instance().getBanners() : null;
        if (showBanner && banners != null) {
            banners.show();
        }
    }

    public void adShouldReward(String provider) {
        Log.d(TAG, provider + " should reward");
        mDelegate.adShouldReward();
    }

    public void adShouldNotReward(String provider) {
        Log.d(TAG, provider + " should not reward");
        mDelegate.adShouldNotReward();
    }

    private void setProviderReady(String provider, boolean ready) {
        synchronized (this) {
            mProvidersReady.put(provider, ready);
        }
        reportReadiness();
    }

    private void reportReadiness() {
        boolean ready;
        synchronized (this) {
            ready = mConnectivity && mProvidersReady.containsValue(true);
            // With provider A ready and B not, B turning ready keeps the result true, so no call
            // is made. Losing the connection makes it false, and adIsNotReady is called.
            if (mReportedReady != null && mReportedReady == ready) {
                return;
            }
            mReportedReady = ready;
        }
        if (ready) {
            mDelegate.adIsReady();
        } else {
            mDelegate.adIsNotReady();
        }
    }
}
