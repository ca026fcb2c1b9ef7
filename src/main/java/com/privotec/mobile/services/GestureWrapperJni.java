/*
 * Declares native entry points that forward pan, rotation, pinch, tap and swipe gestures, their
 * starts and their end, to native code. Calling one before its native implementation is registered
 * throws UnsatisfiedLinkError.
 */
package com.privotec.mobile.services;

public class GestureWrapperJni {

    public GestureWrapperJni() {

    }

    public native void notifyPan(float x, float y, float translationX, float translationY);
    public native void notifyPanStarted();
    public native void notifyRotation(float rotationRadians);
    public native void notifyRotateStarted();
    public native void notifyPinch(float scale, float velosity, float rotationRadians);
    public native void notifyPinchStarted();
    public native void notifyTap();
    public native void notifySwipe(float deltaX, float deltaY, float X, float Y, float velosityX, float velosityY);
    public native void notifyGestureEnded(int gesture);
}
