/*
 * Callbacks for a social game service, covering the connect dialog showing and closing, failure
 * with an error string, and success. They also cover leaderboard and achievement screens opening,
 * and closing with a flag.
 */
package com.privotec.publishingsdk.services;

public interface SocialGameDelegate {
	void connectDialogWillShow();
	void connectDialogDidClose();
	void connectionFailed(String errorString);
	void socialServiceConnected();
	
	void achievementsWillShow();
	void achievementsDidClose(boolean wasUserInitiated);
	
	void leaderboardWillShow();
	void leaderboardDidClose(boolean wasUserInitiated);
}
