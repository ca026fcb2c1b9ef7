/*
 * Forwards location queries and commands to the publishing SDK's LocationMgr, and passes its
 * delegate callbacks on to native code through LocationMgrDelegateWrapperJni. Each query fetches
 * the manager again from ServiceManager. When either is unavailable, the query returns a neutral
 * default (0, false or an empty string) or does nothing. The only state is the activity given to
 * setMainActivity, which onClosed notifies when the moreApps location closes.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

@Singleton
public class LocationMgrServiceBridge implements LocationMgrDelegate {

    /**
     * Null until setMainActivity is called; until then onClosed only forwards to native code.
     */
    private BaseActivity mainActivity;

    public void setMainActivity(BaseActivity a)
    {
        mainActivity = a;
    }
    
	/**
	 * Returns the manager's readiness value, or 0 when no manager is available.
	 */
	public long isLocationReady(String location) {
		
		long retval = 0;
		LocationMgr locationMgrService = this.getLocationMgrService();
		if (locationMgrService != null) {
			retval = locationMgrService.isLocationReady(location);
		}
		
		return retval;
	}
	
	public boolean isLocationConfigured(String location) {
		
		boolean retval = false;
		LocationMgr locationMgrService = this.getLocationMgrService();
		if (locationMgrService != null) {
			retval = locationMgrService.isLocationConfigured(location);
		}
		
		return retval;
	}
	
	/**
	 * Returns the manager's result for showing the location, or 0 when no manager is available, so
	 * a caller cannot tell a missing manager from a 0 returned by the manager.
	 */
	public long show(String location) {

		long retval = 0;
		LocationMgr locationMgrService = this.getLocationMgrService();
		if (locationMgrService != null) {
			retval = locationMgrService.show(location);
		}
		
		return retval;
	}

    public void reportLocation(String location) {

        LocationMgr locationMgrService = this.getLocationMgrService();
        if (locationMgrService != null) {
            locationMgrService.reportLocation(location);
        }
    }
	
	public void enable(boolean val) {

		LocationMgr locationMgrService = this.getLocationMgrService();
		if (locationMgrService != null) {
			locationMgrService.enable(val);
		}
	}
	
	/**
	 * Reads from AppShelfService rather than LocationMgr; an empty string means there is no
	 * ServiceManager or no AppShelfService.
	 */
	public String getHouseAdsConfiguration() {
		
		String retval = "";
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			AppShelfService appShelfService = sm.getAppShelfService();
			if (appShelfService != null) {
				retval = appShelfService.getHouseAdsConfiguration();
			}
		}
		
		return retval;
	}

    /**
     * Looked up on every call instead of cached, so a manager that becomes available later is
     * used; returns null when ServiceManager.instance() is null.
     */
    private LocationMgr getLocationMgrService() {
		
		LocationMgr locationMgrService = null;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			locationMgrService = sm.getLocationMgr();
		}

		return locationMgrService;
    }
	
    public void onConfigurationLoaded()
    {
    	new LocationMgrDelegateWrapperJni().onConfigurationLoaded();
    }
    public void onLocationLoaded(String location, long locationAttributes)
    {
    	new LocationMgrDelegateWrapperJni().onLocationLoaded(location, locationAttributes);
    }
    /**
     * The SDK error is passed to native code as its toString() text, so locationFailureReason must
     * be non-null.
     */
    public void onLocationFailed(String location, PublishingSDKErrors locationFailureReason)
    {
    	new LocationMgrDelegateWrapperJni().onLocationFailed(location, locationFailureReason.toString());
    }
    public void onShown(String location, long locationAttributes)
    {
    	new LocationMgrDelegateWrapperJni().onLocationShown(location, locationAttributes);
    }
    /**
     * The name is matched case-insensitively, so "MoreApps" also notifies the activity; location
     * must be non-null, and the activity is told before native code.
     */
    public void onClosed(String location, long locationAttributes)
    {
    	if (location.equalsIgnoreCase("moreApps") && mainActivity != null) {
    		mainActivity.onAppshelfClosed();
    	}
    	new LocationMgrDelegateWrapperJni().onLocationClosed(location, locationAttributes);
    }
    /**
     * The SDK's long value is passed on as the showFailedReason argument of the native method.
     */
    public void onShowFailed(String location, long locationAttributes)
    {
    	new LocationMgrDelegateWrapperJni().onLocationShowFailed(location, locationAttributes);
    }
}
