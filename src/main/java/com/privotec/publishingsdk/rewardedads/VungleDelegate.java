/*
 * Relays Vungle SDK event callbacks to a shared AdsProviderDelegate, tagging each with the
 * provider name "Vungle". The delegate learns readiness, show start, close and reward outcome this
 * way. The mDelegate and mEnabled fields come from ProvidersDelegate.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.vungle.publisher.EventListener;

public class VungleDelegate extends ProvidersDelegate implements EventListener {

    private static final String TAG = VungleDelegate.class.getSimpleName();


    /**
     * The assert only checks for null when assertions are enabled; the provider is registered on
     * construction.
     */
    public VungleDelegate(AdsProviderDelegate delegate){
        assert(delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        mDelegate.registerProvider("Vungle");
    }

    @Override
    public void onAdEnd(boolean completed) {
        mDelegate.adDidClose("Vungle");
        Log.d(TAG,"Ad closed.");
    }

    @Override
    public void onAdPlayableChanged(boolean playable) {
        // Only readiness changes honor mEnabled; the other events are forwarded regardless.
        if (mEnabled) {
            if (playable) {
                mDelegate.adIsReady("Vungle");
                Log.d(TAG, "Ad is ready.");
            } else {
                mDelegate.adIsNotReady("Vungle");
                Log.d(TAG, "Ad is not ready.");
            }
        }
    }

    @Override
    public void onAdStart() {
        mDelegate.adWillShow("Vungle");
        Log.d(TAG,"Ad will show.");
    }

    @Override
    public void onAdUnavailable(String reason) {
        // The reason is ignored; any unavailability counts as not ready.
        mDelegate.adIsNotReady("Vungle");
        Log.d(TAG, "Ad is not ready.");
    }

    @Override
    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        Log.d(TAG,"onVideoView isCompletedView - " + (isCompletedView ? "yes" : "no")
                + " watchedMillis - " + watchedMillis + " videoDurationMillis - " + videoDurationMillis) ;
        // Reward depends only on the completed flag, so watching 29000 of 30000 ms without
        // completion yields no reward.
        if (isCompletedView)
            mDelegate.adShouldReward("Vungle");
        else
            mDelegate.adShouldNotReward("Vungle");
        Log.d(TAG,"Ad should " + ((isCompletedView)?"":"not ") + "reward");

    }
}
