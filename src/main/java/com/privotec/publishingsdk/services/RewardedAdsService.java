/*
 * Rewarded ad control that checks whether an ad is ready, starts one, and asks whether one is
 * playing.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsService {
	boolean isAdReady();
	boolean showAd();
	boolean isAdPlaying();
}
