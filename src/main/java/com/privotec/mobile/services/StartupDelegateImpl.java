/*
 * Receives the publishing SDK's startup and splash callbacks and relays each one to native code
 * through a new PSDKServicesWrapperJni. The constructor registers this object as the SDK's splash
 * delegate, so ServiceManager.instance() must already be usable when it runs. On configuration
 * ready, it calls the activity's waitForSurfaceCreation before notifying native code. On SDK
 * ready, it connects the social game service, when one exists, before notifying.
 */
package com.privotec.mobile.services;

import android.util.Log;

import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.SplashDelegate;

public class StartupDelegateImpl implements StartupDelegate, SplashDelegate {
	
	private MainActivity mMainActivity;

	public StartupDelegateImpl(final MainActivity mainActivity)
	{
		mMainActivity = mainActivity;
		ServiceManager.instance().setSplashDelegate(StartupDelegateImpl.this);
	}

	
	public void onConfigurationReady() 
	{
		mMainActivity.waitForSurfaceCreation();
		PSDKServicesWrapperJni psdsw = new PSDKServicesWrapperJni();
		psdsw.onConfigurationReady();
		
	}

	
	public void onPSDKReady() {
		Log.d("TT",  "AppFlow: onPSDKready");
		
		//if we have SocialGame Service... connect to it
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame != null)
			{
				socialgame.connect();
			}	
		}
		
		// A new wrapper for each call is enough because the JNI class holds no fields.
		PSDKServicesWrapperJni psdsw = new PSDKServicesWrapperJni();
		psdsw.onPSDKReady();
	}


	
	
    public void onSplashAdded() {
        Log.d("TT",  "AppFlow: splash scrren added");
        PSDKServicesWrapperJni psdsw = new PSDKServicesWrapperJni();
        psdsw.onSplashScreenAdded();
    }

    
    public void onSplashRemoved() {
        Log.d("TT",  "AppFlow: splash scrren removed");
        PSDKServicesWrapperJni psdsw = new PSDKServicesWrapperJni();
        psdsw.onSplashScreenDone();
    }
}
