/*
 * A named interstitial ad source that caches an ad, shows it and stops ads.
 */
package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders {
	public String getName();
	
	public boolean cacheAd(); 
	public void show();
	public void stopAds();
}
