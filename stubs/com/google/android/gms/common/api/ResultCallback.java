// Stand-in for Google Play services (Play Games sign-in): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
