/*
 * Picks and drives rewarded-video ad providers for the host app. The constructor stores the
 * configuration keys and waits for the fetch result. When the fetch reports back while the network
 * is up, initAdsProviders builds an ordered waterfall of provider bridges on the UI thread, and
 * later fetches call update on bridges that already exist. isAdReady and showAd walk that
 * waterfall in order, and the bridge that showAd picked receives the app's pause and resume
 * events. A broadcast receiver tracks connectivity and mirrors it into the shared
 * AdsProviderDelegate, which also reports whether an ad is playing.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, RewardedAdsService {

    private static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();

    /**
     * Network state, read at construction and refreshed by the connectivity receiver; while it is
     * false isAdReady reports false and configuration results are ignored.
     */
    private boolean mConnectivity;
    private boolean mBannerIsShown;
    private Activity mActivity;
    private FyberBridge mFyberBridge;
    private FlurryAdsBridge mFlurryAdsBridge;
    private AdColonyBridge mAdColonyBridge;
    private UnityAdsBridge mUnityAdsBridge;
    private VungleBridge mVungleBridge;
    private ConfigurationFetcherHelper mConfigurationFetcherHelper;
    private AdsProviderDelegate mAdsProviderDelegate;
    /**
     * Bridges in the order they were added; showAd uses the first ready one, so list order is
     * priority. Stays null when construction stops on null keys.
     */
    private List<AdsProviderBridge> mAdsProvidersWaterfall;
    /**
     * Bridge chosen by the last showAd that found a ready ad; it receives onPaused calls and one
     * onResume, after which it is cleared.
     */
    private AdsProviderBridge mCurrentlyPlayingProvider;

    public RewardedAdsServiceImpl(RewardedAdsDelegate delegate,
                                  Map<String, Object> keys,
                                  final Activity activity,
                                  AppLifeCycleMgr appLifeCycleMgr) {

        mAdsProviderDelegate = null;
        mAdsProvidersWaterfall = null;
        mCurrentlyPlayingProvider = null;

        // With null keys nothing is registered and the waterfall and delegate stay null; the
        // public methods check for those nulls.
        if (keys == null) {
            Log.d(TAG, "Keys are empty. Intialization Failed!");
            return;
        }

        mConnectivity = Utils.isNetworkAvailable(activity);
        mActivity = activity;
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(keys, "rewardedAds", this);

        appLifeCycleMgr.register(this);

        initConnectivityManager(activity);

        // The delegate starts with the connectivity value read above; later changes reach it
        // through the receiver.
        mAdsProviderDelegate = new AdsProviderDelegate(delegate, mConnectivity);

        mAdsProvidersWaterfall = new ArrayList<>();

        mBannerIsShown = false;
    }

    private void initConnectivityManager(final Activity activity) {
        // Each connectivity broadcast re-reads network availability and passes it to the shared
        // delegate.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnectivity = Utils.isNetworkAvailable(activity);
                mAdsProviderDelegate.updateConnectivityStatus(mConnectivity);
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs on each configuration fetch. A bridge field that is still null means that provider was
     * never created, so a valid key creates it, appends it to the waterfall and initializes it. An
     * existing bridge instead gets update with the new key validity, even when false, and stays in
     * the waterfall.
     */
    private void initAdsProviders(AdsProviderDelegate delegate,
                                  ConfigurationFetcherHelper keys,
                                  Activity activity) {
        boolean bFyberKey = false;
        boolean bFlurryAdsKey = false;
        boolean bAdColonyKey = false;
        boolean bUnityAdsKey = false;
        boolean bVungleAdKey = false;

        Log.d(TAG, "Initializing ad providers");
        String fyberAppId = keys.getString("fyberAppId");
        // A non-empty fyberAppId skips the else branch, so on this pass no other provider is
        // created or updated, and a first pass leaves only this bridge in the waterfall.
        bFyberKey = !TextUtils.isEmpty(fyberAppId);
        if (bFyberKey) {
            if (mFyberBridge == null) {
                mFyberBridge = new FyberBridge();
                mAdsProvidersWaterfall.add(mFyberBridge);
                // The second argument is the bridge's 1-based position, e.g. 1 for the first
                // bridge added; the bridge is initialized only when testWaterfall returns false.
                if (!testWaterfall("Fyber", mAdsProvidersWaterfall.size())) {
                    mFyberBridge.init(delegate, keys, activity);
                }
            } else {
                mFyberBridge.update(bFyberKey, "Fyber");
            }

        } else {
            String flurryVideoSpace = keys.getString("flurryVideoSpace");

            final AnalyticsExt analyticsExt = ServiceManager.instance().getAnalyticsExt();

            // The flurryVideoSpace key also needs an analytics extension with an active Flurry
            // session; without one the key counts as invalid.
            bFlurryAdsKey = !TextUtils.isEmpty(flurryVideoSpace) && (analyticsExt != null) && analyticsExt.isFlurrySessionActive();

            if (mFlurryAdsBridge == null) {
                if (bFlurryAdsKey) {
                    mFlurryAdsBridge = new FlurryAdsBridge();
                    mAdsProvidersWaterfall.add(mFlurryAdsBridge);
                    if (!testWaterfall("FlurryAds", mAdsProvidersWaterfall.size())) {
                        mFlurryAdsBridge.init(delegate, keys, activity);
                    }
                }
            } else {
                mFlurryAdsBridge.update(bFlurryAdsKey, "FlurryAds");
            }

            String adColonyApplicationId = keys.getString("adColonyApplicationId");
            String adColonyZoneId = keys.getString("adColonyZoneId");
            bAdColonyKey = !TextUtils.isEmpty(adColonyApplicationId) && !TextUtils.isEmpty(adColonyZoneId);

            if (mAdColonyBridge == null) {
                if (bAdColonyKey) {
                    mAdColonyBridge = new AdColonyBridge();
                    mAdsProvidersWaterfall.add(mAdColonyBridge);
                    if (!testWaterfall("AdColony", mAdsProvidersWaterfall.size())) {
                        mAdColonyBridge.init(delegate, keys, activity);
                    }
                }
            } else {
                mAdColonyBridge.update(bAdColonyKey, "AdColony");
            }

            String unityAdsGameId = keys.getString("unityAdsGameId");
            String unityAdsZoneId = keys.getString("unityAdsZoneId");
            bUnityAdsKey = !TextUtils.isEmpty(unityAdsGameId) && !TextUtils.isEmpty(unityAdsZoneId);

            if (mUnityAdsBridge == null) {
                if (bUnityAdsKey) {
                    mUnityAdsBridge = new UnityAdsBridge();
                    mAdsProvidersWaterfall.add(mUnityAdsBridge);
                    if (!testWaterfall("UnityAds", mAdsProvidersWaterfall.size())) {
                        mUnityAdsBridge.init(delegate, keys, activity);
                    }
                }

            } else {
                mUnityAdsBridge.update(bUnityAdsKey, "UnityAds");
            }

            String vungleID = keys.getString("vungleApplicationId");
            bVungleAdKey = !TextUtils.isEmpty(vungleID);
            if (mVungleBridge == null){
                if (bVungleAdKey) {
                    mVungleBridge = new VungleBridge();
                    mAdsProvidersWaterfall.add(mVungleBridge);
                    if (!testWaterfall("Vungle", mAdsProvidersWaterfall.size())) {
                        mVungleBridge.init(delegate, keys, activity);
                    }
                }
            } else {
                mVungleBridge.update(bVungleAdKey, "Vungle");
            }
        }
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        if (mConnectivity && (mAdsProvidersWaterfall != null)) {
            for (AdsProviderBridge p : mAdsProvidersWaterfall) {
                // Uses |= rather than ||, so every bridge's isAdReady runs and logs even after one
                // returns true.
                retval |= p.isAdReady();
            }
        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        boolean rc = false;
        Log.d(TAG, "Trying to show ad");
        // Only the first bridge reporting ready is tried; the loop breaks after it whether or not
        // its showAd succeeded, so a failure does not move on to the next provider.
        if (mAdsProvidersWaterfall != null) {
            for (AdsProviderBridge p : mAdsProvidersWaterfall) {
                if (p.isAdReady()) {
                    // Recorded before showAd so lifecycle callbacks reach this bridge; it stays
                    // set even if showAd returns false.
                    mCurrentlyPlayingProvider = p;
                    rc = p.showAd();

                    if (rc) {
                        try {
                            JSONObject adShowEvent = new JSONObject();
                            adShowEvent.put("platform", "ANDROID");
                            adShowEvent.put("adProvider", mCurrentlyPlayingProvider.getName());
                            adShowEvent.put("adType", "REWARDED_VIDEO");
                            adShowEvent.put("adStatus", "show");
                            adShowEvent.put("incentivizedAd", true);
                            // Analytics is optional; the event is logged only when an instance
                            // exists.
                            if (ServiceManager.instance().getAnalytics() != null) {
                                ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", adShowEvent, false);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                        }
                    }


                    // Once the ad has started, a visible banner is hidden, and the delegate is
                    // told whether a banner had been shown.
                    if (rc && ServiceManager.instance() != null && ServiceManager.instance().getBanners() != null) {
                        mBannerIsShown = ServiceManager.instance().getBanners().isShown();
                        mAdsProviderDelegate.updateBannersWasShownStatus(mBannerIsShown);
                        if (mBannerIsShown)
                            ServiceManager.instance().getBanners().hide();
                    }
                    break;
                }
            }
        }
        return rc;
    }

    @Override
    public boolean isAdPlaying() {
        boolean retval = false;
        // Playing state comes from the shared delegate, not from the bridges; it is false when
        // construction stopped early.
        if (mAdsProviderDelegate != null)
            retval = mAdsProviderDelegate.isAdPlaying();
        return retval;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        Log.d(TAG, "onResume");
        // Resume is forwarded once to the bridge that showed the ad and then cleared, so later
        // resumes are not forwarded until showAd picks a bridge again.
        if (mCurrentlyPlayingProvider != null){
            mCurrentlyPlayingProvider.onResume(resumeState);
            mCurrentlyPlayingProvider = null;
        }

    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");

        // Pause is forwarded without clearing, so a pause and the following resume both reach the
        // same bridge.
        if (mCurrentlyPlayingProvider != null) {
            mCurrentlyPlayingProvider.onPaused();
        }
    }

    /**
     * Receives the provider name and its 1-based waterfall position; returning false lets
     * initAdsProviders initialize each newly created bridge.
     */
    public boolean testWaterfall(String provider, int alternative){
        return false;
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        // The succeed flag is not read. Providers are set up only if the network is available, and
        // initAdsProviders is posted to the stored activity's UI thread.
        if (mConnectivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initAdsProviders(mAdsProviderDelegate, mConfigurationFetcherHelper, mActivity);
                }
            });
        }
    }
}
