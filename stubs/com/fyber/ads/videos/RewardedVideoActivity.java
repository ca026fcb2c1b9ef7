// Stand-in for the Fyber SDK: the real one fetches its offers and videos from Fyber's servers, which are
// out of reach here; only the members Dear Diary calls.
// The activity that plays the (blank) video: it is watched to the end at once, so it returns
// ENGAGEMENT_STATUS "CLOSE_FINISHED" and closes.
package com.fyber.ads.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RewardedVideoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
		finish();
	}
}
