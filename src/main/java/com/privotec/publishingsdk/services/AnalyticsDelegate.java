/*
 * Single callback that gets the service name and the JSON request once an engagement request
 * completes.
 */
package com.privotec.publishingsdk.services;

import org.json.JSONObject;

public interface AnalyticsDelegate {
	void onRequestEngagementComplete(String serviceName, JSONObject request);
}
