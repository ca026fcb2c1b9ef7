/*
 * Adapts StartApp interstitials to AdMob's custom-event interstitial mediation.
 * requestInterstitialAd may start the StartApp SDK from the server parameter, creates a StartAppAd
 * and loads it, and reports the load result to the saved AdMob listener. showInterstitial then
 * displays that same StartAppAd and turns its display events into open, close, click and
 * left-application calls. The calls must come in order: request first, then show, because the
 * request stores both the listener and the ad that showing uses.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class StartAppInterstitialAdaptor implements CustomEventInterstitial {
	/**
	 * Saved during a request with a non-empty parameter; the anonymous load and display callbacks
	 * read it rather than the method argument.
	 */
	private CustomEventInterstitialListener mListener;
	private StartAppAd mStartAppAd;
	private static final String TAG = StartAppInterstitialAdaptor.class.getSimpleName();
	
	@Override
	public void onDestroy() {
		mStartAppAd = null;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void requestInterstitialAd(Context context,
			CustomEventInterstitialListener listener, String serverParameter,
			MediationAdRequest mediationAdRequest, Bundle extras) {

		// The cast needs the context to be an Activity, and it happens before the parameter check,
		// so even an empty parameter must come with an Activity.
		Activity activity = (Activity)context;
		// serverParameter is expected as "<developerId>;<appId>"
		if (serverParameter != null && !serverParameter.isEmpty()) {
			String[] split = serverParameter.split(";");
			// Same "<developerId>;<appId>" split as the banner adaptor; a malformed value skips
			// SDK init but still attempts a load.
			if (split.length == 2 && split[0].length() > 0
					&& split[1].length() > 0)
				StartAppSDK.init(activity, split[1], split[0], false);

			mListener = listener;
			mStartAppAd = new StartAppAd(activity);
			mStartAppAd.loadAd(new AdEventListener() {

				@Override
				public void onReceiveAd(Ad ad) {
					Log.v(TAG, "interstitial complete ad");
					mListener.onAdLoaded();
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
					Log.v(TAG, "interstitial failed");
					mListener.onAdFailedToLoad(0);
				}
			});
		} else
			listener.onAdFailedToLoad(0);
	}

	@Override
	public void showInterstitial() {
		// Needs a prior successful-path requestInterstitialAd, since mStartAppAd is assigned only
		// there and is cleared again by onDestroy.
		mStartAppAd.showAd(new AdDisplayListener() {
			
			@Override
			public void adNotDisplayed(Ad ad) {
				Log.v(TAG, "interstitial adNotDisplayed");
				// An ad that could not be displayed is reported as closed, so AdMob gets a close
				// without ever getting an open.
				mListener.onAdClosed();

			}
			
			@Override
			public void adHidden(Ad ad) {
				Log.v(TAG, "interstitial adHidden");
				mListener.onAdClosed();
			}
			
			@Override
			public void adDisplayed(Ad ad) {
				Log.v(TAG, "interstitial adDisplayed");
				mListener.onAdOpened();
			}

			@Override
			public void adClicked(Ad ad) {
				Log.v(TAG, "interstitial adClicked");
				mListener.onAdClicked();
				mListener.onAdLeftApplication();
			}
		});
	}
}
