/*
 * Bridges rewarded-ad callbacks from the publishing SDK into native code. Each of the six
 * callbacks creates a fresh RewardedAdsDelegateWrapperJni and calls its method of the same name,
 * so no wrapper state carries from one callback to the next. Only adDidClose touches the activity,
 * reapplying its orientation before the native side is told the ad closed.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

public class AppRewardedAdsDelegate implements RewardedAdsDelegate {
    /**
     * Used only in adDidClose. A null activity passed to the constructor fails there with
     * NullPointerException rather than at construction.
     */
    private BaseActivity mainActivity;

    public AppRewardedAdsDelegate(BaseActivity activity) {
        mainActivity = activity;
    }

    @Override
    public void adIsReady() {
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adIsReady();

    }

    @Override
    public void adIsNotReady() {
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adIsNotReady();
    }

    @Override
    public void adWillShow() {
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adWillShow();
    }

    @Override
    public void adDidClose() {
        // Runs first, so the activity's setOrientation has returned before native close handling
        // begins.
        mainActivity.setOrientation();
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adDidClose();
    }

    @Override
    public void adShouldReward() {
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adShouldReward();
    }

    @Override
    public void adShouldNotReward() {
        RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
        rewardedAdsDelegateWrapperJni.adShouldNotReward();
    }
}
