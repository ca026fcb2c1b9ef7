/*
 * Exposes the publishing SDK's banner service through IBannersServiceWrapper. Each banner method
 * looks up ServiceManager.instance() and its Banners service on every call. When either lookup is
 * null, the method returns a default instead: false for the boolean queries, 0 for the ad height,
 * and nothing done for hide. Only getDensity uses the activity stored by init, so init must run
 * before it. That activity sits in a public static field shared by all instances.
 */
package com.privotec.mobile.services;

import android.util.DisplayMetrics;

import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class PSDKBannersServiceWrapper implements IBannersServiceWrapper{

	
	public static Cocos2dxActivity mMainActivity = null;

	public void init(Cocos2dxActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	
	/**
	 * False covers both an unavailable SDK or banner service and a show that the service itself
	 * rejected.
	 */
	public boolean show() {
		boolean retval = false;

		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			Banners bannersService = sm.getBanners();
			if ( bannersService != null)
			{
				retval = bannersService.show();
			}	
		}

		return retval;
	}

	
	public void hide() {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			Banners bannersService = sm.getBanners();
			if ( bannersService != null)
			{
				bannersService.hide();
			}	
		}

	}

	
	public boolean isBlockingViewNeeded() {
		boolean retval = false;

		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			Banners bannersService = sm.getBanners();
			if ( bannersService != null)
			{
				retval = bannersService.isBlockingViewNeeded();
			}	
		}

		return retval;
	}

	
	/**
	 * Gives 0.0f when no banner service exists, so layout code built on this value reserves no
	 * space for an ad.
	 */
	public float getAdHeight() {
		float retval = 0.0f;

		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			Banners bannersService = sm.getBanners();
			if ( bannersService != null)
			{
				retval = bannersService.getAdHeight();
			}	
		}

		return retval;
	}


	/**
	 * Unlike the other methods, this one has no null checks around the SDK instance.
	 */
	public void setLanguage(String lang) {
		ServiceManager sm = ServiceManager.instance();	
		sm.setLanguage(lang);
	}


	public boolean isActive() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			Banners bannersService = sm.getBanners();
			if ( bannersService != null)
			{
				retval  = bannersService.isActive();
			}	
		}

		return retval;
	}


	
	public boolean isAlignedToTop() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			Banners bannersService = sm.getBanners();
			if ( bannersService != null)
			{
				retval  = bannersService.isAlignedToTop();
			}	
		}

		return retval;

	}


	
	public boolean shouldScaleScene() {
		boolean retval = false;
		ServiceManager sm = ServiceManager.instance();
		if (sm != null)
		{
			Banners bannersService = sm.getBanners();
			if ( bannersService != null)
			{
				retval  = bannersService.shouldScaleScene();
			}	
		}

		return retval;
	}


	
	/**
	 * Fills a fresh DisplayMetrics from the default display and returns its density scale. That
	 * scale is dpi/160, so a 320 dpi screen gives 2.0.
	 */
	public float getDensity() {
		
		DisplayMetrics metrics = new DisplayMetrics ();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return (metrics.density ) ;
	}
}
