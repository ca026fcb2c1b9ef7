/*
 * Decides whether the device's default time zone is one of a fixed set of US zone IDs. The
 * constructor fills a list shared by all instances, and isUS compares the current default zone's
 * ID against it by exact string match. Each new instance appends the same entries again, which
 * leaves membership results unchanged.
 */
package com.privotec.mobile.acs.services;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CopaHelper {

	/**
	 * Static, so every instance reads and extends the same list; it stays empty until the first
	 * constructor call.
	 */
	static List<String> UsTimeZoneList = new ArrayList<String>();
	public CopaHelper() {
		UsTimeZoneList.add("America/New_York");
		UsTimeZoneList.add("America/Detroit");
		UsTimeZoneList.add("America/Kentucky/Louisville");
		UsTimeZoneList.add("America/Kentucky/Monticello");
		UsTimeZoneList.add("America/Indiana/Indianapolis");
		UsTimeZoneList.add("America/Indiana/Vincennes");
		UsTimeZoneList.add("America/Indiana/Winamac");
		UsTimeZoneList.add("America/Indiana/Marengo");
		UsTimeZoneList.add("America/Indiana/Petersburg");
		UsTimeZoneList.add("America/Indiana/Vevay");
		UsTimeZoneList.add("America/Chicago");
		UsTimeZoneList.add("America/Indiana/Tell_City");
		UsTimeZoneList.add("America/Indiana/Knox");
		UsTimeZoneList.add("America/Menominee");
		UsTimeZoneList.add("America/North_Dakota/Center");
		UsTimeZoneList.add("America/North_Dakota/New_Salem");
		UsTimeZoneList.add("America/North_Dakota/Beulah");
		UsTimeZoneList.add("America/Denver");
		UsTimeZoneList.add("America/Boise");
		UsTimeZoneList.add("America/Shiprock");
		UsTimeZoneList.add("America/Phoenix");
		UsTimeZoneList.add("America/Los_Angeles");
		UsTimeZoneList.add("America/Anchorage");
		UsTimeZoneList.add("America/Juneau");
		UsTimeZoneList.add("America/Sitka");
		UsTimeZoneList.add("America/Yakutat");
		UsTimeZoneList.add("America/Nome");
		UsTimeZoneList.add("America/Adak");
		UsTimeZoneList.add("America/Metlakatla");
		UsTimeZoneList.add("Pacific/Honolulu");
	}
	
	/**
	 * Looks up the zone at call time, so a later change of default zone is seen: "America/Chicago"
	 * gives true, while "Europe/London" or an unlisted alias such as "US/Eastern" gives false.
	 */
	public boolean isUS(){
		TimeZone tz = TimeZone.getDefault();
		return UsTimeZoneList.contains(tz.getID());
	}
}
