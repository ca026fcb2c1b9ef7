/*
 * Told when the SDK becomes ready and when it stops being ready.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgrInternal {
	void onPsdkReady();
	void onPsdkNotReady();
}
