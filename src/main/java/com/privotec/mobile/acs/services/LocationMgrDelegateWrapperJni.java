/*
 * Declares the native entry points that receive location events. The class holds no state, so the
 * bridge below creates a new instance for each callback without any setup.
 */
package com.privotec.mobile.acs.services;

public class LocationMgrDelegateWrapperJni {
    public LocationMgrDelegateWrapperJni() {}
    
    public native void onConfigurationLoaded();
    public native void onLocationLoaded(String location, long locationAttributes);
    public native void onLocationFailed(String location, String locationFailureReason);
    public native void onLocationShown(String location, long locationAttributes);
    public native void onLocationClosed(String location, long locationAttributes);
    public native void onLocationShowFailed(String location, long showFailedReason);
}
