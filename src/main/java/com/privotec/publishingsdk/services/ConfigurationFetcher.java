/*
 * Collects configuration types and delegates to notify, then serves fetched values by key as
 * strings or as nested maps.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface ConfigurationFetcher {
	void addConfigurationType(String configuration);
	void addConfigurationFetcherDelegate(
			ConfigurationFetcherDelegate configurationFetcherDelegate);

	String getString(String key);

	Map<String, Object> getDictionary(String key);
}
