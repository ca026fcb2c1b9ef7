/*
 * Extra analytics queries: customer user id, attribution reporting and session state.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

public interface AnalyticsExt {
    String getFlurryAPIKey();

    boolean isFlurrySessionActive();

    String getCustomerUserId();

    void reportAttributionEvent(Map<String, String> data);
}
