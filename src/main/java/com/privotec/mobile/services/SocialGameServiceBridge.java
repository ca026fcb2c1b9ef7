/*
 * A stateless singleton that gives callers one entry point to the SDK's social game service for
 * leaderboards, scores, achievements, the user name and connecting. Every method looks up
 * ServiceManager.instance() and then its SocialGameService on each call, so it uses the service
 * whenever the SDK has one. When either lookup is null, the method falls back to false, an empty
 * user name, or no action for fullConnect. A false result can therefore mean the service was
 * unavailable as well as that the SDK call itself returned false.
 */
package com.privotec.mobile.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameService;

@Singleton
public class SocialGameServiceBridge {
	
	
	public boolean showLeaderboards(String leaderboard)
	{
		boolean retval = false;

		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				retval = socialgame.showLeaderboards(leaderboard);
			}	
		}

		return retval;
	}


	public boolean submitScore(String leaderboardId, int score)
	{
		boolean retval = false;

		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				retval = socialgame.submitScore(leaderboardId, score);
			}	
		}
		return retval;
	}



	/**
	 * Returns "" when the service is missing and otherwise passes the service's value through as
	 * is.
	 */
	public String getUserName()
	{
		String retval = "";

		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				retval = socialgame.getUserName();
			}	
		}
		return retval;
	}



	public boolean showAchievements()
	{
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				retval = socialgame.showAchievements();
			}	
		}
		return retval;
	}   



	public boolean unlockAchievement(String achievmentId)
	{
		boolean retval = false;

		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				retval = socialgame.unlockAchievement(achievmentId);
			}	
		}
		return retval;
	}



	public boolean revealAchievement(String achievmentId)
	{
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				retval = socialgame.revealAchievement(achievmentId);
			}	
		}
		return retval;
	}   
 
	/**
	 * The id and progress are forwarded unchanged, with no range check here.
	 */
	public boolean submitAchievements(String achievmentId, int progress)
	{
		boolean retval = false;
				 
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				retval = socialgame.submitAchievements(achievmentId,progress);
			}	
		}
		return retval;
	}
	



	/**
	 * Silently does nothing when the SDK or its social game service is unavailable, and gives the
	 * caller no result.
	 */
	public void fullConnect()
	{
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				socialgame.fullConnect();
			}	
		}
	}
	
}
