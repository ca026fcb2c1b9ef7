/*
 * Builds each event record on the caller's thread. On one background thread, it then adds the
 * advertising id, saves the record with the Kinesis Firehose recorder and submits all saved
 * records. That executor runs tasks one at a time in order, so the advertising id lookup, recorder
 * swaps, saves and submits never overlap and happen in call order. A failed submit is only logged;
 * the next event, onStop or syncSendRecords submits again.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisFirehoseRecorder;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records each event with the app's store, version, language, geo code and advertising id, and submits the
 * records to its Kinesis Firehose stream ("key") off the main thread.
 */
public class TTAnalyticsAgent implements AnalyticsAgents {
    public static final String TAG = TTAnalyticsAgent.class.getSimpleName();

    private final PublishingSDKAppInfo mAppInfo;
    private final AdInfoWrapper mAdInfo;
    /**
     * All recorder work runs on this one thread.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private ConfigurationFetcherHelper mConfig;
    private String mStreamName;
    private KinesisFirehoseRecorder mRecorder;
    private boolean[] mAnalyticsServices = new boolean[2];
    /**
     * Shared by onStop and syncSendRecords, so both queue the same submit.
     */
    private final Runnable mSubmit = new Runnable() {
        @Override
        public void run() {
            submit();
        }
    };

    public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config) {
        mAppInfo = appInfo;
        mAdInfo = new AdInfoWrapper(appInfo.getActivity());
        // Queued first, ahead of any record. A failure is only logged, and records are still
        // saved.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdInfo.getAdvertisingIdInfo();
                } catch (Exception e) {
                    Log.w(TAG, "no advertising id: " + e.getMessage());
                }
            }
        });
        // Sets mConfig, the stream name and the recorder before any event can be logged.
        onConfigurationFetched(config);
    }

    @Override
    public void onConfigurationFetched(final Map<String, Object> config) {
        mConfig = new ConfigurationFetcherHelper(config, null, null);
        mStreamName = mConfig.getString("key");
        BasicAWSCredentials credentials = new BasicAWSCredentials(mConfig.getString("accessKey", ""), mConfig.getString("secretKey", ""));
        // Falls back to US_EAST_1 when the configuration names no region.
        Regions region = Regions.fromName(mConfig.getString("region", Regions.US_EAST_1.getName()));
        // Records are kept in a ttanalytics folder of the app's files dir.
        final KinesisFirehoseRecorder recorder = new KinesisFirehoseRecorder(new File(mAppInfo.getActivity().getFilesDir(), "ttanalytics"),
                region, new TTAWSCredentialsProvider(credentials));
        // Assigned on the executor, so saves queued before this call still use the previous
        // recorder and later ones use the new one.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mRecorder = recorder;
            }
        });
    }

    @Override
    public boolean logEvent(final String eventName, final JSONObject parameters, boolean timedEvent) {
        final JSONObject record = new JSONObject();
        try {
            record.put("event", eventName);
            // With org.json, null parameters remove the key instead of storing a null.
            record.put("params", parameters);
            record.put("time", Utils.now());
            record.put("store", mConfig.getString("store"));
            record.put("gamePlatformVersion", mConfig.getString("gamePlatformVersion"));
            record.put("psdkLang", mConfig.getString("psdkLang"));
            record.put("geoCode", mConfig.getString("geoCode"));
        } catch (JSONException e) {
            Log.e(TAG, "logEvent " + eventName + " failed: " + e.getMessage());
            return false;
        }
        // Captured now, so a later configuration change does not move this event to another
        // stream.
        final String stream = mStreamName;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Added on the background thread, after the lookup the constructor queued has
                    // run.
                    record.put("advertisingId", mAdInfo.getId());
                } catch (JSONException e) {
                    Log.e(TAG, "advertisingId: " + e.getMessage());
                }
                mRecorder.saveRecord(record.toString(), stream);
                // Every saved event triggers a submit of all saved records.
                submit();
            }
        });
        return true;
    }

    private void submit() {
        try {
            mRecorder.submitAllRecords();
        } catch (RuntimeException e) {
            Log.e(TAG, "submitAllRecords failed, records kept: " + e.getMessage());
        }
    }

    // blocks until everything recorded so far is submitted
    @Override
    public void syncSendRecords() {
        try {
            // get waits for this submit and every task queued before it, so this must not be
            // called from the executor's own thread.
            mExecutor.submit(mSubmit).get();
        } catch (Exception e) {
            Log.e(TAG, "syncSendRecords failed: " + e.getMessage());
        }
    }

    @Override
    public void onStop() {
        // Queued without waiting, unlike syncSendRecords.
        mExecutor.execute(mSubmit);
    }

    @Override
    public boolean endTimedEvent(String eventName, JSONObject parameters) {
        // Timed events and engagements are not supported by this agent.
        return false;
    }

    @Override
    public boolean requestEngagement(String serviceName, JSONObject serviceParameters) {
        return false;
    }

    @Override
    public void reportAttributionEvent(Map<String, String> attributes) {
    }

    @Override
    public String getCustomerUserId() {
        return null;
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
    public void onResume(AppLifeCycleResumeState value) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void startNewSession() {
    }
}
