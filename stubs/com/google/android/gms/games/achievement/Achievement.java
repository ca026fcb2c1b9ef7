// Stand-in for Google Play services (Play Games sign-in): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
package com.google.android.gms.games.achievement;

public interface Achievement {
	int TYPE_STANDARD = 0;
	int TYPE_INCREMENTAL = 1;

	String getAchievementId();

	int getType();

	int getCurrentSteps();
}
