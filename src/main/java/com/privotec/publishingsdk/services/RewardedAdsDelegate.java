/*
 * Callbacks for a rewarded ad: readiness changes, showing, closing, and whether the user should be
 * rewarded.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsDelegate {
	public void adDidClose();
	public void adIsReady();
	public void adIsNotReady();
	public void adShouldReward();
	public void adShouldNotReward();
	public void adWillShow();
}
