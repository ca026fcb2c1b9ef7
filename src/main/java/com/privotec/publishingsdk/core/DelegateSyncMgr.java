/*
 * Sits between the core and the app's delegates: each banner, rewarded-ad, social, location and
 * content callback is recorded in a map keyed by delegate, method and, for location and content
 * calls, the first argument. An incoming call deletes the entries of its opposite outcomes, so the
 * map holds only the latest state per key. Until onPSDKReady the calls are only recorded; the
 * first ready call after a session start replays every stored entry. After that, pushDispatchData
 * forwards a call at once unless the same state is already stored. Delivery goes through
 * reflection in dispatch, on the main thread, and startNewSession clears the map and turns
 * buffering back on.
 */
package com.privotec.publishingsdk.core;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * *************************************************************
 *   Synchronize the calls from the Core to the ask based on PSDK status: before StartupDelegate.onPSDKReady() the callbacks are stored
 *   so they can be called once PSDK is ready
 */
public class DelegateSyncMgr extends AppLifeCycleDelegate  implements StartupDelegate, BannersDelegate, RewardedAdsDelegate, SocialGameDelegate, LocationMgrDelegate, DynamicAppExpansionDelegate, WebViewDelegate	{
	private static final String TAG = DelegateSyncMgr.class.getSimpleName();
	//--- delegates ---
	private StartupDelegate  		  mStartupDelegate;
	private BannersDelegate		 	  mBannersDelegate;
	/**
	 * Only this delegate is called without going through the map; its forwarders skip it when it
	 * is null.
	 */
	private WebViewDelegate	  		  mWebViewDelegate;
	private RewardedAdsDelegate  	  mRewardedAdsDelegate;
	private SocialGameDelegate   	  mSocialGameDelegate;
	private LocationMgrDelegate 	  mLocationMgrDelegate;
	private DynamicAppExpansionDelegate  mDynamicAppExpansionDelegate;
	
	/**
	 * Keyed by formatMethodEntry strings such as "BannersDelegate.onBannerShown", or
	 * "LocationMgrDelegate.onShown.L" for location L. There is at most one entry per key, and the
	 * latest call replaces the earlier one; entries stay after dispatch, which is what lets a
	 * repeated state be suppressed once ready.
	 */
	private Map<String, DispatchData> mDispatchData;
		
	private PublishingSDKAppInfo   mAppInfo;
	
	/**
	 * Read and set under this object's lock in pushDispatchData; while false, every pushed call is
	 * only stored.
	 */
	private boolean mPsdkReady = false;
	/**
	 * True until the first onPSDKReady of a session has replayed the map; later onPSDKReady calls
	 * skip the replay.
	 */
	private boolean mNewSession = true;
	
	/**
	 * Holds what dispatch needs to repeat a call: the target and up to two arguments, each with
	 * the parameter type used to look the method up; the key itself is not kept here.
	 */
	private class DispatchData	{
		public DispatchData(Object delegate, String method, Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2) {
			this.delegate = delegate;
			this.method = method;
			this.param1 = param1;
			this.paramCls1 = paramCls1;	
			this.param2 = param2;
			this.paramCls2 = paramCls2;
		}
		
		Object 	  delegate;
		String 	  method;
		Object 	  param1;
		Class<?> paramCls1;
		Object 	  param2;
		Class<?> paramCls2;
	}

	/**
	 * appshelfDelegate becomes the WebView delegate. Every other delegate is reached through
	 * reflection, so its public method names must match the strings passed by the forwarders
	 * below.
	 */
	public DelegateSyncMgr(PublishingSDKAppInfo appInfo, StartupDelegate startupDelegate, BannersDelegate bannersDelegate,
			WebViewDelegate appshelfDelegate,
			RewardedAdsDelegate rewardedAdsDelegate, SocialGameDelegate socialGameDelegate, LocationMgrDelegate locationMgrDelegate,
			DynamicAppExpansionDelegate dynamicAppExpansionDelegate) {
		mStartupDelegate = 				   startupDelegate;
		mBannersDelegate =   			   bannersDelegate;
		mWebViewDelegate =   			   appshelfDelegate;
		mRewardedAdsDelegate =   		   rewardedAdsDelegate;
		mSocialGameDelegate =  			   socialGameDelegate;
		mLocationMgrDelegate = 			   locationMgrDelegate;
		mDynamicAppExpansionDelegate = 	   dynamicAppExpansionDelegate;
		
		mDispatchData = new HashMap<String, DispatchData>();	
		
		mAppInfo = appInfo;
	}
	
	/**
	 * These overloads fill absent opposites and arguments with null; a null opposite name yields a
	 * null entry key, which later counts as having no opposite.
	 */
	private void pushDispatchData(Object delegate, String delegateName, String method, boolean force) {
		pushDispatchData(delegate, delegateName, method, null, null, null, null, null, null, force);
	}
	
	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, boolean force) {
		pushDispatchData(delegate, delegateName, method, oppositeMethod, null, null, null, null, null, force);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, boolean force) {
		pushDispatchData(delegate, delegateName, method, oppositeMethod, oppositeMethod2, null, null, null, null, force);
	}

	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, Object param, Class<?> paramCls, boolean force) {
		pushDispatchData(delegate, delegateName, method, oppositeMethod, oppositeMethod2, param, paramCls, null, null, force);
	}	
	/**
	 * Records the call under its key, deletes the keys of up to two opposite outcomes, and decides
	 * whether to deliver now. Example once ready: adIsReady finds no stored adIsReady entry and is
	 * dispatched. A second adIsReady finds the entry and, having an opposite and no force, is only
	 * re-stored. adIsNotReady is then dispatched and removes the adIsReady entry, so the next
	 * adIsReady goes through again.
	 */
	private void pushDispatchData(Object delegate, String delegateName, String method, String oppositeMethod, String oppositeMethod2, Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2, boolean force) {
		// a location or content list keys the entries; the social game's flag or message does not, its opposites take none
		Object keyParam = "SocialGameDelegate".equals(delegateName) ? null : param1;
		String methodEntry = formatMethodEntry(delegate, delegateName, method, keyParam);
		String oppositeMethodEntry = formatMethodEntry(delegate, delegateName, oppositeMethod, keyParam);
		String oppositeMethod2Entry = formatMethodEntry(delegate, delegateName, oppositeMethod2, keyParam);
		// A second opposite without a first breaks the argument order, so the call is logged and
		// dropped, neither stored nor delivered.
		if (oppositeMethodEntry == null && oppositeMethod2Entry != null) {
			Log.e(TAG, "Assert error: oppositeMethodEntry == null && oppositeMethod2Entry != null");
			return;
		}
		
		Log.v(TAG, "pushDispatchData methodEntry: " + methodEntry + ", oppositeMethodEntry: " + oppositeMethodEntry + ", oppositeMethod2Entry: " + oppositeMethod2Entry);
		boolean dispatchNow = false;
		
		synchronized(this)	{	
			Log.v(TAG, "pushDispatchData mPsdkReady: " + mPsdkReady);
			// Three cases deliver at once: the same state is not stored yet, force is set (the
			// reward calls), or the call has no opposite, such as progress or configuration
			// updates.
			if (mPsdkReady)	{
				if (mDispatchData.get(methodEntry) == null || force || oppositeMethodEntry == null)	{
					Log.v(TAG, "pushDispatchData dispatch " + methodEntry);
					dispatchNow = true;
				}
			}				
			// Stored even when dispatched now, so the duplicate check sees it on the next
			// identical call.
			mDispatchData.put(methodEntry, new DispatchData(delegate, method, param1, paramCls1, param2, paramCls2));
			
			if (oppositeMethodEntry != null)
				mDispatchData.remove(oppositeMethodEntry);
			
			if (oppositeMethod2Entry != null)			
				mDispatchData.remove(oppositeMethod2Entry);			
		}
		
		// Called outside the lock, so the delegate's code does not run while the map is held.
		if (dispatchNow)
			dispatch(delegate, method, param1, paramCls1, param2, paramCls2);
	}
		
	/**
	 * Builds "name.method", plus ".param" when a key argument is given, and returns null when
	 * method is null, which is how a missing opposite is signalled. The argument is appended
	 * through its toString, so two location strings give separate keys.
	 */
	private String formatMethodEntry(Object delegate, String delegateName, String method, Object param) {
		return method == null ? null : new StringBuilder().append(delegateName).append(".").append(method).
		  append((param != null) ? "." + param : "").toString();
	}
	
	/**
	 * Looks up a public method on the delegate's runtime class by name and the stored parameter
	 * types, then invokes it. Boxed arguments such as Boolean and Long match the boolean.class and
	 * long.class types passed by the forwarders, since invoke unboxes them. Errors are logged, not
	 * thrown.
	 */
	private void dispatch(Object delegate, String methodName, final Object param1, final Class<?> paramCls1, final Object param2, final Class<?> paramCls2) {
		if (assertDispatch(param1, paramCls1, param2, paramCls2) == false)
			return;
		
		Class<?> delegateClass = null;
		try {
			delegateClass = Class.forName(delegate.getClass().getName());
		} catch (ClassNotFoundException e) {
			Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage());
		} 
		
		Method method = null;
		try {
			// The argument count comes from which params are non-null; with a null first argument,
			// the lookup is for a method with no parameters.
			if (param1 != null)	{
				if (param2 != null)
					method = delegateClass.getMethod(methodName, paramCls1, paramCls2);
				else
					method = delegateClass.getMethod(methodName, paramCls1);
			} else 
				method = delegateClass.getMethod(methodName);
			method.setAccessible(true);
		} catch (SecurityException e) {
			Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
		} catch (NoSuchMethodException e) {
		 	Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
		} 
		
		try {
			// On the main thread the delegate is invoked directly. From any other thread, the call
			// is posted to the activity's UI thread and this method returns before it runs.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())	{
				if (param1 != null)	{
					if (param2 != null)
						method.invoke(delegate, param1, param2);
					else
						method.invoke(delegate, param1);
				} else	{
					method.invoke(delegate);
				}
			} else	{
				// The Runnable needs an effectively final copy of the looked-up method.
				final Method fmethod = method;
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							if (param1 != null)	{
								if (param2 != null)
									fmethod.invoke(delegate, param1, param2);
								else
									fmethod.invoke(delegate, param1);
							} else	{
								fmethod.invoke(delegate);
							}
						} catch (IllegalArgumentException e) {
							Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
						} catch (IllegalAccessException e) {
						 	Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
						} catch (InvocationTargetException e) {
							Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
						} 		
					}
				});				
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
		} catch (IllegalAccessException e) {
		 	Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
		} 		
	}

	/**
	 * Returns false when an argument lacks its parameter type or a second argument comes without a
	 * first; the pairs must line up with the getMethod overloads used in dispatch.
	 */
	private boolean assertDispatch(Object param1, Class<?> paramCls1, Object param2, Class<?> paramCls2) {
		if (param1 != null && paramCls1 == null) {
			Log.e(TAG, "Assert error: param1 != null && paramCls1 == null");
		} else if (param2 != null && paramCls2 == null) {
			Log.e(TAG, "Assert error: param2 != null && paramCls2 == null");
		} else if (param2 != null && param1 == null) {
			Log.e(TAG, "Assert error: param2 != null && param1 == null");
		} else {
			return true;
		} 
		return false;
	}

	/**
	 * Makes later calls buffer again until the next onPSDKReady and drops any state from the
	 * previous session, so the next replay delivers only what arrives after this point.
	 */
	public void startNewSession() {
		mPsdkReady = false;
		mNewSession = true;
		mDispatchData.clear();		
	}

	/**
	 * Forwarded straight away whatever the ready state; it is never stored.
	 */
	@Override
	public void onConfigurationReady() {
		System.out.println("GALB 2 onConfigurationReady");
		Log.v(TAG, "StartupDelegate onConfigurationReady");
		mStartupDelegate.onConfigurationReady();		
	}

	/**
	 * The replay happens once per session; later calls only set the flag and notify the startup
	 * delegate.
	 */
	@Override
	public void onPSDKReady()	{
		if (mNewSession == false) {
			mPsdkReady = true;
			mStartupDelegate.onPSDKReady();			
		} else	{
			// The lock is held through the replay, so a concurrent pushDispatchData waits and
			// cannot alter the map while it is iterated.
			synchronized(this)	{
				mPsdkReady = true;							
				// The startup delegate hears of readiness before any stored callback is replayed.
				mStartupDelegate.onPSDKReady();			
				
				// Replay follows HashMap order, not the order in which the calls came in. Only one
				// entry per key remains, so each state is delivered once with its latest
				// arguments.
				Iterator<Entry<String, DelegateSyncMgr.DispatchData>> it = mDispatchData.entrySet().iterator();
				while (it.hasNext()) {
				    Map.Entry<String, DelegateSyncMgr.DispatchData> entry = it.next();
				    DispatchData dd = entry.getValue();
				    System.out.println(entry.getKey() + "/" + entry.getValue());
				    dispatch(dd.delegate, dd.method, dd.param1, dd.paramCls1, dd.param2, dd.paramCls2);
				}
			}
			mNewSession = false;
		}
	}
	
	//-- WebView delegate
	
	@Override
	public void onPlaySound(String soundFilePath)	{
		// WebView calls bypass the map and reach the delegate at once on the calling thread,
		// whatever the ready state.
		if (mWebViewDelegate != null)	{
			mWebViewDelegate.onPlaySound(soundFilePath);
		}
	}

	@Override
	public void onStartAnimationEnded()	{
		if (mWebViewDelegate != null)	{
			mWebViewDelegate.onStartAnimationEnded();
		}
	}
		
	//-- BannersDelegate
	@Override
	public void onBannerShown() {
		Log.v(TAG, "BannersDelegate onBannerShown");
		// Shown clears both hidden and failed, while each of those clears only shown; after hidden
		// then failed, both entries stay stored.
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerShown", "onBannerHidden", "onBannerFailed", false);
	}

	@Override
	public void onBannerHidden() {
		Log.v(TAG, "BannersDelegate onBannerHidden");		
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerHidden", "onBannerShown", false);
	}

	@Override
	public void onBannerFailed() {
		Log.v(TAG, "BannersDelegate onBannerFailed");		
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerFailed", "onBannerShown", false);
	}	

	@Override
	public void onBannerConfigurationUpdate() {
		Log.v(TAG, "BannersDelegate onBannerConfigurationUpdate");		
		// Has no opposite, so once ready every update is delivered.
		pushDispatchData(mBannersDelegate, "BannersDelegate", "onBannerConfigurationUpdate", false);
	}
	
	//-- RewardedAdsDelegate
	@Override
	public void adIsReady() {
		Log.v(TAG, "RewardedAdsDelegate adIsReady");		
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsReady", "adIsNotReady", false);
	}

	@Override
	public void adIsNotReady() {
		Log.v(TAG, "RewardedAdsDelegate adIsNotReady");		
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adIsNotReady", "adIsReady", false);
	}

	@Override
	public void adWillShow() {
		Log.v(TAG, "RewardedAdsDelegate adWillShow");		
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adWillShow", "adDidClose", false);
	}

	@Override
	public void adDidClose() {
		Log.v(TAG, "RewardedAdsDelegate adDidClose");		
		// Before readiness, the close reaches the delegate at once on the calling thread and any
		// stored adWillShow entry is left in place, so the replay still delivers it.
		if (mPsdkReady)
			pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adDidClose", "adWillShow", false);
		else
			mRewardedAdsDelegate.adDidClose();
	}

	@Override
	public void adShouldReward() {
		Log.v(TAG, "RewardedAdsDelegate adShouldReward");		
		// force makes every reward decision reach the delegate once ready, even the same one twice
		// in a row.
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldReward", "adShouldNotReward", true);
	}

	@Override
	public void adShouldNotReward() {
		Log.v(TAG, "RewardedAdsDelegate adShouldNotReward");		
		pushDispatchData(mRewardedAdsDelegate, "RewardedAdsDelegate", "adShouldNotReward", "adShouldReward", true);
	}

	//--- SocialGameDelegate ---
	@Override
	public void leaderboardWillShow() {
		Log.v(TAG, "SocialGameDelegate leaderboardWillShow");		
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardWillShow", "leaderboardDidClose", false);
	}

	@Override
	public void leaderboardDidClose(boolean leaderboardShown) {
		Log.v(TAG, "SocialGameDelegate leaderboardDidClose");		
		// The flag is boxed to Boolean and looked up as boolean.class. It is not part of the key,
		// so a new close overwrites the previous one.
		if (mPsdkReady)
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "leaderboardDidClose", "leaderboardWillShow", null, leaderboardShown, boolean.class, false);
		else
			mSocialGameDelegate.leaderboardDidClose(leaderboardShown);
	}

	@Override
	public void achievementsWillShow() {
		Log.v(TAG, "SocialGameDelegate achievementsWillShow");		
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsWillShow", "achievementsDidClose", false);
	}

	@Override
	public void achievementsDidClose(boolean achievementsShown) {
		Log.v(TAG, "SocialGameDelegate achievementsDidClose");		
		if (mPsdkReady)
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "achievementsDidClose", "achievementsWillShow", null, achievementsShown, boolean.class, false);
		else
			mSocialGameDelegate.achievementsDidClose(achievementsShown);
	}

	@Override
	public void socialServiceConnected() {
		Log.v(TAG, "SocialGameDelegate socialServiceConnected");		
		// The opposite here is connectionFailed; since social keys carry no argument, the removal
		// matches the stored failure whatever its message was.
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "socialServiceConnected", "connectionFailed", false);
	}

	@Override
	public void connectDialogWillShow() {
		Log.v(TAG, "SocialGameDelegate connectDialogWillShow");		
		pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogWillShow", "connectDialogDidClose", false);
	}

	@Override
	public void connectDialogDidClose() 	{
		Log.v(TAG, "SocialGameDelegate connectDialogDidClose");		
		if (mPsdkReady)
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectDialogDidClose", "connectDialogWillShow", false);
		else
			mSocialGameDelegate.connectDialogDidClose();		
	}

	@Override
	public void connectionFailed(String errorStr) 	{
		Log.v(TAG, "SocialGameDelegate connectionFailed");		
		// Once ready it goes through the map; before that it bypasses buffering and reaches the
		// delegate directly.
		if (mPsdkReady)
			pushDispatchData(mSocialGameDelegate, "SocialGameDelegate", "connectionFailed", "socialServiceConnected", null, errorStr, String.class, false);
		else
			mSocialGameDelegate.connectionFailed(errorStr);		
	}
	
	//---- LocationMgrDelegate ---
	@Override
	public void onLocationLoaded(String location, long attribute) {
		Log.v(TAG, "LocationMgrDelegate onLocationLoaded");
		// Keyed per location, so a load for one location removes only that location's failure
		// entry.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationLoaded", "onLocationFailed", null, location, String.class, attribute, long.class, false);
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error) {
		Log.v(TAG, "LocationMgrDelegate onLocationFailed");
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onLocationFailed", "onLocationLoaded", null, location, String.class, error, PublishingSDKErrors.class, false);
	}

	@Override
	public void onShown(String location, long attribute) {
		Log.v(TAG, "LocationMgrDelegate onShown");
		// One showing has three outcomes, and each of onShown, onShowFailed and onClosed removes
		// the other two for the same location.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShown", "onShowFailed", "onClosed", location, String.class, attribute, long.class, false);
	}

	@Override
	public void onShowFailed(String location, long attribute) {
		Log.v(TAG, "LocationMgrDelegate onShowFailed");
		if (mPsdkReady)
			pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onShowFailed", "onShown", "onClosed", location, String.class, attribute, long.class, false);
		else
			mLocationMgrDelegate.onShowFailed(location, attribute);
	}

	@Override
	public void onClosed(String location, long attribute) {
		Log.v(TAG, "LocationMgrDelegate onClosed");
		if (mPsdkReady)
			pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onClosed", "onShown", "onShowFailed", location, String.class, attribute, long.class, false);
		else
			mLocationMgrDelegate.onClosed(location, attribute);
	}
	
	@Override
	public void onConfigurationLoaded() 	{
		Log.v(TAG, "LocationMgrDelegate onClosed");
		// Keyed without a location and with no opposite, so it is delivered on every call once
		// ready.
		pushDispatchData(mLocationMgrDelegate, "LocationMgrDelegate", "onConfigurationLoaded", false);
	}

	
	//--- DynamicAppExpansionDelegate ---
	@Override
	public void contentDidLoad(List<String> contentIDs) {
		Log.v(TAG, "DynamicAppExpansionDelegate contentDidLoad");
		// The list is keyed by its string form, so the entry only cancels a failure stored for a
		// list with the same contents in the same order.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentDidLoad", "contentFailedToLoad", null, contentIDs, List.class, false);
	}

	@Override
	public void contentFailedToLoad(List<String> contentIDs, LoadingStatus error) {
		Log.v(TAG, "DynamicAppExpansionDelegate contentFailedToLoad");
		// The parameter type is the runtime class of error; a null error makes error.getClass()
		// throw NullPointerException before anything is stored.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentFailedToLoad", "contentDidLoad", null, contentIDs, List.class, error, error.getClass() , false);
	}

	@Override
	public void contentLoadProgressUpdate(List<String> contentIDs, int progress) {
		Log.v(TAG, "DynamicAppExpansionDelegate contentFailedToLoad");
		// Has no opposite, so each progress value is delivered once ready, and the map keeps only
		// the newest value per list for replay.
		pushDispatchData(mDynamicAppExpansionDelegate, "DynamicAppExpansionDelegate", "contentLoadProgressUpdate", null, null, contentIDs, List.class, progress, int.class, false);
	}	
}
