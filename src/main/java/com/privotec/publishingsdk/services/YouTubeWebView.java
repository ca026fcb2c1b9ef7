/*
 * Loads a URL into a given layout, downloads a thumbnail by id from a source to a target, and can
 * be destroyed.
 */
package com.privotec.publishingsdk.services;

import android.widget.RelativeLayout;

public interface YouTubeWebView {
	void loadUrl (String url, RelativeLayout mainLayout);
	void downloadThumnail (String id, String downloadSource, String downloadTarget);
	void destroy ();
	
	boolean isCreated ();
}
