// Stand-in for the Chartboost SDK: the real one loads its ads from Chartboost's servers, which are out of
// reach here; only the members Dear Diary calls. Callbacks do nothing unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public class ChartboostDelegate {
	public void didCacheInterstitial(String location) {}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {}

	public void didDisplayInterstitial(String location) {}

	public void didDismissInterstitial(String location) {}

	public void didCloseInterstitial(String location) {}

	public void didClickInterstitial(String location) {}
}
