/*
 * Defines the analytics operations a backend must implement. These are starting and stopping
 * tracking against an activity, and sending views. They also cover logging events with none, one,
 * two, three or listed parameters, each optionally timed, and ending a timed event. Every member
 * is abstract, so this works purely as an interface.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

import java.util.List;

public abstract class IAnalyticsInterface {

    public abstract void start(String trackingId, Activity activity);
    public abstract void stop(Activity activity);
    public abstract void sendView(String view);
    public abstract void logEvent(String event, boolean isTimed);
    public abstract void logEventWithParam(String event, String param0, String val0, boolean isTimed);
    public abstract void logEventWithParam2(String event, String param0, String val0, String param1, String val1, boolean isTimed);
    public abstract void logEventWithParam3(String event, String param0, String val0, String param1, String val1, String param2, String val2, boolean isTimed);
    public abstract void logEventWithParams(String event, List<String> params0, List<String> params1, boolean isTimed);
    public abstract void endTimedEvent(String event);

}
