// Stand-in for the Fyber SDK: the real one fetches its offers and videos from Fyber's servers, which are
// out of reach here; only the members Dear Diary calls.
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class Fyber {
	private static final String TAG = Fyber.class.getSimpleName();

	public static class Settings {
	}

	private final String mAppId;
	private String mSecurityToken;

	private Fyber(String appId) {
		mAppId = appId;
	}

	public static Fyber with(String appId, Activity activity) {
		return new Fyber(appId);
	}

	public Fyber withSecurityToken(String securityToken) {
		mSecurityToken = securityToken;
		return this;
	}

	public Settings start() {
		Log.d(TAG, "start app " + mAppId + (mSecurityToken == null ? " without" : " with") + " security token");
		return new Settings();
	}
}
