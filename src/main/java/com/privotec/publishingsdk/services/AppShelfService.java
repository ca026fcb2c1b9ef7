/*
 * Exposes the last SDK error and the house ads configuration as a string.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface AppShelfService {
	PublishingSDKErrors getPSDKLastError();
	String getHouseAdsConfiguration();
}
