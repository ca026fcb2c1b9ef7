/*
 * Adapts the Unity Ads SDK to the provider bridge interface. init reads the game and zone keys,
 * starts the SDK with a UnityAdsDelegate as listener and begins a repeating poll that reports
 * readiness to that delegate; update restarts or stops the poll. An ad counts as ready only when
 * both canShow and canShowAds are true, and showing selects the configured zone first.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.unity3d.ads.android.UnityAds;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class UnityAdsBridge extends AdsProviderBridgeImpl {

    private static final String TAG = UnityAdsBridge.class.getSimpleName();

    private Activity mActivity;
    private UnityAdsDelegate mUnityAdsDelegate;
    private String mZoneId;
    private Timer mTimer;

    public UnityAdsBridge() {
        mActivity = null;
        mUnityAdsDelegate = null;
        mZoneId = "";
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        // Set before the keys are checked, so the bridge counts as enabled even when init stops
        // for missing keys.
        mEnabled = true;

        String gameId = keys.getString("unityAdsGameId");
        mZoneId = keys.getString("unityAdsZoneId");
        if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(mZoneId)) {
            mUnityAdsDelegate = new UnityAdsDelegate(delegate);

            mActivity = activity;
            // mProviderDelegate is assigned only here, and scheduleTimer reads it, so it must be
            // set before the timer starts.
            mProviderDelegate = mUnityAdsDelegate;
            try {
                UnityAds.init(mActivity, gameId, mUnityAdsDelegate);
                UnityAds.changeActivity(mActivity);
                scheduleTimer();
                Log.d(TAG, "Initialized with gameId=" + gameId + " zoneID=" + mZoneId);
            } catch (Exception e) {
                Log.e(UnityAdsBridge.class.getSimpleName(), "Unity Ads failed with Exception: " + e.getLocalizedMessage());
            }
        } else
            Log.d(TAG, "Initialization failed for missing keys: unityAdsGameId | unityAdsZoneId");
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        if (mEnabled) {
            if (UnityAds.canShow() && UnityAds.canShowAds())
                retval = true;
            else
                retval = false;
        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        boolean shown = false;
        if (isAdReady()) {
            Log.d(TAG, "showAd for zone=" + mZoneId);
            // The zone is set before show so the ad plays in the configured zone.
            UnityAds.setZone(mZoneId);
            UnityAds.show();
            shown = true;
        }
        return shown;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Log.d(TAG, "onResume");
        // Points the SDK back at the activity stored in init when the app resumes.
        UnityAds.changeActivity(mActivity);
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    @Override
    public String getName() {
        return "UnityAds";
    }

    @Override
    public boolean internalIsAdReady() {
        // Same test as isAdReady but without the mEnabled check.
        return (UnityAds.canShow() && UnityAds.canShowAds());
    }

    @Override
    public void update(boolean validKey, String provider) {
        super.update(validKey, provider);
        // Re-evaluated after super.update so the poll follows the delegate's enabled flag.
        scheduleTimer();
    }

    private void scheduleTimer() {
        // When enabled, any running timer is cancelled first so only one poll exists; when
        // disabled, the poll is stopped.
        if(mProviderDelegate.mEnabled){
            if(mTimer != null){
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (UnityAds.canShow() && UnityAds.canShowAds()) {
                        mUnityAdsDelegate.onFetchCompleted();
                    } else {
                        mUnityAdsDelegate.onFetchFailed();
                    }
                }
            };
            // The first run is immediate (the current Date), then one every 5000 ms on the Timer's
            // background thread, each reporting ready or not ready again.
            mTimer.schedule(task, new Date(), 5000);
        } else if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
}
