/*
 * Callbacks a banner sends on failure, configuration update, showing and hiding.
 */
package com.privotec.publishingsdk.services;

public interface BannersDelegate {
	public void onBannerFailed();
	public void onBannerConfigurationUpdate();
	public void onBannerShown();
	public void onBannerHidden();
}
