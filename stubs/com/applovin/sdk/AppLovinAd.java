// Stand-in for the AppLovin SDK: the real one loads its ads from AppLovin's servers, which are out of
// reach here; only the members Dear Diary calls.
// The stand-in's ads are blank, so an ad carries nothing.
package com.applovin.sdk;

public interface AppLovinAd {
}
