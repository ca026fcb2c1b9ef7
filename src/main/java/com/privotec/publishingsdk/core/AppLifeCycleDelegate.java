package com.privotec.publishingsdk.core;

import android.content.Intent;

/**
 * Base of every object registered with AppLifeCycleMgr: each callback is a no-op unless overridden.
 */
public class AppLifeCycleDelegate {
    public void onStart() {
    }

    public void onStop() {
    }

    public void onPaused() {
    }

    public void onDestroy() {
    }

    /**
     * resumeState tells a plain resume apart from a new session or an app restart.
     */
    public void onResume(AppLifeCycleResumeState resumeState) {
    }

    // true when the back press was handled by the delegate
    public boolean onBackPressed() {
        // Default false: the back press is left unhandled.
        return false;
    }

    // true when the result was handled by the delegate
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
