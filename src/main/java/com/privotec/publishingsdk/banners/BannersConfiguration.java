package com.privotec.publishingsdk.banners;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Banner settings: the fetched "banners" configuration, falling back to the banners section of psdk.json.
 * Tells the delegate when the fetched settings change (and after the first fetch), and reloads them on a later new session.
 */
public class BannersConfiguration extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {
    private static final String TAG = BannersConfiguration.class.getSimpleName();
    private static final String CONFIG_TYPE_BANNERS = "banners";

    private ConfigurationFetcherHelper mConfigurationFetcher;
    private BannersConfigurationDelegate mDelegate;
    private Map<String, Object> mLastConfiguration;
    private boolean mNotified;

    public BannersConfiguration(Map<String, Object> configuration, PublishingSDKAppInfo appInfo, String store, String defaultLanguage, String orientation, BannersConfigurationDelegate delegate) {
        mDelegate = delegate;
        mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, CONFIG_TYPE_BANNERS, this);
    }

    public boolean getBool(String key, boolean defVal) {
        return mConfigurationFetcher.getBool(key, defVal);
    }

    public int getInt(String key, int defVal) {
        return mConfigurationFetcher.getInt(key, defVal);
    }

    public String getString(String key) {
        return mConfigurationFetcher.getString(key);
    }

    public JSONArray getJSONArray(String key) {
        return mConfigurationFetcher.getJSONArray(key);
    }

    // the fetcher asks for the settings in the new language and after a reconnection by itself;
    // they arrive through onConfigurationFetched
    public void setLanguage(String language) {
        Log.v(TAG, "banners configuration: language " + language);
    }

    public void onConnectivityStateChanged(boolean connected) {
        Log.v(TAG, "banners configuration: connected " + connected);
    }

    // compares the fetched banners settings with the last ones and tells the delegate when they changed
    private synchronized void reload(boolean updateReceived) {
        Map<String, Object> fetched = ServiceManager.instance().getConfigurationFetcher().getDictionary(CONFIG_TYPE_BANNERS);
        Map<String, Object> current = fetched == null ? null : new HashMap<>(fetched);
        boolean changed = current == null ? mLastConfiguration != null : !current.toString().equals(String.valueOf(mLastConfiguration));
        if (mNotified && !changed) {
            return;
        }
        mNotified = true;
        mLastConfiguration = current;
        Log.v(TAG, "banners configuration: updated, received: " + updateReceived);
        mDelegate.onConfigurationUpdate(updateReceived);
    }

    /****************************************************************
     * ConfigurationFetcherDelegate
     ***************************************************************/
    @Override
    public void onConfigurationFetched(boolean succeed) {
        reload(succeed);
    }

    /****************************************************************
     * AppLifeCycleDelegate
     ***************************************************************/
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // not before the first fetch: BannersImpl builds the waterfall and blocking views from the first update
        if (mNotified && (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP)) {
            reload(false);
        }
    }
}
