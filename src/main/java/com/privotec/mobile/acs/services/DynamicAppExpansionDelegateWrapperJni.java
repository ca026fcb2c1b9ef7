/*
 * Declares native callbacks that report a content id's load progress, completion, or failure code
 * to native code.
 */
package com.privotec.mobile.acs.services;

public class DynamicAppExpansionDelegateWrapperJni {
	public native void contentLoadProgressUpdate(String inContentId, int inProgress);
	public native void contentDidLoad(String inContentId);
	public native void contentFailedToLoad(String inContentId, int inError);
}
