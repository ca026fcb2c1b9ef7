/*
 * Connects AdColony rewarded video to the shared AdsProviderDelegate. init reads the app and zone
 * ids, creates the inner listener and configures the SDK. The listener registers the provider and
 * forwards availability, start, reward and close events. Readiness checks and showing build a
 * fresh ad object for the configured zone each time.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public class AdColonyBridge extends AdsProviderBridgeImpl {

    private static final String TAG = AdColonyBridge.class.getSimpleName();
    private static final String PROVIDER = "AdColony";

    private String mZoneId;
    private AdColonyDelegate mAdColonyDelegate;

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity) {
        mEnabled = true;
        String appId = keys.getString("adColonyApplicationId");
        mZoneId = keys.getString("adColonyZoneId");

        mAdColonyDelegate = new AdColonyDelegate(delegate);
        // Stored in the base class field so that update there can switch this listener on or off.
        mProviderDelegate = mAdColonyDelegate;
        // The listener is added before the SDK is configured.
        AdColony.addAdAvailabilityListener(mAdColonyDelegate);
        AdColony.configure(activity, "", appId, mZoneId);
        Log.d(TAG, "Initialized with appId=" + appId + " zoneId=" + mZoneId);
    }

    @Override
    public boolean isAdReady() {
        boolean retval = mEnabled && internalIsAdReady();
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {
        boolean shown = false;
        // A true result only means show was called on a ready ad; the outcome arrives later
        // through the listener.
        if (isAdReady()) {
            Log.d(TAG, "showAd for zone=" + mZoneId);
            new AdColonyV4VCAd(mZoneId).withListener(mAdColonyDelegate).show();
            shown = true;
        }
        return shown;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // nothing to do here
    }

    @Override
    public void onPaused() {
        // nothing to do here
    }

    @Override
    public String getName() {
        return PROVIDER;
    }

    @Override
    public boolean internalIsAdReady() {
        return new AdColonyV4VCAd(mZoneId).isReady();
    }

    private static class AdColonyDelegate extends ProvidersDelegate implements AdColonyAdAvailabilityListener, AdColonyAdListener {

        AdColonyDelegate(AdsProviderDelegate delegate) {
            mDelegate = delegate;
            mEnabled = true;
            mDelegate.registerProvider(PROVIDER);
        }

        @Override
        public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
            // Availability changes are dropped while disabled, and the zoneId argument is not
            // checked.
            if (mEnabled) {
                if (available) {
                    mDelegate.adIsReady(PROVIDER);
                } else {
                    mDelegate.adIsNotReady(PROVIDER);
                }
            }
        }

        @Override
        public void onAdColonyAdStarted(AdColonyAd ad) {
            mDelegate.adWillShow(PROVIDER);
        }

        @Override
        public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
            // The reward decision is always sent before the close; an ad that was not shown, or
            // was skipped, gets adShouldNotReward.
            if (ad.shown() && !ad.skipped()) {
                mDelegate.adShouldReward(PROVIDER);
            } else {
                mDelegate.adShouldNotReward(PROVIDER);
            }
            mDelegate.adDidClose(PROVIDER);
        }
    }
}
