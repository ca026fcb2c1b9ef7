/*
 * Contract for a social game service that connects and disconnects, submits scores and
 * achievements, and shows leaderboards and achievements. Each of these actions returns a boolean
 * result.
 */
package com.privotec.publishingsdk.services;

import android.content.Intent;

public interface SocialGameService {
	/**
	 * The three codes are distinct (1661, 1662, 1663), so the requestCode given to
	 * onActivityResult can tell their results apart.
	 */
	public static final int REQUEST_RESOLVE_ERROR 		= 1661;
	public static final int GOOGLE_SERVICE_SHOW_LEADER	= 1662;
	public static final int GOOGLE_SERVICE_SHOW_ACHIEVEMENT	= 1663;
	
	public String getUserName();
	public void connect();
	public void fullConnect();
	public void disConnect();
	
	public boolean showLeaderboards(String leaderboardName);
	public boolean submitScore(String leaderboardName, int score);
	
	public boolean showAchievements();
	public boolean unlockAchievement(String achievementName);
	public boolean revealAchievement(String achievementName);
	public boolean submitAchievements(String achievementName, int score);

	/**
	 * Takes the same three arguments as Android's Activity.onActivityResult.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
