/*
 * Wraps a network-specific interstitials provider, created by reflection from a class name, behind
 * the InterstitialsAdsService base. Cache, stop and show calls go to that provider. The provider's
 * callbacks come back here, update the cached flag and pass on to the outer delegate with this
 * service as the caller, so listeners see the service rather than the inner provider.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.lang.reflect.Constructor;

/**
 * Interstitials of a network that has an adsproviders.*InterstitialsAdsProviders class: builds it by name and
 * reports its callbacks with itself as the caller.
 */
public class NativeInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders, LocationInternalDelegate {

	InterstitialsAdsProviders mInterstitialsAdsProviders;

	public NativeInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationHelper, String adKey, String className, String provider, LocationInternalDelegate delegate) {
		super(appInfo, connectivity, configurationHelper, adKey, provider, delegate);
		try {
			// The named class needs a declared constructor taking an Activity, a String and a
			// LocationInternalDelegate; setAccessible lets a non-public one be used. Any failure
			// is only logged.
			Constructor<?> ctor = Class.forName(className).getDeclaredConstructor(Activity.class, String.class, LocationInternalDelegate.class);
			ctor.setAccessible(true);
			mInterstitialsAdsProviders = (InterstitialsAdsProviders) ctor.newInstance(appInfo.getActivity(), adKey, this);
		} catch (Exception e) {
			Log.e(TAG, "failed to create " + className + ": " + e);
		}
	}

	@Override
	public boolean cacheAd() {
		return mInterstitialsAdsProviders.cacheAd();
	}

	@Override
	public void stopAds() {
		mInterstitialsAdsProviders.stopAds();
	}

	@Override
	public void show() {
		// The flag is cleared before showing and is set again only by a later onLocationLoaded.
		mCached = false;
		mInterstitialsAdsProviders.show();
	}

	@Override
	public void onLocationLoaded(String location, Object caller) {
		mCached = true;
		mDelegate.onLocationLoaded(location, this);
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors reason, Object caller) {
		mCached = false;
		mDelegate.onLocationFailed(location, reason, this);
	}

	@Override
	public void onShown(String location, Object caller) {
		mDelegate.onShown(location, this);
	}

	@Override
	public void onClosed(String location, Object caller) {
		// A null caller is passed on as null; any other caller is replaced by this service.
		mDelegate.onClosed(location, caller != null ? this : null);
	}

	@Override
	public void onClicked(String location, Object caller) {
		mDelegate.onClicked(location, this);
	}

	@Override
	public void onShowFailed(String location, Object caller) {
		mDelegate.onShowFailed(location, this);
	}
}
