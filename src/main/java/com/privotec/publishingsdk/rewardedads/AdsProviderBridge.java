/*
 * Contract for each rewarded ads provider: set up with the shared AdsProviderDelegate, keys and
 * activity, then check readiness, show ads, follow lifecycle events and report a name.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public interface AdsProviderBridge {
    void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity);

    boolean isAdReady();

    boolean showAd();

    void onResume(AppLifeCycleResumeState resumeState);

    void onPaused();

    String getName();
}
