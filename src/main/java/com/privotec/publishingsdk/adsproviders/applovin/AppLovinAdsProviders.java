/*
 * Serves AppLovin banners through the SDK's AdsProviders interface. The constructor sets up an
 * AppLovin SDK instance with verbose logging and a refresh interval of 0. createAdView returns an
 * empty container, makes sure an AppLovinAdView exists on the UI thread, and picks the reported
 * banner dimensions. requestAd rebuilds the ad view inside that container and loads a banner,
 * sending success, failure and taps to the delegate. So createAdView must run before requestAd,
 * which needs the container and delegate it sets.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class AppLovinAdsProviders implements AdsProviders {

	private Activity mActivity;	
	private AppLovinSdk mAppLovinSdk;
	
	private AppLovinAdView mAdView;
	private String mOrientation;
	private RelativeLayout mRelativeLayout;
	private AdsProvidersDelegate mDelegate;
	/**
	 * Handshake flag for the cross-thread wait in createAdView; it is guarded by the monitor on
	 * this instance.
	 */
	private boolean mAdViewCreated;
	
	private int mWidth;
	private int mHeight;
	
	public AppLovinAdsProviders(Activity activity, String publisherIds, String orientation){
		mActivity = activity;
		mOrientation = orientation;

		AppLovinSdkSettings settings = new AppLovinSdkSettings();
		settings.setVerboseLogging(true);
		settings.setBannerAdRefreshSeconds(0);
		mAppLovinSdk = AppLovinSdk.getInstance(publisherIds, settings, mActivity);
	}
	
	@Override
	public void setAdKey(String key){}

	@Override
	public View createAdView(AdsProvidersDelegate delegate) {
		
		mDelegate = delegate;
		mRelativeLayout = new RelativeLayout(mActivity);
		
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mRelativeLayout.setLayoutParams(lp);
		
		// The ad view must be created on the UI thread; block until it exists
		if(Looper.getMainLooper().getThread() == Thread.currentThread()){
			createAppLovinAdViewOnUiThread();
		}
		else{
			// The flag is reset before posting the task, so the wait loop cannot take a value left
			// over from an earlier call as completion.
			mAdViewCreated = false;
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					createAppLovinAdViewOnUiThread();
					synchronized(AppLovinAdsProviders.this){
						mAdViewCreated = true;
						AppLovinAdsProviders.this.notify();
					}
				}
			});
			
			synchronized(AppLovinAdsProviders.this){
				try {
					// Looping on the flag means a notify that fires before this thread reaches
					// wait is not lost, and a spurious wakeup does not end the wait early.
					while(!mAdViewCreated){
						AppLovinAdsProviders.this.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
		
		// The size class maps to fixed dimensions: large is 720x90, medium is 480x60, and any
		// other value is 320x50. getWidth and getHeight report these values.
		switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
			case BannerSizeLarge:
				mWidth  = 720;
				mHeight = 90;
				break;

			case BannerSizeMedium:
				mWidth  = 480;
				mHeight = 60;
				break;

			default:
				mWidth  = 320;
				mHeight = 50;
				break;
		}
		
		return mRelativeLayout;
	}
	
	private void createAppLovinAdViewOnUiThread(){
		// Clears the container so that the view added by requestAd is the only child; each call
		// replaces mAdView with a new instance.
		mRelativeLayout.removeAllViews();
		mAdView = new AppLovinAdView(mAppLovinSdk, AppLovinAdSize.BANNER, mActivity);
		
		mAdView.setAdClickListener(new AppLovinAdClickListener() {
			
			@Override
			public void adClicked(AppLovinAd ad) {
				mDelegate.bannerTapped();
			}
		});
	}

	@Override
	public void requestAd() {
		// Runs on whatever thread calls requestAd and discards any ad view built during
		// createAdView.
		createAppLovinAdViewOnUiThread();
		mRelativeLayout.addView(mAdView);
		
		mAppLovinSdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, new AppLovinAdLoadListener() {
			
			@Override
			public void failedToReceiveAd(int errorCode) {
				mDelegate.requestFailed();
			}
			
			@Override
			public void adReceived(AppLovinAd ad) {
				// The loaded ad is rendered into the current mAdView before the delegate hears of
				// success.
				mAdView.renderAd(ad);
				mDelegate.requestCompleted();
			}
		});
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}
}
