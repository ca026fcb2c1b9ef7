/*
 * Adapts Millennial Media interstitials to the InterstitialsAdsProviders interface. The
 * constructor initializes the Millennial SDK on the UI thread when needed and blocks until that
 * attempt ends. cacheAd creates an InterstitialAd for the key, starts loading and registers a
 * listener that turns load, show, click, close and expiry events into LocationInternalDelegate
 * calls. show displays the ad when it is ready and otherwise reports a show failure, and stopAds
 * detaches the listener. Both use the ad created by cacheAd, so cacheAd comes first.
 */
package com.privotec.publishingsdk.adsproviders.millennial;

import android.app.Activity;
import android.util.Log;

import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class MillennialInterstitialsAdsProviders implements InterstitialsAdsProviders {
    private static final String TAG = MillennialInterstitialsAdsProviders.class.getSimpleName();
    private Activity mActivity;
    private String mAdKey;
    /**
     * Set when the shown ad is clicked and cleared each time an ad is shown; onClosed reads it to
     * choose what to report.
     */
    private boolean mAdWasClicked;
    private boolean mInitDone;
    InterstitialAd mInterstitial;

    LocationInternalDelegate mDelegate;

    private MillennialInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate) {
        Log.v(TAG, "interstitial create MillennialInterstitialsAdsProviders: " + adKey);
        mDelegate = delegate;
        mActivity = activity;
        mAdKey = adKey;

        if (!MMSDK.isInitialized()) {
            // Initialize the SDK on the UI thread and wait here until it is done.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        MMSDK.initialize(mActivity);
                    } catch (Exception e) {
                        Log.e(TAG, "MMException " + e.getLocalizedMessage());

                    }
                    // The flag is set even when initialization threw an Exception, so such a
                    // failure still releases the waiting constructor; notify runs under the same
                    // lock it waits on.
                    synchronized (MillennialInterstitialsAdsProviders.this) {
                        MillennialInterstitialsAdsProviders.this.mInitDone = true;
                        MillennialInterstitialsAdsProviders.this.notify();
                    }
                }
            });
            synchronized (this) {
                try {
                    // The loop re-checks the flag after each wake-up, so a spurious one does not
                    // end the wait; wait releases the lock for the runnable.
                    while (!mInitDone) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void show() {
        Log.v(TAG, "interstitial show");
        // A not-ready ad and a show that throws both end in onShowFailed, so either failure path
        // is reported to the delegate.
        if (mInterstitial.isReady()) {
            try {
                mInterstitial.show(mActivity);
            } catch (MMException e) {
                Log.e(TAG, "MMException " + e.getLocalizedMessage());
                e.printStackTrace();
                onShowFailed();
            }
        } else {
            Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
            onShowFailed();
        }
    }

    /**
     * Posts the callback to the UI thread and skips it when there is no activity or no delegate to
     * report to.
     */
    private void onShowFailed() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.v(TAG, "interstitial onShowFailed");
                    if (mDelegate != null) {
                        mDelegate.onShowFailed(null, MillennialInterstitialsAdsProviders.this);
                    }
                }
            });
        }
    }

    @Override
    public void stopAds() {
        Log.v(TAG, "interstitial stopAds");
        mInterstitial.setListener(null);
    }

    @Override
    public boolean cacheAd() {
        boolean success;
        Log.v(TAG, "interstitial fetch");

        try {
            // An MMException from any step in this block makes cacheAd return false; no delegate
            // callback is made for it.
            mInterstitial = InterstitialAd.createInstance(mAdKey);
            mInterstitial.load(mActivity, null);
            mInterstitial.setListener(new InterstitialAd.InterstitialListener() {
                @Override
                public void onLoaded(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial complete");
                    mDelegate.onLocationLoaded(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    Log.v(TAG, "interstitial onLoadFailed: " + interstitialErrorStatus.getErrorCode());
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onShown(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onShown");
                    mAdWasClicked = false;
                    mDelegate.onShown(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    Log.v(TAG, "interstitial onShowFailed " + interstitialErrorStatus.getErrorCode());
                    // The SDK's own show failure goes to the delegate directly, without the
                    // UI-thread post that the local onShowFailed uses.
                    mDelegate.onShowFailed(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onClosed(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onClosed mAdWasClicked: " + mAdWasClicked);

                    // The delegate gets this provider only if the ad was clicked during this
                    // showing: shown, clicked, closed passes this; shown then closed passes null.
                    mDelegate.onClosed(null, mAdWasClicked ? MillennialInterstitialsAdsProviders.this : null);
                }

                @Override
                public void onClicked(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onClicked");
                    mAdWasClicked = true;
                    mDelegate.onClicked(null, MillennialInterstitialsAdsProviders.this);
                }

                @Override
                public void onAdLeftApplication(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onAdLeftApplication");
                }

                @Override
                public void onExpired(InterstitialAd interstitialAd) {
                    Log.v(TAG, "interstitial onExpired");
                    // An expired ad is reported to the delegate the same way as a load failure,
                    // with the core base error.
                    mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, MillennialInterstitialsAdsProviders.this);
                }
            });
            // True only means loading started; the result arrives later through onLocationLoaded,
            // or through onLocationFailed on a failed load or expiry.
            success =  true;
        } catch (MMException e) {
            Log.e(TAG, "MMException " + e.getLocalizedMessage());
            success = false;
        }

        return success;
    }

    @Override
    public String getName() {
        return "Millennial";
    }

}
