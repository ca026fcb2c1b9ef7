/*
 * Declares Java entry points whose bodies live in native code. They cover dialog and back-button
 * events, purchase notifications, scene queries and scaling, and a store of named floats read
 * through getVar and written through setVar. The class holds no state and loads no library, so the
 * native library must already be loaded when any method runs, or the call throws
 * UnsatisfiedLinkError.
 */
package com.privotec.mobile.acs.services;

public class ActionUtilsWrapperJni {
    //jni calls

    public native void showExitDialog();

    public native void hideExitDialog();

    public native void backButtonPressed();

    public native void newPurchase(String sku);

    public native void inAppPurchaseComplete(String sku);

    public native void inAppPurchaseRefund();

    public native void startBookshelf();

    public native void finishedPlayingSound(String actionTarget, String targetCallBackAction);

    public native float getVar(String varName);

    public native void setVar(String varName, float value);

    public native void notifyInAppPurchaseSuccessGeneral();

    public native void notifyInAppPurchaseSuccessSpecific(String sku);

    public native void onAppshelfStartAnimationEnded();

    public native void notifyCameraTookPicture();

    public native int getSceneIndex();

    public native boolean displayGateBeforeRateUs(String url);

    public native void scaleScene();

    public native void scaleSceneToFullScreen();
}
