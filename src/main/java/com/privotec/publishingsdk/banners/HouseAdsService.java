/*
 * Shows locally cached HTML ads in a WebView as a banner source that reports ready from the start.
 * reloadConfiguration reads the mode: enabled, disabled, or shown but not clickable. loadAd then
 * builds and configures the WebView, swaps in a pending ads JSON file and prepares the local page
 * URL, which carries the banner size. show adds the WebView to the ad container on the UI thread
 * and loads that page, retrying after 500 ms while loadAd has not yet created the WebView; hide
 * removes the WebView and blanks it. Page callbacks report ready or failed to the delegate, and
 * privotec-scheme links become analytics events and app launches.
 */
package com.privotec.publishingsdk.banners;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class HouseAdsService extends AdsService 
{
	/**
	 * Modes read from the houseAdsMode configuration key; a missing or unknown value means
	 * enabled.
	 */
	private static final int HOUSE_ADS_MODE_ENABLE = 0;
	private static final int HOUSE_ADS_MODE_DISABLE = 1;
	private static final int HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE = 2;
	
	private WebView mWebView;
	private String mHouseAdsLocalPath;
	private Timer mTimer;
	private int mHouseAdsMode;
	private String mStore;
	private String mOrientation;
	private PublishingSDKFileUtils mFileUtils;
	
	/**
	 * -1 marks a size not yet computed; getWidth and getHeight fill in both values on first use.
	 */
	private int mAdWidth = -1;
	private int mAdHeight = -1;

	public HouseAdsService(String store, String orientation)
	{
		super();
		// Marked ready at construction, since requestNewAd fetches nothing.
		this.mAdReady = true;
		mStore = store;
		TAG = HouseAdsService.class.getSimpleName();
		mFileUtils = new PublishingSDKFileUtils();
		mOrientation = orientation;
	}
	
	private void calculateAdSize() {
		// Uses the same size classes and dp sizes as BlockingView.getLayoutParams, so the page
		// size matches its container's size.
		switch ( Utils.calculateBannerSize( mAppInfo.getActivity(), mOrientation ) ) {
		case BannerSizeLarge:
			mAdWidth = 728;
			mAdHeight = 90;
			break;
		case BannerSizeMedium:
			mAdWidth = 468;
			mAdHeight = 60;
			break;
		default:
			mAdWidth = 320;
			mAdHeight = 50;
			break;
		}
	}
	
	private int getWidth() {
		if ( mAdWidth == -1 ) {
			calculateAdSize();
		}
		return mAdWidth;
	}
	
	private int getHeight() {
		if ( mAdHeight == -1 ) {
			calculateAdSize();
		}
		return mAdHeight;
	}
	
	@Override
	public void reloadConfiguration()
	{
		// Runs the shared banner initialization before reading the mode from mConfig.
		super.initBannerAds();
		
		mHouseAdsMode = HOUSE_ADS_MODE_ENABLE;
        String houseAdsModeStr = mConfig.getString( "houseAdsMode" );
        if ( houseAdsModeStr != null ) {
            // Matching ignores case, so "DISABLE" also disables; any other string keeps the
            // enabled mode.
            if ( houseAdsModeStr.compareToIgnoreCase( "disable" ) == 0 ) {
            	mHouseAdsMode = HOUSE_ADS_MODE_DISABLE;
            } else if ( houseAdsModeStr.compareToIgnoreCase( "enableNonClickable" ) == 0 ) {
            	mHouseAdsMode = HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE;
            }
        }
	}

	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	@Override
	public boolean loadAd()
	{
		Log.v( TAG, "banners: " + getClass().getSimpleName() + ".loadAd" );

		boolean rc = true;
		
		if ( mHouseAdsMode == HOUSE_ADS_MODE_DISABLE ) {
			Log.v( TAG, "banners: " + getClass().getSimpleName() + ".loadAd return false (disable)" );
			rc = false;
		} else {
    		// The WebView is created only once and then reused, but the settings and listeners
    		// below are applied again on every call.
    		if ( mWebView == null ) {
            	mWebView = new WebView( mAppInfo.getActivity() );      	
            }
            
            mWebView.getSettings().setJavaScriptEnabled( true );
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            	mWebView.getSettings().setAllowFileAccessFromFileURLs( true );
            	mWebView.getSettings().setAllowUniversalAccessFromFileURLs( false );
            }
            mWebView.setBackgroundColor( Color.TRANSPARENT );
            mWebView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
            
            mWebView.setOnTouchListener (new View.OnTouchListener() 
            {
				@Override
				public boolean onTouch( View arg0, MotionEvent event ) 
				{
					// Returning true consumes every touch, so in non-clickable mode taps never
					// reach the page; in the other modes the WebView handles them.
					return (mHouseAdsMode==HOUSE_ADS_MODE_ENABLE_NON_CLICKABLE);
				}
			});
            
            mWebView.setWebViewClient( new WebViewClient() {
            	
            	@Override    
            	public void onPageFinished( WebView view, String url ) {    	
            		super.onPageFinished( view, url );
    				Log.v( TAG, "banners: HouseAdsService onBannerShown url: " + url );
    				
    				// about:blank is loaded on hide and when show fails, so it must not be
    				// reported as a ready banner.
    				if ( url.compareTo("about:blank") != 0 ) {
    					mDelegate.onBannerReady(HouseAdsService.this);
    				}
        		}
            	
            	@Override    
            	public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {    	
            		super.onReceivedError( view, errorCode, description, failingUrl );
    				Log.v( TAG, "banners: HouseAdsService onBannerShown" );
    				mDelegate.onBannerFailed(HouseAdsService.this);
            	}
            	
            	@Override    
            	public boolean shouldOverrideUrlLoading( WebView webView, String url ) {
            		boolean urlWasHandled = false;
            		Uri uri = Uri.parse( url );
            		
            		// Only privotec-scheme links are intercepted; other URLs return false and load
            		// in the WebView as usual.
            		if ( uri.getScheme().compareTo( "privotec" ) == 0 ) {
            			Map<String, String> params = new HashMap<String, String>();
        		    	String query = null;
        		    	String[] split0 = url.split("\\?");
        		    	if ( split0.length > 1 ) {
        		    		query = split0[1];
        		    		for ( String param : query.split("&") ) {
        		    			String[] pair = param.split("=");
        		    			try {
        							String key = URLDecoder.decode( pair[0], "UTF-8" );
        							String value = "";
        							if ( pair.length > 1 ) {
        								value = URLDecoder.decode( pair[1], "UTF-8" );
        							}
        							params.put( key, value );
        						} catch ( UnsupportedEncodingException e ) {
        							e.printStackTrace();
        						}
        		    		}	
        		    	}

        		    	String bundleId = params.get( "id" );
        		    	String linkUrl  = params.get( "link" );
        		    	String viewOnly = params.get( "view" );
        		    	
        		    	// A non-empty view parameter only records an impression. Otherwise the
        		    	// click is logged and AppLauncher opens the bundle or link, using the
        		    	// store given at construction.
        		    	if(viewOnly != null && !viewOnly.isEmpty()) {
        		    		logAnalytics( "House ads View", bundleId );
        		    	} else {
        		    		logAnalytics( "House ads", bundleId );
        		    		AppLauncher appLauncher = new AppLauncher();
            				appLauncher.OpenAppImpl(mStore, bundleId, linkUrl, mAppInfo.getActivity());
        		    	}
            			
            			// do not propagate the loading
            			urlWasHandled = true;;
            		} else {
            			Log.v( TAG, "banners: " + getClass().getSimpleName() + ".loadAd return true" );
            		}
            			
            		return urlWasHandled;
            	}
            });
                   
            String houseAdsPath = String.format("%s/ttpsdk/houseAds/", mAppInfo.getCacheDir() ); 
            
            // A pending houseAds_new.json replaces houseAds.json before the page URL is built; the
            // old file is removed first so the rename has a free target.
            if(mFileUtils.isFileExist( houseAdsPath + "houseAds_new.json" )){
            	mFileUtils.removeFile( houseAdsPath + "houseAds.json"  );
				mFileUtils.rename( houseAdsPath + "houseAds_new.json", houseAdsPath + "houseAds.json"  );
            }
            
            mHouseAdsLocalPath = String.format( "file://%sindex.html?height=%d&width=%d", houseAdsPath, getHeight(), getWidth() );
        }
        
        return rc;
    }
	
	public boolean show()
	{
		boolean rc = true;
		
		// A repeated show does nothing and still returns true.
		if ( mShown ) {
			Log.v( TAG, "banners: " + getClass().getSimpleName() + ".show already shown" );
		} else if ( mHouseAdsMode == HOUSE_ADS_MODE_DISABLE ) {
			Log.v( TAG, "banners: " + getClass().getSimpleName() + ".show return false (disable)" );
			rc = false;
		} else if ( mWebView != null ) {
			// On the main thread the result is known at once. Otherwise the work is posted, and rc
			// reads mShown before the posted call may have run.
			if ( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
				showOnUiThread();
			} else {
		        mAppInfo.getActivity().runOnUiThread
		        ( new Runnable() { 
					public void run() 
					{
						showOnUiThread();
					} 
		        } );
			}
			rc = mShown;
		}
		else {
			// The WebView does not exist until loadAd runs, so show retries after 500 ms. Any
			// earlier timer is cancelled so only one retry is pending, and this path returns true.
			if ( mTimer != null )
				mTimer.cancel();
				
			Log.v( TAG, "banners: " + getClass().getSimpleName() + "show reschedule 500 mili" );
			mTimer = new Timer();
			mTimer.schedule( new TimerTask() { 
				@Override 
				public void run() { 
					mAppInfo.getActivity().runOnUiThread
					( new Runnable() {
						@Override
						public void run() {
							show();
						}
					});
				} 
			}, 500);
		}
		
		return rc;
	}
	
	private void showOnUiThread()
	{
		// The page is loaded only after the view is in the layout. If adding fails, about:blank is
		// loaded instead, which keeps onPageFinished from reporting ready.
		mShown = adAdViewToLayout( mWebView, getWidth(), getHeight() );
		Log.v( TAG, "banners: " + getClass().getSimpleName() + ".show return: " + mShown );
        if ( mShown ) 
        {
        	mWebView.loadUrl( mHouseAdsLocalPath );
        }
        else {
        	mWebView.loadUrl( "about:blank" );
        }
	}
    
    private void logAnalytics( String action, String bundleId )
    {
    	try {
			// Builds an object mapping the action name to the bundle id and passes it to the
			// shared analytics service; JSON errors are printed and dropped.
			JSONObject jsonObj = new JSONObject();
			jsonObj.put( action, bundleId );
			ServiceManager.instance().getAnalytics().logEvent( 3L, "House ads View", jsonObj, false );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void hide() 
	{
        // Cancels a pending show retry so it cannot add the ad back after hiding.
        if ( mTimer != null )
        	mTimer.cancel();
		
        mAppInfo.getActivity().runOnUiThread 
        (
        	new Runnable() { 
				public void run() 
				{ 
					hideOnUiThread();
				} 
			}
        );
	}
	
	private void hideOnUiThread()
	{
		Log.v( TAG, "banners: " + getClass().getSimpleName() + ".hide" );
        if ( mWebView != null ) {
        	Log.v( TAG, "banners: " + getClass().getSimpleName() + ".hide mWebView != null" );
        	mWebView.clearCache( true );
        	mWebView.clearHistory();
        	
        	if ( mAdContainerLayout != null ) {
        		mAdContainerLayout.removeView( mWebView );
        		// The blocking view is removed only when it belongs to this container.
        		if ( mBlockingView.getParent() == mAdContainerLayout ) {
        			Log.v( TAG, "banners: " + getClass().getSimpleName() + ".hide remove mBlockingView from layout" );
        				mAdContainerLayout.removeView( mBlockingView );
        		}
        	}
        	
        	// Blanking the page stops the running content; onPageFinished ignores about:blank.
        	mWebView.loadUrl( "about:blank" );
        }
        
        // Reset even when no WebView exists, so the next show call proceeds.
        mShown = false;
	}
	
	@Override
	public void requestNewAd()
	{
		// nothing to do here. House Ads service is always ready to show.
	}
}
