/*
 * Reports two popup toggles read from the "externalConfiguration" section of the given map through
 * ConfigurationFetcherHelper.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

public class ExternalConfiguration implements ExternalConfigurationService
{
	private ConfigurationFetcherHelper mConfigurationFetcherHelper;

	public ExternalConfiguration(Map<String, Object> configs) {
		mConfigurationFetcherHelper = new ConfigurationFetcherHelper(configs, "externalConfiguration", null);
	}

	@Override
	public boolean isRateMePopupEnabled() {
		// Both toggles default to true when the key is absent, so popups stay enabled unless the
		// configuration turns them off.
		return mConfigurationFetcherHelper.getBool("rateMePopupEnabled", true);
	}

	@Override
	public boolean isBuyMePopupEnabled() {
		return mConfigurationFetcherHelper.getBool("buyMePopupEnabled", true);
	}
}
