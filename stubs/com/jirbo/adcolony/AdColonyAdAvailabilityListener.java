// Stand-in for the AdColony 2 SDK (com.jirbo.adcolony): the real one loads its videos from AdColony's
// servers, which are out of reach here; only the members Dear Diary calls.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
