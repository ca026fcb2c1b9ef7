// Stand-in for the Fyber SDK: the real one fetches its offers and videos from Fyber's servers, which are
// out of reach here; only the members Dear Diary calls.
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
	void onAdAvailable(Intent intent);

	void onAdNotAvailable(AdFormat adFormat);

	void onRequestError(RequestError requestError);
}
