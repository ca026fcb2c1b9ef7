/*
 * Abstract activity base that declares the logging, in-app purchase and message-dialog hooks that
 * concrete activities must implement.
 */
package com.privotec.mobile.acs.services;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

    public abstract boolean isLogEnable();
    public abstract void log(String aMessage);
    public abstract boolean isPurchasedImpl( String name );
    public abstract String getInAppKey();
    public abstract void markInAppAsPurchasedImpl( String aPurchaseID );
    public abstract void purchase();
    public abstract void showMessageBox( String title, String message );
    public abstract void showInfoMessage(String title, String message, String buttonText);

    /**
     * Optional hooks for notifications, orientation and app-shelf closing do nothing by default,
     * and isForeground reports false unless overridden.
     */
    public void handleNotification(Intent intent, int mode) {
    }
    public boolean isForeground() {
        return false;
    }
    public void setOrientation() {
    }

    public void onAppshelfClosed() {

    }
}
