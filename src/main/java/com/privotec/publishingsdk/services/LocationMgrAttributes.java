/*
 * Three attribute codes, 0, 1 and 2, kept in public static long fields that are not final, of the
 * same type as the long attributes the location callbacks receive.
 */
package com.privotec.publishingsdk.services;

public final class LocationMgrAttributes {
	public static long LOCATION_MGR_ATTR_NO_SOURCE = 0;
	public static long LOCATION_MGR_ATTR_SOURCE_EXIST = 1;
	public static long LOCATION_MGR_ATTR_PLAYING_MUSIC = 2;
}
