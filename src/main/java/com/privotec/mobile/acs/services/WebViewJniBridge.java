/*
 * Declares native methods whose bodies come from a loaded native library, and each call crosses
 * into native code through JNI.
 */
package com.privotec.mobile.acs.services;

public class WebViewJniBridge
{
	public native boolean shouldOverrideUrlLoading(String url, String[] cookieNames, String[] cookieValues);
	public native void onWebViewClosed(String url, boolean hasError);
	
	public native float getDesignResolutionWidth();
	public native float getDesignResolutionHeight();
}
