// Stand-in for the Fyber SDK: the real one fetches its offers and videos from Fyber's servers, which are
// out of reach here; only the members Dear Diary calls.
// request() has a blank video available, reported on the main looper with the Intent that plays it
// (RewardedVideoActivity).
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.videos.RewardedVideoActivity;

public class RewardedVideoRequester {
	private final RequestCallback mCallback;

	private RewardedVideoRequester(RequestCallback callback) {
		mCallback = callback;
	}

	public static RewardedVideoRequester create(RequestCallback callback) {
		return new RewardedVideoRequester(callback);
	}

	public RewardedVideoRequester notifyUserOnCompletion(boolean notifyUser) {
		// a blank video has no completion message to show
		return this;
	}

	public void request(Context context) {
		new Handler(Looper.getMainLooper()).post(
				() -> mCallback.onAdAvailable(new Intent(context, RewardedVideoActivity.class)));
	}
}
