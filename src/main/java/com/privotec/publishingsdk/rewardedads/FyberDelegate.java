/*
 * Tracks one Fyber rewarded-video offer for the shared AdsProviderDelegate under the name Fyber.
 * Fyber request callbacks store or clear the offer Intent and report ready or not ready, and they
 * ask FyberBridge to request again after each failure or expiry. The caller takes the Intent with
 * getAndResetIntent to launch the ad. The result comes back through the app life-cycle manager,
 * where the engagement status decides reward or no reward before a new request is made.
 */
package com.privotec.publishingsdk.rewardedads;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.ServiceManager;

public class FyberDelegate extends ProvidersDelegate implements RequestCallback {

    private static final String TAG = FyberDelegate.class.getSimpleName();
    private static final int RESULT_OK = -1;
    private Intent mIntent;
    private int mRequestCode;
    private FyberBridge mFyberBridge;

    public FyberDelegate(AdsProviderDelegate delegate, int requestCode, FyberBridge fyberBridge) {
        assert (delegate != null);

        mRequestCode = requestCode;
        mDelegate = delegate;
        mFyberBridge = fyberBridge;
        mEnabled = true;
        mDelegate.registerProvider("Fyber");

        // Results whose request code differs from mRequestCode are declined by returning false.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == mRequestCode) {
                    return FyberDelegate.this.onActivityResult(requestCode, resultCode, data);
                }

                return false;
            }
        });
    }

    /**
     * Handing out the Intent clears it, so isReady turns false and the expiry timer set in
     * onAdAvailable no longer matches.
     */
    public Intent getAndResetIntent() {
        Intent intent = mIntent;
        mIntent = null;
        return intent;
    }

    public boolean isReady() {

        return mIntent != null;
    }

    public boolean onActivityResult (int requestCode, int resultCode, Intent data) {

        // A null result counts as no reward, but the ad is still reported closed and the stored
        // offer is dropped.
        if (data == null) {
            Log.e(TAG, "Fyber, onActivityResult called with null data !");
            mDelegate.adShouldNotReward("Fyber");
            mDelegate.adDidClose("Fyber");
            mIntent = null;
            mFyberBridge.requestAd(0);
        } else {
            String engagementResult = data.getStringExtra("ENGAGEMENT_STATUS");

            // Only the exact status CLOSE_FINISHED earns a reward; a missing status or any other
            // value does not.
            if ( (engagementResult != null) && (engagementResult.compareTo("CLOSE_FINISHED") == 0) ) {
                mDelegate.adShouldReward("Fyber");
            } else {
                mDelegate.adShouldNotReward("Fyber");
            }

            mDelegate.adDidClose("Fyber");
            mDelegate.adIsNotReady("Fyber");
            mIntent = null;
            mFyberBridge.requestAd(0);
        }

        return true;
    }

    @Override
    public void onAdAvailable(final Intent intent) {
        Log.d(TAG, "Fyber, ad is ready");
        mIntent = intent;
        mDelegate.adIsReady("Fyber");

        // An offer not used within 300000 ms (five minutes) is dropped and requested again. The
        // identity check turns the timer into a no-op if the Intent was taken or replaced by a
        // newer offer first.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIntent != intent) {
                    return;
                }
                mIntent = null;
                mDelegate.adIsNotReady("Fyber");
                mFyberBridge.requestAd(0);
            }
        }, 300000);
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        Log.d(TAG, "Fyber, brand engage offers not available");
        mIntent = null;
        mDelegate.adIsNotReady("Fyber");

        // Passes 60000 here, rather than the 0 used after a close or expiry.
        mFyberBridge.requestAd(60000);
    }

    @Override
    public void onRequestError(RequestError requestError) {

        Log.d(TAG, "Fyber, failed to get add, error: " + requestError.toString());
        mIntent = null;
        mDelegate.adIsNotReady("Fyber");

        mFyberBridge.requestAd(60000);
    }
}
