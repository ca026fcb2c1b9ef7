/*
 * Native methods that receive social game events forwarded by SocialGameDelegateWrapper. These
 * cover leaderboard and achievement show and close, service connection, the connect dialog, and
 * the text of a connection failure.
 */
package com.privotec.mobile.services;

public class SocialGameDelegateWrapperJni {

	public SocialGameDelegateWrapperJni() {
	
	}
	native public void leaderboardWillShow();
	native public void leaderboardDidClose(boolean wasShown);
	native public void achievementsWillShow();
	native public void achievementsDidClose(boolean wasShown);
	native public void socialServiceConnected();
	native public void connectDialogWillShow();
	native public void connectDialogDidClose();
	native public void connectionFailed(String errorStr);
	
}
