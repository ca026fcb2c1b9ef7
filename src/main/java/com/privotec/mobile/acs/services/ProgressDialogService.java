/*
 * Shows a non-cancelable spinner ProgressDialog after a configurable delay, so short waits show
 * nothing. initService must run first; it creates the dialog for the activity and reads
 * busyIndicatorDelay seconds from configuration. showProgressDialog sets shouldShowDialog and
 * schedules a TimerTask. hideProgressDialog clears that flag, so a task that fires later finds it
 * false and shows nothing. pauseProgressDialog hides a pending or visible dialog, and
 * resumeProgressDialogIfNeeded brings it back through the same delay. All dialog UI work is posted
 * to the activity's UI thread.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import com.google.analytics.tracking.android.Log;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class ProgressDialogService {
    private Activity mActivity;
    /**
     * Layout resource id assigned from outside; showProgressDialogAfterDelay sets it as the
     * dialog's content view.
     */
    public static int progress_dialog;
    public static int TransparentProgressDialog;
    
    @Inject
    UtilsService mUtilsService;
    
    @Inject
    ConfigurationService configurationService;
    
    private ProgressDialog dialog;
    private TimerTask timerTask;
    private volatile boolean isdialogShown = false;
    /**
     * In seconds, with a default of 2; it is converted to milliseconds when scheduling, so 1.5
     * gives a 1500 ms wait.
     */
    private float delay = 2;
    private volatile boolean shouldShowDialog = false;
    private volatile boolean isPaused = false;
    
    public void initService(Activity acticity) {
        mActivity        = acticity;
        dialog           = new ProgressDialog(mActivity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        
        // A missing, empty or unparsable value keeps the 2-second default.
        String delayStr = configurationService.get("busyIndicatorDelay");
        if (delayStr != null && !delayStr.isEmpty()) {
            try {
                delay = Float.parseFloat(delayStr);
            } catch (NumberFormatException e) {
                Log.e("ProgressDialogService: failed to parse busyIndicatorDelay property from config.json");
            }
        }
        
        // Replaces the injected field with the root injector's instance.
        this.mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
    }

    public synchronized void showProgressDialog(boolean runWithoutDelay) {
        shouldShowDialog = true;
        // Cancels the previous pending task so only the latest request can fire.
        if (timerTask != null) {
        	timerTask.cancel();
        }
        if (runWithoutDelay) {
        	showProgressDialogAfterDelay();
        } else {
            Timer timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                	showProgressDialogAfterDelay();
                }
            };
            timer.schedule(timerTask, (long) (delay * 1000));
        }
    }

    public synchronized void showProgressDialogAfterDelay() {
        // Rechecked here because hideProgressDialog may have run after the task was scheduled;
        // only if the flag is still set is the dialog marked shown.
        if (shouldShowDialog) {
            isdialogShown = true;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.onStart();
                    // The window stays non-focusable while show() runs and hideSystemUI is
                    // applied; the flag is cleared afterwards.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    mUtilsService.hideSystemUI(dialog.getWindow());
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.setContentView(ProgressDialogService.progress_dialog);
                }
            });
        }
    }

    public synchronized void hideProgressDialog() {
        shouldShowDialog = false;
        // Drops the reference without cancelling it; a task that is already scheduled still runs,
        // but it sees shouldShowDialog as false.
        timerTask = null;
        if (isdialogShown) {
            isdialogShown = false;
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(dialog.isShowing())
                    	dialog.hide();
                }
            });
        }
    }
    
    public synchronized void pauseProgressDialog() {
        // Acts only while a dialog is visible or pending; isPaused records that the dialog should
        // come back on resume.
        if (isdialogShown || shouldShowDialog){
            if (timerTask != null) {
                timerTask.cancel();
            }
            isPaused = true;
            this.hideProgressDialog();
        }
    }

    public synchronized void resumeProgressDialogIfNeeded() {
        if (isPaused) {
            // Resuming always waits through the delay again instead of showing the dialog
            // immediately.
            this.showProgressDialog(false);
            isPaused = false;
        }
    }
    
    public boolean isProgressDialogShown() {
        return isdialogShown;
    }
}
