/*
 * Adds breadcrumb strings one at a time and clears them all together.
 */
package com.privotec.publishingsdk.services;

public interface CrashTool {
	void addBreadCrumb(String str);
	void clearAllBreadCrumbs();
}
