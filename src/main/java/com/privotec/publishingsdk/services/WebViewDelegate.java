/*
 * Callbacks from a web view that ask to play a named sound and report that the start animation has
 * ended.
 */
package com.privotec.publishingsdk.services;

public interface WebViewDelegate {
	void onPlaySound (String soundName);
	void onStartAnimationEnded ();
}
