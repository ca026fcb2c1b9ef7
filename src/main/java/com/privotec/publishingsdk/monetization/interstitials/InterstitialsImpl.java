/*
 * Mediates interstitial ads across an ordered list of provider services and reports readiness per
 * location to an outer LocationInternalDelegate. onConfigurationFetched builds that list from the
 * providers JSON array, reusing matching services and stopping dropped ones, then starts caching.
 * cacheAd walks the list from mIndex, asking each service to cache until one accepts. Services
 * answer through this class's delegate methods: a load sets mCachedAd and notifies every
 * registered location, and a failure moves on to the next provider, or, once the list is
 * exhausted, fails all locations and retries a minute later. show displays mCachedAd on the UI
 * thread and clears it, and closing the ad starts the next cacheAd.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.Interstitials;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialsImpl extends Source implements ConfigurationFetcherDelegate, Interstitials, LocationInternalDelegate {
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDERS = "interstitialsProviders";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER = "provider";
    private static final String CONFIG_KEY_INTERSTITIAL_AD_KEY = "adKey";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB = "admob";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_MILLENNIAL = "millennial";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_INMOBI = "inmobi";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_APPLOVIN = "applovin";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER_STARTAPP = "startapp";
	protected static final String TAG = InterstitialsImpl.class.getSimpleName();
    
	/**
	 * Ordered provider services. This is null until the first configuration with a providers array
	 * and is replaced as a whole on each fetch.
	 */
	protected List<InterstitialsAdsService> mAdsServices;
	private ConfigurationFetcherHelper mConfigurationFetcher;
    private PublishingSDKAppInfo mAppInfo;
    /**
     * Index of the next service to try. It is advanced before each attempt, so after a service
     * accepts, that service sits at mIndex - 1 and a later failure continues with the following
     * one. Reset to 0 when the list is exhausted, after show, and when a service is removed.
     */
    private int mIndex = 0;
    /**
     * Service whose ad is loaded and ready to show; set by onLocationLoaded or a reconfiguration,
     * cleared by show.
     */
    protected InterstitialsAdsService mCachedAd;
    /**
     * First adKey found in the providers config at construction; it fills in an empty adKey for
     * admob entries.
     */
    private String mLocalAdMobKey;
    /**
     * Location passed to the last show. Shown, closed, clicked and show-failed callbacks report
     * this location instead of the provider's.
     */
    private String mShownLocation;
    private LocationInternalDelegate mDelegate;
    /**
     * Last value given to enable; only a change triggers notifications.
     */
    private boolean mLocationMgrEnabled;
    /**
     * Locations notified on load or failure. Replaced by setLocations, and guarded by
     * synchronizing on the set itself.
     */
    private Set<String> mLocations;
    
    
    public InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configurations, AppLifeCycleMgr lifecycleManager, String gameID, LocationInternalDelegate manager) {
    	super(appInfo);
    	mDelegate = manager;
    	mAppInfo = appInfo;
    	mLocationMgrEnabled = false;
    	mLocations = new HashSet<String>();
    	mConfigurationFetcher = new ConfigurationFetcherHelper(configurations, "interstitial", this);
    	// initLocalAdMobKey reads through mConfigurationFetcher, so it must run after the helper
    	// is created.
    	initLocalAdMobKey(configurations);
    }

    @Override
    public void connectionRestored()
    {
        if(mCachedAd == null) {
        	mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread because a load may have set mCachedAd after
					// the outer check.
					if(mCachedAd == null) {
	                	cacheAd();
	                }
				}
			});
        }
    }
    
    public boolean cacheAd() {
        boolean result = false;

        // Without network it returns false and leaves mIndex untouched.
        if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            if (mCachedAd == null) {
                // Example: with three services and mIndex 0, if the first refuses and the second
                // accepts, mIndex ends at 2 and true is returned. If all three refuse, mIndex
                // reaches 3, is reset to 0, and false is returned.
                while (mAdsServices != null && mIndex < mAdsServices.size()) {
                    mIndex++;
                    InterstitialsAdsService nextAdsService = mAdsServices.get(mIndex - 1);
                    if (nextAdsService.cacheAd()) {
                        logAnalytics("Ad Request", nextAdsService.getName());
                        return true;
                    }
                }

                mIndex = 0;
            } else {
                // An already loaded ad counts as success without a new request.
                result = true;
            }
        }

        return result;
    }
    
    @Override
    public void onConfigurationFetched(boolean success) {
        List<InterstitialsAdsService> newAdsServices = new ArrayList<InterstitialsAdsService>();
        
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null) {
            try {
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    // Entries without a provider are logged and skipped; a missing adKey becomes
                    // the empty string.
                    if(provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER) == false){
                    	Log.e(TAG, "the provider at index: " + i + " is missing the key: " +CONFIG_KEY_INTERSTITIAL_PROVIDER);
                    } else {
                    	String adKey = "";
                    	if(provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)){
                    		adKey = provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                    	}
                    	addProvider(newAdsServices, provider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " +e.getMessage());
            }
            
            // The previous list is kept aside so services absent from the new one can be stopped.
            List<InterstitialsAdsService> oldAdsServices = mAdsServices;
            mAdsServices = newAdsServices;
            
            if(oldAdsServices != null){
            	for (InterstitialsAdsService oldAdsService : oldAdsServices) {
            		// Matching is by adKey alone, so an old service survives if any new service
            		// has the same key, whatever its provider name.
            		if(containsProvider(mAdsServices, oldAdsService) == false){
            			oldAdsService.stopAds();
            			if(oldAdsService == mCachedAd){
            				mCachedAd = null;
            			}
				    	// Any removal restarts the rotation from the first provider.
				    	mIndex=0;
            		}
				}
            }
            
            for (int i = 0; i < mAdsServices.size(); i++) 
            {
				InterstitialsAdsService s = mAdsServices.get(i);
				// The first service with mCached set becomes mCachedAd, so a ready ad is kept
				// across reconfiguration.
				if (s != null && s.mCached == true) 
				{
					mCachedAd = s;
					break;
				}
			}
            
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// After this runs, mFirstConfigurationFetched stays false, so every later
					// fetch that ends without a cached ad fails all locations. The first run
					// reports failure only if the flag was false before.
					Boolean updateFailedStatus = !mFirstConfigurationFetched;
			    	mFirstConfigurationFetched = false;
		            if (mCachedAd != null) {
		            	notifyOnLocationLoadedForAllLocations();
		            } else if (updateFailedStatus) {
    					notifyOnLocationFailedForAllLocations();
    				}
		        }
			});
            // Posted after the notification runnable, so caching starts once the notifications
            // have run.
            cacheInterstitial(0);
        } else {
        	Log.w(TAG, "no interstitial ads provider is configured");
        }
    }
    
    private boolean containsProvider(List<InterstitialsAdsService> newAdsServices,InterstitialsAdsService oldProvider){
    	for (InterstitialsAdsService interstitialsAdsService : newAdsServices) {
			if(interstitialsAdsService.getAdKey().compareTo(oldProvider.getAdKey()) == 0 ){
				return true;
			}
		}
    	return false;
    }
    
    /**
     * Unlike onConfigurationFetched, this takes the first entry with any adKey, whatever its
     * provider.
     */
    private void initLocalAdMobKey(Map<String, Object> configurations){
    	JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers != null) {
            try {
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if(provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER) == false){
                    	Log.e(TAG, "the provider at index: " + i + " is missing the key: " +CONFIG_KEY_INTERSTITIAL_PROVIDER);
                    } else {
                    	if(provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)){
                    		mLocalAdMobKey  = provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                    		return;
                    	}
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " +e.getMessage());
            }
        } 
    }
    
    protected JSONArray createJSONArray(String inputProviders) throws JSONException {
    	return new JSONArray(inputProviders);
    }
    
    public void logAnalytics(String type, String providerName) {
    	if (type != null && providerName != null) {
    		
    		if(ServiceManager.instance() != null 
    		&& ServiceManager.instance().getAnalytics() != null)
    		{
    			try 
    			{
    				JSONObject mediationEvent = new JSONObject();
    				// Example event body: {"Ad Request": "admob"}, with the type as key and the
    				// provider name as value.
    				mediationEvent.put(type, providerName);
    				ServiceManager.instance().getAnalytics().logEvent(3L, "TT Mediation Interstitial Ad", mediationEvent, false);
    			} 
    			catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    protected void addProvider(List<InterstitialsAdsService> adsServices, String provider, String adKey){
		
    	// Admob entries are never reused; each fetch builds a new AdMobInterstitialsAdsService,
    	// and an empty key is replaced by mLocalAdMobKey when one exists. Other providers are
    	// reused from the current list when the name and key match.
    	if(provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB)){
    		if((adKey == null || adKey.isEmpty()) && mLocalAdMobKey != null){
    			adKey = mLocalAdMobKey;
    		} 
    	} else {
    		boolean reusedIfExist = reuseObjectIfExist(adsServices, provider, adKey);
    		if(reusedIfExist){
    			return;
    		}
    	}
    	
    	if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_ADMOB)) {
    		adsServices.add(new AdMobInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher,adKey, provider, this));
        } else if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_MILLENNIAL)) {
        	NativeInterstitialsAdsService nativeProvider = new NativeInterstitialsAdsService(mAppInfo,mConnectivity, mConfigurationFetcher,adKey, "com.privotec.publishingsdk.adsproviders.millennial.MillennialInterstitialsAdsProviders", provider, this);
        	// A native service whose mInterstitialsAdsProviders is null is not added to the list.
        	if (nativeProvider.mInterstitialsAdsProviders != null) {
        		adsServices.add(nativeProvider);
        	}
        } else if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_INMOBI)) {
        	NativeInterstitialsAdsService nativeProvider = new NativeInterstitialsAdsService(mAppInfo,mConnectivity, mConfigurationFetcher,adKey, "com.privotec.publishingsdk.adsproviders.inmobi.InMobiInterstitialsAdsProviders", provider, this);
        	if (nativeProvider.mInterstitialsAdsProviders != null) {
        		adsServices.add(nativeProvider);
        	}
        } else if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_APPLOVIN)) {
        	NativeInterstitialsAdsService nativeProvider = new NativeInterstitialsAdsService(mAppInfo,mConnectivity, mConfigurationFetcher,adKey, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders", provider, this);
        	if (nativeProvider.mInterstitialsAdsProviders != null) {
        		adsServices.add(nativeProvider);
        	}
        } else if (provider.equalsIgnoreCase(CONFIG_KEY_INTERSTITIAL_PROVIDER_STARTAPP)) {  
        	// the ad key is expected to hold two non-empty ids separated by ';'
        	if(adKey != null && adKey.isEmpty() == false){
        		String[] splitedAdKey = adKey.split(";");
        		System.out.println(splitedAdKey.length);
        		// Example: "a;b" passes. "a;" splits to one element because split drops trailing
        		// empty strings, so it is rejected; ";b" has an empty first part, and "a;b;c" has
        		// three parts, so both are rejected too.
        		if(splitedAdKey.length == 2 && splitedAdKey[0].length() > 0 && splitedAdKey[1].length() > 0){
        			NativeInterstitialsAdsService nativeProvider = new NativeInterstitialsAdsService(mAppInfo,mConnectivity, mConfigurationFetcher,adKey, "com.privotec.publishingsdk.adsproviders.startapp.StartAppInterstitialsAdsProviders", provider, this);
                	if (nativeProvider.mInterstitialsAdsProviders != null) {
                		adsServices.add(nativeProvider);
                	}
        		}
        	}
        }  else {
        	Log.e(TAG, "provider: " + provider + " is unknown");
        } 
    }
    
    protected boolean reuseObjectIfExist(List<InterstitialsAdsService> adsServices, String provider, String adKey){

    	 // Searches the current mAdsServices, not the list being built, and appends the found
    	 // instance so it keeps its state. The name comparison here is case-sensitive, while
    	 // addProvider's dispatch is not.
    	 if(mAdsServices != null){
    		 for (InterstitialsAdsService nextProvider : mAdsServices) {
 				if(provider.equals(nextProvider.getName()) == true && adKey.equals(nextProvider.getAdKey()) == true){
 					adsServices.add(nextProvider);
 					return true;
 				}
 			 }
         }
    	 
    	return false; 
    }
    
    @Override
    public void onLocationLoaded(String location, Object caller) {
    	// The caller must be an InterstitialsAdsService; the provider's location argument is
    	// ignored.
    	mCachedAd = (InterstitialsAdsService)caller;
    	notifyOnLocationLoadedForAllLocations();
        logAnalytics("Ad Received", mCachedAd.getName());
    }
   
    private void notifyOnLocationLoadedForAllLocations(){
    	synchronized (mLocations) {
			 for (String nextLocation: mLocations) {
				 mDelegate.onLocationLoaded(nextLocation, this);
			 }
		}
    }
    
    private void notifyOnLocationFailedForAllLocations(){
    	synchronized (mLocations) {
			 for (String nextLocation: mLocations) {
	    		 mDelegate.onLocationFailed(nextLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
	    	 }
		}
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
    	
    	mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tries the next provider from mIndex. Only when none accepts are all locations
				// failed and a retry scheduled 60000 ms later.
				if (!cacheAd()) {
		    		notifyOnLocationFailedForAllLocations();
		        	cacheInterstitial(60000);
		    	} 
			}
		});
    }

    @Override
    public void onShown(String location, Object caller) {
    	mDelegate.onShown(mShownLocation, this);
    	// Right after reporting shown, the location is reported as failed, since show has already
    	// cleared mCachedAd.
    	mDelegate.onLocationFailed(mShownLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
    }
    
    @Override
    public void onShowFailed(String location, Object caller) {
    	mDelegate.onShowFailed(mShownLocation, caller);
    }

    @Override
    public void onClosed(String location, Object caller) {
    	mDelegate.onClosed(mShownLocation, this);
    	// A 1 ms delay takes the Handler path, so the new request runs after the current UI-thread
    	// work.
    	cacheInterstitial(1);
    }

    @Override
    public void onClicked(String location, Object caller) {
    	if (caller != null) {
    		logAnalytics("Ad Click", ((InterstitialsAdsProviders)caller).getName());
    	}
        mDelegate.onClicked(mShownLocation, this);
    }
    
    private void cacheInterstitial(final long delay) {
    	mAppInfo.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A delay of zero or less calls cacheAd directly inside the posted runnable.
				if (delay <= 0) {
		    		cacheAd();
		    	}
		    	else {
		    		// The Handler binds to the UI thread's looper because this code runs inside
		    		// runOnUiThread.
		    		Handler handler = new Handler();
		        	handler.postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			cacheAd();
		        		}
		        	}, delay);
		    	}				
			}
    	});
    }
    
    @Override
    public boolean isLocationReady(String location) {
    	boolean result = false;
    	
        // Checks run in order: disabled, no network, then whether an ad is loaded. The location
        // name itself is not checked.
        if (!mEnabled) {
        	Log.d(TAG, "location " + location + " is not ready, interstitial is disabled");
        } else if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
        	Log.d(TAG, "location " + location + " is not ready, nework is not available");
        } else if (mCachedAd != null) {
            result = true;
        }
        
        return result;
    }
    
    @Override
    public boolean show(final String location) {
    	boolean result = false;
    	
    	if (!mEnabled) {
    		Log.d(TAG, "do not show location " + location + ", interstitial is disabled");
        } else if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
        	Log.d(TAG, "do not show location " + location + ", nework is not available");
        } else if (mCachedAd != null) {
        	// True is returned as soon as the show is posted, before it actually runs.
        	mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mShownLocation = location;
					mCachedAd.show();
					
					try {
						JSONObject event = new JSONObject();
			
						event.put("platform", "ANDROID");
						event.put("location", location);
						event.put("adProvider", mCachedAd.getName());
						event.put("adStatus", "show");
						event.put("adType", "INTERSTITIAL");
						event.put("incentivizedAd", false);
						if(ServiceManager.instance().getAnalytics() != null) {
				            ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", event, false);
						}
					} catch (JSONException ex) {
						Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" +ex.toString());
					}
					
					logAnalytics("Ad Impression", mCachedAd.getName() != null ? mCachedAd.getName() : "null");
					// Clearing makes isLocationReady false until the next load, and mIndex 0 makes
					// the next cacheAd start from the first provider.
					mCachedAd = null;
					mIndex = 0;
				}
			});
            
			result = true;
        }

    	return result;
    }
    
    @Override
    public void setLocations(Map<String, Set<String>> locations) {
    	// Only the "interstitial" key is read. If it is missing, mLocations becomes an empty set
    	// and no old location is notified.
    	Set<String> interLocations = locations.get("interstitial");
    	if(interLocations != null) {
    		// Each old location absent from the new set gets the obsolete-service error.
    		for (String nextLocation: mLocations) {
    			if (!interLocations.contains(nextLocation)) {
    				mDelegate.onLocationFailed(nextLocation, PublishingSDKErrors.PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR, this);
    			}
    		}
    	}
    	
    	// The map's set is stored as given, not copied.
    	mLocations = interLocations != null ? interLocations : new HashSet<String>();
    }
    
    @Override
    public void clearLocations() {
    	synchronized (mLocations) {
			mLocations.clear();
		}
    }
    
    @Override
    public void enable(boolean enable) {
    	// Repeated calls with the same value do nothing.
    	if (enable != mLocationMgrEnabled) {
    		mLocationMgrEnabled = enable;
    		
    		// Without network, neither notification is sent, though the new state is still
    		// recorded.
    		if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
    			if (mLocationMgrEnabled) {
    				if (mEnabled && mCachedAd != null) {
    					notifyOnLocationLoadedForAllLocations();
        			}
    				
        		} else {
        			notifyOnLocationFailedForAllLocations();
        		}
    		}
    	}
    }

	@Override
	public boolean close() {
		// Both close and isClosedByBackButton always return false.
		return false;
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}
}
