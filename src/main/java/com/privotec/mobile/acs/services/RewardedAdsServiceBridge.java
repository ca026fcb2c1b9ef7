/*
 * Wraps the publishing SDK's RewardedAdsService, which is fetched from ServiceManager on every
 * call, so callers never handle its absence. When ServiceManager or the service is missing,
 * isAdReady and isAdPlaying return false and showAd does nothing.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsService;

@Singleton
public class RewardedAdsServiceBridge {
	
	public boolean isAdReady() {
		
		boolean retval = false;
		RewardedAdsService rewardedAdsService = this.getRewardedAdsService();
		if (rewardedAdsService != null) {
			retval = rewardedAdsService.isAdReady();
		}
		
		return retval;
	}
	
	public void showAd() {

		RewardedAdsService rewardedAdsService = this.getRewardedAdsService();
		if (rewardedAdsService != null) {
			rewardedAdsService.showAd();
		}
	}
	
	public boolean isAdPlaying() {

		boolean retval = false;
		RewardedAdsService rewardedAdsService = this.getRewardedAdsService();
		if (rewardedAdsService != null) {
			retval = rewardedAdsService.isAdPlaying();
		}
		
		return retval;
	}
	
    /**
     * Returns null when ServiceManager.instance() is null or when the manager has no rewarded ads
     * service.
     */
    private RewardedAdsService getRewardedAdsService() {
		
    	RewardedAdsService rewardedAdsService = null;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			rewardedAdsService = sm.getRewardedAdsService();
		}
		
		return rewardedAdsService;
    }
	
}
