/*
 * Base class for analytics back ends whose constructor and hooks all do nothing, so subclasses
 * override only the configuration, event-logging and timed-event calls they need.
 */
package com.privotec.publishingsdk.analytics;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Map;

public abstract class AnalyticsAgent {

    public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config) {

    }

    public void onConfigurationFetched(Map<String, Object> config) {

    }

    public void logEvent(String eventName, Map<String, String> params, boolean timed) {

    }

    public void endTimedEvent(String eventName, Map<String, String> params) {

    }

}
