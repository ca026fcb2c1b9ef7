/*
 * Builds event and engagement JSON on the caller's thread and posts it from one background thread,
 * so requests go out one at a time in call order. Each request carries a user id kept in
 * LocalStorage across launches and a session id that startNewSession renews. Events go to the
 * collect URL and engagements to the engage URL, both built from the configuration at call time.
 * Engagement answers, or null, reach the delegate on the background thread. A failed post is only
 * logged, never retried or stored.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeltaDNA REST client: events are posted as JSON to collectUrl/key and engagements to engageUrl/key, off the
 * main thread; engagement answers go to the AnalyticsDelegate. The user id is made once and kept in LocalStorage.
 */
public class DeltaDNAAgent implements AnalyticsAgents {
    public static final String TAG = DeltaDNAAgent.class.getSimpleName();
    /**
     * LocalStorage key of the persisted user id.
     */
    private static final String USER_ID_KEY = "ddnaUserId";
    /**
     * Set once the first-install event is queued, so that event goes out at most once per install.
     */
    private static final String NEW_PLAYER_SENT_KEY = "ddnaNewPlayerSent";

    private final LocalStorage mStorage;
    private final AnalyticsDelegate mDelegate;
    /**
     * A single thread means posts never overlap and keep the order of the calls.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private ConfigurationFetcherHelper mConfig;
    private String mUserId;
    private String mSessionId;
    /**
     * Only stored and returned here; starts as two false flags.
     */
    private boolean[] mAnalyticsServices = new boolean[2];

    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate) {
        mStorage = new LocalStorage(appInfo.getActivity());
        mDelegate = delegate;
        // This must be set before startNewSession below, which reads it.
        mConfig = new ConfigurationFetcherHelper(config, null, null);
        mUserId = mStorage.getString(USER_ID_KEY);
        // On the first launch a random id is made, stored and reused on every later launch.
        if (mUserId == null) {
            mUserId = UUID.randomUUID().toString();
            mStorage.setString(USER_ID_KEY, mUserId);
        }
        startNewSession();
    }

    @Override
    public void onConfigurationFetched(final Map<String, Object> config) {
        // Later calls use the new URLs and key. Requests already queued keep the URL captured when
        // they were made.
        mConfig = new ConfigurationFetcherHelper(config, null, null);
    }

    @Override
    public void startNewSession() {
        // A fresh id tags every later event and engagement.
        mSessionId = UUID.randomUUID().toString();
        if (mConfig.getBool("isFirstSessionAfterInstall", false) && !mStorage.getBoolean(NEW_PLAYER_SENT_KEY, false)) {
            // The flag is stored before the event is queued, so a failed post does not cause a
            // resend later.
            mStorage.setBoolean(NEW_PLAYER_SENT_KEY, true);
            logEvent("newPlayer", new JSONObject(), false);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("clientVersion", mConfig.getString("gamePlatformVersion"));
        } catch (JSONException e) {
            Log.e(TAG, "gameStarted: " + e.getMessage());
        }
        logEvent("gameStarted", params, false);
    }

    @Override
    public void onResume(AppLifeCycleResumeState value) {
        // Other resume states keep the current session id.
        if (value == AppLifeCycleResumeState.ALCRS_NEW_SESSION || value == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            startNewSession();
        }
    }

    @Override
    public boolean logEvent(final String eventName, final JSONObject parameters, boolean timedEvent) {
        final JSONObject event = new JSONObject();
        try {
            // A new formatter per call: SimpleDateFormat is not thread-safe, so one is never
            // shared.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            // UTC time with milliseconds, in the pattern above.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            event.put("eventName", eventName);
            event.put("userID", mUserId);
            event.put("sessionID", mSessionId);
            event.put("eventTimestamp", format.format(new Date()));
            event.put("eventParams", parameters == null ? new JSONObject() : parameters);
        } catch (JSONException e) {
            Log.e(TAG, "logEvent " + eventName + " failed: " + e.getMessage());
            // Returns false only when the JSON cannot be built; true means queued, not delivered.
            return false;
        }
        // Built now on the caller's thread, so a configuration change afterwards does not redirect
        // this event.
        final String url = mConfig.getString("collectUrl") + "/" + mConfig.getString("key");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // For events, the answer body is ignored.
                post(url, event);
            }
        });
        return true;
    }

    @Override
    public boolean requestEngagement(final String decisionPoint, final JSONObject parameters) {
        final JSONObject request = new JSONObject();
        try {
            request.put("userID", mUserId);
            request.put("sessionID", mSessionId);
            request.put("decisionPoint", decisionPoint);
            request.put("version", "4");
            request.put("parameters", parameters == null ? new JSONObject() : parameters);
        } catch (JSONException e) {
            Log.e(TAG, "requestEngagement " + decisionPoint + " failed: " + e.getMessage());
            return false;
        }
        // Captured now, the same way as in logEvent, but with the engage URL.
        final String url = mConfig.getString("engageUrl") + "/" + mConfig.getString("key");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    String body = post(url, request);
                    answer = body == null ? null : new JSONObject(body);
                } catch (JSONException e) {
                    Log.e(TAG, "engagement answer for " + decisionPoint + " is not JSON: " + e.getMessage());
                }
                // The delegate gets null both for a failed request and for a body that is not
                // JSON.
                if (mDelegate != null) {
                    mDelegate.onRequestEngagementComplete(decisionPoint, answer);
                }
            }
        });
        return true;
    }

    @Override
    public void reportAttributionEvent(Map<String, String> attributes) {
        // Each attribution value becomes a string field of the event parameters.
        logEvent("appsFlyerAttribution", new JSONObject(attributes), false);
    }

    // posts the JSON, returns the answer's body, or null when the request failed
    private String post(String url, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                // The JSON is sent as UTF-8 bytes, and the stream is closed before the response
                // code is read.
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // Any code outside 200..299 counts as failure. For example, 204 returns the body,
            // while 404 returns null.
            if (code < 200 || code >= 300) {
                Log.e(TAG, "post " + url + " answered HTTP " + code);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "post " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure.
                connection.disconnect();
            }
        }
    }

    @Override
    public String getCustomerUserId() {
        return mUserId;
    }

    @Override
    public boolean endTimedEvent(String eventName, JSONObject parameters) {
        // Timed events are not supported here.
        return false;
    }

    /**
     * Nothing to flush: events are posted straight away, not buffered.
     */
    @Override
    public void syncSendRecords() {
    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    @Override
    public void setAnalyticsServices(boolean[] servicesList) {
        mAnalyticsServices = servicesList;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPaused() {
    }
}
