/*
 * Abstract base for an interstitial ad provider whose constructor stores the app info,
 * connectivity flags, configuration helper, ad key and location delegate for subclasses, which
 * implement caching, showing and stopping ads.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public abstract class InterstitialsAdsService {
    protected final String mAdKey;
    protected final PublishingSDKAppInfo mAppInfo;
    protected Boolean mCached;
    /**
     * Holds the provider string given to the constructor, returned by getName.
     */
    protected final String TAG;
    protected final LocationInternalDelegate mDelegate;
    /**
     * Keeps the caller's array reference without copying, so later changes to its elements show
     * here.
     */
    protected boolean[] mConnectivity;
    protected final ConfigurationFetcherHelper mConfigurationFetcher;

    public InterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationHelper, String adKey, String provider, LocationInternalDelegate delegate){
        TAG = provider;
        mAdKey = adKey;
        mAppInfo = appInfo;
        mDelegate = delegate;
        mConnectivity = connectivity;
        mConfigurationFetcher = configurationHelper;
        // Starts false, before any ad has been cached.
        mCached = false;
    }

    public String getName() {
    	return TAG;
    }
    
    public String getAdKey() {
    	return mAdKey;
    }

    public abstract boolean cacheAd();
    public abstract void stopAds();
	public abstract void show();
}
