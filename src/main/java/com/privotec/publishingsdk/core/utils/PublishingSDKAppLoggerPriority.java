/*
 * Logger priority levels whose declaration order sets their ordinals, from VERBOS lowest to
 * CRITITCAL highest.
 */
package com.privotec.publishingsdk.core.utils;

public enum PublishingSDKAppLoggerPriority{
	VERBOS,
	DEBUG,
	WARNING,
	ERROR,
	CRITITCAL
}
