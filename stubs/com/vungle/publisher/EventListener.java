// Stand-in for the Vungle 3 SDK (com.vungle.publisher): the real one loads its videos from Vungle's
// servers, which are out of reach here; only the members Dear Diary calls.
package com.vungle.publisher;

public interface EventListener {
	void onAdPlayableChanged(boolean playable);

	void onAdUnavailable(String reason);

	void onAdStart();

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

	void onAdEnd(boolean completed);
}
