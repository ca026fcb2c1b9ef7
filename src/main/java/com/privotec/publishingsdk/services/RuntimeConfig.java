/*
 * Reports runtime configuration progress as a RuntimeConfigStatus and a download percentage, along
 * with the last error and a version string, and turns relative paths into absolute ones.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface RuntimeConfig {
	RuntimeConfigStatus getStatus();
	PublishingSDKErrors getPSDKLastError();
	String getGldVersion();
	int getDownloadPercentage();
	public String relativeToAbsolute(String relPath);
}
