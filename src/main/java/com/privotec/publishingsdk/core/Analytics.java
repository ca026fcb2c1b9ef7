/*
 * Analytics calls the SDK exposes: plain, timed, ended and complex events, engagement requests and
 * purchase reports.
 */
package com.privotec.publishingsdk.core;

import org.json.JSONObject;

import java.util.Map;

public interface Analytics {
    void logEvent(long targets, String log, JSONObject params, boolean timed);

    void endLogEvent(String log, Object params);

    void logComplexEvent(String log, JSONObject params);

    boolean requestEngagement(String decisionPoint, JSONObject parameters);

    void logEvent(String log, Map<String, String> params, boolean timed);

    void reportPurchase(String price, String currency, String productID);
}
