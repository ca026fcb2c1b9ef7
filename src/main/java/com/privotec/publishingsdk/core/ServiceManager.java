/*
 * Builds one shared set of SDK services for an Android activity from a JSON configuration. The
 * configuration comes either from the psdk.json asset (start) or from a string (unityStart, which
 * runs the same work on the UI thread and blocks its caller until it finishes). Startup has two
 * phases. First, setup(String, ...) reads the "global" section into GlobalParams through
 * createServiceManager, and each setupX method turns its own section into a small params object.
 * Then wire() creates the service implementations by reflection, in dependency order, for every
 * params object that was filled. Delegates and the banners layout live in static fields and must
 * be registered through the static setters before startup, because several setupX methods skip
 * their service when the matching delegate is null. The getters return the created objects; the
 * analytics getters substitute no-op implementations when nothing was created.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.CrashTool;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the static mServiceManager holds the one instance, created by the first
 * successful createServiceManager. Each later start reuses it, along with the params and services
 * it already built.
 */
public class ServiceManager {
    public static final String PSDK_VERSION_KEY = "psdk_version";
    /**
     * Only logged by setup at startup; nothing in this class branches on it.
     */
    public static final String PSDK_VERSION_VALUE = "3.4.0";
    /**
     * One class loader per dex asset. They are static so a loader built for one service is reused
     * by later services that name the same loader; appShelf, interstitial, chartboost, location
     * manager, banners and purchaseAd all share mMonetizationBannersDexClassLoader. Every create
     * method builds its loader only inside the MULTI_DEX_SUPPORT branch, so while that flag is
     * false these fields stay null.
     */
    private static DexClassLoader mAnalyticsDexClassLoader;
    private static DexClassLoader mAppsFlyerDexClassLoader;
    private static DexClassLoader mConfigurationFetcherDexClassLoader;
    private static DexClassLoader mMonetizationBannersDexClassLoader;
    private static DexClassLoader mRuntimeConfigGameLevelDataDexClassLoader;
    private static DexClassLoader mYoutubeDexClassLoader;
    private static DexClassLoader mRewardedAdsDexClassLoader;
    private static DexClassLoader mDynamicAppExpansionDexClassLoader;
    private static DexClassLoader mSocialGameDexClassLoader;
    private static DexClassLoader mReferralsDexClassLoader;
    private static DexClassLoader mSplashDexClassLoader;
    /**
     * Assigned only by setup(Activity, Map) when it is null, and cleared by onDestroy; instance()
     * and the static setup(String, ...) read it directly.
     */
    protected static ServiceManager mServiceManager;
    private static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * Top-level section names in the JSON configuration. Each setupX method checks for its own key
     * with json.has before parsing, so a missing section simply leaves that service unconfigured.
     */
    private static final String PSDK_SERVICE_PARAM_GLOBAL = "global";
    private static final String PSDK_SERVICE_PARAM_INTERSTITIAL = "interstitial";
    private static final String PSDK_SERVICE_PARAM_APP_SHELF = "appShelf";
    private static final String PSDK_SERVICE_PARAM_CHARTBOOST = "chartboost";
    private static final String PSDK_SERVICE_PARAM_LOCATION_MGR = "locationMgr";
    private static final String PSDK_SERVICE_PARAM_PROMOTIONPAGE = "promotionPage";
    private static final String PSDK_SERVICE_PARAM_EXT_CONFIGURATION = "externalConfiguration";
    private static final String PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER = "configurationFetcher";
    private static final String PSDK_SERVICE_PARAM_BANNERS = "banners";
    private static final String PSDK_SERVICE_PARAM_ANALYTICS = "analytics";
    private static final String PSDK_SERVICE_PARAM_APPSFLYER = "appsFlyer";
    private static final String PSDK_SERVICE_PARAM_REFERRALS = "referrals";
    private static final String PSDK_SERVICE_PARAM_GAME_LEVEL_DATA = "gameLevelData";
    private static final String PSDK_SERVICE_PARAM_RUNTIME_CONFIG = "runtimeConfig";
    private static final String PSDK_SERVICE_PARAM_CRASH_TOOL = "crashMonitoringTool";
    private static final String PSDK_SERVICE_PARAM_REWARDEDADS = "rewardedAds";
    private static final String PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION = "dynamicAppExpansion";
    private static final String PSDK_SERVICE_PARAM_SOCIALGAME = "socialGame";
    private static final String PSDK_SERVICE_PARAM_SPLASH = "splash";
    /**
     * False here, so the condition guarding every dex branch is false. loadClass and
     * loadAdProviderClass then always resolve classes with Class.forName, and no dex asset is
     * copied.
     */
    private static final Boolean MULTI_DEX_SUPPORT = false;
    /**
     * Banners need both this layout and mBannersDelegate; setupBanners returns early unless both
     * are set. unityStart fills the layout from the activity's content view when only the delegate
     * was given.
     */
    private static ViewGroup mBannersLayout;
    private static BannersDelegate mBannersDelegate;
    private static WebViewDelegate mWebViewDelegate;
    /**
     * Created in the constructor from the map built by createServiceManager. Every setup and
     * create method reads store, language, orientation, timeouts and appInfo from here.
     */
    protected GlobalParams mGlobalParams;
    /**
     * Stays null until wire() creates it, so setLogLevel has no effect before startup completes.
     */
    protected PublishingSDKAppLogger mLogger;
    private AppShelfService mAppShelfService;
    /**
     * After createAnalytics, mAnalytics and mAnalyticsExt point to the same object. If analytics
     * was never created, the getters fill them with AnalyticsFake and AnalyticsExtFake and keep
     * those.
     */
    private Analytics mAnalytics;
    private AnalyticsExt mAnalyticsExt;
    private Banners mBanners;
    protected ConfigurationFetcher mConfigurationFetcher;
    private Splash mSplash;
    private ExternalConfigurationService mExtConfiguration;
    private RuntimeConfig mRuntimeConfig;
    private GameLevelData mGameLevelData;
    private YouTubeWebView mYouTubeService;
    private RewardedAdsService mRewardedAdsService;
    private SocialGameService mSocialGameService;
    private LocationMgr mLocationMgr;
    private AppsFlyer mAppsFlyer;
    private DynamicAppExpansion mDynamicAppExpansion;
    private CrashTool mCrashTool;
    /**
     * Set at the start of wire(), before any service is created, so a second wire() call returns
     * true at once even if the first one failed partway.
     */
    private boolean mWired = false;
    /**
     * Built in wire() from the game's delegates. Rewarded ads, social game, banners, dynamic app
     * expansion and the location manager receive this object in place of the raw delegate, so it
     * must be assignable to each delegate type those reflective signatures declare.
     */
    private DelegateSyncMgr mDelegateSyncMgr;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Each params field below stays null when its section is missing, disabled or failed to parse.
     * wire() creates a service only for non-null params, and each setupX fills its field only
     * once, guarded by a null check.
     */
    private InterstitialParams mInterstitialParams;
    private AppShelfParams mAppShelfParams;
    private ChartboostParams mChartboostParams;
    private LocationMgrParams mLocationMgrParams;
    private ConfigurationFetcherParams mConfigurationFetcherParams;
    private AppsFlyerParams mAppsFlyerParams;
    private ReferralsParams mReferralsParams;
    private AnalyticsParams mAnalyticsParams;
    private GameLevelDataParams mGameLevelDataParams;
    private RuntimeConfigParams mRuntimeConfigParams;
    private BannersParams mBannersParams;
    private CrashMonitoringToolParams mCrashMonitoringToolParams;
    private RewardedAdsParams mRewardedAdsParams;
    private DynamicAppExpansionParams mDynamicAppExpansionParams;
    private PSDKTimeManager mPsdkTimeManager;
    private PromotionPageParams mPromotionPageParams;
    private SocialGameParams mSocialGameParams;
    private SplashParams mSplashParams;
    /**
     * Static and replaced each time the constructor runs. It holds the psdkFirstInstall flag that
     * setup writes and setupAnalytics reads.
     */
    private static LocalStorage mLocalStorage;
    /**
     * Static delegates registered by the public setters before start. wire() snapshots them into
     * DelegateSyncMgr, so a delegate set after startup does not reach services created earlier.
     */
    private static SocialGameDelegate mSocialGameDelegate;
    private static LocationMgrDelegate mLocationMgrDelegate;
    private static ConfigurationDelegate mConfigurationDelegate;
    private static AnalyticsDelegate mAnalyticsDelegate;
    private static SplashDelegate mSplashDelegate;
    private static RewardedAdsDelegate mRewardedAdsDelegate;
    private static DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;

    /**
     * Reached only through setup(Activity, Map). It builds GlobalParams, which also wraps the
     * activity in PublishingSDKAppInfo, and the LocalStorage used for the first-install flag.
     */
    protected ServiceManager(Activity activity, Map<String, Object> config) {
        mGlobalParams = new GlobalParams(activity, config);
        mLocalStorage = new LocalStorage(activity);
    }

    /**
     * Creates the singleton only the first time. Later calls return the existing instance and
     * ignore the new activity and config, so global settings from a second start never take
     * effect.
     */
    private static ServiceManager setup(Activity activity, Map<String, Object> config) {
        if (mServiceManager == null) {
            mServiceManager = new ServiceManager(activity, config);
        }

        return mServiceManager;
    }

    /**
     * Returns the singleton without creating it. Before a successful createServiceManager it logs
     * an error and returns null.
     */
    public static ServiceManager instance()
    {
        if (mServiceManager == null)
        {
            Log.e(TAG, "critical error - service manager instance is null. Most likely result in unhandled NullPointerException.");
        }
        return mServiceManager;
    }

    /**
     * Clears the singleton and the banner, web view, rewarded ads, social game and location
     * delegates. The configuration, analytics, splash and dynamic app expansion delegates and
     * mLocalStorage keep their values.
     */
    private void onDestroy() {
        mServiceManager = null;
        mBannersLayout = null;
        mBannersDelegate = null;
        mWebViewDelegate = null;

        mRewardedAdsDelegate = null;
        mSocialGameDelegate = null;
        mLocationMgrDelegate = null;
    }

    /**
     * Reads the appsFlyer section into AppsFlyerParams. The check that the configuration fetcher
     * was parsed runs before the included flag is checked, so even a disabled section throws when
     * the fetcher section is missing. That RuntimeException is not a JSONException, so setup's
     * catch does not stop it and it reaches the caller of start or unityStart.
     */
    private void setupAppsFlayer(JSONObject json ) {

        if (!json.has(PSDK_SERVICE_PARAM_APPSFLYER))
        {
            Log.d(TAG, "do not setup AppsFlyer, psdk do not contain the key appsFlyer");
            return;
        }

        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException ("Invalid configuration, ConfigurationFetcher is disabled and AppsFlyer is depended on it");
        }

        try {
            JSONObject appsFlyerParams = json.getJSONObject(PSDK_SERVICE_PARAM_APPSFLYER);
            if (!isServiceIncluded(appsFlyerParams))
            {
                Log.d(TAG, "AppsFlyer is disabled");
                return;
            }

            // The helper wraps the section so typed getters with defaults can be used in place of
            // raw JSONObject calls.
            ConfigurationFetcherHelper appsFlyerConfig = new ConfigurationFetcherHelper(appsFlyerParams, null, null);

            // Filled only once, so a later start call with a different key keeps the values from
            // the first parse.
            if (mAppsFlyerParams == null){
                mAppsFlyerParams = new AppsFlyerParams();
                mAppsFlyerParams.key = appsFlyerConfig.getString("appsFlyerKey");
                // Purchase tracking defaults to on when the key is absent; for example, a section
                // {"included":true,"appsFlyerKey":"k"} gives key "k" and enablePurchaseTracking
                // true.
                mAppsFlyerParams.enablePurchaseTracking = appsFlyerConfig.getBool("enablePurchaseTracking", true);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse appsflyer config - " + e.toString());
        }
    }

    /**
     * Reads the referrals section into ReferralsParams. Unlike most services it does not depend on
     * the configuration fetcher, so it can be enabled on its own. A missing section returns
     * silently without logging.
     */
    private void setupReferrals(JSONObject json) {

        if (!json.has(PSDK_SERVICE_PARAM_REFERRALS))
        {
            return;
        }

        try {
            JSONObject referralsParams = json.getJSONObject(PSDK_SERVICE_PARAM_REFERRALS);
            if (!isServiceIncluded(referralsParams))
            {
                Log.d(TAG, "Referrals is disabled");
                return;
            }

            if (mReferralsParams == null){
                mReferralsParams = new ReferralsParams();

                ConfigurationFetcherHelper referalParamConfig = new ConfigurationFetcherHelper(referralsParams, null, null);
                mReferralsParams.trackingId = referalParamConfig.getString("trackingId");
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse refferals config - " + e.toString());
        }

    }

    /**
     * Builds the analytics config map from the section and adds store, the game's sdkVersion under
     * "gamePlatformVersion", the current language and a first-session flag. It throws if the
     * configuration fetcher section was not parsed first, and that check runs before the included
     * flag is read.
     */
    private void setupAnalytics(JSONObject json) {

        if (!json.has(PSDK_SERVICE_PARAM_ANALYTICS))
        {
            Log.d(TAG, "do not setup Analytics, psdk do not contain the key analytics");
            return;
        }

        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException ("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }

        try {
            JSONObject analyticsParams = json.getJSONObject(PSDK_SERVICE_PARAM_ANALYTICS);
            if (!isServiceIncluded(analyticsParams))
            {
                Log.d(TAG, "Analytics is disabled");
                return;
            }

            if (mAnalyticsParams == null) {
                mAnalyticsParams = new AnalyticsParams();

                ConfigurationFetcherHelper analyticsParamsConfig = new ConfigurationFetcherHelper(analyticsParams, null, null);
                // The map from the helper is mutated by the puts below, so these keys override any
                // section keys with the same names.
                mAnalyticsParams.config = analyticsParamsConfig.getMap();
                mAnalyticsParams.config.put("store", mGlobalParams.store);
                mAnalyticsParams.config.put("gamePlatformVersion", mGlobalParams.sdkVersion);
                mAnalyticsParams.config.put("psdkLang", mGlobalParams.language);

                // setup writes psdkFirstInstall before this method runs, so the default true here
                // is never used. On the first launch the key was absent and setup stored true; on
                // every later setup call it stores false.
                boolean isFirstSessionAfterInstall = mLocalStorage.getBoolean("psdkFirstInstall", true);
                String configFilePath = mGlobalParams.appInfo.getCacheDir() + "/ttpsdk/configuration.json";
                PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                // A cached configuration.json under the app cache directory forces the flag to
                // false. For example, a stored flag of true together with an existing
                // ttpsdk/configuration.json gives isFirstSessionAfterInstall false.
                if (true == fileUtils.isFileExist(configFilePath)) {
                    isFirstSessionAfterInstall = false;
                }
                mAnalyticsParams.config.put("isFirstSessionAfterInstall", isFirstSessionAfterInstall);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse analytics config - " + e.toString());
        }

    }

    /**
     * Copies every key of the crashMonitoringTool section, including "included", into a plain map
     * without the helper. Like analytics, it throws if the fetcher section is absent, even when
     * the tool itself is disabled.
     */
    private void setupCrashTool(JSONObject json) {

        if (!json.has(PSDK_SERVICE_PARAM_CRASH_TOOL))
        {
            Log.d(TAG, "do not setup CrashTool, psdk do not contain the key crashMonitoringTool");
            return;
        }

        if (mConfigurationFetcherParams == null)
        {
            throw new RuntimeException ("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }

        try {
            JSONObject ctParams = json.getJSONObject(PSDK_SERVICE_PARAM_CRASH_TOOL);
            if (!isServiceIncluded(ctParams))
            {
                Log.d(TAG, "CrashTool is disabled");
                return;
            }

            if (mCrashMonitoringToolParams == null){
                mCrashMonitoringToolParams = new CrashMonitoringToolParams();
                mCrashMonitoringToolParams.keys = new HashMap<String, Object>();

                // Values are copied as JSONObject.get returns them, so nested objects and arrays
                // stay as JSON types rather than maps.
                for(Iterator<String> iter = ctParams.keys();iter.hasNext();)
                {
                    String key = iter.next();
                    mCrashMonitoringToolParams.keys.put(key, ctParams.get(key));
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse CrashTool config - " + e.toString());
        }

    }

    /**
     * Reads domain, timeout and localBaseDir for game level data. wire() later uses these params
     * to build both the runtime config and the game level data, and mRuntimeConfigParams is then
     * ignored.
     */
    private void setupGameLevelData(JSONObject json){
        if (json.has(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA))
        {
            try {
                JSONObject gameLevelDataParam = json.getJSONObject(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA);
                if (!isServiceIncluded(gameLevelDataParam))
                {
                    Log.d(TAG, "GameLevelData is disabled");
                    return;
                }


                if (this.mGameLevelDataParams == null){
                    this.mGameLevelDataParams = new GameLevelDataParams();

                    ConfigurationFetcherHelper gameLevelDataParamsConfig = new ConfigurationFetcherHelper(gameLevelDataParam, null, null);

                    this.mGameLevelDataParams.domain = gameLevelDataParamsConfig.getString("domain");

                    // Missing timeout reads as -1, which min always keeps. For example, timeout
                    // 5000 with psdkReadyTimeout 3000 gives 3000, and no timeout gives -1.
                    this.mGameLevelDataParams.timeout = Math.min(gameLevelDataParamsConfig.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout);
                    this.mGameLevelDataParams.localBaseDir = gameLevelDataParamsConfig.getString("localBaseDir");
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "failed to parse gld config - " + e.toString());
            }
        }
    }

    /**
     * Reads the runtimeConfig domain and timeout. These are used only when no game level data
     * params exist, because wire() prefers mGameLevelDataParams.
     */
    private void setupRuntimeConfig(JSONObject json) {

        if (!json.has(PSDK_SERVICE_PARAM_RUNTIME_CONFIG)) {
            return;
        }

        try {
            JSONObject runtimeConfigParam = json.getJSONObject(PSDK_SERVICE_PARAM_RUNTIME_CONFIG);
            if (!isServiceIncluded(runtimeConfigParam))
            {
                Log.d(TAG, "Runtime Config is disabled");
                return;
            }

            if (mRuntimeConfigParams == null){
                mRuntimeConfigParams = new RuntimeConfigParams();

                ConfigurationFetcherHelper runtimeConfigParamConfig = new ConfigurationFetcherHelper(runtimeConfigParam, null, null);
                mRuntimeConfigParams.domain = runtimeConfigParamConfig.getString("domain");
                // Same clamp as game level data: a section timeout of 2000 with psdkReadyTimeout
                // 3000 keeps 2000, and a missing timeout becomes -1.
                mRuntimeConfigParams.timeout = Math.min(runtimeConfigParamConfig.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse runtimeconfig config - " + e.toString());
        }
    }

    /**
     * Parses rewarded ads only when a RewardedAdsDelegate was registered before start; without one
     * the section is ignored even if included. The fetcher dependency is checked only after the
     * included flag, so a disabled section does not throw.
     */
    private void setupRewardedAdsDelegate(JSONObject json) {

        if (mRewardedAdsDelegate == null)
        {
            return;
        }

        if (!json.has(PSDK_SERVICE_PARAM_REWARDEDADS))
        {
            return;
        }

        try {
            JSONObject rewardedAdsParam = json.getJSONObject(PSDK_SERVICE_PARAM_REWARDEDADS);
            if (!isServiceIncluded(rewardedAdsParam))
            {
                Log.d(TAG, "RewardedAds is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException ("Invalid configuration, ConfigurationFetcher is disabled and RewardedAds is depended on it");
            }

            if (mRewardedAdsParams == null)
            {
                mRewardedAdsParams = new RewardedAdsParams();

                ConfigurationFetcherHelper rewardedAdsParamConfig = new ConfigurationFetcherHelper(rewardedAdsParam, null, null);

                // The cast requires the helper's getMap to return a HashMap; store and appVersion
                // are then added on top of the section's keys.
                HashMap<String, Object> keys = (HashMap<String, Object>) rewardedAdsParamConfig.getMap();
                keys.put("store", mGlobalParams.store);
                keys.put("appVersion", mGlobalParams.appInfo.getAppVer());
                mRewardedAdsParams.keys = keys;
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse rewarded ads config - " + e.toString());
        }
    }

    /**
     * Must be called before start or unityStart, because setupRewardedAdsDelegate and wire() read
     * the delegate during startup.
     */
    public static void setRewardedAdsDelegate(RewardedAdsDelegate delegate)
    {
        mRewardedAdsDelegate = delegate;
    }

    /**
     * Parses the social game section only when a SocialGameDelegate was registered, and requires
     * the fetcher section once the service is included.
     */
    private void setupSocialGameService(JSONObject json) {

        if (mSocialGameDelegate == null)
        {
            return;
        }

        if (!json.has(PSDK_SERVICE_PARAM_SOCIALGAME))
        {
            return;
        }

        try {
            JSONObject socialGameParam = json.getJSONObject(PSDK_SERVICE_PARAM_SOCIALGAME);
            if (!isServiceIncluded(socialGameParam))
            {
                Log.d(TAG, "SocialGame is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException ("Invalid configuration, ConfigurationFetcher is disabled and SocialGame is depended on it");
            }

            if (mSocialGameParams == null){
                mSocialGameParams = new SocialGameParams();

                ConfigurationFetcherHelper socialGameParamConfig = new ConfigurationFetcherHelper(socialGameParam, null, null);
                // Leaderboard and achievement ids are read as nested maps under these two keys and
                // passed separately to the social game constructor.
                mSocialGameParams.mLeaderboard = socialGameParamConfig.getMap("leaderboardsIds");
                mSocialGameParams.mAchievement = socialGameParamConfig.getMap("achievementsIds");
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse social game config - " + e.toString());
        }

    }

    /**
     * Must precede start; setupSocialGameService returns early while this delegate is null.
     */
    public static void setSocialGameDelegate(SocialGameDelegate delegate)
    {
        mSocialGameDelegate = delegate;
    }

    /**
     * Splash has no delegate or fetcher requirement. mSplashDelegate may still be null and is
     * passed as is to the splash constructor.
     */
    private void setupSplash(JSONObject json)
    {
        if (!json.has(PSDK_SERVICE_PARAM_SPLASH))
        {
            return;
        }

        try{
            // The params object is created before the included check and set back to null when
            // splash is disabled or parsing fails, so a non-null mSplashParams always means an
            // enabled section.
            if (mSplashParams == null){
                mSplashParams = new SplashParams();
            }
            mSplashParams.splashJsonConfig = json.getJSONObject(PSDK_SERVICE_PARAM_SPLASH);

            if ((mSplashParams.splashJsonConfig == null) || (!isServiceIncluded(mSplashParams.splashJsonConfig)))
            {
                Log.d(TAG, "Splash is disabled");
                mSplashParams = null;
            }
            else {
                // Comparing on the literal keeps a null gameEngine from throwing; the match is
                // case-sensitive and exact, and any other value gives false.
                mSplashParams.isUnityGameEngine = "unity".equals(mGlobalParams.gameEngine);
            }

        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse splash params - " + e.toString());
            mSplashParams = null;
        }
    }


    /**
     * Both values are needed: setupBanners returns early if either is null, and the layout becomes
     * the container passed to the banners constructor.
     */
    public static void setBannersDelegateAndLayout(ViewGroup contentView, BannersDelegate delegate) {
        mBannersLayout = contentView;
        mBannersDelegate = delegate;

    }


    /**
     * Read by createAnalytics at wire time; unlike the other delegates it is not wrapped by
     * DelegateSyncMgr.
     */
    public static void setAnalyticsDelegate(AnalyticsDelegate delegate) {
        mAnalyticsDelegate = delegate;
    }

    /**
     * Passed to DelegateSyncMgr and directly to the app shelf and promotion page constructors.
     */
    public static void setWebViewDelegate(WebViewDelegate delegate) {
        mWebViewDelegate = delegate;
    }

    /**
     * setupDynamicAppExpansion returns early unless this is set before start.
     */
    public static void setDynamicAppExpansionDelegate(DynamicAppExpansionDelegate delegate)
    {
        mDynamicAppExpansionDelegate = delegate;
    }

    /**
     * Handed straight to the configuration fetcher constructor in wire().
     */
    public static void setConfigurationDelegate(ConfigurationDelegate delegate) {
        mConfigurationDelegate = delegate;
    }

    /**
     * Passed straight to the splash constructor; null is allowed.
     */
    public static void setSplashDelegate(SplashDelegate delegate)
    {
        mSplashDelegate = delegate;
    }

    /**
     * The presence of the configurationFetcher key alone enables the fetcher; no included flag is
     * read. It must run before the other setupX methods, since several throw when
     * mConfigurationFetcherParams is null.
     */
    private void setupConfigurationFetcher(JSONObject json) {

        if (!json.has(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER)) {
            return;
        }

        try{
            JSONObject configurationFetcherParam = json.getJSONObject(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER);

            if (mConfigurationFetcherParams == null)
            {
                mConfigurationFetcherParams = new ConfigurationFetcherParams();
                ConfigurationFetcherHelper configurationFetcherParamConfig = new ConfigurationFetcherHelper(configurationFetcherParam, null, null);
                mConfigurationFetcherParams.config = configurationFetcherParamConfig.getMap();
            }

            // The external configuration is a separate top-level section, read only when the
            // fetcher section exists. Without it extConfig stays null and that null is passed to
            // the ExternalConfiguration constructor.
            JSONObject configurationFetcherParamExt = json.optJSONObject(PSDK_SERVICE_PARAM_EXT_CONFIGURATION);
            if (configurationFetcherParamExt == null) {
                Log.v(TAG, "No External configuration section in configuration");
            }
            else
            {
                ConfigurationFetcherHelper configurationFetcherParamConfigExt = new ConfigurationFetcherHelper(configurationFetcherParamExt, null, null);
                mConfigurationFetcherParams.extConfig = configurationFetcherParamConfigExt.getMap();
            }


        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse configuration fetcher config - " + e.toString());
        }
    }

    /**
     * Banners need the static layout and delegate, an included section and a parsed fetcher
     * section, checked in that order.
     */
    private void setupBanners(JSONObject json) {

        if ((mBannersLayout == null) || (mBannersDelegate == null))
        {
            return;
        }

        if (!json.has(PSDK_SERVICE_PARAM_BANNERS)) {
            return;
        }

        try{
            JSONObject bannersParam = json.getJSONObject(PSDK_SERVICE_PARAM_BANNERS);

            if (!isServiceIncluded(bannersParam))
            {
                Log.d(TAG, "Banners is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException ("Invalid configuration, ConfigurationFetcher is disabled and Banners is depended on it");
            }

            if (mBannersParams == null){
                mBannersParams = new BannersParams();

                ConfigurationFetcherHelper bannersParamConfig = new ConfigurationFetcherHelper(bannersParam, null, null);

                mBannersParams.config = bannersParamConfig.getMap();
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse banner config - " + e.toString());
        }

    }


    /**
     * Converts a JSONObject to a map, recursing into nested objects; arrays and primitives are
     * stored as they are. For example, {"a":{"b":1},"c":[2]} gives {a={b=1}, c=JSONArray[2]}.
     * Throws JSONException only from JSONObject.get.
     */
    public Map<String, Object> JsonObjectToMap( JSONObject json) throws JSONException {

        Iterator<?> keys = json.keys();
        Map<String, Object> keyValues = new HashMap<String, Object>();

        while( keys.hasNext() )
        {
            String key = (String)keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                value = JsonObjectToMap((JSONObject)value);
            }
            keyValues.put(key, value);
        }

        return  keyValues;
    }

    /**
     * Parses the dynamic app expansion section only when its delegate was registered, the section
     * is included and the params are still null. There is no fetcher dependency.
     */
    private void setupDynamicAppExpansion(JSONObject json) {

        if (mDynamicAppExpansionDelegate == null)
        {
            return;
        }

        if (!json.has(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION))
        {
            return;
        }

        try {
            JSONObject dynamicAppExpansionParams = json.getJSONObject(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION);
            if (!isServiceIncluded(dynamicAppExpansionParams))
            {
                Log.d(TAG, "Dynamic App Expansion is disabled");
                return;
            }

            if (mDynamicAppExpansionParams == null)
            {
                mDynamicAppExpansionParams = new DynamicAppExpansionParams();

                ConfigurationFetcherHelper dynamicAppExpansionParamsConfig = new ConfigurationFetcherHelper(dynamicAppExpansionParams, null, null);
                // The map kept here is also read later by getDynamicAppExpansionContentMap for its
                // "expansions" entry.
                mDynamicAppExpansionParams.config = dynamicAppExpansionParamsConfig.getMap();

            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse dynamic app expansion config - " + e.toString());
        }

    }

    /**
     * Stores the new language first, so services created by a later wire() call read it from
     * mGlobalParams. It then pushes the language to each existing service that supports it.
     */
    public void setLanguage( String language )
    {
        mGlobalParams.language = language;

        // Analytics is checked with instanceof because getAnalytics may have put AnalyticsFake
        // here, which does not implement Language.
        if (mAnalytics instanceof Language)
        {
            ((Language)mAnalytics).setLanguage(language);
        }

        // The remaining services are cast directly, so each of these implementations has to
        // implement Language.
        if (mAppShelfService != null)
        {
            ((Language)mAppShelfService).setLanguage(language);
        }

        if (mGameLevelData != null)
        {
            ((Language)mGameLevelData).setLanguage(language);
        }

        if (mConfigurationFetcher != null)
        {
            ((Language)mConfigurationFetcher).setLanguage(language);
        }

        if (mBanners != null)
        {
            ((Language)mBanners).setLanguage(language);
        }
    }

    public String getLanguage() {
        return mGlobalParams.language;
    }

    /**
     * Accepts only levels between PublishingSDKAppLogger.None and Info inclusive; anything outside
     * that range becomes None. For example, passing Info + 1 silences the logger.
     */
    public void setLogLevel(int logLevel) {
        if (null != mLogger) {
            if ((logLevel >= PublishingSDKAppLogger.None) && (logLevel <= PublishingSDKAppLogger.Info))
            {
                mLogger.mLogLevel = logLevel;
            }
            else {
                    mLogger.mLogLevel = PublishingSDKAppLogger.None;
            }
        }
    }

    /**
     * Older overload that passes a null language, so createServiceManager takes the language from
     * the global section.
     */
    @Deprecated
    public static ServiceManager unityStart(final String configJson, final Activity activity, StartupDelegate delegate)
    {
        return unityStart(configJson, activity, null, delegate);
    }

    /**
     * Runs the string-based setup on the activity's UI thread and returns its result to the
     * calling thread. A null activity returns null without touching the singleton.
     */
    public static ServiceManager unityStart(final String configJson, final Activity activity, final String language, final StartupDelegate delegate) {
        ServiceManager ret;
        if(null==activity)
        {
            Log.e(TAG,"unityStart:: null activity !!");
            ret = null;
        }
        else {
            // If a banners delegate was registered without a layout, the activity's content view
            // is used as the banners container.
            if ((mBannersDelegate != null) && (null == mBannersLayout)) {
                mBannersLayout = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            }

            // A one-element list lets the anonymous Runnable hand back its result, since it can
            // only capture final locals.
            final ArrayList<ServiceManager> serviceManagerHolder = new ArrayList<ServiceManager>();
            serviceManagerHolder.add (null);
            Runnable startOnUiThread = new Runnable() {
                @Override
                public void run() {
                    // Inside run, this is the same object the caller locked at startOnUiThread.
                    // The UI thread therefore blocks here until the caller enters wait(), which
                    // means the notify below cannot fire before the caller is waiting.
                    synchronized (this) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                return null;
                            }
                        };
                        // Runs the full parse and wire on the UI thread, where Activity-bound
                        // services can be created.
                        serviceManagerHolder.set(0,ServiceManager.setup(configJson, activity, delegate, language));
                        this.notify();
                    }
                }
            };


            // The lock is held while posting so the handshake with the Runnable's synchronized
            // block is ordered. When already on the main thread, runOnUiThread runs the Runnable
            // immediately, the lock is reentrant, and wait() is skipped because the result is
            // already set.
            synchronized (startOnUiThread) {
                activity.runOnUiThread(startOnUiThread);
                try {
                    if (Looper.myLooper() != Looper.getMainLooper()) // on the UI thread the runnable has already run
                        startOnUiThread.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait gives up and reports null, even if the UI thread later
                    // completes the setup.
                    serviceManagerHolder.set(0, null);
                }
            }
            Log.d(TAG,"unityStart return with "+serviceManagerHolder.get(0));
            ret = serviceManagerHolder.get(0);
        }
        return ret;
    }

    /**
     * Older overload that passes a null language, so the language comes from psdk.json.
     */
    @Deprecated
    public static ServiceManager start(Activity activity, StartupDelegate delegate) {
        return start(activity, delegate, null);
    }

    /**
     * Reads psdk.json from the app's assets into a string and delegates to setup. A missing or
     * unreadable asset returns null before any singleton is created.
     */
    public static ServiceManager start(Activity activity, StartupDelegate delegate, String language) {
        AssetManager assets = activity.getAssets();
        String configJson = null;

        try {
            InputStream is = assets.open("psdk.json");
            PublishingSDKFileUtils utils = new PublishingSDKFileUtils();
            configJson = utils.convertStreamToString(is);
        }
        catch (IOException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return null;
        }

        return setup(configJson, activity, delegate, language);
    }

    /**
     * Parses the JSON, creates the singleton, updates the first-install flag, runs every setupX
     * method and then wires the services. It returns the singleton only when wiring succeeds;
     * otherwise it returns null, even though mServiceManager may already be set and reachable
     * through instance().
     */
    private static ServiceManager setup(String configJson, Activity activity, StartupDelegate delegate, String language) {
        ServiceManager serviceManager = null;

        try
        {
            JSONObject json = new JSONObject(configJson);

            // Returns false when the global section lacks store, orientation or, with no language
            // passed in, language; the method then returns null without parsing any service.
            boolean isCreateServiceManagerOk = createServiceManager(json, activity, language);
            if (!isCreateServiceManagerOk)
            {
                return serviceManager;
            }

            // The flag is true only on the first setup call after installation (key absent) and
            // false on every later call, including a second start in the same process.
            if (!mLocalStorage.hasKey("psdkFirstInstall")) {
                mLocalStorage.setBoolean("psdkFirstInstall", true);
            }
            else {
                mLocalStorage.setBoolean("psdkFirstInstall", false);
            }

            Log.i(TAG, "PSDK VERSION " + PSDK_VERSION_VALUE);

            // Order matters: the configuration fetcher goes first because crash tool, analytics,
            // location manager, rewarded ads, social game, banners and appsFlyer throw when its
            // params are null. Location-dependent sections check the JSON through
            // isLocationMgrServiceIncluded, not mLocationMgrParams, so they do not depend on
            // setupLocationMgrService running first.
            mServiceManager.setupConfigurationFetcher(json);
            mServiceManager.setupCrashTool(json);
            mServiceManager.setupAnalytics(json);
            mServiceManager.setupLocationMgrService(json);
            mServiceManager.setupAppShelfService(json);
            mServiceManager.setupInterstitialService(json);
            mServiceManager.setupChartboostService(json);
            mServiceManager.setupPromotionPageService(json);
            mServiceManager.setupRewardedAdsDelegate(json);
            mServiceManager.setupSocialGameService(json);
            mServiceManager.setupSplash(json);
            mServiceManager.setupRuntimeConfig(json);
            mServiceManager.setupGameLevelData(json);
            mServiceManager.setupBanners(json);
            mServiceManager.setupAppsFlayer(json);
            mServiceManager.setupReferrals(json);
            mServiceManager.setupDynamicAppExpansion(json);
        }
        catch (JSONException e)
        {
            // A JSONException from any stage, including createServiceManager's getString calls,
            // ends setup with null and skips wire().
            Log.e(TAG, "failed to parse the file psdk.json, exception: " + e.getMessage());
            return serviceManager;
        }

        // Runs even when setup was called again on an existing singleton; wire() then returns true
        // immediately because mWired is already set.
        boolean isWiredOk = mServiceManager.wire(delegate);
        if (isWiredOk)
        {
            serviceManager = mServiceManager;
        }

        return serviceManager;
    }

    /**
     * The promotion page requires its own included flag and an included location manager with a
     * registered delegate. Its config map gets store and orientation added.
     */
    private void setupPromotionPageService(JSONObject json)
    {
        if (!json.has(PSDK_SERVICE_PARAM_PROMOTIONPAGE)) {
            return;
        }

        try{
            JSONObject promotionPageParam = json.getJSONObject(PSDK_SERVICE_PARAM_PROMOTIONPAGE);

            if (!isServiceIncluded(promotionPageParam))
            {
                Log.d(TAG, "promotionPage is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(json))
            {
                Log.d(TAG, "do not setup promotionPage, because LocationMgr is disabled");
                return;
            }

            if (mPromotionPageParams == null){
                mPromotionPageParams = new PromotionPageParams();

                ConfigurationFetcherHelper promotionPageParamConfig = new ConfigurationFetcherHelper(promotionPageParam, null, null);

                mPromotionPageParams.config = promotionPageParamConfig.getMap();
                mPromotionPageParams.config.put("store", mGlobalParams.store);
                mPromotionPageParams.config.put("orientation", mGlobalParams.orientation);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "falied to parse appshelf config - " + e.toString());
        }
    }

    /**
     * The app shelf uses the same two gates as the promotion page: its own included flag and an
     * enabled location manager.
     */
    private void setupAppShelfService(JSONObject json)
    {
        if (!json.has(PSDK_SERVICE_PARAM_APP_SHELF)) {
            return;
        }

        try{
            JSONObject appShelfParam = json.getJSONObject(PSDK_SERVICE_PARAM_APP_SHELF);
            if (!isServiceIncluded(appShelfParam))
            {
                Log.d(TAG, "appShelf is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(json))
            {
                Log.d(TAG, "do not setup appShelf, because LocationMgr is disabled");
                return;
            }

            if (mAppShelfParams == null){
                mAppShelfParams = new AppShelfParams();

                ConfigurationFetcherHelper appShelfParamConfig = new ConfigurationFetcherHelper(appShelfParam, null, null);

                mAppShelfParams.config = appShelfParamConfig.getMap();
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "falied to parse appshelf config - " + e.toString());
        }
    }

    /**
     * Interstitials are configured only when both their section and the location manager are
     * included; wire() then registers them with the location manager.
     */
    private void setupInterstitialService(JSONObject json)
    {
        if (!json.has(PSDK_SERVICE_PARAM_INTERSTITIAL)) {
            return;
        }

        try{

            JSONObject interstitalParam = json.getJSONObject(PSDK_SERVICE_PARAM_INTERSTITIAL);
            if (!isServiceIncluded(interstitalParam))
            {
                Log.d(TAG, "interstitial is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(json))
            {
                Log.d(TAG, "do not setup interstitial, because LocationMgr is disabled");
                return;
            }

            if (mInterstitialParams == null)
            {
                mInterstitialParams = new InterstitialParams();

                ConfigurationFetcherHelper interstitalParamConfig = new ConfigurationFetcherHelper(interstitalParam, null, null);

                mInterstitialParams.config = interstitalParamConfig.getMap();
            }


        }
        catch (JSONException e)
        {
            Log.e(TAG, "falied to parse interstital config - " + e.toString());
        }
    }

    /**
     * Shallow copy of a JSONObject into a map; nested objects stay as JSONObject values, unlike
     * JsonObjectToMap.
     */
    private Map<String, Object> jsonKeyValueToMap(JSONObject configObj) throws JSONException {
        Map<String, Object> config = new HashMap<String, Object>();

        //get keys
        Iterator<String> keys = configObj.keys();
        while(keys.hasNext())
        {
            String key = keys.next();
            config.put(key, configObj.get(key));
        }
        return config;
    }

    /**
     * Parses the section keyed by PSDK_SERVICE_PARAM_CHARTBOOST under the same location manager
     * requirement as the other monetization sources.
     */
    private void setupChartboostService(JSONObject json)
    {
        if (!json.has(PSDK_SERVICE_PARAM_CHARTBOOST)) {
            return;
        }

        try{

            JSONObject chartboostParam = json.getJSONObject(PSDK_SERVICE_PARAM_CHARTBOOST);
            if (!isServiceIncluded(chartboostParam))
            {
                Log.d(TAG, "chartboost is disabled");
                return;
            }

            if (!isLocationMgrServiceIncluded(json))
            {
                Log.d(TAG, "do not setup chartboost, because LocationMgr is disabled");
                return;
            }

            if (mChartboostParams == null)
            {
                mChartboostParams = new ChartboostParams();

                ConfigurationFetcherHelper chartboostParamConfig = new ConfigurationFetcherHelper(chartboostParam, null, null);

                mChartboostParams.config = chartboostParamConfig.getMap();
            }


        }
        catch (JSONException e)
        {
            Log.e(TAG, "falied to parse chartboost config - " + e.toString());
        }
    }

    /**
     * Setting this before start is what enables the location manager and, through
     * isLocationMgrServiceIncluded, every service that depends on it.
     */
    public static void setLocationMgrDelegate(LocationMgrDelegate delegate)
    {
        mLocationMgrDelegate = delegate;
    }

    /**
     * Builds location manager params when isLocationMgrServiceIncluded passes. The fetcher check
     * comes after that test, so a disabled location manager never throws here.
     */
    private void setupLocationMgrService(JSONObject json)
    {
        if (!isLocationMgrServiceIncluded(json))
        {
            return;
        }

        try {

            JSONObject locationMgrParam = json.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);

            if (mConfigurationFetcherParams == null)
            {
                throw new RuntimeException ("Invalid configuration, ConfigurationFetcher is disabled and LocationMgr is depended on it");
            }

            if (mLocationMgrParams == null){
                mLocationMgrParams = new LocationMgrParams();

                ConfigurationFetcherHelper locationMgrParamConfig = new ConfigurationFetcherHelper(locationMgrParam, null, null);

                mLocationMgrParams.config = locationMgrParamConfig.getMap();

            }

        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse location manager config - " + e.toString());
        }

    }

    /**
     * True only when a location delegate is registered, the locationMgr section exists, and its
     * included flag reads as true. A parse failure counts as not included.
     */
    private boolean isLocationMgrServiceIncluded(JSONObject json)
    {
        if (mLocationMgrDelegate == null)
        {
            return false;
        }

        if (!json.has(PSDK_SERVICE_PARAM_LOCATION_MGR)) {
            return false;
        }

        boolean result = false;
        try {

            JSONObject locationMgrParam = json.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
            if (isServiceIncluded(locationMgrParam))
            {
                result = true;
            }
            else
            {
                Log.d(TAG, "LocationMgr is disabled");
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse location manager config, setting included flag as false - " + e.toString());
        }

        return result;
    }

    /**
     * Defaults to false, so a section without an "included" key, or whose value the JSON library
     * can't read as a boolean, is treated as disabled.
     */
    private boolean isServiceIncluded(JSONObject param)
    {
        boolean result = false;

        if (param.has("included")) {
            try {
                result = param.getBoolean("included");
            }
            catch (JSONException e) {
                Log.e(TAG, "failed to parse included flag, setting to false - " + e.toString());
            }
        }

        return result;
    }

    /**
     * Validates the global section and builds the map GlobalParams reads. store and orientation
     * are required; language is required only when the caller passed null or an empty string. The
     * optional keys fall back to AppLifeCycleMgr defaults, "unknown" for sdkVersion, and null for
     * gameEngine.
     */
    private static boolean createServiceManager(JSONObject json, Activity activity, String language) throws JSONException {
        boolean result = false;

        if (!json.has(PSDK_SERVICE_PARAM_GLOBAL))
        {
            Log.e(TAG, "failed to get global paramters from psdk.json, can't create ServiceManager");
        }
        else
        {
            JSONObject globalParam = json.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);

            Map<String, Object> config = new HashMap<>();

            if (false == globalParam.has("store"))
            {
                Log.e(TAG, "'store' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
                return result;
            }

            config.put("store", globalParam.getString("store"));


            // A non-empty language argument overrides the file. For example, start(activity, d,
            // "fr") uses "fr" even when the global section says "en".
            if (language == null || language.isEmpty()) {
                if (false == globalParam.has("language"))
                {
                    Log.e(TAG, "'language' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
                    return result;
                }
                language = globalParam.getString("language");
            }
            config.put("language", language);


            if (false == globalParam.has("orientation"))
            {
                Log.e(TAG, "'orientation' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
                return result;
            }

            config.put("orientation", globalParam.getString("orientation"));

            long sessionTime = AppLifeCycleMgr.DEFAULT_SESSION_TIME;
            if (globalParam.has("sessionTime") == true) {
                sessionTime = globalParam.getLong("sessionTime");
            }
            config.put("sessionTime", sessionTime);


            long restartTime = AppLifeCycleMgr.DEFAULT_RESTART_TIME;
            if (globalParam.has("restartTime") == true) {
                restartTime = globalParam.getLong("restartTime");
            }
            config.put("restartTime", restartTime);


            String sdkVersion = "unknown";
            if (globalParam.has("sdkVersion") == true) {
                sdkVersion = globalParam.getString("sdkVersion");
            }
            config.put("sdkVersion", sdkVersion);


            String gameEngine = null;
            if (globalParam.has("gameEngine") == true) {
                gameEngine = globalParam.getString("gameEngine");
            }
            config.put("gameEngine", gameEngine);


            long psdkReadyTimeout = AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT;
            if (globalParam.has("psdkReadyTimeout") == true) {
                psdkReadyTimeout = globalParam.getLong("psdkReadyTimeout");
            }
            config.put("psdkReadyTimeout", psdkReadyTimeout);

            // debugMode goes into the map, but GlobalParams does not read it from there.
            boolean debugMode = true;

            config.put("debugMode", debugMode);
            // Creates the singleton only if none exists yet; result becomes true even when an
            // earlier instance is kept.
            ServiceManager.setup(activity, config);

            result = true;
        }

        return result;
    }

    /**
     * Creates the services whose params are set, in an order that satisfies their constructor
     * arguments. Any exception from a create method stops the remaining creations and makes wire()
     * return false, while services already created stay in their fields.
     */
    private boolean wire(StartupDelegate delegate) {

        // Runs before the mWired check, so the installed-package list is refreshed on every wire()
        // call.
        Utils.refreshInstalledPackages(mGlobalParams.appInfo.getActivity().getPackageManager());
        boolean result = false;

        if (mWired)
            return true;

        // Set before creation starts, so a wire() that fails partway is not retried by later start
        // calls.
        mWired = true;
        // Every registered delegate is captured here at wire time. Services receive this wrapper,
        // so a delegate registered after this point does not reach them.
        mDelegateSyncMgr = new DelegateSyncMgr(mGlobalParams.appInfo, delegate, mBannersDelegate, mWebViewDelegate, mRewardedAdsDelegate, mSocialGameDelegate, mLocationMgrDelegate, mDynamicAppExpansionDelegate);
        mAppLifeCycleMgr = new AppLifeCycleMgr(mDelegateSyncMgr, mGlobalParams.activity);
        // Lifecycle timing comes from the global section or the AppLifeCycleMgr defaults applied
        // in createServiceManager.
        mAppLifeCycleMgr.setConfigParams(mGlobalParams.sessionTime, mGlobalParams.restartTime, mGlobalParams.psdkReadyTimeout);
        mPsdkTimeManager = new PSDKTimeManager(mGlobalParams.appInfo);

        mAppLifeCycleMgr.register(mPsdkTimeManager);

        mLogger = new PublishingSDKAppLogger(mGlobalParams.store, mGlobalParams.appInfo);
        // Logging starts silent; setLogLevel can raise it once the logger exists.
        mLogger.mLogLevel = PublishingSDKAppLogger.None;
        mAppLifeCycleMgr.register(mLogger);


        Utils.initAdvertisingId(mGlobalParams.appInfo.getActivity());

        try {
            // Splash is created first and handed to the lifecycle manager before any other service
            // is built.
            if (null != mSplashParams) {
                Log.d(TAG, "create and initialize SplashImpl object");
                createSplash();
                mAppLifeCycleMgr.setSplash(mSplash);
            }
            // Game level data params extend RuntimeConfigParams. When they exist, the runtime
            // config is built from their domain and timeout, and a separate runtimeConfig section
            // is ignored.
            if (null != mGameLevelDataParams) {
                Log.d(TAG, "create and initialize GameLevelDataImpl and RuntimeConfigImpl objects");
                createRuntimeConfig(mGameLevelDataParams);
                initializeGameLevelData();
            } else if (null != mRuntimeConfigParams) {
                Log.d(TAG, "create and initialize RuntimeConfigImpl object");
                createRuntimeConfig(mRuntimeConfigParams);
            }
            if (null != mConfigurationFetcherParams) {
                Log.d(TAG, "create and initialize ConfigurationFetcherImpl object");
                createConfigurationFetcherService();
            }
            if (null != mCrashMonitoringToolParams) {
                Log.d(TAG, "create and initialize CrashMonitoringTool");
                createCrashTool();
            }
            // The analytics implementation is registered as an AppLifeCycleDelegate, so the class
            // loaded must implement that interface as well as Analytics and AnalyticsExt.
            if (null != mAnalyticsParams) {
                Log.d(TAG, "create and initialize AnalyticsImpl object");
                createAnalytics();
                mAppLifeCycleMgr.register((AppLifeCycleDelegate) mAnalytics);
            }

            if (null != mBannersParams) {
                Log.d(TAG, "create and initialize BannersImpl object");
                createBannersService();
            }

            // The location manager must exist before its sources, because each source takes
            // mLocationMgr in its constructor and is then registered through
            // addSourceToLocationMgr.
            if (null != mLocationMgrParams)
            {
                Log.d(TAG, "create and initialize LocationMgrImpl object");
                createLocationMgr();

                if (null != mAppShelfParams) {
                    Log.d(TAG, "create and initialize AppShelfServiceImpl object");
                    createAppShelfService();
                }

                if (null != mInterstitialParams) {
                    Log.d(TAG, "create and initialize InterstitialsImpl object");
                    createInterstitialService();
                }

                if (null != mChartboostParams) {
                    Log.d(TAG, "create and initialize ChartboostImpl object");
                    createChartboostService();
                }

                if (null != mPromotionPageParams) {
                    Log.d(TAG, "create and initialize PromotionPageImpl object");
                    createPromotionPageService();
                }

            }

            if (null != mRewardedAdsParams)
            {
                Log.d(TAG, "create and initialize RewardedAdsImpl object");
                createRewardedAdsService();
            }

            if (null != mSocialGameParams)
            {
                Log.d(TAG, "create and initialize SocialGameImpl object");
                createSocialGameService();
            }

            if (null != mAppsFlyerParams) {
                createAppsFlyer();
            }

            if (null != mReferralsParams) {
                createReferrals();
            }

            if (null != mDynamicAppExpansionParams)
            {
                createDynamicAppExpansion();
            }

            // Reached only when every configured service was created without an exception.
            result = true;
        }
        catch (Exception e)
        {
            // Reflection and constructor failures, already logged by the create methods, end here
            // and turn into a false result.
            Log.e(TAG, e.toString());
            result = false;
        }

        return result;
    }

    public RuntimeConfig getRuntimeConfig() {
        return mRuntimeConfig;
    }

    public AppShelfService getAppShelfService() {
        return mAppShelfService;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public LocationMgr getLocationMgr() {
        return mLocationMgr;
    }

    /**
     * Never returns null: without a created analytics service it installs AnalyticsFake, and keeps
     * returning it from then on.
     */
    public Analytics getAnalytics() {

        if (null == mAnalytics) {
            Log.w(TAG,"analytics service was not initiated - a stub place holder will recieve all analytics calls");
            mAnalytics = new AnalyticsFake();
        }

        return mAnalytics;
    }

    /**
     * Same rule as getAnalytics: a no-op AnalyticsExtFake replaces a missing extension and is
     * kept.
     */
    public AnalyticsExt getAnalyticsExt() {

        if (null == mAnalyticsExt) {
            mAnalyticsExt = new AnalyticsExtFake();
        }

        return mAnalyticsExt;
    }

    public GameLevelData getGameLevelData() {
        return mGameLevelData;
    }

    /**
     * No-op Analytics used when no analytics service was created; every call is dropped and
     * requestEngagement returns false.
     */
    public class AnalyticsFake implements Analytics {

        @Override
        public void logEvent(long targets, String log, JSONObject params, boolean timed) {

        }

        @Override
        public void endLogEvent(String log, Object params) {

        }

        @Override
        public void logComplexEvent(String log, JSONObject params) {

        }

        @Override
        public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
            return false;
        }

        @Override
        public void logEvent(String log, Map<String, String> params, boolean timed) {

        }

        @Override
        public void reportPurchase(String price, String currency, String productID) {

        }
    }

    /**
     * No-op AnalyticsExt: the getters return null or false and attribution events are dropped.
     */
    public class AnalyticsExtFake implements AnalyticsExt {
        @Override
        public String getFlurryAPIKey() {
            return null;
        }

        @Override
        public boolean isFlurrySessionActive() {
            return false;
        }

        @Override
        public String getCustomerUserId() {
            return null;
        }

        @Override
        public void reportAttributionEvent(Map<String, String> data) {

        }
    }

    public PublishingSDKAppLogger getLogger() {
        return mLogger;
    }


    public RewardedAdsService getRewardedAdsService() {
        return mRewardedAdsService;
    }

    public SocialGameService getSocialGameService() {
        return  mSocialGameService;
    }

    public YouTubeWebView getYouTubeService() {
        return mYouTubeService;
    }

    public Banners getBanners() {
        return mBanners;
    }

    public ConfigurationFetcher getConfigurationFetcher() {
        return mConfigurationFetcher;
    }

    public AppsFlyer getAppsFlyer() {
        return mAppsFlyer;
    }

    public DynamicAppExpansion getDynamicAppExpansion(){ return mDynamicAppExpansion; }

    public CrashTool getCrashMonitoringToolService() {
        return mCrashTool;
    }

    public ExternalConfigurationService getExtConfiguration() {
        return mExtConfiguration;
    }

    public boolean isYoutubeSupported() {
        return false;
    }

    /**
     * Copies the dex asset ttpsdk/dex/<dex> into the app's private "dex" directory and builds a
     * DexClassLoader over the copy. It uses the "outdex" directory for optimized output and the
     * activity's class loader as parent. A failed copy is only logged, and a loader is still
     * returned for whatever file exists at that path.
     */
    private DexClassLoader createDexClassLocader(String dex) {

        final File dexInternalStoragePath = new File(mGlobalParams.activity.getDir("dex", Context.MODE_PRIVATE),
                dex);

        // Copies in 8 KiB chunks until read returns no more bytes.
        final int BUF_SIZE = 8 * 1024;
        try {
            final BufferedInputStream bis  = new BufferedInputStream(
                    mGlobalParams.activity.getAssets().open("ttpsdk/dex/" + dex));

            OutputStream dexWriter = new BufferedOutputStream(
                    new FileOutputStream(dexInternalStoragePath));

            byte[] buf = new byte[BUF_SIZE];
            int len;
            while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
                dexWriter.write(buf, 0, len);
            }

            dexWriter.close();
            bis.close();

        } catch (Exception e){
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", Exception: "+e.getMessage());
        }

        final File optimizedDexOutputPath = mGlobalParams.activity.getDir("outdex", 0);

        // Parent delegation to the activity's loader lets classes in the dex resolve this SDK's
        // interfaces such as AppLifeCycleMgr.
        return new DexClassLoader(dexInternalStoragePath.getAbsolutePath(),
                optimizedDexOutputPath.getAbsolutePath(), null,
                mGlobalParams.activity.getClassLoader());

    }

    /**
     * Chooses between the given dex loader and Class.forName. With MULTI_DEX_SUPPORT false, the
     * dexClassLoader argument is ignored and the class comes from the loader of ServiceManager.
     */
    private Class<?> loadClass(String className, DexClassLoader dexClassLoader) throws ClassNotFoundException {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            return dexClassLoader.loadClass(className);
        } else {
            return Class.forName(className);
        }
    }

    /**
     * Public variant for ad provider classes, tied to the shared monetization loader under the
     * same condition as loadClass.
     */
    public Class<?> loadAdProviderClass(String className) throws ClassNotFoundException {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            return mMonetizationBannersDexClassLoader.loadClass(className);
        } else {
            return Class.forName(className);
        }
    }

    /**
     * Prepares the YouTube dex loader when multi-dex is on, builds one view of the given size and
     * position through reflection, and then attaches it to the shared YouTube service. A view that
     * could not be created gives false.
     */
    public boolean createYouTubeWebView(int width, int height, int posX, int posY, YouTubeWebViewDelegate delegate)
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mYoutubeDexClassLoader)
            {
                mYoutubeDexClassLoader = createDexClassLocader("youtube.dex");

                if (null == mYoutubeDexClassLoader)
                {
                    Log.e(TAG, "failed to load youtube.dex");
                }
            }
        }

        YouTubeWebView youTubeView = createYouTubeWebViewImpl(width, height, posX, posY, delegate);

        return (youTubeView == null) ? false : addYouTubeViewToService(youTubeView, delegate);

    }

    /**
     * Instantiates the YouTube view class through its (Activity, int, int, int, int,
     * YouTubeWebViewDelegate) constructor. Every reflection failure is logged and turns into null
     * rather than an exception.
     */
    private YouTubeWebView createYouTubeWebViewImpl(int width, int height, int posX, int posY, YouTubeWebViewDelegate delegate) {

        Class<?> Cls;

        try {
            Cls = loadClass("com.privotec.publishingsdk.youtube.YouTubeWebViewImpl", mYoutubeDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file psdkyoutube.jar included in the project?");
            return null;
        }

        Constructor<?> ctor;
        try {
            // Primitive int.class entries must match the implementation's declared int parameters
            // exactly; newInstance unboxes the Integer arguments.
            ctor = Cls.getDeclaredConstructor(Activity.class, int.class, int.class, int.class, int.class, YouTubeWebViewDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            return null;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            return null;
        }

        Object objYouTube;
        try
        {
            objYouTube = ctor.newInstance(mGlobalParams.activity, width, height, posX, posY, delegate);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            return null;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            return null;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            return null;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            return null;
        }

        YouTubeWebView youTubeImpl = (YouTubeWebView)objYouTube;

        return youTubeImpl;

    }

    /**
     * Lazily creates the YouTube service on first use and reuses it for later views. It then calls
     * the service's addView method reflectively with the new view; failures are logged, not
     * thrown.
     */
    private boolean addYouTubeViewToService(YouTubeWebView view, YouTubeWebViewDelegate delegate) {

        if (mYouTubeService == null)
        {
            mYouTubeService = createYouTubeService(delegate);
            if (mYouTubeService == null)
            {
                return false;
            }

        }

        Class<?> youTubeServiceCls;
        try {
            youTubeServiceCls = loadClass("com.privotec.publishingsdk.youtube.YouTubeWebViewService", mYoutubeDexClassLoader);
        }
        catch(ClassNotFoundException  e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file psdkyoutube.jar included in the project?");
            return false;
        }


        Method addViewMethod;
        try {

            // Looked up by declared name and a single YouTubeWebView parameter, so the service
            // class must declare addView(YouTubeWebView) itself rather than inherit it.
            addViewMethod = youTubeServiceCls.getDeclaredMethod("addView", YouTubeWebView.class);
            addViewMethod.setAccessible(true);

        }
        catch (SecurityException  e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            return false;
        }

        catch(NoSuchMethodException  e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            return false;
        }


        try {
            addViewMethod.invoke(mYouTubeService, view);
        }
        catch (IllegalArgumentException  e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
        }

        catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalAccessException: "+e.getMessage());
        }

        catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
        }

        return false;
    }

    /**
     * Builds the YouTube service through a constructor taking only the view delegate, logging any
     * reflection failure and returning null.
     */
    private YouTubeWebView createYouTubeService(YouTubeWebViewDelegate delegate)
    {
        Class<?> youTubeServiceCls;
        try {
            youTubeServiceCls = loadClass("com.privotec.publishingsdk.youtube.YouTubeWebViewService", mYoutubeDexClassLoader);
        }
        catch(ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file psdkyoutube.jar included in the project?");
            return null;
        }

        Constructor<?> ctor;
        try {
            ctor = youTubeServiceCls.getDeclaredConstructor(YouTubeWebViewDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            return null;
        }
        catch (SecurityException  e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            return null;
        }

        Object objYouTube;
        try
        {
            objYouTube = ctor.newInstance(delegate);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            return null;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            return null;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            return null;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            return null;
        }

        YouTubeWebView youTubeImpl = (YouTubeWebView)objYouTube;

        return youTubeImpl;
    }

    /**
     * Loads the splash implementation and constructs it with the activity, lifecycle manager,
     * orientation, splash JSON section, engine flag and splash delegate. Unlike the YouTube
     * helpers, every failure is rethrown so wire() stops and reports false.
     */
    private void createSplash() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mSplashDexClassLoader)
            {
                mSplashDexClassLoader = createDexClassLocader("splash.dex");

                if (null == mSplashDexClassLoader)
                {
                    Log.e(TAG, "failed to load splash.dex");
                }
            }
        }

        Class<?> Cls;

        try {
            Cls = loadClass( "com.privotec.publishingsdk.splash.SplashImpl", mSplashDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file splash.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            // Boolean.class here means the implementation must declare a Boolean object parameter,
            // not a primitive boolean; the boolean field is autoboxed by newInstance.
            ctor = Cls.getDeclaredConstructor(Activity.class,
                    AppLifeCycleMgr.class,
                    String.class,
                    JSONObject.class,
                    Boolean.class,
                    SplashDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objSplash;
        try
        {
            objSplash = ctor.newInstance(mGlobalParams.activity,
                    mAppLifeCycleMgr,
                    mGlobalParams.orientation,
                    mSplashParams.splashJsonConfig,
                    mSplashParams.isUnityGameEngine,
                    mSplashDelegate);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mSplash = (Splash)objSplash;
    }

    /**
     * Always resolves the promotion page class with Class.forName, bypassing loadClass. The
     * instance is not kept in a field; it is reachable only through the location manager it is
     * registered with.
     */
    private void createPromotionPageService() throws Exception
    {
        Class<?> promotionPageCls;

        try {
            promotionPageCls = Class.forName("com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl");
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = promotionPageCls.getDeclaredConstructor(AppLifeCycleMgr.class, Map.class, PublishingSDKAppInfo.class, WebViewDelegate.class, LocationInternalDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objPromotionPageService;
        try
        {
            // mLocationMgr is passed as a LocationInternalDelegate, so the location manager
            // implementation must implement that interface.
            objPromotionPageService = ctor.newInstance(mAppLifeCycleMgr, mPromotionPageParams.config, mGlobalParams.appInfo, mWebViewDelegate, mLocationMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        addSourceToLocationMgr("promotionPage", objPromotionPageService);
    }

    /**
     * Builds the app shelf with the lifecycle manager, store, its config, language, orientation,
     * app info, location manager and web view delegate, in the constructor's declared order. It
     * keeps the result and registers it as the "appShelf" source.
     */
    private void createAppShelfService() throws Exception{

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mMonetizationBannersDexClassLoader)
            {
                mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

                if (null == mMonetizationBannersDexClassLoader)
                {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        Class<?> appShelfServiceCls;

        try {
            appShelfServiceCls = loadClass("com.privotec.publishingsdk.monetization.appshelf.AppShelfServiceImpl", mMonetizationBannersDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = appShelfServiceCls.getDeclaredConstructor(AppLifeCycleMgr.class, String.class, Map.class, String.class, String.class, PublishingSDKAppInfo.class, LocationInternalDelegate.class, WebViewDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objAppShelf;
        try
        {
            objAppShelf = ctor.newInstance(mAppLifeCycleMgr, mGlobalParams.store, mAppShelfParams.config, mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.appInfo, mLocationMgr, mWebViewDelegate);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mAppShelfService = (AppShelfService) objAppShelf;

        // The source name is the same string as the section key, which is how the location manager
        // tells its sources apart.
        addSourceToLocationMgr("appShelf", mAppShelfService);
    }

    /**
     * Builds interstitials with app info, config, lifecycle manager, language and location
     * manager. The object is kept only by the location manager under "interstitial".
     */
    private void createInterstitialService() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mMonetizationBannersDexClassLoader)
            {
                mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

                if (null == mMonetizationBannersDexClassLoader)
                {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        Class<?> interstitialsCls;

        try {
            interstitialsCls = loadClass("com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl", mMonetizationBannersDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = interstitialsCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, String.class, LocationInternalDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objInterstitials;
        try
        {
            objInterstitials = ctor.newInstance(mGlobalParams.appInfo, mInterstitialParams.config, mAppLifeCycleMgr, mGlobalParams.language, mLocationMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        addSourceToLocationMgr("interstitial", objInterstitials);

    }

    /**
     * Builds the source configured by PSDK_SERVICE_PARAM_CHARTBOOST with app info, its config and
     * the location manager, then registers it both as a location source and as a lifecycle
     * listener.
     */
    private void createChartboostService() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mMonetizationBannersDexClassLoader)
            {
                mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

                if (null == mMonetizationBannersDexClassLoader)
                {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        Class<?> chartboostCls;

        try {
            chartboostCls = loadClass("com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl", mMonetizationBannersDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = chartboostCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, LocationInternalDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objChartboost;
        try
        {
            objChartboost = ctor.newInstance(mGlobalParams.appInfo, mChartboostParams.config, mLocationMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        addSourceToLocationMgr("chartboost", objChartboost);

        // The cast requires this implementation to implement AppLifeCycleDelegate; otherwise a
        // ClassCastException ends wire() with false.
        mAppLifeCycleMgr.register((AppLifeCycleDelegate)objChartboost);
    }

    /**
     * Registers a monetization object with the location manager by reflectively calling its
     * addSource(String, Object). createLocationMgr must already have run, since the call is made
     * on mLocationMgr; wire() guarantees this by nesting the source creations inside the location
     * manager branch.
     */
    private void addSourceToLocationMgr(String service, Object objSource) throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mMonetizationBannersDexClassLoader)
            {
                mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

                if (null == mMonetizationBannersDexClassLoader)
                {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        Class<?> locationCls;

        try {
            locationCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file monetization.jar included in the project?");
            throw e;
        }

        Method addLocationMethod;
        try {
            // The lookup is on LocationMgrImpl's own declared methods, so addSource must be
            // declared there with exactly a String and an Object parameter.
            addLocationMethod = locationCls.getDeclaredMethod("addSource", String.class, Object.class);
            addLocationMethod.setAccessible(true);

        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }
        catch(NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }

        try
        {
            addLocationMethod.invoke(mLocationMgr, service, objSource);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch(IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalAccessException: "+e.getMessage());
            throw e;
        }
        catch(InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }

    }

    /**
     * Creates the location manager with app info, its config, the lifecycle manager and
     * DelegateSyncMgr, which must therefore already exist. It stores the result for the sources
     * and purchaseAd.
     */
    private void createLocationMgr() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mMonetizationBannersDexClassLoader)
            {
                mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

                if (null == mMonetizationBannersDexClassLoader)
                {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        Class<?> locationCls;

        try {
            locationCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = locationCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, DelegateSyncMgr.class );
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objLocationMgr;
        try
        {
            objLocationMgr = ctor.newInstance(mGlobalParams.appInfo, mLocationMgrParams.config, mAppLifeCycleMgr, mDelegateSyncMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mLocationMgr = (LocationMgr) objLocationMgr;
    }

    /**
     * Builds rewarded ads with DelegateSyncMgr in the RewardedAdsDelegate slot, the keys map that
     * includes store and appVersion, the activity and the lifecycle manager.
     */
    private void createRewardedAdsService() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mRewardedAdsDexClassLoader)
            {
                mRewardedAdsDexClassLoader = createDexClassLocader("rewardedads.dex");

                if (null == mRewardedAdsDexClassLoader)
                {
                    Log.e(TAG, "failed to load rewardedads.dex");
                }
            }
        }

        Class<?> rewardedAdsCls;

        try {
            rewardedAdsCls = loadClass("com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl", mRewardedAdsDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file rewardedads.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = rewardedAdsCls.getDeclaredConstructor(RewardedAdsDelegate.class,  Map.class, Activity.class, AppLifeCycleMgr.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objRewardedAdsService;
        try
        {
            // newInstance checks argument types at runtime, so DelegateSyncMgr must implement
            // RewardedAdsDelegate or this throws IllegalArgumentException.
            objRewardedAdsService = ctor.newInstance(mDelegateSyncMgr, mRewardedAdsParams.keys, mGlobalParams.activity, mAppLifeCycleMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mRewardedAdsService = (RewardedAdsService) objRewardedAdsService;
    }

    /**
     * Builds the social game service with DelegateSyncMgr as its delegate, the leaderboard and
     * achievement id maps, and the activity.
     */
    private void createSocialGameService() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mSocialGameDexClassLoader)
            {
                mSocialGameDexClassLoader = createDexClassLocader("socialgame.dex");

                if (null == mSocialGameDexClassLoader)
                {
                    Log.e(TAG, "failed to load socialgame.dex");
                }
            }
        }

        Class<?> socialGameCls;

        try {
            socialGameCls = loadClass("com.privotec.publishingsdk.socialgame.SocialGameServiceImpl", mSocialGameDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file socialgame.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = socialGameCls.getDeclaredConstructor(SocialGameDelegate.class,  Map.class, Map.class, Activity.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objSocialGameService;
        try
        {
            objSocialGameService = ctor.newInstance(mDelegateSyncMgr, mSocialGameParams.mLeaderboard, mSocialGameParams.mAchievement, mGlobalParams.activity);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mSocialGameService = (SocialGameService) objSocialGameService;
    }

    /**
     * Creates two objects: the configuration fetcher, which gets app info, lifecycle manager,
     * language, store, its config, sdkVersion, gameEngine, orientation and the configuration
     * delegate, and the external configuration built from extConfig. A failure in either one fails
     * wire().
     */
    private void createConfigurationFetcherService() throws Exception {

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mConfigurationFetcherDexClassLoader)
            {
                mConfigurationFetcherDexClassLoader = createDexClassLocader("configurationfetcher.dex");

                if (null == mConfigurationFetcherDexClassLoader)
                {
                    Log.e(TAG, "failed to load configurationfetcher.dex");
                }
            }
        }

        Class<?> configurationFetcherCls;

        try {
            configurationFetcherCls = loadClass("com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl", mConfigurationFetcherDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file configurationfetcher.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = configurationFetcherCls.getDeclaredConstructor(PublishingSDKAppInfo.class,
                    AppLifeCycleMgr.class,
                    String.class,
                    String.class,
                    Map.class,
                    String.class,
                    String.class,
                    String.class,
                    ConfigurationDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objConfigurationFetcher;
        try
        {
            objConfigurationFetcher = ctor.newInstance(mGlobalParams.appInfo,
                    mAppLifeCycleMgr,
                    mGlobalParams.language,
                    mGlobalParams.store,
                    mConfigurationFetcherParams.config,
                    mGlobalParams.sdkVersion,
                    mGlobalParams.gameEngine,
                    mGlobalParams.orientation,
                    mConfigurationDelegate);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mConfigurationFetcher = (ConfigurationFetcher) objConfigurationFetcher;

        // ExternalConfiguration is always resolved with Class.forName, even when a separate dex
        // loader exists for the fetcher.
        Class<?>  extConfigurationCls;
        try {
            extConfigurationCls = Class.forName("com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration");
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file configurationfetcher.jar included in the project?");
            throw e;
        }

        Constructor<?> extctor;
        try {
            extctor = extConfigurationCls.getDeclaredConstructor(Map.class);
            extctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objExtConfiguration;
        try
        {
            // extConfig is null when the JSON had no externalConfiguration section, and that null
            // is what the constructor receives.
            objExtConfiguration = extctor.newInstance(mConfigurationFetcherParams.extConfig);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mExtConfiguration = (ExternalConfigurationService)objExtConfiguration;
    }

    /**
     * Builds banners inside the static layout, passing language, orientation and store as three
     * String arguments in that order, and DelegateSyncMgr as the BannersDelegate.
     */
    private void createBannersService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mMonetizationBannersDexClassLoader)
            {
                mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

                if (null == mMonetizationBannersDexClassLoader)
                {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        Class<?> bannersCls;

        try {
            bannersCls = loadClass("com.privotec.publishingsdk.banners.BannersImpl", mMonetizationBannersDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file banners.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = bannersCls.getDeclaredConstructor(PublishingSDKAppInfo.class,
                    Map.class,
                    AppLifeCycleMgr.class,
                    ViewGroup.class,
                    String.class,
                    String.class,
                    String.class,
                    BannersDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objBanners;
        try
        {
            objBanners = ctor.newInstance(mGlobalParams.appInfo,
                    mBannersParams.config,
                    mAppLifeCycleMgr,
                    mBannersLayout,
                    mGlobalParams.language,
                    mGlobalParams.orientation,
                    mGlobalParams.store,
                    mDelegateSyncMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mBanners = (Banners) objBanners;
    }

    /**
     * Builds the appsFlyer implementation from app info, the key, the purchase tracking flag and
     * the lifecycle manager.
     */
    private void createAppsFlyer() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mAppsFlyerDexClassLoader)
            {
                mAppsFlyerDexClassLoader = createDexClassLocader("appsflyer.dex");

                if (null == mAppsFlyerDexClassLoader)
                {
                    Log.e(TAG, "failed to load appsflyer.dex");
                }
            }
        }

        Class<?> appsFlyerCls;

        try {
            appsFlyerCls = loadClass("com.privotec.publishingsdk.appsflyer.AppsFlyerImpl", mAppsFlyerDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file psdkappsflyer.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            // boolean.class means the constructor must declare a primitive boolean; the Boolean
            // argument is unboxed by newInstance.
            ctor = appsFlyerCls.getDeclaredConstructor(PublishingSDKAppInfo.class,
                    String.class,
                    boolean.class,
                    AppLifeCycleMgr.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objAppsFlyer;
        try
        {
            objAppsFlyer = ctor.newInstance(mGlobalParams.appInfo,
                    mAppsFlyerParams.key,
                    mAppsFlyerParams.enablePurchaseTracking,
                    mAppLifeCycleMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mAppsFlyer = (AppsFlyer) objAppsFlyer;
    }

    /**
     * Builds analytics from app info, the enriched config map and the analytics delegate, which is
     * passed raw rather than wrapped by DelegateSyncMgr.
     */
    private void createAnalytics() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mAnalyticsDexClassLoader)
            {
                mAnalyticsDexClassLoader = createDexClassLocader("analytics.dex");

                if (null == mAppsFlyerDexClassLoader)
                {
                    Log.e(TAG, "failed to load analytics.dex");
                }
            }
        }

        Class<?> analyticsCls;

        try {
            analyticsCls = loadClass("com.privotec.publishingsdk.analytics.AnalyticsImpl", mAnalyticsDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file psdkanalytics.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = analyticsCls.getDeclaredConstructor(PublishingSDKAppInfo.class,
                    Map.class,
                    AnalyticsDelegate.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objAnalytics;
        try
        {
            objAnalytics = ctor.newInstance(mGlobalParams.appInfo,
                    mAnalyticsParams.config,
                    mAnalyticsDelegate);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        // One object serves both interfaces, so the class must implement Analytics and
        // AnalyticsExt, or these casts throw and wire() fails.
        mAnalyticsExt = (AnalyticsExt) objAnalytics;
        mAnalytics = (Analytics) objAnalytics;
    }

    /**
     * Constructs the referrals class with the activity and tracking id. The instance is not
     * stored, so only its constructor's own work takes effect.
     */
    private void createReferrals() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mReferralsDexClassLoader)
            {
                mReferralsDexClassLoader = createDexClassLocader("referrals.dex");

                if (null == mReferralsDexClassLoader)
                {
                    Log.e(TAG, "failed to load analytics.dex");
                }
            }
        }

        Class<?> referralsCls;

        try {
            referralsCls = loadClass("com.privotec.publishingsdk.googleanalytics.Referrals", mReferralsDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file psdkgoogleanalytics.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = referralsCls.getDeclaredConstructor(Activity.class, String.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        try
        {
            ctor.newInstance(mGlobalParams.appInfo.getActivity(),
                    mReferralsParams.trackingId);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Takes the params as an argument so wire() can pass either runtime config params or game
     * level data params. It builds the object with the lifecycle manager, then calls its
     * initialize(Connector, String, PublishingSDKAppInfo, long) method before storing it.
     */
    private void createRuntimeConfig(RuntimeConfigParams params) throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mRuntimeConfigGameLevelDataDexClassLoader)
            {
                mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLocader("rtc_gld.dex");

                if (null == mRuntimeConfigGameLevelDataDexClassLoader)
                {
                    Log.e(TAG, "failed to load rtc_gld.dex");
                }
            }
        }

        Class<?> runtimeConfigCls;

        try {
            runtimeConfigCls = loadClass("com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl", mRuntimeConfigGameLevelDataDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file runtimeconfig.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = runtimeConfigCls.getDeclaredConstructor(AppLifeCycleMgr.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objRuntimeConfig;
        try
        {
            objRuntimeConfig = ctor.newInstance(mAppLifeCycleMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        Method initializeMethod;
        try {

            initializeMethod = runtimeConfigCls.getDeclaredMethod("initialize",
                    Connector.class,
                    String.class,
                    PublishingSDKAppInfo.class, long.class);
            initializeMethod.setAccessible(true);

        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        catch(NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }

        try {
            // The timeout is clamped again here. For example, params.timeout 8000 with
            // psdkReadyTimeout 3000 passes 3000, and a missing timeout (-1) passes -1.
            initializeMethod.invoke(objRuntimeConfig, new HttpConnector(params.domain), mGlobalParams.store, mGlobalParams.appInfo, Math.min(params.timeout, mGlobalParams.psdkReadyTimeout));
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalAccessException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }

        mRuntimeConfig = (RuntimeConfig) objRuntimeConfig;
    }

    /**
     * Creates the dynamic app expansion object with its no-argument constructor, then supplies
     * store, app info, the config map and DelegateSyncMgr through its initialize method.
     */
    private void createDynamicAppExpansion() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mDynamicAppExpansionDexClassLoader)
            {
                mDynamicAppExpansionDexClassLoader = createDexClassLocader("dynamicappexpansion.dex");

                if (null == mDynamicAppExpansionDexClassLoader)
                {
                    Log.e(TAG, "failed to load dynamicappexpansion.dex");
                }
            }
        }

        Class<?> dynamicAppExpansionCls;

        try {
            dynamicAppExpansionCls = loadClass("com.privotec.publishingsdk.dynamicappexpansion.DynamicAppExpansionImpl", mDynamicAppExpansionDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file dynamicappexpansion.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = dynamicAppExpansionCls.getDeclaredConstructor();
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objDynamicAppExpansion;
        try
        {
            objDynamicAppExpansion = ctor.newInstance();
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        Method initializeMethod;
        try {

            initializeMethod = dynamicAppExpansionCls.getDeclaredMethod("initialize",
                    String.class,
                    PublishingSDKAppInfo.class,
                    Map.class, DynamicAppExpansionDelegate.class);
            initializeMethod.setAccessible(true);

        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        catch(NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }

        try {
            initializeMethod.invoke(objDynamicAppExpansion, mGlobalParams.store, mGlobalParams.appInfo, mDynamicAppExpansionParams.config, mDelegateSyncMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalAccessException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }

        mDynamicAppExpansion = (DynamicAppExpansion) objDynamicAppExpansion;
    }


    /**
     * Builds game level data from the activity as a Context, then calls init(language,
     * localBaseDir). It must run after createRuntimeConfig in wire(), which follows that order.
     */
    private void initializeGameLevelData() throws Exception
    {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mRuntimeConfigGameLevelDataDexClassLoader)
            {
                mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLocader("rtc_gld.dex");

                if (null == mRuntimeConfigGameLevelDataDexClassLoader)
                {
                    Log.e(TAG, "failed to load rtc_gld.dex");
                }
            }
        }

        Class<?> gameLevelDataCls;

        try {
            gameLevelDataCls = loadClass("com.privotec.publishingsdk.gld.GameLevelDataImpl", mRuntimeConfigGameLevelDataDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file gameleveldata.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = gameLevelDataCls.getDeclaredConstructor(Context.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object objGameLevelData;
        try
        {
            objGameLevelData = ctor.newInstance(mGlobalParams.activity);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        Method initMethod;
        try {
            // getMethod finds only public methods and no setAccessible call follows, so init must
            // be public on the implementation or an inherited public method.
            initMethod = gameLevelDataCls.getMethod("init", String.class, String.class);
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        catch(NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }

        try {
            initMethod.invoke(objGameLevelData, mGlobalParams.language, mGameLevelDataParams.localBaseDir);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalAccessException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            throw e;
        }

        mGameLevelData = (GameLevelData) objGameLevelData;
    }

    /**
     * Loads the crash tool with Class.forName and constructs it from app info, the copied section
     * keys and the literal section name.
     */
    private void createCrashTool() throws Exception
    {
        Class<?> crashToolImplCls;

        try {
            crashToolImplCls = Class.forName("com.privotec.publishingsdk.crashTool.CrashToolImpl");
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file psdkanalytics.jar included in the project?");
            throw e;
        }

        Constructor<?> ctor;
        try {
            ctor = crashToolImplCls.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, String.class);
            ctor.setAccessible(true);
        }
        catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
            throw e;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
            throw e;
        }

        Object instance;
        try
        {
            instance = ctor.newInstance(mGlobalParams.appInfo, mCrashMonitoringToolParams.keys, "crashMonitoringTool");
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
            throw e;
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InstantiationException: "+e.getMessage());
            throw e;
        }

        mCrashTool = (CrashTool)instance;
    }

    /**
     * Asks the location manager to run its purchaseAd method reflectively. It does nothing when no
     * location manager was created, and every failure is logged rather than thrown to the caller.
     */
    public void purchaseAd()
    {
        if (mLocationMgr == null)
            return;

        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode)
        {
            if (null == mMonetizationBannersDexClassLoader)
            {
                mMonetizationBannersDexClassLoader = createDexClassLocader("monetization_banners.dex");

                if (null == mMonetizationBannersDexClassLoader)
                {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        Class<?> locationCls = null;

        try {
            locationCls = loadClass("com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl", mMonetizationBannersDexClassLoader);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", ClassNotFoundException: "+e.getMessage()+". is the file monetization.jar included in the project?");
        }

        Method addLocationMethod = null;
        try {

            addLocationMethod = locationCls.getDeclaredMethod("purchaseAd");
            addLocationMethod.setAccessible(true);


        }
        catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", SecurityException: "+e.getMessage());
        }
        catch(NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", NoSuchMethodException: "+e.getMessage());
        }

        try
        {
            addLocationMethod.invoke(mLocationMgr);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalArgumentException: "+e.getMessage());
        }
        catch(IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", IllegalAccessException: "+e.getMessage());
        }
        catch(InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()+", InvocationTargetException: "+e.getMessage());
        }

    }

    /**
     * Global settings shared by all services. Built once in the ServiceManager constructor from
     * the map that createServiceManager validated; only language changes later, through
     * setLanguage.
     */
    protected class GlobalParams
    {
        /**
         * Not assigned by the constructor, so it holds false; the dex branches are still off
         * because MULTI_DEX_SUPPORT is false.
         */
        private boolean debugMode;

        public GlobalParams(Activity activity, Map<String, Object> config)
        {
            this.activity = activity;

            // The same helper used for JSON sections is built over the plain map here, so the
            // typed getters with defaults apply to the values createServiceManager put.
            ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(config, null, null);

            this.store = helper.getString("store");
            this.language = helper.getString("language");
            this.orientation = helper.getString("orientation");
            // The defaults repeat those of createServiceManager, so a missing key gives the same
            // value on either path.
            this.sessionTime = helper.getLong("sessionTime", AppLifeCycleMgr.DEFAULT_SESSION_TIME);
            this.restartTime = helper.getLong("restartTime", AppLifeCycleMgr.DEFAULT_RESTART_TIME);
            this.psdkReadyTimeout = helper.getLong("psdkReadyTimeout", AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT);
            this.sdkVersion = helper.getString("sdkVersion");
            this.gameEngine = helper.getString("gameEngine");
            this.appInfo = new PublishingSDKAppInfo(activity);


        }

        private Activity activity;
        private String store;
        private String language;
        private String orientation;
        private long sessionTime;
        private long restartTime;
        /**
         * Public because the setup methods use it to clamp section timeouts and
         * createRuntimeConfig clamps with it again.
         */
        public long psdkReadyTimeout;
        private String sdkVersion;
        private String gameEngine;
        /**
         * Wraps the activity. Passed to nearly every service constructor and used by wire() to
         * reach the package manager and advertising id.
         */
        public PublishingSDKAppInfo appInfo;
    }

    private class InterstitialParams
    {
        Map<String, Object> config;
    }

    private class AppShelfParams
    {
        private Map<String, Object> config;
    }

    private class  ChartboostParams
    {
        Map<String, Object> config;
    }

    private class LocationMgrParams
    {
        Map<String, Object> config;
    }

    /**
     * extConfig stays null when the JSON had no externalConfiguration section.
     */
    private class ConfigurationFetcherParams
    {
        Map<String, Object> config;
        Map<String, Object> extConfig;
    }

    /**
     * Purchase tracking defaults to true when the section does not set it.
     */
    private class AppsFlyerParams
    {
        public boolean enablePurchaseTracking;
        String key;
    }

    private class ReferralsParams
    {
        String trackingId;
    }

    private class AnalyticsParams
    {
        Map<String, Object> config;
    }

    /**
     * timeout is -1 when the section had none, after the min with psdkReadyTimeout.
     */
    private class RuntimeConfigParams
    {
        protected String domain;
        protected long timeout;
    }

    /**
     * Extends runtime config params so one object can drive both createRuntimeConfig and
     * initializeGameLevelData.
     */
    private class GameLevelDataParams extends RuntimeConfigParams
    {
        private String localBaseDir;
    }

    private class BannersParams
    {
        Map<String, Object> config;
    }

    private class CrashMonitoringToolParams
    {
        private Map<String, Object> keys;
    }

    private class RewardedAdsParams
    {
        private Map<String, Object> keys;
    }

    private class PromotionPageParams
    {
        private Map<String, Object> config;
    }

    private class DynamicAppExpansionParams
    {
        Map<String, Object> config;
    }

    private class SocialGameParams
    {
        private Map<String, Object> mLeaderboard;
        private Map<String, Object> mAchievement;
    }

    /**
     * Holds the raw splash section, passed whole to the splash constructor, and the engine match
     * computed in setupSplash.
     */
    private class SplashParams
    {
        JSONObject splashJsonConfig;
        boolean isUnityGameEngine;
    }

    public PSDKTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }

    /**
     * Valid only after setupDynamicAppExpansion filled its params; otherwise
     * mDynamicAppExpansionParams is null and this throws. The unchecked cast requires the
     * "expansions" value to be a map of strings.
     */
    public Map<String, String> getDynamicAppExpansionContentMap() {
        return (Map<String, String>)mDynamicAppExpansionParams.config.get("expansions");
    }
}
