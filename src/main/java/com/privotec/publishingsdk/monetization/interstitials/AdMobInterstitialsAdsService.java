/*
 * Wraps one Google Mobile Ads InterstitialAd for a single ad unit key and reports its lifecycle to
 * a LocationInternalDelegate. The constructor posts creation of the ad to the activity's UI
 * thread. cacheAd then requests a load unless mAdReady says one is already loaded, and the
 * listener sets mAdReady on load, failure and close. Clicks are tracked through
 * onAdLeftApplication, so onAdClosed passes this service as caller only when the ad was clicked,
 * and null otherwise. stopAds detaches the listener and drops the ad on the UI thread, after which
 * cacheAd returns false.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class AdMobInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders{

	/**
	 * Created on the UI thread by initializeAdOnUiThread and cleared by stopAds, so it is null
	 * before that first UI-thread run and after stopping.
	 */
	private InterstitialAd mInterstitial;
	/**
	 * True from onAdLoaded until the next close or load failure; while true, cacheAd sends no new
	 * request.
	 */
	private boolean mAdReady;
	/**
	 * Reset in onAdOpened, set in onAdLeftApplication, and read in onAdClosed to choose the caller
	 * passed on.
	 */
	private boolean	mAdWasClicked;

    public AdMobInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationHelper, String adKey, String provider, LocationInternalDelegate delegate){
		super(appInfo, connectivity, configurationHelper, adKey, provider, delegate);
		Log.v(TAG, "interstitial create AdMobInterstitialsAdsService: " + adKey);
    	mAdReady = false;
		initializeAd();
	}

	private AdRequest createAdRequest(){
		AdRequest.Builder builder = new AdRequest.Builder();
		// Child-directed tagging defaults to true when the configuration lacks the key.
		boolean adsForChildDirectedTreatment = mConfigurationFetcher.getBool("adsForChildDirectedTreatment", true);

		if (adsForChildDirectedTreatment) {
			Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - true");
			builder.tagForChildDirectedTreatment(true);
		}
		else {
			Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - false");
			builder.tagForChildDirectedTreatment(false);
		}
		return builder.build();
	}

	private void initializeAd(){
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initializeAdOnUiThread();
			}
		});
	}

	private void initializeAdOnUiThread(){
		// Detaching the old listener keeps callbacks from a replaced ad from changing this
		// service's flags or reaching the delegate.
		if (mInterstitial != null) {
			mInterstitial.setAdListener(null);
		}
		
		mInterstitial = new InterstitialAd(mAppInfo.getActivity());
		mInterstitial.setAdUnitId(mAdKey);
		mInterstitial.setAdListener(new AdListener() {	
			@Override
			public void onAdOpened() {
				Log.v(TAG, "interstitial onAdOpened");
				// The location argument is always null from this service; the delegate identifies
				// the source by the caller.
				mDelegate.onShown(null, AdMobInterstitialsAdsService.this);
				mAdWasClicked = false;
			}
			
			@Override
			public void onAdLoaded() {
				Log.v(TAG, "interstitial onAdLoaded");
				mAdReady = true;
				mDelegate.onLocationLoaded(null, AdMobInterstitialsAdsService.this);
			}
			
			@Override
			public void onAdLeftApplication() {
				Log.v(TAG, "interstitial onAdLeftApplication");
				mDelegate.onClicked(null, AdMobInterstitialsAdsService.this);
				mAdWasClicked = true;
			}
			
			@Override
			public void onAdFailedToLoad(int error) {
				Log.v(TAG, "interstitial onAdFailedToLoad with error: " + error);
				mAdReady = false;
				mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AdMobInterstitialsAdsService.this);
			}
			
			@Override
			public void onAdClosed() {
				Log.v(TAG, "interstitial onAdClosed");
		    	mAdReady = false;
		    	Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
		    	// Example: open, leave the app, then close gives onClosed(null, this); open then
		    	// close without leaving gives onClosed(null, null).
		    	mDelegate.onClosed(null, (mAdWasClicked == true) ? AdMobInterstitialsAdsService.this : null);
			}
		});
	}
	
    @Override
    public boolean cacheAd() {
    	boolean result = true;
    	
    	Log.v(TAG, "interstitial cacheAd");
    	
    	// False when the posted UI-thread initialization has not run yet or stopAds has cleared
    	// the ad; otherwise true, even while a load is still pending.
    	if (mInterstitial == null) {
    		result = false;
    	} else {
    		// With an ad already loaded, no request is sent and the result stays true.
    		if (!mAdReady) {
    			Log.v(TAG, "interstitial createAdRequest");
   				AdRequest adsRequest = createAdRequest();
   				mInterstitial.loadAd(adsRequest);
    		}
    	}
    	
        return result;
    }

	@Override
	public void stopAds() {
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mInterstitial != null) {
					mInterstitial.setAdListener(null);
					mInterstitial = null;
				}
			}
		});
	}

	@Override
	public void show() 
	{
        // Expects mInterstitial to be set and loaded; InterstitialsImpl calls this on the UI
        // thread for its cached service.
        mInterstitial.show();
	}
}
