/*
 * Adapts Millennial Media interstitials to the AdMob custom-event interstitial interface.
 * requestInterstitialAd runs the same blocking MMSDK initialization handshake as the banner
 * adaptor, then creates an InterstitialAd for the placement in the server parameter, starts
 * loading it and installs a listener that relays its events to AdMob. The listener is kept in
 * mListener so showInterstitial can route show failures through its onClosed path via
 * onShowFailed. onDestroy drops the interstitial reference.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

public class MillenialInterstitialAdaptor implements CustomEventInterstitial {
    private static final String TAG = MillenialInterstitialAdaptor.class.getSimpleName();
    private Activity mActivity;
    private InterstitialAd mInterstitial;
    /**
     * Kept as a field so onShowFailed can invoke its onClosed; it is set only after createInstance
     * succeeds.
     */
    private InterstitialAd.InterstitialListener mListener;
    /**
     * Handshake flag between the UI-thread initializer and the waiting request thread, guarded by
     * this object's lock.
     */
    private boolean mInitDone;

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest request, Bundle customEventExtras) {
        this.mActivity = (Activity) context;
        // Skipped entirely when the SDK is already initialized.
        if (!MMSDK.isInitialized()) {
            // initialize the SDK on the UI thread and block until it is done
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exceptions are logged and the flag is still set below, so the waiting
                        // thread is always released.
                        MMSDK.initialize(MillenialInterstitialAdaptor.this.mActivity);
                    } catch (Exception exception) {
                        Log.e(MillenialInterstitialAdaptor.TAG, "MMException " + exception.getLocalizedMessage());
                    }
                    synchronized (MillenialInterstitialAdaptor.this) {
                        MillenialInterstitialAdaptor.this.mInitDone = true;
                        MillenialInterstitialAdaptor.this.notify();
                    }
                }
            });
            // The loop tolerates a notify sent before the wait starts and spurious wakeups; on the
            // UI thread the initializer has already run, so no wait happens.
            synchronized (this) {
                try {
                    while (!mInitDone) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
        String site = serverParameter;
        Log.d(TAG, "requestInterstitialAd site: " + site);
        try {
            // If createInstance throws, the catch reports code 0 and mInterstitial keeps its
            // previous value.
            this.mInterstitial = InterstitialAd.createInstance(site);
            // Loading starts here with null as the second argument; its outcome reaches AdMob
            // through the listener attached after it.
            this.mInterstitial.load(this.mActivity, null);
            this.mListener = new InterstitialAd.InterstitialListener() {
                @Override
                public void onLoaded(InterstitialAd interstitialAd) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial complete");
                    listener.onAdLoaded();
                }

                @Override
                public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onLoadFailed: " + interstitialErrorStatus.getErrorCode());
                    // The Millennial error code is forwarded to AdMob unchanged.
                    listener.onAdFailedToLoad(interstitialErrorStatus.getErrorCode());
                }

                @Override
                public void onShown(InterstitialAd interstitialAd) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onShown");
                    listener.onAdOpened();
                }

                @Override
                public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onShowFailed " + interstitialErrorStatus.getErrorCode());
                    // A failure to show is reported to AdMob as a close.
                    listener.onAdClosed();
                }

                @Override
                public void onClosed(InterstitialAd interstitialAd) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onClosed");
                    listener.onAdClosed();
                }

                @Override
                public void onClicked(InterstitialAd interstitialAd) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onClicked");
                    listener.onAdClicked();
                    // A click is reported both as a click and as leaving the application.
                    listener.onAdLeftApplication();
                }

                @Override
                public void onAdLeftApplication(InterstitialAd interstitialAd) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onAdLeftApplication");
                }

                @Override
                public void onExpired(InterstitialAd interstitialAd) {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onExpired");
                    // Expiry is reported to AdMob as a load failure with the fixed code 201.
                    listener.onAdFailedToLoad(201);
                }
            };
            this.mInterstitial.setListener(this.mListener);
        } catch (MMException exception) {
            exception.printStackTrace();
            listener.onAdFailedToLoad(0);
        }
    }

    @Override
    public void showInterstitial() {
        Log.d(TAG, "showInterstitial");
        Log.v(TAG, "interstitial show");
        // Requires an earlier request to have created mInterstitial; readiness decides between
        // showing and the close path.
        if (this.mInterstitial.isReady()) {
            try {
                this.mInterstitial.show(this.mActivity);
                // On success AdMob learns of the opening through onShown.
                return;
            } catch (MMException e) {
                Log.e(TAG, "MMException " + e.getLocalizedMessage());
                e.printStackTrace();
                onShowFailed();
                return;
            }
        }
        Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
        // Both a not-ready ad and a thrown show end in onShowFailed, so AdMob receives onAdClosed
        // rather than nothing.
        onShowFailed();
    }

    /**
     * Posts to the UI thread and calls the stored listener's onClosed, which forwards onAdClosed
     * to AdMob; does nothing when mActivity is null.
     */
    private void onShowFailed() {
        if (this.mActivity != null) {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(MillenialInterstitialAdaptor.TAG, "interstitial onShowFailed");
                    MillenialInterstitialAdaptor.this.mListener.onClosed(MillenialInterstitialAdaptor.this.mInterstitial);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        // Only the interstitial is cleared; mActivity and mListener keep their references.
        this.mInterstitial = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
