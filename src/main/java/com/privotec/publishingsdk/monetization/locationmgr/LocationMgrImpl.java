/*
 * Decides whether a popup may appear at a named location, forwards show requests to the source
 * configured for it, and relays source callbacks to a delegate. Settings from the "locationMgr"
 * section are rebuilt by initConfiguration at construction and after each fetch; each location
 * maps to an ordered list of source names, of which only the first is used. Callers must call
 * reportLocation and then show, because show spends the reported flag that isLocationReady clears
 * whenever it refuses. Callbacks from sources drive the pacing state: onShown locks the display
 * count and onClosed stamps the time used for the interval check. When sessionStart becomes
 * loaded, the manager notifies one thread waiting on its own monitor.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.None;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PPWithCBFallback;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all pacing state; the show, callback and configuration paths all read and
 * write the same fields without locking, except for the notify calls.
 */
public class LocationMgrImpl implements LocationMgr, LocationMgrInternal, LocationInternalDelegate, ConfigurationFetcherDelegate {
    public final static String LOCATION_SESSION_START = "sessionStart";
    final public static  String TAG = LocationMgrImpl.class.getSimpleName();

    private PublishingSDKAppInfo mAppInfo;
    private DelegateSyncMgr mDelegate;
    private Map<String, Source> mSources;
    private Map<String, LocationData> mLocations;
    private ConfigurationFetcherHelper mConfigurationFetcher;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Minimum gap before the next popup, in the units of Utils.now(); entry 0 is always the seeded
     * 0, so the first popup has no wait.
     */
    private List<Integer> mTimeIntervalSequence;
    /**
     * Advances by one after each non-forced show and stops at the last entry, which then applies
     * to every later popup.
     */
    private int mTimeIntervalSequenceIndex;
    /**
     * Launch time, used once for the session-start cache-time event; logSessionStartCacheTime sets
     * it to -1 so the event is logged only once.
     */
    private long mStartTime;
    /**
     * -1 until a non-forced location closes; while it is -1 the interval check is skipped.
     */
    private long mLastDisaplyTime;
    /**
     * Session number at the last successful sessionStart show; -1 means none, so sessionStart can
     * show at most once per session unless forced.
     */
    private long mLastSessionStartSeenSessionNumber;
    /**
     * Whether a banner was visible when a popup hid it, so that onClosed and onShowFailed can show
     * it again.
     */
    private boolean mBannerIsShown;
    private Banners mBanners;
    private boolean mIsLocationVisible;
    /**
     * Attributes of the source currently on screen; they are passed to the delegate callbacks and
     * reset to NO_SOURCE after a close or a show failure.
     */
    private long mAttributes;
    private boolean mIsClosedByBackButton = false;
    private boolean mIsPsdkReady = false;
    private boolean mNotifyWhenSessionStartIsReady;
    /**
     * Master switch pushed to every source by enable; it blocks readiness for non-forced
     * locations.
     */
    private boolean mEnable = true;
    /**
     * Once true, enable() no longer changes anything, so the manager stays disabled.
     */
    private boolean mPurchaseAd = false;

    /**
     * Registers the "none" source before initConfiguration, so that source is the only one the
     * first configuration pass resets and configures.
     */
    private LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, DelegateSyncMgr delegate){
        this.mAppInfo = appInfo;
        this.mDelegate = delegate;
        this.mBannerIsShown = false;
        this.mSources = new HashMap<>();
        this.mLocations = new HashMap<>();
        this.mTimeIntervalSequence = new ArrayList<>();
        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        this.mConfigurationFetcher = new ConfigurationFetcherHelper(config, "locationMgr", this);

        this.mAppLifeCycleMgr = appLifeCycleMgr;
        mIsLocationVisible = false;
        mNotifyWhenSessionStartIsReady = true;
        this.mBanners = ServiceManager.instance().getBanners();
        mStartTime = Utils.now();
        mLastDisaplyTime = -1;
        mLastSessionStartSeenSessionNumber= -1;

        addSource("none", new None(appInfo));

        initConfiguration();
    }

    /**
     * If a PromotionPageImpl is added while a fallback source is already registered, both keys are
     * remapped to one PPWithCBFallback wrapper, so later lookups by either name reach the combined
     * source.
     */
    private void addSource(String service, Object source) {
        mSources.put(service, (Source) source);

        if (source instanceof PromotionPageImpl) {
            Source cb = mSources.get("chartboost");
            if (cb != null) {
                Source ppAndCbSource = new PPWithCBFallback(mAppInfo, this, (ChartboostImpl)cb, (PromotionPageImpl) source);
                mSources.put(service, ppAndCbSource);
                mSources.put("chartboost", ppAndCbSource);
            }
        }
    }

    /**
     * enable(false) must run before the flag is set, because enable ignores every call once
     * mPurchaseAd is true.
     */
    private void purchaseAd() {
        enable(false);
        mPurchaseAd = true;
    }

    /**
     * Runs its checks in a fixed order and returns NO_SOURCE at the first one that fails; apart
     * from the missing-location case, each failure also clears ld.reported, so a following show is
     * refused unless the location is forced. Forced locations skip the lock, readiness, enable,
     * session, interval and cap checks, but still need an interval list, a registered source and
     * that source's own readiness.
     */
    public long isLocationReady(String location) {
        LocationData ld = mLocations.get(location);
        long result;

        if (ld == null) {
            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        } else if (ld.reportCountLock && !ld.force) {
            Log.d(TAG, "isLocationReady: location is not ready since showAfterXDisplays is " + ld.showEveryXDisplays + " and not enough displays have past");
            ld.reported = false;
            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        } else if (!mIsPsdkReady && !ld.force) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because psdk is not ready");
            ld.reported = false;
            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        } else if (!mEnable && !ld.force) {
            Log.d(TAG, "isLocationReady: location " + location + " is not ready because LocationMgr is disable");
            ld.reported = false;
            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        } else {
            // Compares against the session number from ServiceManager's lifecycle manager, the
            // same one show uses when it records the sessionStart display.
            boolean locationIsSessionStart = location.compareTo(LOCATION_SESSION_START) == 0;
            boolean alreadySeenInThisSession = mLastSessionStartSeenSessionNumber == ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();

            if (alreadySeenInThisSession && locationIsSessionStart && !ld.force) {
                Log.d(TAG, "isLocationReady: location sessionStart is not ready because it was already was ready once in this session");
                ld.reported = false;
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
            } else if (mTimeIntervalSequence.size() == 0) {
                ld.reported = false;
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
            } else {
                // Example: sequence [0,15,30] with index 1 gives a required gap of 15; if the last
                // close was at 100 and now is 110, 10 < 15, so the location is not ready.
                long timePassSinceLastPopupDisaply = 0;
                if (mLastDisaplyTime == -1) {
                    Log.d(TAG, "isLocationReady: timePassSinceLastPopupDisaply: " + "was not displayed yet");
                } else {
                    timePassSinceLastPopupDisaply = Utils.now() - mLastDisaplyTime;
                    Log.d(TAG, "isLocationReady: timePassSinceLastPopupDisaply: " + timePassSinceLastPopupDisaply);
                }
                long intervalBetweenPopups = mTimeIntervalSequence.get(mTimeIntervalSequenceIndex);
                Log.d(TAG, "isLocationReady: intervalBetweenPopups: " + intervalBetweenPopups);

                if (timePassSinceLastPopupDisaply < intervalBetweenPopups && !ld.force && mLastDisaplyTime != -1) {
                    Log.d(TAG, "isLocationReady: location is not ready because the time pass since last popup is: " +
                            timePassSinceLastPopupDisaply + ", and the interval is: " + intervalBetweenPopups);
                    ld.reported = false;
                    result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
                } else {
                    // Session numbers here come from the lifecycle manager passed to the
                    // constructor, checked first against the location's threshold and then against
                    // the source's.
                    long sessionNumber = mAppLifeCycleMgr.getSessionNumber();
                    if (sessionNumber < ld.firstDisplayAtSession && !ld.force) {
                        Log.d(TAG, "isLocationReady: location is not ready location: " + location +
                                ", because session number is: " + sessionNumber +
                                ", and location's firstDisplayAtSession: " + ld.firstDisplayAtSession);
                        ld.reported = false;
                        result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
                    } else {
                        // Only the first name in the location's source list is consulted; onShown
                        // moves to the next name after each display.
                        Source source = mSources.get(ld.getSource());

                        if (source != null) {
                            if (sessionNumber < source.getFirstDisplayAtSession(location) && !ld.force) {
                                Log.d(TAG, "isLocationReady: location is not ready location: " + location +
                                        ", because session number is: " + sessionNumber + ", and source's firstDisplayAtSession: " +
                                        source.getFirstDisplayAtSession(location));

                                ld.reported = false;
                                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
                            } else if (source.getConfiguredNumOfAppearancesInSession(location) <= source.getTotalNumOfAppearancesInSession(location) && !ld.force) {
                                Log.d(TAG, "isLocationReady: location is not ready location: " + location +
                                        ", because configuredNumOfAppearancesInSession is: " + source.getConfiguredNumOfAppearancesInSession(location) +
                                        ", and totalNumOfAppearancesInSession: " + source.getTotalNumOfAppearancesInSession(location));

                                ld.reported = false;
                                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
                            } else if (source.isLocationReady(location)) {
                                result = getAttributes(ld.getSource());
                            } else {
                                Log.d(TAG, "isLocationReady: source - " + ld.getSource() + " is not ready for location: " + location);
                                ld.reported = false;
                                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
                            }
                        } else {
                            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: " + location);
                            ld.reported = false;
                            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
                        }
                    }
                }
            }
        }

        return result;
    }
    public boolean isViewVisible() {
        return mIsLocationVisible;
    }
    /**
     * True only while the manager is enabled, the location exists, and its current source is
     * registered and reports itself enabled.
     */
    public boolean isLocationConfigured(String location) {
        boolean configured = false;

        if (mEnable) {
            LocationData ld = mLocations.get(location);
            if (ld != null) {
                Source source = mSources.get(ld.getSource());
                if (source != null) {
                    configured = source.isEnabled();
                }
            }
        }
        return configured;
    }

    @Override
    public long show(String location) {
        LocationData ld = mLocations.get(location);
        long result;

        if(ld == null){
            Log.e(TAG, "location - " + location + " was called to show, although it is not exist in the configuration - will not show location.");

            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }else if(ld != null && !ld.reported && !ld.force){
            Log.e(TAG, "location - " + location + " was called to show, although it was not reported - will not show location.");

            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        } else{
            ld.reported = false;

            if (ServiceManager.instance().getRewardedAdsService() != null &&
                    ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
                Log.d(TAG, "show: location " + location + " cant be shown because RV is playing");
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
            } else if ( mIsLocationVisible ) {
                Log.d(TAG, "show: location " + location + " cant be shown because one of the location is allready in view");
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
            } else if (isLocationReady(location) == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE) {
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
            } else {
                Source source = mSources.get(ld.getSource());

                if (source != null && source.show(location)) {
                    // Records the session so isLocationReady refuses sessionStart again in this
                    // session.
                    if (location != null && location.compareTo(LOCATION_SESSION_START) == 0) {
                        mLastSessionStartSeenSessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
                    }
                    // Hides a visible banner while the popup is up and remembers that it was
                    // visible so it can be restored later.
                    if (mBanners != null) {
                        mBannerIsShown = mBanners.isShown();

                        if( mBannerIsShown )
                            mBanners.hide();
                    }

                    mIsLocationVisible = true;

                    // Forced displays neither count toward the per-session cap nor advance the
                    // interval sequence.
                    if(!ld.force) {
                        source.incrementTotalNumOfAppearancesInSession(ld.getSource());

                        // Example: with size 3, index 1 moves to 2, and index 2 stays at 2 because
                        // 3 > 3 is false.
                        if (mTimeIntervalSequence.size() > mTimeIntervalSequenceIndex + 1) {
                            ++mTimeIntervalSequenceIndex;
                        }
                    }
                    // Kept for the onShown, onClosed and onShowFailed callbacks that follow this
                    // show.
                    mAttributes = getAttributes(ld.getSource());
                    result = mAttributes;
                } else {
                    result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
                }
            }
        }

        return result;
    }

    /**
     * Maps a source name to attribute bits; null, "none" and any unlisted name give NO_SOURCE, and
     * "interstitial" adds the PLAYING_MUSIC bit.
     */
    private long getAttributes(String source) {
        long result;

        if (source == null) {
            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
        }else {
            result = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

            if (source.compareTo("appShelf") == 0) {
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
            } else if (source.compareTo("chartboost") == 0) {
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
            } else if (source.compareTo("interstitial") == 0) {
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST | LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
            } else if (source.compareTo("promotionPage") == 0) {
                result = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
            }
        }

        return result;
    }

    /**
     * Pushes the flag to every registered source; a wrapper stored under two keys receives the
     * call twice.
     */
    public void enable(boolean e) {
        if (!mPurchaseAd) {
            this.mEnable = e;

            for (Map.Entry<String, Source> entry : mSources.entrySet()) {
                Source source = entry.getValue();
                source.enable(e);
            }
        }
    }
    /**
     * Accepts the event only if the caller is the location's current source or that source already
     * reports itself ready; this filters out loads from sources that are not in use for the
     * location.
     */
    public void onLocationLoaded(String location, Object caller) {
        Log.d(TAG, "onLocationLoaded " + location);
        LocationData ld = mLocations.get(location);
        if (ld != null) {
            Source source = mSources.get(ld.getSource());

            if (source != null && (source == caller || source.isLocationReady(location))) {
                boolean locationIsSessionStart = (location != null && location.compareTo(LOCATION_SESSION_START) == 0);

                // The flag is set back to true only by onConfigurationFetched, so until the next
                // fetch sessionStart is announced at most once.
                if (locationIsSessionStart && !mNotifyWhenSessionStartIsReady) {
                    // This is a session start and we already notify on it...
                    return;
                }
                if (locationIsSessionStart) {
                    logSessionStartCacheTime(getSourceName(caller));

                    mNotifyWhenSessionStartIsReady = false;

                    // Wakes one thread waiting on this object's monitor for sessionStart, after
                    // the notify flag has been cleared.
                    synchronized (this) {
                        this.notify();
                    }
                }

                mDelegate.onLocationLoaded(location, getAttributes(ld.getSource()));
            }
        }
    }

    /**
     * A sessionStart failure is not forwarded to the delegate; it only wakes a waiting thread, so
     * the wait ends whether or not the load succeeded.
     */
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        Log.d(TAG, "onLocationFailed " + location);
        LocationData ld = mLocations.get(location);
        if (ld != null) {
            Source source = mSources.get(ld.getSource());

            if (source != null && (source == caller || source.isLocationReady(location))) {
                boolean locationIsSessionStart = (location != null && location.compareTo(LOCATION_SESSION_START) == 0);

                if (locationIsSessionStart) {
                    synchronized (this) {
                        this.notify();
                    }
                } else {
                    mDelegate.onLocationFailed(location, error);
                }
            }
        }
    }

    /**
     * For non-forced locations, turns on the display-count lock so showEveryXDisplays applies, and
     * moves to the next source name. Example: ["promotionPage","interstitial"] becomes
     * ["interstitial"] after one display and then stays that way.
     */
    public void onShown(String location, Object caller) {
        LocationData ld = mLocations.get(location);

        if (ld != null && !ld.force) {
            ld.reportCountLock = true;

            ld.removeSource();
        }

        // A null caller, or one whose class simple name is AppShelfServiceImpl, skips the
        // animation-ended callback; onShown is always forwarded.
        if (caller != null && caller.getClass().getSimpleName().compareTo("AppShelfServiceImpl") != 0)
        {
            mDelegate.onStartAnimationEnded();
        }

        mDelegate.onShown(location, mAttributes);
    }

    /**
     * Restores the banner and clears visibility, so the next show is not blocked by the "already
     * in view" check.
     */
    public void onShowFailed(String location, Object caller) {
        if( mBannerIsShown ) {
            mBanners.show();
        }

        mIsLocationVisible = false;

        mDelegate.onShowFailed(location,mAttributes);

        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
    }

    /**
     * Order matters: the back-button state and close time must be recorded before the delegate
     * hears of the close, and the attributes are reset after the delegate gets them.
     */
    public void onClosed(String location, Object caller) {
        Source source = caller instanceof Source ? (Source) caller : null;

        if (source != null) {
            mIsClosedByBackButton = source.isClosedByBackButton();
        }

        mIsLocationVisible = false;

        if (mBannerIsShown) {
            mBanners.show();
        }

        LocationData ld = mLocations.get(location);
        if (ld != null && !ld.force) {
            // Forced locations do not restart the interval timer.
            mLastDisaplyTime = Utils.now();
        }

        mDelegate.onClosed(location, mAttributes);

        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        // If the current source is already ready again, the location is announced as loaded again
        // through the normal filter in onLocationLoaded.
        if (ld != null) {
            Source s = mSources.get(ld.getSource());
            if (s != null) {
                if (s.isLocationReady(location)) {
                    onLocationLoaded(location, s);
                }
            }
        }
    }

    /**
     * Click analytics are logged only for non-forced locations; the parameter name is the caller's
     * label from getSourceName, which is null for unknown callers.
     */
    public void onClicked(String location, Object caller) {
        LocationData ld = mLocations.get(location);
        if (ld != null && !ld.force) {
            String source = getSourceName(caller);
            logAnalytics("Location Manager Pop Ups - Click", source, location);
        }
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        initConfiguration();

        enable(mConfigurationFetcher.getBool("enable", true));

        for (Map.Entry<String, Source> entry : mSources.entrySet()) {
            Source source = entry.getValue();
            if (mEnable && mNotifyWhenSessionStartIsReady && source.isLocationReady(LOCATION_SESSION_START)) {
                logSessionStartCacheTime(entry.getKey());

                mNotifyWhenSessionStartIsReady = false;

                mDelegate.onLocationLoaded(LOCATION_SESSION_START, getAttributes(entry.getKey()));
                return;
            }
        }
        mNotifyWhenSessionStartIsReady = true;
    }

    /**
     * Logs once per instance: the first call sees a positive mStartTime and sets it to -1.
     * Example: a gap of 45 is logged as "45", and a gap of 300 as "120+".
     */
    private void logSessionStartCacheTime(String source) {
        if (mStartTime > 0) {
            long sessionStartCacheTime = (Utils.now() - mStartTime);
            mStartTime = -1;

            logAnalytics("start session pop up cache - post launch", source, sessionStartCacheTime <= 120 ?
                    Long.toString(sessionStartCacheTime) : "120+");
        }
    }

    /**
     * A JSONException while building the parameters is printed and the event is dropped.
     */
    private void logAnalytics(String event, String param, String value) {
        try {
            JSONObject params = new JSONObject();
            params.put(param, value);
            ServiceManager.instance().getAnalytics().logEvent(3, event, params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps known caller class simple names to analytics labels; any other class, or a null caller,
     * gives null.
     */
    private String getSourceName(Object caller) {
        String source = null;

        if (caller != null) {
            String callerClassName = caller.getClass().getSimpleName();
            if (callerClassName.compareTo("AppShelfServiceImpl") == 0) {
                source = "app shelf";
            } else if (callerClassName.compareTo("ChartboostImpl") == 0) {
                source = "CB";
            } else if (callerClassName.compareTo("InterstitialsImpl") == 0){
                source = "inter";
            } else if (callerClassName.compareTo("PromotionPageImpl") == 0) {
                source = "TT campaign";
            }
        }

        return source;
    }

    /**
     * Resets the index and seeds 0; each configured interval is raised to at least 5, so [3,20]
     * becomes [0,5,20]. Entries that fail to parse are skipped, and if none survive the defaults
     * make it [0,15,30].
     */
    private void initConfiguration() {
        mTimeIntervalSequenceIndex = 0;
        mTimeIntervalSequence.clear();
        mTimeIntervalSequence.add(0);

        JSONArray timeIntervalSequence = mConfigurationFetcher.getJSONArray("timeIntervalSequence");
        if (timeIntervalSequence != null) {
            for (int i = 0; i < timeIntervalSequence.length(); ++i) {
                try {
                    int time = timeIntervalSequence.getInt(i);
                    mTimeIntervalSequence.add(Math.max(time, 5));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse timeIntervalSequence at index: " + i + "" + e.getMessage());
                }
            }
        }

        if (mTimeIntervalSequence.size() == 1) {
            mTimeIntervalSequence.add(15);
            mTimeIntervalSequence.add(30);
        }

        // Source and location settings are rebuilt only when both sections exist; otherwise the
        // previous locations and source settings are kept.
        JSONObject sources = mConfigurationFetcher.getJSONObject("sources");
        JSONObject locations = mConfigurationFetcher.getJSONObject("locations");

        if (sources != null && locations != null) {
            // Each registered key clears its source's locations and session count, then applies
            // that key's section if present; a section that is missing or fails to parse leaves
            // the source's existing thresholds unchanged.
            for (Map.Entry<String, Source> entry : mSources.entrySet()) {
                Source source = entry.getValue();
                source.clearLocations();
                source.resetTotalNumOfAppearancesInSession(entry.getKey());

                JSONObject sourceConfig = null;
                try {
                    sourceConfig = sources.getJSONObject(entry.getKey());
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse source configuration, exception: " + e.getMessage());
                }

                if (sourceConfig != null) {
                    if (sourceConfig.has("firstDisplayAtSession")) {
                        try {
                            source.setFirstDisplayAtSession(sourceConfig.getInt("firstDisplayAtSession"), entry.getKey());
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse firstDisplayAtSession, exception: " + e.getMessage());
                        }
                    }

                    if (sourceConfig.has("numOfAppearancesInSession")) {
                        try {
                            source.setConfiguredNumOfAppearancesInSession(sourceConfig.getInt("numOfAppearancesInSession"), entry.getKey());
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse numOfAppearancesInSession, exception: " + e.getMessage());
                        }
                    }
                }
            }

            // Keeps the reported flags by location name across the rebuild; every other runtime
            // state, such as reports and reportCountLock, starts fresh in the new LocationData.
            Set<String> reportedLocations = new HashSet<>();
            for (String key : mLocations.keySet()) {
                LocationData ld = mLocations.get(key);
                if (ld != null && ld.reported) {
                    reportedLocations.add(key);
                }
            }

            mLocations.clear();
            Map<String, Set<String>> locationsMap= new HashMap<>();
            Set<String> ppLocations = new HashSet<>();
            Set<String> interLocations = new HashSet<>();
            Set<String> cbLocations = new HashSet<>();

            Iterator<String> locationsKeys = locations.keys();

            // Defaults are firstDisplayAtSession 1, showEveryXDisplays 1 and forceShow false; a
            // location without a parsable "source" array is not added.
            while(locationsKeys.hasNext()) {
                try {
                    JSONArray source = null;
                    int firstDisplayAtSession = 1;
                    int showEveryXDisplays = 1;

                    String locationName = locationsKeys.next();

                    LocationData ld = mLocations.get(locationName);
                    if (ld != null) {
                        ld.reported = false;
                    }

                    JSONObject location = locations.getJSONObject(locationName);
                    if (location.has("firstDisplayAtSession")) {
                        try {firstDisplayAtSession = location.getInt("firstDisplayAtSession");}catch (JSONException e){Log.e(TAG, "failed to parse firstDisplayAtSession, exception: " + e.getMessage());}
                    }

                    if (location.has("showEveryXDisplays")) {
                        try {showEveryXDisplays = location.getInt("showEveryXDisplays");}catch (JSONException e){Log.e(TAG, "failed to parse showEveryXDisplays, exception: " + e.getMessage());}
                    }

                    if (location.has("source")) {
                        try {source = location.getJSONArray("source");}catch (JSONException e){Log.e(TAG, "failed to parse source, exception: " + e.getMessage());}
                    }

                    boolean force = false;
                    if (location.has("forceShow")) {
                        try {force = location.getBoolean("forceShow");}catch (JSONException e){Log.e(TAG, "failed to parse force, exception: " + e.getMessage());}
                    }

                    if (source != null) {
                        LocationData locationData = new LocationData(source, firstDisplayAtSession, showEveryXDisplays, force);
                        locationData.reported = reportedLocations.contains(locationName);
                        mLocations.put(locationName, locationData);

                        // Only the three names shown are grouped for the sources; any other source
                        // name stays in the location's list but is not placed in any group.
                        for (int i = 0; i < source.length(); i++) {
                            try {
                                if (source.getString(i).equals("promotionPage")) {
                                    ppLocations.add(locationName);
                                } else if (source.getString(i).equals("chartboost")) {
                                    cbLocations.add(locationName);
                                } else if (source.getString(i).equals("interstitial")) {
                                    interLocations.add(locationName);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                            }
                        }
                    }

                    // Every source receives the same map, holding all three groups.
                    locationsMap.put("chartboost", cbLocations);
                    locationsMap.put("interstitial", interLocations);
                    locationsMap.put("promotionPage", ppLocations);

                    for (Source src : mSources.values()) {
                        src.setLocations(locationsMap);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse location name, exception: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void reportLocation(String location){
        LocationData ld = mLocations.get(location);
        if(ld != null && !ld.force){
            Log.v(TAG, "reportLocation called for location - " + location);

            ld.reported = true;
            // Counts reports only while locked after a display. Example: with showEveryXDisplays
            // 3, reports 1 and 2 keep the lock, and report 3 gives 3 % 3 == 0, which unlocks the
            // location. With a value of 1 the first report unlocks it.
            if(ld.reportCountLock) {
                ++ld.reports;
                ld.reportCountLock = ( ld.reports % ld.showEveryXDisplays != 0 );
                Log.v(TAG, "counting report for location - " + location + ". num of reports - " + ld.reports + ". " + (ld.reportCountLock?"will show on next display." : "will NOT show on next display."));
            }
        }
    }

    /**
     * Until this is called, every non-forced location is not ready.
     */
    public void onPsdkReady(){
        mIsPsdkReady = true;
    }

    @Override
    public void onPsdkNotReady() {
        mIsPsdkReady = false;
    }

    @Override
    public boolean isClosedByBackButton() {
        return mIsClosedByBackButton;
    }

    /**
     * Comma-separated configured location names, in HashMap order.
     */
    public String getLocations() {
        return TextUtils.join(",", mLocations.keySet());
    }

    /**
     * Configuration for one location plus its runtime counters; it is recreated for every location
     * on each configuration rebuild.
     */
    private class LocationData {
        public List<String> source;
        /**
         * Set by reportLocation; cleared by show and by every readiness refusal other than a
         * missing location.
         */
        public boolean reported;
        public int firstDisplayAtSession;
        /**
         * reports is never reset within one object, so the modulo in reportLocation counts across
         * all displays.
         */
        public Integer showEveryXDisplays, reports;
        public boolean reportCountLock;
        public boolean force;

        /**
         * Source names that fail to parse are skipped, which can leave the list empty.
         */
        public LocationData(JSONArray source, int firstDisplayAtSession, int showEveryXDisplays, boolean force){
            this.force = force;

            this.source = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                try {
                    this.source.add(source.getString(i));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                }
            }

            this.firstDisplayAtSession = firstDisplayAtSession;
            this.showEveryXDisplays = showEveryXDisplays;
            this.reports = 0;
            this.reportCountLock = false;
        }

        /**
         * Null for an empty list; getAttributes maps null to NO_SOURCE, and a HashMap lookup by
         * null finds no source.
         */
        public String getSource(){
            return source.isEmpty() ? null : source.get(0);
        }

        /**
         * Never removes the last name, so the final source in the list serves all later displays.
         */
        public void removeSource(){
            if (source.size() > 1) {
                source.remove(0);
            }
        }
    }
}
