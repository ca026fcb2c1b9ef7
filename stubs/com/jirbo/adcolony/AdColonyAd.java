// Stand-in for the AdColony 2 SDK (com.jirbo.adcolony): the real one loads its videos from AdColony's
// servers, which are out of reach here; only the members Dear Diary calls.
package com.jirbo.adcolony;

public class AdColonyAd {
	boolean mShown;
	boolean mSkipped;

	public boolean shown() {
		return mShown;
	}

	public boolean skipped() {
		return mSkipped;
	}
}
