/*
 * Reports whether external configuration enables the buy-me popup and the rate-me popup.
 */
package com.privotec.publishingsdk.services;

public interface ExternalConfigurationService {
	boolean isBuyMePopupEnabled();
	boolean isRateMePopupEnabled();	
}
