package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Calendar;

/**
 * Tracks session time excluding time spent in background, and total foreground game time that
 * persists across launches.
 */
public class PSDKTimeManager extends AppLifeCycleDelegate
{

    /**
     * Example: a session starts at 0 and it is now 100 s, with 30 s spent in background, giving 70
     * s. The current absence is added only on resume, so while paused this value keeps growing.
     */
    public long getTotalSessionTime()
    {
        // Start session time / current time / went to background/ resume from background
        return now() - mStartSessionTime - mSessionAccumulatedDownTime;
    }

    public long getTotalGameTime()
    {
        // the total already holds the foreground time up to the last pause
        return mTotalGameTime + (mWentToBackgroundTime == -1 ? timeSinceResume() : 0);
    }

    public long now()
    {
        return Calendar.getInstance()
                       .getTimeInMillis();
    }

    public long timeSinceResume()
    {
        return now() - mResumeTime;
    }

    private long mStartSessionTime;
    private long mResumeTime;

    // Keeping track about total session inactive time
    private long mSessionAccumulatedDownTime;
    /**
     * -1 marks that the app is not in background.
     */
    private long mWentToBackgroundTime = -1;

    // This should be updated every time we go into background mode, Note, we will add to this value only the session time.
    private long mTotalGameTime; // This should be loaded at start from some shared memory persistency and be kept updated in it.

    public static final String USERPREFS_KEY = "psdkAnalytics";
    public static final String USERPREFS_TOTAL_GAME_TIME_KEY = "psdkAnalyticsTotalGameTime";

    private PublishingSDKAppInfo mAppInfo;

    public PSDKTimeManager(PublishingSDKAppInfo appInfo)
    {
        mAppInfo = appInfo;
        mStartSessionTime = now();

        // Game time is read from its own "psdkAnalytics" file, separate from LocalStorage's file.
        mTotalGameTime = getTotalGameStartTimeFromPersistency();

        mResumeTime = now();
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onStop()
    {

    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
        mResumeTime = now();

        // A new session or app restart discards the accumulated background time and restarts the
        // session clock.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP)
        {
            sessionTimerReset();
        }
        else
        {
            if (mWentToBackgroundTime != -1)
            {
                mSessionAccumulatedDownTime += now() - mWentToBackgroundTime;
                mWentToBackgroundTime = -1;
            }
        }
    }

    @Override
    public void onPaused()
    {
        mWentToBackgroundTime = now();
        // This must run before the next onResume overwrites mResumeTime. apply() saves
        // asynchronously, so a crash right after may lose the last value.
        mTotalGameTime += timeSinceResume();

        setTotalGameTimeToPersistency(mTotalGameTime);
    }

    @Override
    public void onDestroy()
    {

    }

    private void sessionTimerReset()
    {
        mStartSessionTime = now();
        mSessionAccumulatedDownTime = 0;
        mWentToBackgroundTime = -1;
    }

    private long getTotalGameStartTimeFromPersistency()
    {
        SharedPreferences settings = mAppInfo.getActivity()
                                             .getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        return settings.getLong(USERPREFS_TOTAL_GAME_TIME_KEY, 0);
    }

    private void setTotalGameTimeToPersistency(long val)
    {
        SharedPreferences settings = mAppInfo.getActivity()
                                             .getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(USERPREFS_TOTAL_GAME_TIME_KEY, val);
        editor.apply();
    }


}
