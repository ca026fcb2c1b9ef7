/*
 * Drives the Chartboost SDK for a set of interstitial locations and reports each location's state
 * to a LocationInternalDelegate. The constructor starts the SDK with the appId and appSignature
 * from the config. It also installs one SDK-wide delegate that turns SDK callbacks into loaded,
 * failed, shown, closed and clicked reports. setLocations and enable decide which locations get
 * cached. A location counts as ready only while the source is enabled, the location is in the
 * current set and the SDK holds an interstitial for it.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Location manager source that caches and shows a Chartboost interstitial per location.
 */
public class ChartboostImpl extends Source {
    private static final String TAG = ChartboostImpl.class.getSimpleName();

    private LocationInternalDelegate mDelegate;
    /**
     * setLocations reassigns this set rather than changing it in place; the SDK callbacks check
     * membership against it.
     */
    private Set<String> mLocations = new HashSet<>();

    private ChartboostImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, LocationInternalDelegate delegate) {
        super(appInfo);
        mDelegate = delegate;

        ConfigurationFetcherHelper configHelper = new ConfigurationFetcherHelper(config, null, null);
        Chartboost.startWithAppId(appInfo.getActivity(), configHelper.getString("appId"), configHelper.getString("appSignature"));
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didCacheInterstitial(String location) {
                Log.v(TAG, "didCacheInterstitial " + location);
                // Caches for locations outside the current set are not reported as loaded.
                if (mLocations.contains(location)) {
                    mDelegate.onLocationLoaded(location, ChartboostImpl.this);
                }
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                Log.v(TAG, "didFailToLoadInterstitial " + location + ", error: " + error);
                // Unlike the cache callback, a load failure is reported for any location, whether
                // it is in the set or not.
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_CORE_ERROR, ChartboostImpl.this);
            }

            @Override
            public void didDisplayInterstitial(String location) {
                mDelegate.onShown(location, ChartboostImpl.this);
                // Right after the shown report, the location is reported failed with the used
                // error; a new interstitial is cached only in didDismissInterstitial.
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, ChartboostImpl.this);
            }

            @Override
            public void didDismissInterstitial(String location) {
                if (mEnabled && mLocations.contains(location)) {
                    Chartboost.cacheInterstitial(location);
                }
            }

            @Override
            public void didCloseInterstitial(String location) {
                mDelegate.onClosed(location, ChartboostImpl.this);
            }

            @Override
            public void didClickInterstitial(String location) {
                mDelegate.onClicked(location, ChartboostImpl.this);
            }
        });
    }

    public void setDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        // Works on a copy of the chartboost entry. A missing entry gives an empty set, so every
        // current location is then reported obsolete.
        Set<String> cbLocations = locations.get("chartboost") != null ? new HashSet<>(locations.get("chartboost")) : new HashSet<String>();

        for (String location : mLocations) {
            if (!cbLocations.contains(location)) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR, this);
            }
        }

        Set<String> oldLocations = mLocations;
        mLocations = cbLocations;

        if (mEnabled) {
            for (String location : mLocations) {
                // Only locations new to the set and not already cached by the SDK start a load,
                // and only while enabled; locations already in the set keep their state.
                if (!oldLocations.contains(location) && !Chartboost.hasInterstitial(location)) {
                    Chartboost.cacheInterstitial(location);
                }
            }
        }
    }

    @Override
    public boolean isLocationReady(String location) {
        return mEnabled && mLocations.contains(location) && Chartboost.hasInterstitial(location);
    }

    @Override
    public boolean show(String location) {
        if (!isLocationReady(location)) {
            Log.d(TAG, "do not show location " + location + ", it is not ready");
            return false;
        }

        Chartboost.showInterstitial(location);
        return true;
    }

    @Override
    public void enable(boolean enable) {
        // A repeated call with the same value does nothing, so no duplicate reports are sent.
        if (enable == mEnabled) {
            return;
        }
        mEnabled = enable;

        for (String location : mLocations) {
            // Disabling reports every location failed with the core error. Enabling reports cached
            // locations as loaded at once and caches the rest, whose loaded report then comes
            // through didCacheInterstitial.
            if (!enable) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_CORE_ERROR, this);
            } else if (Chartboost.hasInterstitial(location)) {
                mDelegate.onLocationLoaded(location, this);
            } else {
                Chartboost.cacheInterstitial(location);
            }
        }
    }

    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }
}
