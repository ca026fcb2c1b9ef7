/*
 * Base class for monetization sources. It holds enabled state, per-session display counters and
 * the current network state. The public constructor sets defaults: first display at session 1,
 * zero appearances and no appearance cap. It also registers a connectivity receiver on the
 * activity, which updates mConnectivity and calls connectionRestored or connectionLost. The
 * counter accessors take a location, but in this class they ignore it and keep one value shared by
 * all locations.
 */
package com.privotec.publishingsdk.monetization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.Map;
import java.util.Set;

/**
 * API for all monetization sources.
 *
 */
public abstract class Source extends AppLifeCycleDelegate {
    private PublishingSDKAppInfo mAppInfo;
    protected Boolean mFirstConfigurationFetched;
    protected boolean mEnabled;
    public int mFirstDisplayAtSession;
    public int mTotalNumOfAppearancesInSession;
    public int mConfiguredNumOfAppearancesInSession;

    /**
     * Element 0 holds the last result seen by the connectivity receiver; it stays false until the
     * first broadcast arrives.
     */
    protected boolean[] mConnectivity = {false};//Initialized to false by default

    /**
     * Sets none of the defaults and registers no receiver: mAppInfo stays null, mEnabled false,
     * counters 0 and mFirstConfigurationFetched null.
     */
    protected Source() {}

    public Source(PublishingSDKAppInfo appInfo) {
        mEnabled = true;
        mAppInfo = appInfo;
        mFirstDisplayAtSession = 1;
        mTotalNumOfAppearancesInSession = 0;
        // Integer.MAX_VALUE acts as no cap until setConfiguredNumOfAppearancesInSession gives a
        // real limit.
        mConfiguredNumOfAppearancesInSession = Integer.MAX_VALUE;
        mFirstConfigurationFetched = true;
        initConnectivityManager();
    }

    private void initConnectivityManager(){

        mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Asks Utils.isNetworkAvailable instead of reading the intent extras; each
                // broadcast then fires exactly one of the two hooks.
                mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                if(mConnectivity[0])
                    connectionRestored();
                else
                    connectionLost();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Empty hooks that subclasses override to react to network changes.
     */
    protected void connectionRestored() {

    }

    protected void connectionLost() {

    }

    /**
     * The location argument is ignored here, so every location reads the same value.
     */
    public int getFirstDisplayAtSession( String location ){
        return mFirstDisplayAtSession;
    }
    public void setFirstDisplayAtSession( int firstDisplayAtSession, String location ){
        mFirstDisplayAtSession = firstDisplayAtSession;
    }
    public int getConfiguredNumOfAppearancesInSession( String location ){
        return mConfiguredNumOfAppearancesInSession;
    }
    public void setConfiguredNumOfAppearancesInSession( int configuredNumOfAppearanceInSession, String location ){
        mConfiguredNumOfAppearancesInSession = configuredNumOfAppearanceInSession;
    }
    public int getTotalNumOfAppearancesInSession( String location ){
        return mTotalNumOfAppearancesInSession;
    }
    /**
     * Adds one per call; only resetTotalNumOfAppearancesInSession sets the count back to 0.
     */
    public void incrementTotalNumOfAppearancesInSession( String location ){
        ++mTotalNumOfAppearancesInSession;
    }
    public void resetTotalNumOfAppearancesInSession( String location ){
        mTotalNumOfAppearancesInSession = 0;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
    public abstract boolean show(String location);
    public abstract boolean isLocationReady(String location);
    public abstract boolean isClosedByBackButton();
    public abstract boolean close();
    public abstract void enable(boolean enable);
    /**
     * Default location handling does nothing, and getLocations returns null unless a subclass
     * overrides it, so callers must handle null.
     */
    public void setLocations(Map<String, Set<String>> locations) {}
    public Set<String> getLocations() { return null; }
    public void clearLocations() {}
}
