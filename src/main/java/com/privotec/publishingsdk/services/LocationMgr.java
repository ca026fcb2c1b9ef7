/*
 * Shows content at named locations, returns long results for readiness and show calls, and reports
 * view visibility and closing by the back button.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgr {	
	long isLocationReady( String location );
	long show( String location );
	void reportLocation(String view);
	void enable(boolean enabled);

	boolean isLocationConfigured(String location);
	boolean isClosedByBackButton();
	boolean isViewVisible();
}
