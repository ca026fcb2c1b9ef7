/*
 * Declares native callbacks for rewarded-ad events; calling any of them needs their JNI
 * implementations registered at runtime.
 */
package com.privotec.mobile.acs.services;

public class RewardedAdsDelegateWrapperJni {
    public RewardedAdsDelegateWrapperJni() {}
    
    public native void adIsReady();
    public native void adIsNotReady();
    public native void adShouldReward();
    public native void adShouldNotReward();
    public native void adDidClose();
    public native void adWillShow();

}
