/*
 * Singleton service that stores the main activity and the player activity class that callers
 * supply through its two setters.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class VideoPlayerService
{
	@Inject
	ApplicationService applicationService;

	Activity mainActivity;
	
	/**
	 * Stays null until setPlayerActivityClass is called.
	 */
	Class<? extends Activity> playerActivityClass = null;
	
	public VideoPlayerService()
	{

	}
	
	public void setMainActivity(Activity pMainActivity)
	{
		mainActivity = pMainActivity;
	}

	public void setPlayerActivityClass(Class<? extends Activity> activityClass)
	{
		playerActivityClass = activityClass;
	}

	public void initAndPlay(String pathToMedia)
	{
		
	}
	
}
