/*
 * Implements the SDK's SocialGameDelegate by passing every callback, with its arguments unchanged,
 * to a SocialGameDelegateWrapperJni created in the constructor. Native code therefore receives
 * leaderboard, achievement, connection and connect-dialog events. Each wrapper owns its own JNI
 * object. The field is package-private, and replacing it with null would make every callback
 * throw.
 */
package com.privotec.mobile.services;

import com.privotec.publishingsdk.services.SocialGameDelegate;

public class SocialGameDelegateWrapper implements SocialGameDelegate {
	SocialGameDelegateWrapperJni gSDelegate =  null;
			
	public SocialGameDelegateWrapper() {
		
		gSDelegate = new SocialGameDelegateWrapperJni();
		
	}

	
	public void leaderboardWillShow() {
		gSDelegate.leaderboardWillShow();
	}

	
	public void leaderboardDidClose(boolean wasShown)
	{
		gSDelegate.leaderboardDidClose(wasShown);
	}
	

	
	public void achievementsWillShow()
	{
		gSDelegate.achievementsWillShow();
	}
	
	
	public void achievementsDidClose(boolean wasShown)
	{
		gSDelegate.achievementsDidClose(wasShown);
	}
	
	
	public void socialServiceConnected()
	{
		gSDelegate.socialServiceConnected();
	}
	
	
	public void connectDialogWillShow()
	{
		gSDelegate.connectDialogWillShow();
	}
	
	public void connectDialogDidClose()
	{
		gSDelegate.connectDialogDidClose();
	}
	
	
	public void connectionFailed(String errorStr)
	{
		gSDelegate.connectionFailed(errorStr);
	}
	
	
}
