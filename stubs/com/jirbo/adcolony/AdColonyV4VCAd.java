// Stand-in for the AdColony 2 SDK (com.jirbo.adcolony): the real one loads its videos from AdColony's
// servers, which are out of reach here; only the members Dear Diary calls.
// show() reports the blank video started, then (played to its end) finished.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
	private final String mZoneId;
	private AdColonyAdListener mListener;

	public AdColonyV4VCAd(String zoneId) {
		mZoneId = zoneId;
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		mListener = listener;
		return this;
	}

	public boolean isReady() {
		return AdColony.isZoneReady(mZoneId);
	}

	public void show() {
		AdColony.sHandler.post(() -> {
			if (mListener != null) {
				mListener.onAdColonyAdStarted(this);
			}
			mShown = true;
			mSkipped = false;
			AdColony.sHandler.post(() -> {
				if (mListener != null) {
					mListener.onAdColonyAdAttemptFinished(this);
				}
			});
		});
	}
}
