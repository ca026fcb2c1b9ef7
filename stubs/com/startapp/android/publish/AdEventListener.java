// Stand-in for the StartApp SDK: the real one loads its ads from StartApp's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.startapp.android.publish;

public interface AdEventListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
