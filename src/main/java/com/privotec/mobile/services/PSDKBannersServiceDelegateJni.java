/*
 * Native callbacks that report banner failure, display, hiding and configuration updates.
 */
package com.privotec.mobile.services;

public class PSDKBannersServiceDelegateJni {
	native public void onBannerFailed();
	native public void onBannerShown();
	native public void onBannerHidden();
	native public void onBannerConfigurationUpdate();
}
