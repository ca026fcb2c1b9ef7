// Stand-in for Flurry Ads (com.flurry.android.ads): the real SDK loads its ads from Flurry's servers,
// which are out of reach here; only the members Dear Diary calls.
// The stand-in's fetches never fail, so no error is ever reported.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
	FETCH
}
