/*
 * Contract for an analytics agent that follows the app lifecycle through start, stop, resume and
 * pause calls. It logs named events with JSON parameters, reports attribution maps and takes
 * fetched configuration as a map.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import java.util.Map;

import org.json.JSONObject;

public interface AnalyticsAgents {
	String getCustomerUserId();
	String getFlurryAPIKey();

	boolean isFlurrySessionActive();
	/**
	 * Services are flagged one per array index, and the setter takes an array of the same shape.
	 */
	boolean[] getAnalyticsServices();
	void setAnalyticsServices(boolean[] servicesList);

	void onStart();
	void onStop(); 
	void onResume(AppLifeCycleResumeState value);
	void onPaused();
	void syncSendRecords();

	void startNewSession();

	void reportAttributionEvent( Map<String,String> attributes );

	/**
	 * endTimedEvent takes the same kind of event name plus its own JSON parameters.
	 */
	boolean logEvent(String eventName, JSONObject parameters, boolean timedEvent);
	boolean endTimedEvent(String eventName, JSONObject parameters);
	boolean requestEngagement( String serviceName, JSONObject serviceParameters );

	void onConfigurationFetched(final Map<String, Object> configuration);
}
