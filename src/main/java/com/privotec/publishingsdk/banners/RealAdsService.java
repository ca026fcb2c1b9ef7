/*
 * Wraps a pluggable ad provider as a banner service. The constructor stores the key, class name
 * and orientation, and initialize builds the provider. initBannerAds then creates the provider's
 * ad view with a callback delegate and sizes it. loadAd and requestNewAd ask the provider for an
 * ad, while show and hide attach and detach the view. mResponseSent lets the delegate hear one
 * ready-or-failed result until requestNewAd clears it, and initialize must run before the other
 * methods touch mAdsProviders.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class RealAdsService extends AdsService 
{
	private View mAdView;
	private boolean mResponseSent;
	private String mOrientation;
	private String mClassName;
	
	public AdsProviders mAdsProviders;
 
	/**
	 * The connectivity array is kept by reference, and loadAd reads its first element on each
	 * call, so the caller can change it later.
	 */
	public RealAdsService( boolean[] connectivity, String adKey, String className, String nameForAnalytics, String orientation) 
	{
		super();
		this.mAdReady = false;
		mAdkey = adKey;
		mResponseSent = false;
		mConnectivity = connectivity; 
		mOrientation = orientation;
		mClassName = className;
		TAG = nameForAnalytics;
		
		Log.d( TAG,  "adKey: " + mAdkey );
	}
	
	@Override
	public void initialize( BannersInternalDelegate bannersDelegate, BannersConfiguration bannersConfiguration, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout )
	{
		super.initialize(bannersDelegate, bannersConfiguration, appInfo, blockingView, adContainerLayout);
		// call createAdsProvider to create an AdsProviders object
		mAdsProviders = createAdsProvider( mClassName, appInfo.getActivity(), mAdkey, mOrientation );
	}
	
	public void reloadConfiguration()
	{
		// The ad view is created and laid out inside initBannerAds, so the work is posted to the
		// UI thread.
		mAppInfo.getActivity().runOnUiThread 
        (
        	new Runnable() 
        	{ 
				public void run() 
				{
					initBannerAds();
				} 
			}
        );
	}
	
	@Override
	protected void initBannerAds() 
	{
		super.initBannerAds();
		
		Activity activity = mAppInfo.getActivity();
		
		// The key is set before createAdView, so the view is built with the current key.
		mAdsProviders.setAdKey( mAdkey );
		
		mAdView = mAdsProviders.createAdView( new AdsProvidersDelegate() {
			
			@Override
			public void requestFailed() {
				Log.v( TAG, "banners: onBannerFailed" );
				
				mAdReady = false;
				// Only the first callback after a reset reaches the delegate, although mAdReady
				// still tracks every result.
				if ( !mResponseSent ) {
					mResponseSent = true;
					mDelegate.onBannerFailed( RealAdsService.this ); 
				}
			}
			
			@Override
			public void requestCompleted() {
				Log.v( TAG, "banners: onBannerReady" );
				
				RealAdsService.this.logAnalytics( "Ad Received" );
				mAdReady = true;
				if ( !mResponseSent ) {
					mResponseSent = true;
					mDelegate.onBannerReady( RealAdsService.this );
				}
			}
			
			@Override
			public void bannerTapped() {
				RealAdsService.this.logAnalytics( "Ad Click" );
			}
		});
		// Converts the provider's dp size to pixels, truncated by the cast; for example, 320 dp at
		// density 2.0 gives 640 px.
		int width = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getWidth(), activity.getResources().getDisplayMetrics() );
		int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getHeight(), activity.getResources().getDisplayMetrics() );
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width, height );
		// Pins the view to the top of its parent, centred horizontally.
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP ) ;
		layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
		mAdView.setLayoutParams( layoutParams );
	}
	
	@Override
    public boolean loadAd()
    {
		Log.v( TAG, "banners: " + getClass().getSimpleName() + ".loadAd" );
		
		boolean rc = true;
    	
    	// With no ad view yet or no connectivity, no request is made and false is returned.
    	if ( mAdView == null || !mConnectivity[0] ) {
			Log.v( TAG, "banners: " + getClass().getSimpleName() + ".loadAd return false (not initialized)" );
    		rc = false;
    	}
    	else {
    		mAdsProviders.requestAd();
    		mAdView.setEnabled( true );
			Log.v( TAG, "banners: " + getClass().getSimpleName() + ".loadAd return true" );
    	}

    	return rc;
    }
	
	@Override
	public boolean show()
	{
		boolean rc = adAdViewToLayout( mAdView, mAdsProviders.getWidth(), mAdsProviders.getHeight() );
		Log.v( TAG, "banners: " + getClass().getSimpleName() + ".show return: " + rc );
		
		return rc;
	}
	
	@Override
	public void hide() 
	{
        if ( mAdView != null ) 
        {
        	mAdView.setEnabled( false );
        	if ( mAdContainerLayout != null ) {
        		mAdContainerLayout.removeView( mAdView );
        		// The blocking view is removed only when this container is its parent.
        		if ( mBlockingView.getParent() == mAdContainerLayout ) {
    				mAdContainerLayout.removeView( mBlockingView );
        		}
        	}
        }
	}
	
	@Override
	public void requestNewAd()
	{
		// Clearing the flag lets the result of this new request reach the delegate.
		mResponseSent = false;
		mAdsProviders.requestAd();
		this.logAnalytics( "Ad Request" );
	}
}
