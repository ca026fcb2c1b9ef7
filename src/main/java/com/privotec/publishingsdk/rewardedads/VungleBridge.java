/*
 * Adapts the Vungle SDK singleton to the provider bridge interface. init starts the SDK with the
 * vungleApplicationId key and installs a VungleDelegate as both the bridge's provider delegate and
 * the SDK event listener. Readiness is the SDK's isAdPlayable, and pause and resume are forwarded
 * to the SDK.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.vungle.publisher.VunglePub;

public class VungleBridge extends AdsProviderBridgeImpl {

    private static final String TAG = VungleBridge.class.getSimpleName();

    /**
     * Obtained when the bridge is constructed, before init runs.
     */
    final VunglePub vunglePub = VunglePub.getInstance();

    private VungleDelegate vungleDelegate;

    public VungleBridge() {
        vungleDelegate = null;
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        // Set without checking the key; RewardedAdsServiceImpl creates this bridge only when
        // vungleApplicationId is non-empty.
        mEnabled = true;
        String vungleId = keys.getString("vungleApplicationId");
        vunglePub.init(activity, vungleId);

        vungleDelegate = new VungleDelegate(delegate);
        mProviderDelegate = vungleDelegate;
        vunglePub.setEventListeners(vungleDelegate);
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        // A disabled bridge reports not ready without querying the SDK; internalIsAdReady skips
        // this check.
        if (mEnabled)
            retval =  vunglePub.isAdPlayable();
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        boolean shown = false;
        if (isAdReady()) {
            Log.d(TAG, "showAd.");
            vunglePub.playAd();
            shown = true;
        }
        return shown;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        vunglePub.onResume();
    }

    @Override
    public void onPaused() {
        vunglePub.onPause();
    }

    @Override
    public String getName() {
        return "Vungle";
    }

    @Override
    public boolean internalIsAdReady() { return vunglePub.isAdPlayable(); }
}
