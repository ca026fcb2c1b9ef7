// Stand-in for the AppLovin SDK: the real one loads its ads from AppLovin's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.applovin.sdk;

public interface AppLovinAdService {
	void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener);
}
