/*
 * Runs a banner ad waterfall: it builds an ordered list of ad services from the "bannersProviders"
 * configuration array, always appends the house ads service last, and shows the first service that
 * is ready. show() displays a ready ad and restarts the waterfall at index 0. The services then
 * report back through onBannerReady or onBannerFailed, which either show the ad and schedule a
 * refresh or move the request to the next index until house ads are reached. A timer repeats the
 * request every mAdDisplayTime ms; onPaused cancels it and onResume reschedules it. Configuration
 * updates re-read timing and visibility flags, and a changed provider array rebuilds the services
 * around a hide and re-show.
 */
package com.privotec.publishingsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannersImpl extends AppLifeCycleDelegate implements Banners, BannersInternalDelegate, BannersConfigurationDelegate, Language {
    private static final String TAG = BannersImpl.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; the constructor resets it, and the ready and
     * failed callbacks act only while it is true.
     */
    private static boolean mBannerIsShown = false;

    private PublishingSDKAppInfo mAppInfo;
    private ViewGroup mLayout;
    private long mAdDisplayTime;
    private String mOrientation;
    private String mStore;
    protected BannersConfiguration mBannersConfiguration;
    private BannersDelegate mDelegate;
    private Timer mDisplayAdTimer;
    /**
     * A one-element array so the same reference handed to every service sees each later write from
     * the connectivity receiver.
     */
    protected boolean[] mConnectivity = {false};
    /**
     * Set by onPaused only when a refresh timer was pending. While it is set, the ready and failed
     * callbacks do nothing, and onResume clears it and reschedules.
     */
    private boolean mResumeScheduler;
    /**
     * True from hide() until its UI-thread runnable finishes; a show() runnable that runs in
     * between skips displaying.
     */
    private boolean mHiding;
    protected HouseAdsService mHouseAdsService;
    private AdsService mCurrentlyShownAdsService;
    protected List<AdsService> mAdsServices;
    /**
     * The provider array last applied. It starts empty, so the first build holds only house ads,
     * and later updates compare against it to decide whether to rebuild.
     */
    private JSONArray mBannersProvidersConfiguration;
    /**
     * Set from the screen size class as 90, 60 or 50.
     */
    private int mAdHeight;
    private boolean                         mShowBannerAds;
    /**
     * The adKey of the first "admob" entry in the raw constructor configuration; addProvider uses
     * it only when it receives a null key.
     */
    private String                          mLocalAdMobKey;

    /**
     * The order matters: the configuration must exist before it is registered and read, and
     * mBannersProvidersConfiguration must be non-null before initAdsServices iterates it.
     */
    protected BannersImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, AppLifeCycleMgr appLifeCycleMgr, ViewGroup layout, String defaultLanguage, String orientation, String store, BannersDelegate delegate) {
        mHiding = false;
        mBannerIsShown = false;
        // Passing this makes the configuration call back onConfigurationUpdate.
        mBannersConfiguration = new BannersConfiguration(configuration, appInfo, store, defaultLanguage, orientation, this);
        appLifeCycleMgr.register(this);
        appLifeCycleMgr.register(mBannersConfiguration);
        mStore = store;
        mDelegate = delegate;
        mAppInfo = appInfo;
        mOrientation = orientation;
        // Default refresh of 30 s until the configuration is read.
        mAdDisplayTime = 30000;
        mResumeScheduler = false;
        mLayout = layout;
        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
        mBannersProvidersConfiguration = new JSONArray();

        initLocalAdMobKey(configuration);

        initAdsServices();
        initConnectivityManager();
    }

    protected void initConnectivityManager() {
        // Each connectivity broadcast recomputes availability into the shared slot that the
        // services read, then forwards the new state to the configuration.
        mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
                mBannersConfiguration.onConnectivityStateChanged(mConnectivity[0]);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Rebuilds the whole waterfall. It picks the banner height, initializes each service with its
     * own new blocking view, and drops any RealAdsService whose mAdsProviders is still null after
     * initialize. It then queues a house ad load.
     */
    private void initAdsServices() {
        initializePriority();

        switch (calculateBannerSize()) {
            case BannerSizeLarge:
                mAdHeight = 90;
                break;
            case BannerSizeMedium:
                mAdHeight = 60;
                break;

            case BannerSizeSmall:
            default:
                mAdHeight = 50;
                break;
        }

        // Removals are collected first because removing from mAdsServices inside the for-each
        // would throw ConcurrentModificationException.
        List<AdsService> deleteAdsServices = new ArrayList<>();
        for (AdsService adsService : mAdsServices) {
            adsService.initialize(this, mBannersConfiguration, mAppInfo, createBlockingView(), mLayout);
            if (adsService instanceof RealAdsService) {
                RealAdsService adService = (RealAdsService)adsService;
                if (adService.mAdsProviders != null) {
                    adsService.getBlockingView().configureView(mBannersConfiguration);
                }
                else {
                    deleteAdsServices.add(adsService);
                }
            }
            else {
                adsService.getBlockingView().configureView(mBannersConfiguration);
            }
        }
        for (AdsService adsService : deleteAdsServices) {
            mAdsServices.remove(adsService);
        }
        loadHouseAds();
    }

    protected void loadHouseAds() {
        try {
            // A one-shot timer: after 500 ms it posts loadAd to the UI thread, then cancels itself
            // so its thread ends after this single run.
            final Timer houseAdsTimer = new Timer();
            houseAdsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHouseAdsService.loadAd();
                        }
                    });
                    houseAdsTimer.cancel();
                }
            }, 500);
        } catch (Exception e) {
            Log.e(TAG, "banners: initAdsServices exception: " + e.getMessage());
        }
    }

    protected Utils.BannerSize calculateBannerSize() {
        return Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation);
    }

    protected BlockingView createBlockingView() {
        return new BlockingView(mAppInfo.getActivity(), mLayout, mOrientation);
    }

    /**
     * Only a JSONArray value is searched; any other type leaves mLocalAdMobKey null. The first
     * "admob" entry that has an "adKey" wins, and a parse error stops the search.
     */
    private void initLocalAdMobKey(Map<String, Object> configuration) {
        try {
            Object bannersProviders = configuration.get("bannersProviders");
            if (bannersProviders != null) {
                if (bannersProviders instanceof JSONArray) {
                    JSONArray providers = (JSONArray)bannersProviders;
                    for (int i = 0; i < providers.length(); i++) {
                        JSONObject provider = providers.getJSONObject(i);
                        if (!provider.has("provider")) {
                            Log.e(TAG, "the provider at index: " + i + " is missing the key: provider" );
                            continue;
                        }
                        if (!provider.getString("provider").equalsIgnoreCase("admob")) {
                            continue;
                        }
                        if (!provider.has("adKey")) {
                            continue;
                        }

                        mLocalAdMobKey = provider.getString("adKey");
                        break;
                    }
                }
            }


        } catch (JSONException e) {
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }
    }

    protected DisplayMetrics getMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics (API 17+) includes system decoration areas, while the older getMetrics
        // reports only the app's usable area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        else {
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        return metrics;
    }

    /**
     * The array order is the waterfall order. Entries without "provider" or with a missing or
     * empty "adKey" are skipped, and a JSONException keeps the services already added but drops
     * the rest. For example, [{"provider":"admob","adKey":"k"},{"provider":"inmobi"}] gives
     * [AdMob, house].
     */
    protected void initializePriority() {
        mAdsServices = new ArrayList<>();

        if (mBannersProvidersConfiguration != null) {
            try {
                for (int i = 0; i < mBannersProvidersConfiguration.length(); i++) {
                    JSONObject provider = mBannersProvidersConfiguration.getJSONObject(i);
                    if (!provider.has("provider")) {
                        Log.e(TAG, "the provider at index: " + i + " is missing the key: provider" );
                        continue;
                    }

                    String providerKey = null;
                    if (provider.has("adKey")) {
                        providerKey = provider.getString("adKey");
                    }

                    if (providerKey == null || providerKey.isEmpty()) {
                        continue;
                    }

                    addProvider(provider.getString("provider"), providerKey);
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
            }
        }

        // House ads always go last, so every other service has a next index and the waterfall
        // always ends here.
        createHouseAdsService();
        mAdsServices.add(mHouseAdsService);
    }

    protected JSONArray createJSONArray(String bannersProviders) throws JSONException {
        return new JSONArray(bannersProviders);
    }

    protected void createHouseAdsService() {
        // Created once and reused across rebuilds, so identity comparisons with mHouseAdsService
        // stay valid after a reload.
        if (mHouseAdsService == null) {
            mHouseAdsService = new HouseAdsService(mStore, mOrientation);
        }
    }

    private void addProvider(String provider, String providerKey) {
        if (provider.equalsIgnoreCase("admob")) {
            // A null key falls back to the AdMob key read from the constructor configuration.
            String adMobKey = providerKey == null ? mLocalAdMobKey : providerKey;
            mAdsServices.add(createAdMobAdsService(adMobKey));
        }
        else if (provider.equalsIgnoreCase("millennial")) {
            mAdsServices.add(createRealAdsService(providerKey, "com.privotec.publishingsdk.adsproviders.millennial.MillennialAdsProviders", "Millennial"));
        }
        else if (provider.equalsIgnoreCase("inmobi")) {
            mAdsServices.add(createRealAdsService(providerKey, "com.privotec.publishingsdk.adsproviders.inmobi.InMobiAdsProviders", "Inmobi"));
        }
        else if (provider.equalsIgnoreCase("applovin")) {
            mAdsServices.add(createRealAdsService(providerKey, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders", "Applovin"));
        }
        else if (provider.equalsIgnoreCase("startapp")) {
            if (providerKey == null || providerKey.isEmpty()) {
                return;
            }
            // The key must be two non-empty parts joined by ';', as in "a;b"; the whole key, not
            // the parts, is passed on. "a;" fails because split drops trailing empty strings,
            // which leaves one element.
            String[] ids = providerKey.split(";");
            System.out.println(ids.length);
            if (ids.length != 2 || ids[0].length() <= 0 || ids[1].length() <= 0) {
                return;
            }
            mAdsServices.add(createRealAdsService(providerKey, "com.privotec.publishingsdk.adsproviders.startapp.StartAppAdsProviders", "StartApp"));
        }
        else {
            // Unknown names are only logged and add no service.
            Log.e(TAG, "provider: " + provider + " is unknown");
        }
    }

    protected RealAdsService createRealAdsService(String providerKey, String className, String nameForAnalytics) {
        return new RealAdsService(mConnectivity, providerKey, className, nameForAnalytics, mOrientation);
    }

    protected AdMobAdsService createAdMobAdsService(String adMobKey) {
        return new AdMobAdsService(mConnectivity, adMobKey, "Admob", mOrientation);
    }

    /****************************************************************
     * BannersConfigurationDelegate
     ***************************************************************/
    @Override
    public void onConfigurationUpdate(boolean updateReceived) {
        Log.v(TAG, "banners: onConfigurationUpdate");

        // Timing values are read on the caller's thread, and the rebuild, which touches views,
        // runs on the UI thread. When this is called off the UI thread, the delegate may be
        // notified before the rebuild has run.
        onConfigurationUpdateReadConfiguration();

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                onConfigurationUpdateLoadWaterfall();
            }
        });

        mDelegate.onBannerConfigurationUpdate();
    }

    protected void onConfigurationUpdateReadConfiguration() {
        // refresh time between ads in milli-seconds, 0 = the ads will not refresh automatically
        mAdDisplayTime = mBannersConfiguration.getInt("adDisplayTime", 30) * 1000;

        // a negative value, or zero unless only AdMob is configured,
        // falls back to the default of 30 seconds
        if (mAdDisplayTime <= 0) {
            // For example, a value of 0 with AdMob plus InMobi configured becomes 30000, and -5
            // gives -5000 and also becomes 30000.
            if (!(mAdDisplayTime == 0 && onlyAdMobIsConfigured())) {
                mAdDisplayTime = 30000;
            }
        }

        mShowBannerAds = mBannersConfiguration.getBool("showBannerAds", true);
    }

    /**
     * Rebuilds when exactly one of the old and new arrays is null, or when both exist and differ.
     * When both are null nothing happens.
     */
    protected void onConfigurationUpdateLoadWaterfall() {
        JSONArray prevBannersProviders = mBannersProvidersConfiguration;

        // read ads priority from configuration
        mBannersProvidersConfiguration = mBannersConfiguration.getJSONArray("bannersProviders");
        if ((mBannersProvidersConfiguration != null || prevBannersProviders != null)
                && (mBannersProvidersConfiguration == null || prevBannersProviders == null || !Utils.compareJsonArrays(mBannersProvidersConfiguration, prevBannersProviders))) {
            // Captured before hide() clears mCurrentlyShownAdsService, so the banner can be shown
            // again after the rebuild.
            boolean bannerIsShown = mCurrentlyShownAdsService != null;
            // cancel auto refresh and hide the current banner
            if (bannerIsShown) {
                hide();
            }

            initAdsServices();
            for (AdsService adsService : mAdsServices) {
                adsService.getBlockingView().configureView(mBannersConfiguration);
                // Each new service reloads its settings after its blocking view is configured.
                adsService.reloadConfiguration();
            }
            if (bannerIsShown) {
                show();
            }
        }
    }

    /**
     * Re-parses the provider list from its string form and counts entries that have a "provider"
     * and a non-empty "adKey". It returns true only when the first counted entry is AdMob and no
     * entry of any kind follows it. [{"provider":"admob","adKey":"k"}] gives true, and appending
     * any entry gives false. A parse failure gives false.
     */
    public boolean onlyAdMobIsConfigured() {
        boolean adMobIsConfigured         = false;
        Boolean onlyAdMobIsConfigured = false;
        int providersCount = 0;
        String bannersProviders = mBannersConfiguration.getString("bannersProviders");
        if (bannersProviders != null) {
            try {
                JSONArray providers = createJSONArray(bannersProviders);
                for (int i = 0; i < providers.length(); i++) {
                    if (providersCount >= 1) {
                        adMobIsConfigured = false;
                        break;
                    }
                    JSONObject provider = providers.getJSONObject(i);
                    if (!provider.has("provider"))
                        continue;

                    String providerKey = null;
                    if (provider.has("adKey")) {
                        providerKey = provider.getString("adKey");
                    }

                    if (providerKey == null || providerKey.isEmpty())
                        continue;

                    providersCount++;
                    String providerName = provider.getString("provider");
                    if (providerName != null && providerName.equalsIgnoreCase("admob")) {
                        adMobIsConfigured = true;
                    }
                }
            } catch (JSONException e) {}
        }

        if (providersCount == 1 && adMobIsConfigured) {
            onlyAdMobIsConfigured = true;
        }
        return onlyAdMobIsConfigured;
    }

    /****************************************************************
     * Banners
     ***************************************************************/
    @Override
    public boolean show() {
        Log.v(TAG, "banners: show");
        // Returns false when banners are disabled, a location view is visible or a rewarded ad is
        // playing. Otherwise it returns true once the display is queued, which does not mean an ad
        // has appeared.
        if (!mShowBannerAds) {
            Log.v(TAG, "banners: show return false because mShowBannerAds: " + mShowBannerAds);
            return false;
        }
        if (mBannerIsShown) {
            Log.v(TAG, "banners: show return true because banners is already shown");
            return true;
        }

        if (ServiceManager.instance() != null) {
            if (ServiceManager.instance().getLocationMgr() != null && ServiceManager.instance().getLocationMgr().isViewVisible()) {
                Log.v(TAG, "banners: show return false because a location is visible !");
                return false;
            }

            if (ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
                Log.v(TAG, "banners: show return false because a rewarded ad is playing !");
                return false;
            }
        }

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A pending hide() wins over this show.
                if (!mHiding) {

                    // displayAd shows whatever is ready now. The new request's outcome arrives
                    // later through onBannerReady or onBannerFailed.
                    displayAd();
                    // request a new ad from the first provider in the waterfall
                    requestNewAd(0);
                }
            }
        });
        return true;
    }

    private void requestNewAd(int idx) {
        Log.v(TAG, "banners: requestNewAd, idx: " + idx);

        // An index past the end is ignored.
        if (idx < mAdsServices.size()) {
            AdsService adsService = mAdsServices.get(idx);
            adsService.requestNewAd();
        }
    }

    private void scheduleNewRequest() {
        Log.v(TAG, "banners: scheduleNewRequest");

        // A display time of 0 (only AdMob configured) means no periodic timer. The request is sent
        // at once when online, otherwise it is retried after 30 s on a timer that is not kept in
        // mDisplayAdTimer, so hide() and onPaused() do not cancel it.
        if (mAdDisplayTime == 0) {
            if (mConnectivity[0]) {
                requestNewAd(0);
            }
            else {
                Timer reconnectTimer = new Timer();
                runTimerToRequestNewAd(reconnectTimer, 30000);
            }
        }
        else {
            // Locked with hide() and onPaused(), which change mDisplayAdTimer from other threads.
            // Replacing the timer cancels any earlier pending refresh, so at most one is queued.
            synchronized (this) {
                if (mDisplayAdTimer != null) {
                    mDisplayAdTimer.cancel();
                    mDisplayAdTimer = null;
                }

                mDisplayAdTimer = new Timer();
                runTimerToRequestNewAd(mDisplayAdTimer, mAdDisplayTime);
            }
        }
    }

    private void runTimerToRequestNewAd(Timer timer, long delay) {
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer; that is caught and
            // logged here. The request itself runs on the UI thread.
            timer.schedule(new TimerTask() {
                public void run() {
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            requestNewAd(0);
                        }
                    });
                }
            }, delay);
        } catch (Exception e){
            Log.e(TAG, "banners: runTimerToRequestNewAd exception: " + e.getMessage());
        }
    }

    /*****************************************************************
     * display ad
     ****************************************************************/
    protected void displayAd()
    {
        // Walks the services in waterfall order and stops at the first ready one that showAd
        // accepts. Because house ads are last, falling through means not even house ads could
        // show.
        Log.v(TAG, "banners: displayAd");
        for (AdsService adsService : mAdsServices) {
            if (adsService.isReady()) {
                Log.v(TAG, "banners: displayAd, " + adsService.getName() + ", is ready");
                if (showAd(adsService)) {
                    Log.v(TAG, "banners: displayAd return true, showing: " + adsService.getName());
                    return;
                }
                else {
                    Log.v(TAG, "banners: displayAd, failed to show: " + adsService.getName());
                }
            }
            else {
                Log.v(TAG, "banners: displayAd, " + adsService.getName() + " is not ready.");
            }
        }

        Log.w(TAG, "house ads failed to show");
    }

    @Override
    public void hide() {
        // Set before anything else so a show() runnable queued meanwhile will not display.
        mHiding = true;
        Log.v(TAG, "banners: hide");

        synchronized (this) {
            if (mDisplayAdTimer != null) {
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }

        // View changes happen on the UI thread, and the delegate hears onBannerHidden only if
        // something was actually shown.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Log.v(TAG, "banners: synced hide");
                if (mCurrentlyShownAdsService != null) {
                    mCurrentlyShownAdsService.hide();
                    mDelegate.onBannerHidden();
                    mCurrentlyShownAdsService = null;
                }
                mHiding = false;
            }
        });

        // Cleared at once on the caller's thread, so callbacks that arrive before the runnable
        // stop showing ads.
        mBannerIsShown = false;
    }

    @Override
    public boolean isBlockingViewNeeded() {
        // Only landscape can need it. Index 0 always exists because house ads are always appended,
        // so the first service's blocking view decides.
        return (mOrientation.compareToIgnoreCase("landscape") == 0) ? (mBannersConfiguration.getBool("showBannerAds", true) && mAdsServices.get(0).getBlockingView().showBlockingAdsView()) : false;
    }

    @Override
    public void setLanguage(String language) {
        mBannersConfiguration.setLanguage(language);
    }

    @Override
    public float getAdHeight() {
        return mAdHeight;
    }

    @Override
    public void onBannerReady(AdsService adsService) {
        Log.v(TAG, "banners: onBannerReady: " + adsService.getName());
        // Shows the ready ad in place of the current one. A refresh is scheduled only for a
        // positive display time; with 0, the next request comes from scheduleNewRequest after a
        // failure.
        if (mBannerIsShown && !mResumeScheduler) {
            showAd(adsService);
            if (mAdDisplayTime > 0) {
                scheduleNewRequest();
            }
        }
    }

    /**
     * Three cases. If the same service is already shown, the impression is logged again and the
     * result is true. If another service shows, the impression is logged, the delegate is told
     * once on the first show, and the previous service is hidden after the new one appears. If
     * house ads fail with houseAdsMode "disable", the banner is marked shown but the result stays
     * false.
     */
    private boolean showAd(AdsService adsService) {
        Log.v(TAG, "banners: showAd " + adsService.getName());
        boolean result = false;
        if (mCurrentlyShownAdsService == adsService) {
            Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
            adsService.logAnalytics("Ad Impression");
            result = true;
        }
        else if (adsService.show()) {
            adsService.logAnalytics("Ad Impression");
            Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown");
            if (!mBannerIsShown) {
                mBannerIsShown = true;
                Log.v(TAG, "banners: showAd " + adsService.getName() + " is shown, notify application");
                mDelegate.onBannerShown();
            }
            if (mCurrentlyShownAdsService != null) {
                Log.v(TAG, "banners: showAd " + adsService.getName() + ", is already shown");
                mCurrentlyShownAdsService.hide();
            }
            mCurrentlyShownAdsService = adsService;
            result = true;
        }
        else if (adsService == mHouseAdsService) {
            String houseAdsMode = mBannersConfiguration.getString("houseAdsMode");
            if (houseAdsMode != null && houseAdsMode.compareToIgnoreCase("disable") == 0) {
                if (!mBannerIsShown) {
                    mBannerIsShown = true;
                    mDelegate.onBannerShown();
                }
            }
        }

        return result;
    }

    @Override
    public void onBannerFailed(AdsService adsService) {
        // A house ads failure only schedules a retry. Otherwise the failed service is found by
        // identity and the request passes to the next index. With [AdMob, InMobi, house], an AdMob
        // failure requests index 1, and an InMobi failure shows house ads and schedules a refresh.
        // A service no longer in the list matches nothing, so nothing happens.
        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName());
        if (mBannerIsShown && !mResumeScheduler) {
            if (adsService == mHouseAdsService) {
                scheduleNewRequest();
            }
            else {
                for (int i = 0; i < mAdsServices.size(); i++) {
                    AdsService adsServiceToCompare = mAdsServices.get(i);
                    if (adsServiceToCompare == adsService) {
                        Log.v(TAG, "banners: onBannerFailed: " + adsService.getName() + ", try to shown next ad, idx: " + (i + 1));

                        // Safe to index: the matched service is not house ads, and house ads are
                        // last, so i + 1 exists.
                        AdsService nextAdsService = mAdsServices.get(i + 1);
                        if (nextAdsService == mHouseAdsService) {
                            Log.v(TAG, "banners: no ad is ready, show house ads");

                            // showAd changes views, so it runs directly on the main thread or is
                            // posted to it.
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                showHouseAdsOnUiThread();
                            }
                            else {
                                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showHouseAdsOnUiThread();
                                    }
                                });
                            }
                            scheduleNewRequest();
                        }
                        else {
                            final int nextIdx = i + 1;
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestNewAd(nextIdx);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void showHouseAdsOnUiThread() {
        // If even house ads cannot be shown, the application is told the banner failed.
        if (!showAd(mHouseAdsService)) {
            mDelegate.onBannerFailed();
        }
    }

    @Override
    public boolean isShown() {
        return mBannerIsShown;
    }

    @Override
    public boolean isActive() {
        // Reads the configuration live, unlike the cached mShowBannerAds used by show(), which
        // changes only in onConfigurationUpdate.
        return mBannersConfiguration.getBool("showBannerAds", true);
    }

    @Override
    public boolean isAlignedToTop() {
        return mBannersConfiguration.getBool("showAdsAtTop", false);
    }

    @Override
    public boolean shouldScaleScene() {
        // Scaling applies only while banner ads are enabled.
        return (mBannersConfiguration.getBool("showBannerAds", true) &&
                mBannersConfiguration.getBool("scaleScene", false));
    }

    /*****************************************************************
     * AppLifeCycleDelegate
     ****************************************************************/
    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // Reschedules only when onPaused cancelled a pending timer. With a display time of 0 no
        // timer exists, so nothing is resumed.
        if (mResumeScheduler) {
            mResumeScheduler = false;
            scheduleNewRequest();
        }
    }

    @Override
    public void onPaused() {
        synchronized (this) {
            // mResumeScheduler is set only when a timer was pending, which also makes the
            // callbacks ignore results while paused.
            if (mDisplayAdTimer != null) {
                mResumeScheduler = true;
                mDisplayAdTimer.cancel();
                mDisplayAdTimer = null;
            }
        }
    }
}
