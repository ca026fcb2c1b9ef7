/*
 * Resume outcomes returned by AppLifeCycleMgr.onResume, from no-op to full restart.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
    ALCRS_NONE,
    ALCRS_RESUME,
    ALCRS_NEW_SESSION,
    ALCRS_RESTART_APP
}
