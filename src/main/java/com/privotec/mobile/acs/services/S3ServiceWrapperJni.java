/*
 * Sends S3 download events, by name and resource key, to native code.
 */
package com.privotec.mobile.acs.services;

public class S3ServiceWrapperJni {
	public S3ServiceWrapperJni(){};
	
    public native void notifyWrapper(String event , String resource);

}
