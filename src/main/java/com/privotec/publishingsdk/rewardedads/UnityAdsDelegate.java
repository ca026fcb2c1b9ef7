/*
 * Turns Unity Ads listener callbacks and readiness polls into calls on the shared
 * AdsProviderDelegate under the name UnityAds. The constructor registers that name first.
 * Readiness reports are dropped while mEnabled is false, but show, hide and reward events are
 * always forwarded.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

public class UnityAdsDelegate extends ProvidersDelegate implements IUnityAdsListener {

    private static final String TAG = UnityAdsDelegate.class.getSimpleName();

    public UnityAdsDelegate(AdsProviderDelegate delegate){
        assert(delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        mDelegate.registerProvider("UnityAds");
    }

    @Override
    public void onFetchCompleted() {
        if (mEnabled){
            mDelegate.adIsReady("UnityAds");
            Log.d(TAG, "Ad is ready");
        }
    }

    @Override
    public void onFetchFailed() {
        if (mEnabled){
            mDelegate.adIsNotReady("UnityAds");
            Log.d(TAG, "Ad is not ready");
        }
    }

    @Override
    public void onHide() {
        mDelegate.adDidClose("UnityAds");
        Log.d(TAG,"Ad did close");
    }

    @Override
    public void onShow() {
        mDelegate.adWillShow("UnityAds");
        Log.d(TAG,"Ad will show");
    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // A skipped video is reported as not rewarded; either way readiness is checked again so
        // the next ad's state is reported without waiting for the poll.
        if (skipped)
            mDelegate.adShouldNotReward("UnityAds");
        else
            mDelegate.adShouldReward("UnityAds");

        if (UnityAds.canShow() && UnityAds.canShowAds()) {
            onFetchCompleted();
        } else {
            onFetchFailed();
        }
        Log.d(TAG,"Ad should " + ((skipped)?"not ":"") + "reward");
        }

    @Override
    public void onVideoStarted() {}
}
