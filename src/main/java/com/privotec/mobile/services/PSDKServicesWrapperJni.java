/*
 * Native callbacks that tell native code about splash screen, SDK-ready and configuration-ready
 * events.
 */
package com.privotec.mobile.services;

public class PSDKServicesWrapperJni {
	native public void onSplashScreenDone();
	native public void onPSDKReady();
	native public void onSplashScreenAdded();
	native public void onConfigurationReady();
}
