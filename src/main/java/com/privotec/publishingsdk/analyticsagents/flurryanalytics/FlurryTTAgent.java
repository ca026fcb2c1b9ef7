/*
 * Adapts the SDK's analytics-agent interface to the Flurry SDK. It reads a Flurry key from the
 * custom configuration, starts a Flurry session on the activity's UI thread, and forwards plain
 * and timed events. Event calls return at once and do their work later in a Runnable posted with
 * runOnUiThread. There, JSON params are flattened into a string map, checked by validateParams
 * (which only warns), sent and logged. mInitialized and mEnabled together gate sending and the
 * start/end session calls, while complex events and engagement requests are refused with false.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryTTAgent implements AnalyticsAgents
{
    public static final String TAG = FlurryTTAgent.class.getSimpleName();

    public static final String ANALYTICS_FLURRY_KEY = "key";
    public static final String ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS = "enableFlurryCrashReports";
    /**
     * MAX_PARAMS and MAX_STRING_LENGTH only drive warnings in validateParams; oversized params are
     * still sent unchanged.
     */
    public static final int MAX_PARAMS = 10;
    public static final int MAX_STRING_LENGTH = 256;
    /**
     * Matched against whole keys and values: one or more letters, digits, hyphens, underscores,
     * dots or spaces, so an empty string fails because of the "+".
     */
    public static final String VALID_CHARACTERS = "^[a-zA-Z0-9-_\\. ]+$";

    /**
     * Written inside the UI-thread Runnable in startSession and read by whichever thread calls
     * logEvent or endTimedEvent; mInitialized is never set back to false once a session has
     * started.
     */
    private Boolean mInitialized = false;
    private Boolean mEnabled = false;
    private String mKey;
    protected ConfigurationFetcherHelper mConfigurationFetcher;
    private PublishingSDKAppInfo mAppInfo;
    /**
     * Two-slot flag array that this class only stores and returns; the meaning of each slot is
     * defined by the caller.
     */
    private boolean[] mAnalyticsServices;

    public FlurryTTAgent(PublishingSDKAppInfo appInfo, Map<String, Object> customConfig)
    {
        mConfigurationFetcher = new ConfigurationFetcherHelper(customConfig, null, null);
        mKey = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);
        mAppInfo = appInfo;
        mAnalyticsServices = new boolean[2];
        // The session starts inside a posted Runnable, so unless the constructor runs on the UI
        // thread both flags are still false when it returns, and events logged before the Runnable
        // runs return false.
        startSession();
    }

    private void startSession()
    {
        mAppInfo.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // With a null or empty key nothing happens and both flags keep their values, so an
                // agent built without a key stays disabled.
                if (mKey != null && !mKey.isEmpty())
                {
                    mEnabled = true;
                    mInitialized = true;
                    // Crash capture defaults to true when the configuration lacks the flag, and it
                    // is set before init and before the session start.
                    Boolean enableFlurryCrashReports = mConfigurationFetcher.getBool(ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS, true);
                    FlurryAgent.setCaptureUncaughtExceptions(enableFlurryCrashReports);
                    FlurryAgent.init(mAppInfo.getActivity(), mKey);
                    FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
                }
            }
        });
    }

    @Override
    public void onPaused()
    {

    }

    @Override
    public void onStop()
    {
        // Both flags are needed: mInitialized shows init ran with some key, and mEnabled drops to
        // false when a later configuration removes the key, which skips ending the session.
        if (mInitialized && mEnabled)
        {
            FlurryAgent.onEndSession(mAppInfo.getActivity());
        }
    }

    @Override
    public void onStart()
    {
        if (mInitialized && mEnabled)
        {
            FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {

    }

    @Override
    public boolean[] getAnalyticsServices()
    {
        return mAnalyticsServices;
    }

    @Override
    public void syncSendRecords()
    {

    }

    @Override
    public boolean logEvent(final String eventName, final JSONObject params, final boolean timed)
    {
        // True means the event was queued to the UI thread, not that Flurry accepted it; parse
        // failures inside the Runnable are only logged.
        boolean ret = true;
        if (mInitialized && mEnabled)
        {
            mAppInfo.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    HashMap<String, String> paramsMap = null;
                    if (params != null)
                    {
                        paramsMap = new HashMap<>();
                        Iterator<String> iter = params.keys();
                        while (iter.hasNext())
                        {
                            try
                            {
                                // Non-string values are stored through toString, so {"level": 3,
                                // "mode": "easy"} becomes {"level": "3", "mode": "easy"}; a
                                // JSONException drops the whole event instead of sending partial
                                // params.
                                String key = iter.next();
                                Object val = params.get(key);
                                paramsMap.put(key, val instanceof String ? (String) val : val.toString());
                            }
                            catch (JSONException e)
                            {
                                Log.e(TAG, "failed to parse params for event - " + eventName + ". event will not be sent");
                                return;
                            }
                        }
                        // Warnings only; the map is passed to Flurry unchanged even if it breaks
                        // the limits.
                        validateParams(paramsMap);
                        FlurryAgent.logEvent(eventName, paramsMap, timed);
                    }
                    else
                    {
                        FlurryAgent.logEvent(eventName, timed);
                    }

                    StringBuilder log = new StringBuilder();
                    log.append("PSDKAnalyticsImpl logEvent: ");
                    log.append(eventName);
                    log.append(", ");
                    // When paramsMap is null, logParams trims the ", " appended above, giving
                    // "PSDKAnalyticsImpl logEvent: name".
                    logParams(log, paramsMap);

                    Log.d(TAG, log.toString() + ", timed: " + (timed ? "YES" : "NO"));
                }
            });
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    private void logParams(StringBuilder log, Map<String, String> params)
    {
        try
        {
            if (params != null)
            {
                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    if (entry.getKey() != null && entry.getValue() != null)
                    {
                        log.append(entry.getKey());
                        log.append(": ");
                        log.append(entry.getValue());
                        log.append(", ");
                    }
                }
            }

            // Removes the trailing ", " from the last entry, or the one the caller appended when
            // there are no entries; callers must end the builder with ", " before calling.
            log.setLength(log.length() - 2);
        } catch (ConcurrentModificationException ex)
        {
            Log.e(TAG, "logParams Exception : " + ex.getLocalizedMessage());
        }
    }

    public boolean logComplexEvent(String event, JSONObject params)
    {
        Log.w(TAG, "Complex event is only sent through DeltaDNA");
        return false;
    }

    @Override
    public boolean endTimedEvent(final String eventName, final JSONObject params)
    {
        boolean ret = true;
        if (mInitialized && mEnabled)
        {
            mAppInfo.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    HashMap<String, String> paramsMap = null;
                    if (params != null)
                    {
                        paramsMap = new HashMap<>();
                        Iterator<String> iter = params.keys();
                        while (iter.hasNext())
                        {
                            try
                            {
                                String key = iter.next();
                                Object val = params.get(key);
                                paramsMap.put(key, val instanceof String ? (String) val : val.toString());
                            } catch (JSONException e)
                            {
                                Log.e(TAG, "failed to parse params for event - " + eventName + ". endLogEvent will not be sent");
                                return;
                            }
                        }
                    }

                    // Unlike logEvent, a null paramsMap goes straight to Flurry, and params are
                    // never passed through validateParams.
                    FlurryAgent.endTimedEvent(eventName, paramsMap);

                    StringBuilder log = new StringBuilder();
                    log.append("PSDKAnalyticsImpl endTimedEvent: ");
                    log.append(eventName);
                    log.append(", ");
                    logParams(log, paramsMap);

                    Log.d(TAG, log.toString());
                }
            });
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    @Override
    public void startNewSession()
    {

    }

    @Override
    public void onConfigurationFetched(Map<String, Object> customConfig)
    {
        mConfigurationFetcher = new ConfigurationFetcherHelper(customConfig, null, null);
        String key = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);
        // mEnabled follows the newest configuration even when the key is unchanged. Clearing the
        // key disables sending without ending the session or resetting mInitialized.
        mEnabled = key != null && !key.isEmpty();
        // The comparison ignores case, so a key differing only in letter case does not restart the
        // session. Comparing against a null mKey gives false, so the first non-empty key starts
        // one.
        if ((key != null && !key.isEmpty()) && !key.equalsIgnoreCase(mKey))
        {
            mKey = key;
            startSession();
        }
    }

    @Override
    public void setAnalyticsServices(boolean[] analyticsServices)
    {
        // Keeps the caller's array reference, so later changes the caller makes to it show through
        // getAnalyticsServices.
        mAnalyticsServices = analyticsServices;
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data)
    {

    }

    @Override
    public String getCustomerUserId()
    {
        return null;
    }

    @Override
    public String getFlurryAPIKey() { return mKey; }

    @Override
    public boolean requestEngagement(final String decisionPoint, final JSONObject params) {

        Log.w(TAG, "requestEngagement is only sent through DeltaDNA");

        return false;
    }

    @Override
    public boolean isFlurrySessionActive() {
        // Asks Flurry directly, regardless of mInitialized or mEnabled.
        return FlurryAgent.isSessionActive();
    }

    /**
     * Logs at most one length warning, because the first loop breaks at the first oversized key or
     * value. The character loop then warns for every offending key and every offending value
     * separately.
     */
    public void validateParams(Map<String, String> params)
    {
        if (params != null) {

            // Strictly greater: 11 params logs a warning, 10 does not.
            if (MAX_PARAMS < params.size())
            {
                Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
            }

            for (String key : params.keySet())
            {
                //check param key length is valid
                if (key.length() > MAX_STRING_LENGTH)
                {
                    String m1 = "At least one parameter's key length " + key.length();
                    String m2 = " exceeds the maximum allowed " + MAX_STRING_LENGTH;
                    Log.w(TAG, m1 + m2);
                    break;
                }

                //check param value length is valid
                String value = params.get(key);
                if (value.length() > MAX_STRING_LENGTH)
                {
                    String m1 = "At least one parameter's value length " + value.length();
                    String m2 = " exceeds the maximum allowed " + MAX_STRING_LENGTH;
                    Log.w(TAG, m1 + m2);
                    break;
                }
            }
            //check keys and values contain only letters, digits, '-', '_', '.' and spaces
            for (String key : params.keySet())
            {
                if (!key.matches(VALID_CHARACTERS))
                {
                    Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
                }

                String value = params.get(key);
                if (!value.matches(VALID_CHARACTERS))
                {
                    Log.w(TAG, "The parameter's value name: " + value + " contain invalid character");
                }
            }

        }

    }

}
