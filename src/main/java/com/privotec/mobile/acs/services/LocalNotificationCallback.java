/*
 * Declares hooks that are implemented in native code, for app exit and for a tapped local
 * notification. A tap passes the app's state as one of the three constants.
 */
package com.privotec.mobile.acs.services;

public class LocalNotificationCallback {

	public native void beforeAppExit();

	public native void notificationTapped(String id, String msg, String extraParams, int applicationState);

	public static final int stateInactive = 1;

	public static final int stateBackground = 2;

	public static final int stateActive = 3;

}
