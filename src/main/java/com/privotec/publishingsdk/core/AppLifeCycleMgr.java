/*
 * Tracks foreground and background transitions of a host activity, passes each lifecycle callback
 * to registered delegates, and on each resume decides, from the seconds spent in background,
 * whether the app simply resumes, starts a new session or restarts. When a session starts it
 * increments and persists a session counter, then a worker thread waits for runtime configuration,
 * an optional sessionStart location, the splash and a call to appIsReady before telling the
 * startup delegate that the PSDK is ready. Launch-time analytics are bucketed by seconds since the
 * resume. onResume and onPaused are expected in pairs, and appIsReady after each resume, or a
 * worker that reaches that wait keeps waiting.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;
import com.privotec.publishingsdk.services.Splash;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLifeCycleMgr {
    private static final String TAG = AppLifeCycleMgr.class.getSimpleName();
    private static String PSDK_ENTER_BACKGROUND_DATE = "PSDK_BACKGROUND_TIME";
    private static String PSDK_SESSION_NUMBER = "PSDK_SESSION_NUMBER";
    private Activity mActivity;
    private long mSessionTime = DEFAULT_SESSION_TIME;
    private long mRestartTime = DEFAULT_RESTART_TIME;
    private long mPsdkReadyTimeout = DEFAULT_PSDK_READY_TIMEOUT;
    /**
     * Seconds timestamp of the last onPaused; -1 means this instance has never been paused, which
     * onResume treats as a first launch.
     */
    private long mGoToBackgroundTime = -1;
    private boolean mSplashIsDone = false;
    private List<AppLifeCycleDelegate> mDelegates = new ArrayList<AppLifeCycleDelegate>();
    private DelegateSyncMgr mStartupDelegate;
    private LocalStorage mLocalStorage;
    private Splash mSplash;
    /**
     * Loaded from local storage in the constructor so the count keeps growing across process
     * restarts.
     */
    private long mSessionNumber;
    private long mStartTime;
    private long mOnResumeCount = 0;
    /**
     * All three defaults are in seconds, matching the seconds values returned by Utils.now().
     */
    public static final long DEFAULT_SESSION_TIME = 300; // 5 min
    public static final long DEFAULT_PSDK_READY_TIMEOUT = 8; // Wait 8 seconds for the psdk to be ready for initialization
    public static final long DEFAULT_RESTART_TIME = 60 * 60; //1 Hour
    private boolean mSplashTimerIsDone = false;
    /**
     * Set by the worker thread once configuration and sessionStart handling finish; together with
     * mSplashTimerIsDone it gates the single PSDK-ready analytics event.
     */
    private boolean mSessionStartAndRuntimeConfigReady = false;
    private Object mAppIsReadyLock;
    /**
     * Guards onResume so repeated calls before the next onPaused return ALCRS_NONE and do no work.
     */
    private boolean mResumeAlreadyCalled = false;
    /**
     * Read by worker threads under mAppIsReadyLock so a notifyAll from appIsReady that comes
     * before they wait is not lost.
     */
    private boolean mAppIsReadyAlreadyCalled = false;

    public AppLifeCycleMgr(DelegateSyncMgr startupDelegate, Activity activity) {
        super();
        this.mStartupDelegate = startupDelegate;
        mLocalStorage = new LocalStorage(activity);
        mActivity = activity;
        mSessionNumber = mLocalStorage.getLong(PSDK_SESSION_NUMBER, 0);
        mAppIsReadyAlreadyCalled = false;
        mAppIsReadyLock = new Object();
    }

    public void setSplash(Splash splash) {
        mSplash = splash;
    }

    private void onPause() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onPaused();
            }
            if (ServiceManager.instance().getLocationMgr() != null) {
                LocationMgrInternal loc = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                if (loc != null) loc.onPsdkNotReady();
            }
        }
    }

    public void onStart() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onStart();
            }
        }
    }

    public void onStop() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onStop();
            }
        }
    }

    /**
     * Notifies delegates first, then calls ServiceManager's declared onDestroy by reflection;
     * getDeclaredMethod finds it whatever its access, and setAccessible allows the call.
     */
    public void onDestroy() {
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                delegate.onDestroy();
            }
        }

        try {
            Class<?> c = Class.forName("com.privotec.publishingsdk.core.ServiceManager");
            Method m = c.getDeclaredMethod("onDestroy");
            m.setAccessible(true);
            m.invoke(ServiceManager.instance());
        } catch (ClassNotFoundException e) {
            // Each failure is only logged, prefixed with the calling method's name taken from the
            // stack trace.
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
        }
    }

    public boolean onBackPressed() {
        boolean rc = false;
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                // The non-short-circuit |= still calls every delegate, and the result is true if
                // any of them handled the press.
                rc |= delegate.onBackPressed();
            }
        }

        return rc;
    }

    /**
     * ALCRS_RESTART_APP runs the full wait chain on a new thread; every other state skips the
     * configuration and sessionStart waits.
     */
    private void updateStartupDelegate(final AppLifeCycleResumeState resumeState) {
        if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            // need to wait for runtime configuration
            new Thread(new Runnable() {

                @Override
                public void run() {
                    long startTime = Utils.now();
                    RuntimeConfig rtc = ServiceManager.instance().getRuntimeConfig();

                    if (rtc != null) {
                        try {
                            // Checking the status under rtc's monitor before wait() means a
                            // configuration that has already ended (Aborted, Done or Error) is
                            // never waited on, since no notify would follow.
                            synchronized (rtc) {
                                RuntimeConfigStatus status = rtc.getStatus();
                                if (status != RuntimeConfigStatus.Aborted && status != RuntimeConfigStatus.Done && status != RuntimeConfigStatus.Error)
                                    rtc.wait();
                            }
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Wait for RuntimeConfig, InterruptedException: " + e.getMessage());
                        }
                    }

                    mStartupDelegate.onConfigurationReady();

                    // if the session start is not done the app might be waiting for it.
                    long timeLeft = mPsdkReadyTimeout - (Utils.now() - startTime);

                    if (timeLeft > 0) {
                        LocationMgr locationMgr = ServiceManager.instance().getLocationMgr();
                        if (locationMgr != null && locationMgr.isLocationConfigured("sessionStart")) {
                            long locStatus = locationMgr.isLocationReady("sessionStart");
                            // The code waits on the location manager only when sessionStart is
                            // configured but reports no source yet; any other status skips the
                            // wait.
                            if (locStatus == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE) {
                                try {
                                    synchronized (locationMgr) {
                                        Log.d(TAG, "Waiting for sessionStart " + timeLeft * 1000 + " mili");
                                        locationMgr.wait(timeLeft * 1000);
                                    }
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Wait for sessionStart, InterruptedException: " + e.getMessage());
                                }
                            }
                        }
                    }
                    Log.d(TAG, "Finish Waiting for sessionStart");
                    mSessionStartAndRuntimeConfigReady = true;
                    if (mSplash != null) {
                        synchronized (AppLifeCycleMgr.this) {
                            // onSplashScreenDone's notify on this object releases this wait; if
                            // the splash already finished, the flag check skips it.
                            if (!mSplashIsDone) {
                                try {
                                    AppLifeCycleMgr.this.wait();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Wait for Splash, InterruptedException: " + e.getMessage());
                                }
                            }
                        }
                    }

                    // This logs only if the splash timer has also finished; otherwise
                    // onSplashScreenTimerDone logs later, once both flags are set.
                    sendPSDKReadyAnalytics();

                    if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal loc = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        if (loc != null) loc.onPsdkReady();
                    }
                    // Blocks with no timeout until appIsReady sets the flag and calls notifyAll;
                    // the flag check covers appIsReady having run first.
                    synchronized (mAppIsReadyLock) {
                        if (!mAppIsReadyAlreadyCalled) {
                            try {
                                mAppIsReadyLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    synchronized (mDelegates) {
                        mStartupDelegate.onPSDKReady();
                    }
                }
            }).start();
        } else { // non relevant to runtime configuration
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Without a splash this path marks the timer done itself; with a splash whose
                    // screen is not done the thread ends here and does no further work.
                    mSplashTimerIsDone = true;
                    if (mSplash != null) {
                        synchronized (AppLifeCycleMgr.this) {
                            if (!mSplashIsDone)
                                return;
                        }
                    }
                    mSessionStartAndRuntimeConfigReady = true;
                    sendPSDKReadyAnalytics();

                    if (ServiceManager.instance().getLocationMgr() != null) {
                        LocationMgrInternal loc = (LocationMgrInternal) ServiceManager.instance().getLocationMgr();
                        if (loc != null) loc.onPsdkReady();
                    }
                    synchronized (mAppIsReadyLock) {
                        if (!mAppIsReadyAlreadyCalled) {
                            try {
                                mAppIsReadyLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    synchronized (mDelegates) {
                        mStartupDelegate.onPSDKReady();
                    }
                }
            }).start();
        }
    }

    private void sendPSDKReadyAnalytics() {
        // Both flags must be set, and both are cleared after logging, so each resume produces at
        // most one PSDK-ready event no matter which caller completes the pair.
        if (ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null && mSplashTimerIsDone && mSessionStartAndRuntimeConfigReady) {
            String paramName;
            long psdkFirstBackgroundTime = mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1);
            // The background time stored in local storage survives restarts, so -1 only on the
            // very first launch; mOnResumeCount of 1 means the first resume of this instance after
            // earlier launches.
            if (psdkFirstBackgroundTime == -1) {
                paramName = "PSDK launch - first";
            } else {
                if (mOnResumeCount == 1) {
                    paramName = "PSDK launch - post first";
                } else {
                    paramName = "PSDK on return from BG";
                }
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(paramName, timeToReport());
                ServiceManager.instance().getAnalytics().logEvent(3L,
                        "Application Launch Time",
                        jsonObject,
                        false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSessionStartAndRuntimeConfigReady = false;
            mSplashTimerIsDone = false;
        }
    }

    /**
     * Releases any worker waiting on mAppIsReadyLock, then logs the app launch bucket once per
     * resume; onPaused clears the flag for the next cycle.
     */
    public void appIsReady() {
        if (mAppIsReadyAlreadyCalled == false) {
            mAppIsReadyAlreadyCalled = true;
            synchronized (mAppIsReadyLock) {
                mAppIsReadyLock.notifyAll();
            }
            if (ServiceManager.instance().getAnalytics() != null) {
                String paramName;
                long psdkFirstBackgroundTime = mLocalStorage.getLong(PSDK_ENTER_BACKGROUND_DATE, -1);
                if (psdkFirstBackgroundTime == -1) {
                    paramName = "App launch - first";
                } else {
                    if (mOnResumeCount == 1) {
                        paramName = "App launch - post first";
                    } else {
                        paramName = "App returns from BG";
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(paramName, timeToReport());
                    ServiceManager.instance().getAnalytics().logEvent(3L, "Application Launch Time", jsonObject, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (mSplash != null) {
                    mSplash.appIsReady();
                }
            }
        }
    }

    /**
     * Buckets seconds since the last onResume into five-second ranges, e.g. 7 seconds gives
     * "6-10", 0 seconds gives "1-5" and 25 seconds gives "21+".
     */
    private String timeToReport() {
        long executionTimeInSeconds = (Utils.now() - mStartTime);
        String executionTimeReport = "21+";
        if (executionTimeInSeconds < 6) {
            executionTimeReport = "1-5";
        } else if (executionTimeInSeconds < 11) {
            executionTimeReport = "6-10";
        } else if (executionTimeInSeconds < 16) {
            executionTimeReport = "11-15";
        } else if (executionTimeInSeconds < 21) {
            executionTimeReport = "16-20";
        }
        return executionTimeReport;
    }

    /**
     * Releases a worker waiting on this object in the restart path.
     */
    public void onSplashScreenDone() {
        mSplashIsDone = true;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * set the session time.
     *
     * @param sessionTime - in seconds.
     * @param restartTime - in seconds
     */
    public void setConfigParams(long sessionTime, long restartTime, long maxStartTime) {
        // maxStartTime becomes the seconds budget the restart worker shares between configuration
        // and the sessionStart wait.
        mSessionTime = sessionTime;
        mRestartTime = restartTime;
        mPsdkReadyTimeout = maxStartTime;
    }

    public void setConfigParams(long sessionTime, long restartTime) {
        mSessionTime = sessionTime;
        mRestartTime = restartTime;
    }

    public void register(AppLifeCycleDelegate delegate) {
        synchronized (mDelegates) {
            mDelegates.add(delegate);
        }
    }

    /**
     * Chooses the state from the background gap, e.g. with session 300 s and restart 3600 s: a gap
     * of 100 s resumes, 400 s starts a new session, 4000 s restarts; a first call restarts.
     */
    public AppLifeCycleResumeState onResume() {
        AppLifeCycleResumeState rc = AppLifeCycleResumeState.ALCRS_RESUME;
        if (mResumeAlreadyCalled) {
            rc = AppLifeCycleResumeState.ALCRS_NONE;
            return rc;
        }

        // The installed-package refresh and the language check run once per resume, before the
        // state is chosen.
        Utils.refreshInstalledPackages(mActivity.getPackageManager());
        handleDeviceLanguageChanged();
        logCurrentLanguageToPresistency();
        mResumeAlreadyCalled = true;
        mOnResumeCount++;
        mStartTime = Utils.now(); // in seconds
        rc = AppLifeCycleResumeState.ALCRS_RESUME;

        // With no splash the timer counts as already done, so only the configuration side gates
        // the PSDK-ready analytics.
        mSplashTimerIsDone = !(mSplash != null);
        mSessionStartAndRuntimeConfigReady = false;
        if (mGoToBackgroundTime > 0) {
            long timeInBackground = Utils.now() - mGoToBackgroundTime; // in seconds
            // Restart is checked first, so if the restart time is not larger than the session
            // time, every gap above the restart time reports a restart.
            if (timeInBackground > mRestartTime) {
                mSplashIsDone = false; // show splash again if needed.
                rc = AppLifeCycleResumeState.ALCRS_RESTART_APP;
            } else if (timeInBackground > mSessionTime) {
                rc = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
            } //else same session...
        } else { // first time
            mSplashIsDone = false; // show splash again if needed.
            rc = AppLifeCycleResumeState.ALCRS_RESTART_APP;
        }

        // Both new-session and restart states increment and persist the session number before
        // delegates see the state.
        if (rc != AppLifeCycleResumeState.ALCRS_RESUME) {
            mSessionNumber++;
            mLocalStorage.setLong(PSDK_SESSION_NUMBER, mSessionNumber);
            mStartupDelegate.startNewSession();
        }

        // An exception from any delegate is logged and also skips updateStartupDelegate, but the
        // chosen state is still returned.
        try {
            synchronized (mDelegates) {
                for (AppLifeCycleDelegate delegate : mDelegates) {
                    long now = System.currentTimeMillis();
                    delegate.onResume(rc);
                    Log.d(TAG, "Processing delegate " + delegate.getClass().toString() + " took " + (System.currentTimeMillis() - now));
                }
            }
            updateStartupDelegate(rc);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return rc;
    }

    public void onPaused() {
        mResumeAlreadyCalled = false;
        mAppIsReadyAlreadyCalled = false;
        // The same timestamp is kept in memory for the next onResume gap and persisted so
        // analytics can tell a first launch from later ones.
        mGoToBackgroundTime = Utils.now();
        mLocalStorage.setLong(PSDK_ENTER_BACKGROUND_DATE, mGoToBackgroundTime);
        for (AppLifeCycleDelegate delegate : mDelegates) {
            // Each delegate's onPaused runs through its own AsyncTask; passing null parameters
            // makes doInBackground choose the pause branch.
            AppLifeCycleMgrAsyncTask asyncTask = new AppLifeCycleMgrAsyncTask(delegate);
            asyncTask.execute(null, null);
        }
    }

    public void onSplashScreenTimerDone() {
        mSplashTimerIsDone = true;
        sendPSDKReadyAnalytics();
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handledByPSDK = false;
        synchronized (mDelegates) {
            for (AppLifeCycleDelegate delegate : mDelegates) {
                handledByPSDK |= delegate.onActivityResult(requestCode, resultCode, data);
            }
        }
        return handledByPSDK;
    }

    private class AppLifeCycleMgrAsyncTask extends AsyncTask<AppLifeCycleResumeState, Void, Void> {
        AppLifeCycleDelegate mAppLifeCycleDelegate;

        AppLifeCycleMgrAsyncTask(AppLifeCycleDelegate appLifeCycleDelegate) {
            super();
            mAppLifeCycleDelegate = appLifeCycleDelegate;
        }

        @Override
        protected Void doInBackground(AppLifeCycleResumeState... state) {
            // A null first parameter means pause; any resume state is forwarded to the delegate's
            // onResume instead.
            if (state[0] != null) {
                mAppLifeCycleDelegate.onResume(state[0]);
            } else {
                mAppLifeCycleDelegate.onPaused();
            }
            return null;
        }
    }

    private void logCurrentLanguageToPresistency() {
    }

    private static final String PSDK_USERPREFS_DEVICE_LANGUAGE = "psdkDeviceLanguage";
    private static final String PSDK_USERPREFS_LANG_KEY = "psdkPersistencyLanguage";

    /**
     * Stores the current locale language and logs a change event whenever it differs from the
     * stored one, including the first run, when nothing is stored yet.
     */
    private void handleDeviceLanguageChanged() {
        String deviceLanguage = Locale.getDefault().getLanguage();

        SharedPreferences settings = mActivity.getSharedPreferences(PSDK_USERPREFS_LANG_KEY, 0);

        String preferredDeviceLanguage = settings.getString(PSDK_USERPREFS_DEVICE_LANGUAGE, "");

        if (preferredDeviceLanguage.isEmpty() || 0 != deviceLanguage.compareTo(preferredDeviceLanguage)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PSDK_USERPREFS_DEVICE_LANGUAGE, deviceLanguage);
            editor.apply();
            if (ServiceManager.instance().getAnalytics() != null) {
                try {
                    JSONObject logParams = new JSONObject();
                    logParams.put("Language Code", deviceLanguage);
                    ServiceManager.instance().getAnalytics().logEvent(3L, "Device Language Changed", logParams, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
