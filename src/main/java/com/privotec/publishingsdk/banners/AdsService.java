/*
 * Serves as the base for banner sources. It holds the delegate, configuration, app info, blocking
 * view and container passed to initialize, plus shown and ready flags that subclasses set.
 * initialize must run before the view helpers, which read mAppInfo, mConfig and mBlockingView.
 * adAdViewToLayout places a subclass's view in the container on the UI thread, sized in dp and
 * placed at the top or bottom from configuration, with the blocking view added first when enabled.
 * createAdsProvider builds a provider by class name through reflection and returns null on most
 * failures.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdsService {
	/**
	 * AdMobAdsService reads element 0 as the connectivity flag.
	 */
	protected boolean[] mConnectivity;
	protected BannersInternalDelegate mDelegate;
	protected BannersConfiguration mConfig;
	protected PublishingSDKAppInfo mAppInfo;
	protected boolean mShown;
	protected boolean mAdReady;
	protected String TAG;
	protected String mAdkey;
	protected BlockingView mBlockingView;
	protected ViewGroup mAdContainerLayout;
	/**
	 * Layout params for the blocking view, built on the first attach and reused afterwards.
	 */
	private ViewGroup.MarginLayoutParams mBlockingViewlParams;

	/**
	 * Resets mShown but not mAdReady. Subclasses call this before their own setup.
	 */
	public void initialize(BannersInternalDelegate delegate,
			BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout) {
		mShown = false;
		mDelegate = delegate;
		mConfig = config;
		mAppInfo = appInfo;
		mBlockingView = blockingView;
		mAdContainerLayout = adContainerLayout;
	}

	public BlockingView getBlockingView() {
		return mBlockingView;
	}
	
	/**
	 * Empty hook, where subclasses build their view.
	 */
	protected void initBannerAds() {
	}
	
	public abstract boolean loadAd();
	public abstract boolean show();
	public abstract void hide();
	public boolean isReady() {
		return mAdReady;
	}
	public abstract void requestNewAd();
	public abstract void reloadConfiguration();
	public String getName() {
		return TAG;
	}
	
	
	public void logAnalytics(String action) {
		// HouseAdsService instances are never logged here. Subclasses that override this method
		// decide for themselves.
		if(action != null && this.TAG != null && !(this instanceof HouseAdsService)) {
			try {
				JSONObject  data = new JSONObject();
				data.put(action, this.TAG);
				ServiceManager.instance().getAnalytics().logEvent(3L, "TT Mediation Banner Ads", data, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
	/**
	 * On the UI thread the result comes from the real attach. From any other thread the attach is
	 * posted and true is returned at once, whatever happens later.
	 */
	protected boolean adAdViewToLayout(final View view, final int width, final int height) {
		boolean rc = true;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			rc = adAdViewToLayoutOnUiThread(view, width, height);
		} else {
			mAppInfo.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adAdViewToLayoutOnUiThread(view, width, height);
				}
			});			
		}
		return rc;
	}	
	
	protected boolean adAdViewToLayoutOnUiThread(View view, int width, int height) {
		try
		{
			// width and height are in dp, so 320x50 at density 2.0 gives 640x100 pixels. The cast
			// drops any fraction.
			int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, mAppInfo.getActivity().getResources().getDisplayMetrics());
			int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, mAppInfo.getActivity().getResources().getDisplayMetrics());
			
			ViewGroup.MarginLayoutParams layoutParams = null;
			// This is the only false result. Any exception below is logged, and the method still
			// returns true.
			if(mAdContainerLayout == null)
				return false;
			
	
			// Add the ad to the view.
			if(mAdContainerLayout instanceof RelativeLayout) {
				RelativeLayout.LayoutParams rlParams = 
						new RelativeLayout.LayoutParams(widthPixels, heightPixels);
				layoutParams = rlParams;
				if(mConfig.getBool("showAdsAtTop", false)) {
					rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				} else {
					rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			
			if(mAdContainerLayout instanceof FrameLayout) {
				FrameLayout.LayoutParams flParams = 
						new FrameLayout.LayoutParams(widthPixels, heightPixels);
				layoutParams = flParams;
				if(mConfig.getBool("showAdsAtTop", false)) {
					flParams.gravity = Gravity.TOP;
				} else {
					flParams.gravity = Gravity.BOTTOM;
				}
				// CENTER adds both horizontal and vertical centring bits to the TOP or BOTTOM
				// gravity.
				flParams.gravity |= Gravity.CENTER;
			}
	
			// Any other container gets full width and wrap-content height, and the computed size
			// is not used.
			if(layoutParams == null) {
				layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// The blocking view is added before the ad view, so it comes earlier in child order
			// and is drawn beneath it.
			if(mBlockingView.showBlockingAdsView()) {
				if(mBlockingViewlParams == null) {
					mBlockingViewlParams = mBlockingView.getLayoutParams(mAppInfo.getActivity(), true);
				}
	
				if(mBlockingView.getParent() == null) {
					mAdContainerLayout.addView(mBlockingView, mBlockingViewlParams);
				}
			}
			// A view that already has a parent is left in place, so a repeat call while shown adds
			// nothing.
			if(view.getParent() == null) {
				mAdContainerLayout.addView(view, layoutParams);
				if(! Utils.isKindle()) {
					view.setAlpha(0.99f);
				}
			}
		} catch (Exception e)  {
			android.util.Log.e(TAG, "adAdViewToLayoutOnUiThread exception " + e.getMessage() );

		}
		return true;
	}	
	/**
	 * Looks up className and requires a declared constructor taking (Activity, String, String). It
	 * makes that constructor accessible and calls it with activity, adKey and orientation. Each
	 * reflection failure caught below is logged and yields null, but a class that is not an
	 * AdsProviders fails the cast with an uncaught ClassCastException.
	 */
	protected AdsProviders createAdsProvider(String className, android.app.Activity activity, String adKey, String orientation) {
		Class<?> myClass = null;
		try {
			myClass = Class.forName(className);
		} catch( ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
			return null;
		}
		Constructor<?> ctor = null;
		try {
	         ctor = myClass.getDeclaredConstructor(Activity.class, String.class, String.class);
	         ctor.setAccessible(true);
	    } catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			return null;
	    } catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			return null;
		}
		AdsProviders adsProvider = null;
		try {
			adsProvider = (AdsProviders) ctor.newInstance(activity, adKey, orientation);
		}
		catch(IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			return null;
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			return null;
		}
		catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			return null;
		}
		return adsProvider;
	}
	
}
