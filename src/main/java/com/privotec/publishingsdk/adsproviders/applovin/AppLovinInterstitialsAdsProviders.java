/*
 * Serves AppLovin interstitials through InterstitialsAdsProviders and reports every event to a
 * LocationInternalDelegate, always with a null first argument. cacheAd loads an interstitial in
 * the background and stores it in mCachedAd. show builds a dialog with click and display listeners
 * and renders that stored ad. mAdWasClicked carries click state from a display through to the
 * hide.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class AppLovinInterstitialsAdsProviders implements InterstitialsAdsProviders {
	private Activity mActivity;	
	private AppLovinSdk mSdk;
	
	private AppLovinAd mCachedAd;
	private LocationInternalDelegate mDelegate;
	/**
	 * Reset to false when an ad is displayed and set to true on a click, so at hide time it tells
	 * whether this display was clicked.
	 */
	private boolean mAdWasClicked;
	
	private static final String TAG = AppLovinInterstitialsAdsProviders.class.getSimpleName();

	/**
	 * Private, so instances can only come from inside this class.
	 */
	private AppLovinInterstitialsAdsProviders(Activity activity,
			String publisherId, LocationInternalDelegate delegate) {
		
		Log.v(TAG, "interstitial create AppLovinInterstitialsAdsProviders");
		mDelegate = delegate;
		mActivity = activity;

		AppLovinSdkSettings settings = new AppLovinSdkSettings();
		settings.setVerboseLogging(true);
		settings.setBannerAdRefreshSeconds(0);
		mSdk = AppLovinSdk.getInstance(publisherId, settings, activity);
	}

	/**
	 * Returns true at once whatever the outcome; the real result arrives later through
	 * onLocationLoaded or onLocationFailed.
	 */
	@Override
	public boolean cacheAd() {
		mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
			
			@Override
			public void failedToReceiveAd(int errorCode) {
				Log.v(TAG, "interstitial failed: " + errorCode);
				// Every AppLovin error code is reduced to PSDK_CORE_BASE_ERROR; the code itself
				// appears only in the log.
				mDelegate.onLocationFailed(null,
						PublishingSDKErrors.PSDK_CORE_BASE_ERROR,
						AppLovinInterstitialsAdsProviders.this);
			}
			
			@Override
			public void adReceived(AppLovinAd ad) {
				Log.v(TAG, "interstitial complete");
				
				mCachedAd = ad;
				mDelegate.onLocationLoaded(null,
						AppLovinInterstitialsAdsProviders.this);
			}
		});
				
		return true;
	}

	@Override
	public String getName() {
		return "Applovin";
	}

	@Override
	public void show() {
		// Depends on an earlier successful cacheAd, since mCachedAd is only assigned in its
		// adReceived callback.
		AppLovinInterstitialAdDialog adDialog= AppLovinInterstitialAd.create(mSdk, mActivity);
		
		adDialog.setAdClickListener(new AppLovinAdClickListener() {
			
			@Override
			public void adClicked(AppLovinAd ad) {
				Log.v(TAG, "interstitial adClicked");
				mAdWasClicked = true;
				// This listener reports a click as a close.
				mDelegate.onClosed(null,AppLovinInterstitialsAdsProviders.this);
			}
		});
		
		adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
			
			@Override
			public void adHidden(AppLovinAd ad) {
				Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
				// The provider is passed only when the ad was clicked during this display;
				// otherwise the close carries null.
				mDelegate.onClosed(null,mAdWasClicked?AppLovinInterstitialsAdsProviders.this:null);
			}
			
			@Override
			public void adDisplayed(AppLovinAd ad) {
				Log.v(TAG, "interstitial adDisplayed");

				mAdWasClicked = false;
				mDelegate.onShown(null, AppLovinInterstitialsAdsProviders.this);
			}
		});
		
		// A second click listener is registered on the same dialog; this one sends onClicked
		// rather than onClosed.
		adDialog.setAdClickListener(new AppLovinAdClickListener() {
			
			@Override
			public void adClicked(AppLovinAd ad) {
				mAdWasClicked = true;
				mDelegate.onClicked(null, AppLovinInterstitialsAdsProviders.this);
			}
		});
		
		adDialog.showAndRender(mCachedAd);
	}

	@Override
	public void stopAds() {
	}
}
