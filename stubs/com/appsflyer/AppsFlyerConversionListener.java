// Stand-in for AppsFlyer's conversion listener of its old static SDK: the AppsFlyer SDK served by
// Maven Central no longer has the static AppsFlyerLib API Dear Diary calls; only the callbacks it implements.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
	void onInstallConversionDataLoaded(Map<String, String> conversionData);

	void onInstallConversionFailure(String errorMessage);

	void onAppOpenAttribution(Map<String, String> attributionData);

	void onAttributionFailure(String errorMessage);
}
