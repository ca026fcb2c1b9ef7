/*
 * Wraps a Google Mobile Ads AdView as one banner source for the shared banner layer.
 * reloadConfiguration reads the settings, then builds a fresh AdView on the UI thread, sized to
 * the screen. loadAd or requestNewAd start a request, and the listener reports the outcome to the
 * delegate once per request through the mResponseSent flag. show and hide attach or detach the
 * view in the container through the base class. The unity variants run those on the UI thread and
 * block the caller until they finish.
 */
package com.privotec.publishingsdk.banners;

import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMobAdsService extends AdsService {

	private AdView mAdView;
	/**
	 * Set once a ready or failed result has gone to the delegate. Only requestNewAd clears it, and
	 * loadAd does not, so only the first result after a request is reported.
	 */
	private boolean mResponseSent;
	/**
	 * True only when adDisplayTime is 0 and AdMob is the only configured provider. It lets every
	 * load failure reach the delegate, not just the first.
	 */
	private boolean mRefreshAdsByServer;
	private boolean mAdsForChildDirectedTreatment;
	private AdSize mAdSize;
	private String mOrientation;
	
	/**
	 * The connectivity array is kept by reference, so the caller's later writes to element 0 are
	 * seen in loadAd. nameForAnalytics also serves as the log tag.
	 */
	public AdMobAdsService(boolean[] connectivity, String adKey,
			String nameForAnalytics, String orientation) 
	{	
		mAdReady = false;
		mAdkey = adKey;
		mResponseSent = false;
		mConnectivity = connectivity;
		TAG = nameForAnalytics;
		mOrientation = orientation;
	}
	
	@Override
	public void initialize(BannersInternalDelegate delegate,
			BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout) {
		
		super.initialize(delegate, config, appInfo, blockingView, adContainerLayout);

	}
	
	@Override
	public void reloadConfiguration() {
		// Example: a missing adDisplayTime gives 30, so refresh stays off. A value of 0 turns it
		// on, subject to the provider check below.
		mRefreshAdsByServer = (mConfig.getInt("adDisplayTime", 30) == 0?true:false);
		// only affect admob provider
		if(mRefreshAdsByServer) {
			if(onlyAdMobIsConfigured()) {
			} else {
				mRefreshAdsByServer = false;
			}
		}
		mAdsForChildDirectedTreatment = mConfig.getBool("adsForChildDirectedTreatment", true); // Default should be true
		// View setup is posted to the UI thread, so it happens after this method returns, and
		// mAdView may still be null right after the call.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				initBannerAds();
		 } });
		
	}

	private boolean onlyAdMobIsConfigured() {
		// Casts the banners service to BannersImpl, so any other implementation throws
		// ClassCastException here.
		BannersImpl bi = (BannersImpl) ServiceManager.instance().getBanners();
		return bi.onlyAdMobIsConfigured();
	}
	
	@Override
	protected void initBannerAds() {
		super.initBannerAds();
		// A new AdView replaces whatever mAdView held, and the size and listener below apply to
		// this instance.
		mAdView = new AdView(mAppInfo.getActivity());
		mAdView.setAdUnitId(mAdkey);
		Utils.BannerSize bannersize = Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation); 
		// Maps the screen size class to standard sizes: large gives LEADERBOARD (728x90 dp),
		// medium gives FULL_BANNER (468x60), and anything else gives BANNER (320x50).
		switch(bannersize)
		{
		case BannerSizeLarge:
			mAdSize = AdSize.LEADERBOARD;
			break;

		case BannerSizeMedium:
			mAdSize = AdSize.FULL_BANNER;
			break;
			
		case BannerSizeSmall:
		default:
			mAdSize = AdSize.BANNER;
			break;
		}

		mAdView.setAdSize(mAdSize);
		// Stays disabled until loadAd enables it, and hide disables it again.
		mAdView.setEnabled(false);
		AdListener adListeners = new AdListener() {
	        @Override
	        public void onAdLoaded() {
	        	AdMobAdsService.this.logAnalytics("Ad Received");
				android.util.Log.v(AdMobAdsService.this.TAG, "banners: AdMobAdsService onBannerReady");
				AdMobAdsService.this.mAdReady = true;
				// Only the first ready result after a request reaches the delegate. Later
				// refreshes just set mAdReady.
				if (!mResponseSent) {
					mResponseSent = true;
					mDelegate.onBannerReady(AdMobAdsService.this);
				}
	        }

	        @Override
	        public void onAdFailedToLoad(int errorCode) {
	        	android.util.Log.v(AdMobAdsService.this.TAG, "banners: AdMobAdsService onBannerFailed");
				AdMobAdsService.this.mAdReady = false;
				// report a failure only once per request, unless the server refreshes the ads
				if(!mResponseSent || mRefreshAdsByServer) {
					mResponseSent = true;
					mDelegate.onBannerFailed(AdMobAdsService.this);
				}
	        }
	        
	        @Override
	        public void onAdOpened() {
	            // Code to be executed when an ad opens an overlay that
	            // covers the screen.
	        	logAnalytics("Ad Click");
	        }
		};
		mAdView.setAdListener (adListeners);
	}

	@Override
	public boolean loadAd() {
		
		boolean rc = true;
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
		// Needs initBannerAds to have run and element 0 of the connectivity array to be true.
		// Otherwise it returns false without making a request.
		if(mAdView != null && mConnectivity[0]) {
			mAdView.setEnabled(true);
			AdRequest adRequest = createAdRequest();
			mAdView.loadAd(adRequest);
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");
		} else {
			rc = false; 
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (not initialized)");
		}
		
		return rc ;
	}

	@Override
	public boolean show() {
		boolean rc;
		if (mShown) {
			rc = true;
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show already shown");
		} else {
			// mShown takes the attach result. Off the UI thread that call returns true before the
			// view is actually added.
			mShown = adAdViewToLayout(mAdView, mAdSize.getWidth(), mAdSize.getHeight());
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " +mShown );
			rc = mShown;
		}
		return rc;
	}
	
	/**
	 * Runs show on the UI thread and blocks the calling thread until it finishes, returning its
	 * result. On interrupt the result is false.
	 */
	public boolean unityShow() {

		// A one-element list carries the result out of the Runnable, because locals it captures
		// must be final.
		final ArrayList<Boolean> booleanHolder = new ArrayList<Boolean>();
		booleanHolder.add(false);
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					booleanHolder.set(0, show());
					notify();
				}
			}
		};

		// The caller holds r's lock while posting, so when it is called from another thread, run
		// cannot enter and notify before wait has released the lock.
		synchronized(r) {
			mAppInfo.getActivity().runOnUiThread(r);
			try {
				r.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				booleanHolder.set(0, false);
			}
		}
		
		Log.d(TAG, "unityShow return with " + booleanHolder.get(0).toString());
		return booleanHolder.get(0);
	}

	private AdRequest createAdRequest() 
	{
        AdRequest.Builder builder = new AdRequest.Builder();
        Log.v(TAG,"AdmobAdsProvider addExtrasToRequest tagForChildDirectedTreatment - "+ (mAdsForChildDirectedTreatment ? "YES" : "NO"));
        // The configured flag, true by default, is applied to every request built here.
        builder.tagForChildDirectedTreatment(mAdsForChildDirectedTreatment);
        
		return  builder.build();
	}
	
	@Override
	public void hide() {
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");

		if(mAdView != null) {
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide mWebView != null");
			mAdView.setEnabled(false);
			if(mAdContainerLayout != null) {
				mAdContainerLayout.removeView(mAdView);
				// The blocking view is removed only if it sits in this container, which is where
				// adAdViewToLayoutOnUiThread adds it.
				if(mBlockingView.getParent() == mAdContainerLayout ) {
					Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide remove mBlockingView from layout");
					mAdContainerLayout.removeView(mBlockingView);
				}
			}
		}

		// Cleared even when there is no view, so a later show tries to attach again.
		mShown = false;
	}

	/**
	 * Uses the same lock handoff as unityShow, but returns no result.
	 */
	public void unityHide() {
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					hide();
					notify();
				}
			}
		};

		synchronized(r) {
			mAppInfo.getActivity().runOnUiThread(r);
			try {
				r.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void requestNewAd() {
		if(mAdView != null ) {
			logAnalytics("Ad Request");
			// Clears the gate so the next loaded or failed result reaches the delegate.
			mResponseSent = false;			
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".requestNewAd");
			AdRequest adRequest = createAdRequest();
			mAdView.loadAd(adRequest);
		}
	}
	
	@Override
	public void logAnalytics(String action) {
		// Unlike the base version, this logs for any non-null action and TAG without the
		// HouseAdsService check. The event data maps the action to the source name.
		if(action != null && this.TAG != null) {
			try {
				JSONObject  data = new JSONObject();
				data.put(action, this.TAG);
				ServiceManager.instance().getAnalytics().logEvent(3L, "TT Mediation Banner Ads", data, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
