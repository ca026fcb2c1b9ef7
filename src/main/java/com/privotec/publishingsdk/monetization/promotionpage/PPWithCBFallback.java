/*
 * Combines a promotion page with Chartboost as its fallback into one ad source that registers as
 * the delegate of both and reports to its own delegate as a single source. Each location listed
 * for the promotion page is tracked in a pair recording whether each provider has replied since it
 * last showed that location. Locations that are not tracked go straight to Chartboost. Load and
 * fail callbacks from both providers meet in that pair to decide one result, and show and
 * readiness checks try the promotion page before Chartboost.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PPWithCBFallback extends Source implements LocationInternalDelegate {
	
	private ChartboostImpl mChartboost;
	private PromotionPageImpl mPromotionPage;
	private LocationInternalDelegate mDelegate;
	/**
	 * Keyed by promotion-page location: first is whether the promotion page has replied, second
	 * whether Chartboost has, and each goes back to false when that provider shows the location. A
	 * missing key means only Chartboost serves the location.
	 */
	private Map<String, Pair<Boolean, Boolean> > mResponseForLocation;
	private PublishingSDKAppInfo mAppInfo;
	/**
	 * Copied from the closing source in onClosed and cleared at every show.
	 */
	private boolean mClosedByBackButton;
	private Map<String, Set<String>> mLocations;
	
	public PPWithCBFallback(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, ChartboostImpl chartboost, PromotionPageImpl promotionPage) {
		mEnabled = true;
		mResponseForLocation = new HashMap<String, Pair<Boolean, Boolean>>();
		mAppInfo = appInfo;
		mPromotionPage = promotionPage;
		mChartboost = chartboost;
		mDelegate = delegate;
		mClosedByBackButton = false;
		// Both providers report to this object, so the callbacks below compare caller against
		// these two fields.
		mPromotionPage.setDelegate(this);
		mChartboost.setDelegate(this);
	}
	
	@Override
	public void onLocationLoaded(String location, Object caller) {
		// The promotion page's load of a tracked location is always forwarded. Chartboost's load
		// is forwarded only once the promotion page has replied and is not itself ready.
		Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(location);
		
		if(locationReplyState == null) {
			mDelegate.onLocationLoaded(location, this);
		} else {
			boolean ppReply = locationReplyState.first;
			boolean cbReply = locationReplyState.second;
			if(caller.equals(mPromotionPage)) {
				ppReply = true;
				mDelegate.onLocationLoaded(location, this);
			}
			// Example: Chartboost loads first, so the pair goes from (false,false) to (false,true)
			// and nothing is reported; the promotion page's later load or failure then settles the
			// outcome.
			if(caller.equals(mChartboost)) {
				cbReply = true;
				if(ppReply) {
					if(!mPromotionPage.isLocationReady(location))
						mDelegate.onLocationLoaded(location, this);
				}
			}

			mResponseForLocation.put(location,  new Pair<Boolean, Boolean>(ppReply, cbReply));
		}
	}
	

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error,
			Object caller) {
		Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(location);
		
		// A session reset marks the promotion page as not replied, keeps Chartboost's flag, and
		// reports the failure.
		if (error.getCode() == PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION.getCode()) {
			mResponseForLocation.put(location, new Pair<Boolean, Boolean>(false, locationReplyState != null ? locationReplyState.second : false));
			mDelegate.onLocationFailed(location, error, this);
		} else if(locationReplyState != null && error.getCode() != PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR.getCode() &&
				error.getCode() != PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR.getCode()){
			// Reaching here needs a tracked location and an error other than the two used errors.
			// Once both providers have replied, the other provider's readiness decides between a
			// loaded and a failed report.
			boolean ppReply = locationReplyState.first;
			boolean cbReply = locationReplyState.second;
			// Example: with the pair at (false,true), the promotion page fails; ppReply becomes
			// true and cbReply is already true, so a ready Chartboost turns the failure into a
			// loaded report.
			if(caller.equals(mPromotionPage)) {
				ppReply = true;
				if(cbReply) {
					if(mChartboost.isLocationReady(location))
						mDelegate.onLocationLoaded(location, this);
					else
						mDelegate.onLocationFailed(location, error, this);
				}
			}
			if(caller.equals(mChartboost)) {
				cbReply = true;
				if(ppReply) {
					if(mPromotionPage.isLocationReady(location))
						mDelegate.onLocationLoaded(location, this);
					else
						mDelegate.onLocationFailed(location, error, this);
				}
			}

			mResponseForLocation.put(location,  new Pair<Boolean, Boolean>(ppReply, cbReply));
		} else {
			// Untracked locations and the two used errors are forwarded unchanged.
			mDelegate.onLocationFailed(location, error, this);
		}
	}

	@Override
	public void onShown(String location, Object caller) {
		mDelegate.onShown(location, this);		
	}

	@Override
	public void onShowFailed(String location, Object caller) {
		mDelegate.onShowFailed(location, this);
	}

	@Override
	public void onClosed(String location, Object caller) {
		// Only a Source can report the back-button state; any other caller leaves the previous
		// flag in place.
		if(caller instanceof Source) {
			mClosedByBackButton = ((Source)caller).isClosedByBackButton();
		}
		mDelegate.onClosed(location, this);
	}

	@Override
	public void onClicked(String location, Object caller) {
		// Unlike the other callbacks, this passes the original provider as caller, not this
		// object.
		mDelegate.onClicked(location, caller);
	}

	@Override
	public boolean show(String location) {
		// Reset so that a close reported after this show sets the flag afresh.
		mClosedByBackButton = false;
		boolean retVal = false;
		Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(location);
		if(locationReplyState == null) {
			retVal = mChartboost.show(location);
		} else {
			// The promotion page is tried first, with Chartboost as the fallback.
			retVal = mPromotionPage.show(location);
			boolean ppReply = locationReplyState.first;
			boolean cbReply = locationReplyState.second;
			if(!retVal) {
				retVal = mChartboost.show(location);
				if(retVal) {
					// The provider that showed has its reply flag cleared, so its next load or
					// fail is awaited again; if neither showed, the pair is stored unchanged.
					cbReply = false;
				}
			}
			else {
				ppReply = false;
			}
			mResponseForLocation.put(location, new Pair<Boolean, Boolean>(ppReply, cbReply));
		}
		return retVal;
	}

	@Override
	public boolean isLocationReady(String location) {
		boolean retVal = false;
		Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(location);
		if(locationReplyState == null) {
			retVal = mChartboost.isLocationReady(location);
		} else {
			// Chartboost is consulted only after the promotion page has replied, matching the wait
			// in onLocationLoaded.
			retVal = mPromotionPage.isLocationReady(location);
			if(!retVal) {
				boolean ppReply = locationReplyState.first;
				if(ppReply) {
					retVal = mChartboost.isLocationReady(location);					
				}
			}
		}
		return retVal;
	}
	
	@Override
	public boolean close() {
		// Always reports that nothing was closed.
		return false;
	}

	@Override
	public void enable(boolean bEnable) {
		mChartboost.enable(bEnable);
		mPromotionPage.enable(bEnable);
	}

	@Override
	public boolean isClosedByBackButton() {
		return mClosedByBackButton;
	}

	@Override
	public void setLocations(Map<String, Set<String>> locations) {
		mLocations = locations;
		
		// Rebuilt from scratch, so tracking for earlier locations is dropped.
		mResponseForLocation.clear();
		mPromotionPage.setLocations(locations);
		// Both keys must be present. A missing "promotionPage" set throws NullPointerException at
		// iterator(), and a missing "chartboost" set throws at contains() as soon as there is one
		// promotion-page location.
		Set<String> cbLoc = locations.get("chartboost");
		Set<String> ppLoc = locations.get("promotionPage");
		Iterator<String> ppIter = ppLoc.iterator();
		while(ppIter.hasNext()) {
			String location = ppIter.next();
			// Each promotion-page location is added to Chartboost's set so that Chartboost can
			// stand in for it; this changes the set held in the given map.
			if(!cbLoc.contains(location)) {
				cbLoc.add(location);
			}
			// Each promotion-page location starts with neither provider replied.
			mResponseForLocation.put(location, new Pair<Boolean, Boolean>(false, false));
		}
		Map<String, Set<String>> cbLocations = new HashMap<String, Set<String>>();
		cbLocations.put("chartboost", cbLoc);
		// Chartboost receives only its own key, which now also holds the promotion-page locations.
		mChartboost.setLocations(cbLocations);
	}
	
	@Override
	public int getFirstDisplayAtSession(String location) {
		int retVal = 0;
		Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(location);
		// Tracked locations read the promotion page's counter, and all others read Chartboost's.
		if(locationReplyState == null) {
			retVal = mChartboost.getFirstDisplayAtSession(location);
		}
		else {
			retVal = mPromotionPage.getFirstDisplayAtSession(location);
		}
		return retVal;
	}

	@Override
	public int getTotalNumOfAppearancesInSession(String location) {
		int retVal = 0;
		Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(location);
		if(locationReplyState == null) {
			retVal = mChartboost.getTotalNumOfAppearancesInSession(location);
		}
		else {
			retVal = mPromotionPage.getTotalNumOfAppearancesInSession(location);
		}
		return retVal;
	}

	@Override
	public int getConfiguredNumOfAppearancesInSession(String location) {
		int retVal = 0;
		Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(location);
		if(locationReplyState == null) {
			retVal = mChartboost.getConfiguredNumOfAppearancesInSession(null);
		}
		else {
			retVal = mPromotionPage.getConfiguredNumOfAppearancesInSession(null);
		}
		return retVal;
	}
	
	@Override
	public void setFirstDisplayAtSession(int firstDisplayAtSession,
			String monetizationProvider) {
		// The argument is either a provider name, which picks that provider directly, or a
		// location, which picks the promotion page when tracked and Chartboost otherwise. A null
		// argument throws NullPointerException at equals.
		if (monetizationProvider.equals("chartboost")){
			mChartboost.setFirstDisplayAtSession(firstDisplayAtSession,null);
		}
		else if (monetizationProvider.equals("promotionPage")){
			mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession,null);
		}
		else {
			Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(monetizationProvider);
			if(locationReplyState == null) {
				mChartboost.setFirstDisplayAtSession(firstDisplayAtSession,null);
			}
			else {
				mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession,null);
			}
		}
	}

	@Override
	public void setConfiguredNumOfAppearancesInSession(
			int configuredNumOfAppearancesInSession, String monetizationProvider) {
		// Routed the same way as setFirstDisplayAtSession.
		if (monetizationProvider.equals("chartboost")){
			mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
		}
		else if (monetizationProvider.equals("promotionPage")){
			mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession,null);
		}
		else {
			Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(monetizationProvider);
			if(locationReplyState == null) {
				mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession,null);
			}
			else {
				mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession,null);
			}
		}
	}

	@Override
	public void resetTotalNumOfAppearancesInSession(String monetizationProvider) {
		if (monetizationProvider.equals("chartboost")){
			mChartboost.resetTotalNumOfAppearancesInSession(null);
		}
		else if (monetizationProvider.equals("promotionPage")){
			mPromotionPage.resetTotalNumOfAppearancesInSession(null);
		}
		else {
			Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(monetizationProvider);
			if(locationReplyState == null) {
				mChartboost.resetTotalNumOfAppearancesInSession(null);
			}
			else {
				mPromotionPage.resetTotalNumOfAppearancesInSession(null);
			}
		}
	}

	@Override
	public void incrementTotalNumOfAppearancesInSession(String monetizationProvider) {
		// Routed like the setters above, so a tracked location counts against the promotion page
		// and not against Chartboost.
		if (monetizationProvider.equals("chartboost")){
			mChartboost.incrementTotalNumOfAppearancesInSession(null);
		}
		else if (monetizationProvider.equals("promotionPage")){
			mPromotionPage.incrementTotalNumOfAppearancesInSession(null);
		}
		else {
			Pair<Boolean, Boolean> locationReplyState = mResponseForLocation.get(monetizationProvider);
			if(locationReplyState == null) {
				mChartboost.incrementTotalNumOfAppearancesInSession(null);
			}
			else {
				mPromotionPage.incrementTotalNumOfAppearancesInSession(null);
			}
		}
	}
}
