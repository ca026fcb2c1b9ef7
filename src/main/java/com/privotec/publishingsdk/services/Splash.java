/*
 * Single call that tells the splash the app is ready.
 */
package com.privotec.publishingsdk.services;

public interface Splash {
	void appIsReady ();
}
