/*
 * Listener for a location's lifecycle: load, show, failed show and close each pass the location
 * and long attributes, a load failure passes a PublishingSDKErrors code instead, and one more
 * callback signals that configuration has loaded.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationMgrDelegate {
	public void onLocationLoaded( String location, long attributes );
	public void onShown( String location, long attributes );
	public void onShowFailed( String location, long attributes );
	public void onClosed( String location, long attributes );
	
	public void onLocationFailed( String location, PublishingSDKErrors errorCode );
	
	public void onConfigurationLoaded();
}
