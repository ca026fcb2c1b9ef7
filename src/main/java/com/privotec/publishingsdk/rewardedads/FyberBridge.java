/*
 * Connects the Fyber rewarded-video SDK to the ads-provider bridge. init starts the Fyber session
 * from configuration keys, builds a FyberDelegate to receive request callbacks, and schedules the
 * first ad request. requestAd moves the fetch onto the UI thread and guards against overlapping
 * requests. showAd launches the intent held by the delegate. When no client security token is
 * configured, extra network keys are copied into static fields, and the static returnConfigs
 * methods hand these out as key/value maps.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FyberBridge extends AdsProviderBridgeImpl {

    private Activity mActivity;
    private Fyber.Settings mFyberService;
    /**
     * Guards requestAd against stacking requests: set under the object lock and cleared on the UI
     * thread after the requester call returns.
     */
    private Boolean mRequestInProgress;
    private static final int DEFAULT_REQUEST_CODE = 1000;
    private AdsProviderDelegate mAdsProviderDelegate;
    private FyberDelegate mFyberDelegate;
    /**
     * Passed both to startActivityForResult and to the delegate. It is 1000 unless the requestCode
     * key overrides it.
     */
    private int mRequestCode;

    /**
     * These fields are static, so values written by one init are visible to every instance and to
     * the static returnConfigs methods. They stay null until updateLocalFyberConfig has run.
     */
    private static String mAdColonyAppId;
    private static String mAdColonyZoneId;
    private static String mUnityAdsGameId;
    private static String mUnityAdsZoneId;
    private static String mVungleApplicationId;
    private static String mFlurryAPIKey;
    private static String mFlurryVideoSpace;
    private static String mInMobiRewardedVideoPropertyId;
    private static String mDraraTixPropertyId;
    private static String mDraraTixDistributorId;

    /**
     * Each returnConfigs method returns an empty map unless every value it needs is non-null, so a
     * partial set is never returned; for example, an app id with a null zone id yields {}.
     */
    public static Map<String, Object> returnConfigsAdColony() {
        Map<String, Object> retval = new HashMap<>(2);

        if ( (mAdColonyAppId != null) && (mAdColonyZoneId != null) ) {
            retval.put("app.id", mAdColonyAppId);
            retval.put("zone.ids.rewarded.video", mAdColonyZoneId);
        }

        return retval;
    }

    public static Map<String, Object> returnConfigsUnityAds() {
        Map<String, Object> retval = new HashMap<>(2);

        if ( (mUnityAdsZoneId != null) && (mUnityAdsGameId != null) ) {
            retval.put("game.id.key", mUnityAdsGameId);
            retval.put("zone.id.rewarded.video", mUnityAdsZoneId);
        }

        return retval;
    }

    public static Map<String, Object> returnConfigsVungle() {
        Map<String, Object> retval = new HashMap<>(1);

        if ( mVungleApplicationId != null ) {
            retval.put("app.id", mVungleApplicationId);
        }

        return retval;
    }

    public static Map<String, Object> returnConfigsFlurry() {
        Map<String, Object> retval = new HashMap<>(2);

        if ( (mFlurryAPIKey != null) && (mFlurryVideoSpace != null) ) {
            retval.put("api.key", mFlurryAPIKey);
            retval.put("ad.name.space", mFlurryVideoSpace);
        }

        return retval;
    }

    public static Map<String, Object> returnConfigsInMobi() {
        Map<String, Object> retval = new HashMap<>(1);

        if ( mInMobiRewardedVideoPropertyId != null ) {
            retval.put("propertyId-rv", mInMobiRewardedVideoPropertyId);
        }

        return retval;
    }

    public static Map<String, Object> returnConfigsHyperMx() {
        Map<String, Object> retval = new HashMap<>(2);

        if ( (mDraraTixDistributorId != null) && (mDraraTixPropertyId != null) ) {
            retval.put("distributorId", mDraraTixDistributorId);
            retval.put("propertyId", mDraraTixPropertyId);
        }

        return retval;
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        mRequestInProgress = false;
        String appId = keys.getString("fyberAppId");
        String securityToken = keys.getString("fyberClientSecurityToken");

        mActivity = activity;

        FyberLogger.enableLogging(true);

        // The extra keys are loaded only when the token is null or empty. With a token set, the
        // static fields keep whatever they held before.
        if ( (securityToken == null) || (securityToken.isEmpty()) ) {
            updateLocalFyberConfig(keys);
        }

        // An empty token is turned into null before it reaches the Fyber builder.
        mFyberService = Fyber.with(appId, mActivity)
                .withSecurityToken((securityToken != null) && (!securityToken.isEmpty()) ? securityToken : null)
                .start();

        mRequestCode = DEFAULT_REQUEST_CODE;

        String requestCodeStr = keys.getString("requestCode");

        // Integer.parseInt throws NumberFormatException for a non-numeric value such as "abc", and
        // that exception propagates out of init.
        if ( (requestCodeStr != null) && (!requestCodeStr.isEmpty()) ) {
            mRequestCode = Integer.parseInt(requestCodeStr);
        }

        mAdsProviderDelegate = delegate;

        // The same delegate goes into the inherited mProviderDelegate field and into
        // mFyberDelegate, which readiness checks, showAd and requests use.
        mProviderDelegate = mFyberDelegate = new FyberDelegate(delegate, mRequestCode, this);

        // The first request waits 10000 ms on a Timer thread before moving to the UI thread.
        requestAd(10000);
    }

    private void updateLocalFyberConfig(ConfigurationFetcherHelper keys) {
        mAdColonyAppId = keys.getString("adColonyApplicationId");
        mAdColonyZoneId = keys.getString("adColonyZoneId");
        mUnityAdsGameId = keys.getString("unityAdsGameId");
        mUnityAdsZoneId = keys.getString("unityAdsZoneId");
        mVungleApplicationId = keys.getString("vungleApplicationId");
        // This key comes from the analytics service rather than from keys. If that service is
        // absent, mFlurryAPIKey keeps its earlier value.
        AnalyticsExt analyticsExt = ServiceManager.instance().getAnalyticsExt();

        if ( analyticsExt != null ) {
            mFlurryAPIKey = analyticsExt.getFlurryAPIKey();
        }

        mFlurryVideoSpace = keys.getString("flurryVideoSpace");
        mInMobiRewardedVideoPropertyId = keys.getString("inMobiRewardedVideoPropertyId");
        mDraraTixPropertyId = keys.getString("draraTixPropertyId");
        mDraraTixDistributorId = keys.getString("draraTixDistributorId");
    }

    @Override
    public boolean isAdReady() {

        return mFyberDelegate.isReady();
    }

    @Override
    public boolean showAd() {
        final Intent intent = mFyberDelegate.getAndResetIntent();
        boolean bRet = true;

        // A null intent from the delegate makes showAd return false without posting anything to
        // the UI thread.
        if (intent == null) {
            bRet = false;
        }
        else {
            // true is returned as soon as the launch is queued, so a later
            // ActivityNotFoundException is only printed and never reaches the caller.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("fyber, showAd");

                    // adWillShow fires before the launch is attempted, so it is reported even when
                    // no activity handles the intent.
                    mAdsProviderDelegate.adWillShow(FyberBridge.this.getName());

                    try {
                        mActivity.startActivityForResult(intent, mRequestCode);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return bRet;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        //nothing todo here
    }

    @Override
    public void onPaused() {
        //nothing todo here
    }

    @Override
    public String getName() {

        return "Fyber";
    }

    public void requestAd(int delay) {

        // A zero delay runs the request on the caller's thread. Any other delay creates a new
        // Timer whose thread runs it once.
        if (delay == 0) {
            requestAd();
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {

                    requestAd();
                }
            }, delay);
        }
    }

    private void requestAd() {

        // The unlocked test skips the lock when a request is already marked. The locked re-test
        // stops two threads that both passed it from each starting a request.
        if (!mRequestInProgress) {
            synchronized (this) {
                if (mRequestInProgress) {
                    return;
                }

                mRequestInProgress = true;
            }

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    System.out.println("fyber, request ad");

                    RewardedVideoRequester.create(mFyberDelegate).notifyUserOnCompletion(false).request(mActivity);

                    System.out.println("fyber, request ad done");

                    // The flag stays set from scheduling until this point, so any requestAd
                    // arriving in between is dropped rather than queued.
                    mRequestInProgress = false;
                }
            });
        }
    }

    @Override
    public boolean internalIsAdReady() {

        return isAdReady();
    }
}
