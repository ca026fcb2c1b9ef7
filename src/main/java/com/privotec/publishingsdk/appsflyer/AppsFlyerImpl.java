/*
 * Sends app-launch and purchase tracking to AppsFlyer and forwards install attribution data to the
 * analytics extension. The constructor registers for lifecycle callbacks, builds a configuration
 * fetcher from the given dev key and purchase flag, and registers a conversion listener. When
 * configuration arrives, onConfigurationFetched sets the key and sends launch tracking once per
 * session. onResume clears the reported flag on a new session or an app restart, so the next fetch
 * reports the launch again. reportPurchase sends only while the last fetch left purchase tracking
 * enabled.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AppsFlyerImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, AppsFlyer
{
    private static final String APPSFLYER = "appsFlyer";
    private static final String APPSFLYER_DEVKEY = "appsFlyerKey";
    private static final String ENABLE_PURCHASE_TRACKING = "enablePurchaseTracking";
    private static final String TAG = AppsFlyerImpl.class.getSimpleName();

    /**
     * Set when launch tracking is queued and cleared by onResume, so launch tracking is sent at
     * most once between those points.
     */
    private boolean mReported;
    private ConfigurationFetcherHelper mConfigurationFetcher;
    private PublishingSDKAppInfo mAppInfo;
    /**
     * Stays false until a configuration with a non-empty key arrives, so purchases reported before
     * that are dropped.
     */
    private boolean mEnablePurchaseTracking = false;

    public AppsFlyerImpl(final PublishingSDKAppInfo appInfo,
                         final String key,
                         boolean isPurchaseTrackingEnabled,
                         AppLifeCycleMgr appLifeCycleMgr)
    {
        // Registering first means onResume calls reach this object from construction on.
        appLifeCycleMgr.register(this);
        mAppInfo = appInfo;
        Map<String, Object> keys = new HashMap<>();
        // With a null key the map stays empty, so the fetcher is built without a key or a purchase
        // flag from the caller.
        if (key != null) {
            keys.put(APPSFLYER_DEVKEY, key);
            keys.put(ENABLE_PURCHASE_TRACKING, isPurchaseTrackingEnabled);
        }

        mConfigurationFetcher = new ConfigurationFetcherHelper(keys, APPSFLYER, this);
        mReported = false;

        //Attribution
        AppsFlyerLib.registerConversionListener(mAppInfo.getActivity(), new AppsFlyerConversionListener() {

                    @Override
                    public void onInstallConversionDataLoaded(final Map<String, String> map) {

                        // Null or empty conversion data is ignored.
                        if (map != null && !map.isEmpty())
                        {
                            // When the service manager does not exist yet, the report waits on a
                            // one-shot Timer thread for 2000 ms and then calls the analytics
                            // extension directly.
                            if (ServiceManager.instance() == null) {
                                // ServiceManager is not available yet, so report the attribution after a delay
                                new Timer().schedule( new TimerTask()
                                {

                                    @Override
                                    public void run()
                                    {
                                        ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(map);
                                    }
                                }, 2000); //milliseconds
                            }
                            else {
                                // When the manager exists but has no analytics extension, the
                                // attribution data is dropped.
                                if (ServiceManager.instance().getAnalyticsExt() != null) {
                                    ServiceManager.instance().getAnalyticsExt().reportAttributionEvent(map);
                                }
                            }
                        }
                    }

                    @Override
                    public void onInstallConversionFailure(String s) {

                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {

                    }

                    @Override
                    public void onAttributionFailure(String s) {

                    }
        });
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
        // Other resume states keep the flag, so a plain resume within a session does not send
        // launch tracking again.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            mReported = false;
        }
    }

    @Override
    public void onConfigurationFetched(boolean isSet)
    {
        final String appsFlyerKey = mConfigurationFetcher.getString(APPSFLYER_DEVKEY);
        // A null or empty key turns purchase tracking off and skips launch tracking.
        if (appsFlyerKey == null || appsFlyerKey.length() == 0)
        {
            mEnablePurchaseTracking = false;
            return;
        }

        if (!mReported)
        {
            mReported = true;
            // Tracking calls are posted to the activity's UI thread, while the flag is set at once
            // on the calling thread, so a second fetch before the runnable runs does not queue it
            // twice.
            mAppInfo.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AppsFlyerLib.setAppsFlyerKey(appsFlyerKey);
                    AppsFlyerLib.sendTracking(mAppInfo.getActivity());
                    Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                }
            });
        }

        // If the configuration has no purchase flag, tracking defaults to enabled.
        mEnablePurchaseTracking = mConfigurationFetcher.getBool(ENABLE_PURCHASE_TRACKING, true);
    }

    @Override
    public void reportPurchase(final String price, final String currency)
    {
        if (mEnablePurchaseTracking)
        {
            // A null or unparsable price leaves 0; for example "abc" gives 0 and only logs an
            // error, while "4.99" gives 4.99 and goes on to the currency check.
            float fPrice = 0f;
            if (price != null) {
                try
                {
                    fPrice = Float.parseFloat(price);
                } catch (NumberFormatException ex)
                {
                    Log.d(TAG, "PSDKAppsFlyer Exception: " + ex.getLocalizedMessage());
                }
            }

            // The parsed value is used only for this zero check.
            if (fPrice == 0)
            {
                ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.APPS_FLYER, "AppsFlyerImpl reportPurchase called with price zero", PublishingSDKAppLogger.Error);
            }
            else if (currency != null && !currency.isEmpty())
            {
                if (currency != null && !currency.isEmpty())
                {
                    mAppInfo.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AppsFlyerLib.setCurrencyCode(currency);
                            // The original price string is sent, not the parsed float.
                            AppsFlyerLib.sendTrackingWithEvent(mAppInfo.getActivity().getApplicationContext(), "purchase", price);
                            Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                        }
                    });
                } else
                {
                    ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.APPS_FLYER, "AppsFlyerImpl reportPurchase called without currency", PublishingSDKAppLogger.Error);
                }
            } else
            {
                // Reached when the currency is null or empty; nothing is sent.
                ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.APPS_FLYER, "AppsFlyerImpl reportPurchase called without currency", PublishingSDKAppLogger.Error);
            }
        }
    }
}
