/*
 * Fetches a remote key/value configuration over HTTPS when the app starts a new session or
 * restarts. It caches that configuration as JSON in the app cache directory and serves it as plain
 * strings or as parsed dictionaries. The constructor reads the cached copy, registers for
 * lifecycle and connectivity events, and later resume events start loadConfiguration on a
 * background thread. loadConfiguration lets only one load run at a time, races the download
 * against a fallback timer, and notifies delegates once per load through the shared
 * mNotifyDelegates flag. A failed or offline load leaves mPendingUpdate set, so the connectivity
 * receiver replays it when the network returns.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements ConfigurationFetcher, Language {
	
	/**
	 * Host used when the fetcher config has no non-empty serverDomain entry.
	 */
	public static final String DEFAULT_SERVER_DOMAIN = "gateway.ttpsdk.info";

	private static final String CONFIG_GLOBAL = "global";
	private static final String CONFIG_KEY_BUCKET = "bucket";
	private static final String CONFIG_KEY_CONFIG_PATH = "configPath";
	private static final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
	private static final String CONFIG_LOG_LEVLE = "logLevel";
	private static final String CONFIGURATION_FILE_NAME = "configuration.json";
	private static final String TAG = ConfigurationFetcherImpl.class.getSimpleName();

	/**
	 * Set by onPaused and cleared by onResume; while true, the connectivity receiver does not
	 * replay a pending load.
	 */
	private boolean							mInBG = false;
	/**
	 * Guard that keeps loadConfiguration from running twice at once; it is checked both outside
	 * and inside the lock.
	 */
	private boolean							mInProgress = false;
	/**
	 * Seeded in the constructor and updated by the receiver; it decides whether a download is
	 * tried and how long the fallback timer waits.
	 */
	private boolean							mConnectivity;
	/**
	 * Set true at the start of each load and cleared by the first notifyOnConfigurationFetched
	 * call, so the timer and the load path cannot both notify.
	 */
	private boolean 						mNotifyDelegates;
	private String 							mLanguage;
	private List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates;
	PublishingSDKAppInfo					mAppInfo;
	/**
	 * Null when there is no readable cached file and no download has succeeded yet; getters then
	 * return null.
	 */
	private HashMap<String, String> 		mConfiguration;
	/**
	 * Optional overrides read under the keys bucket, configPath and serverDomain.
	 */
	private final Map<String, String> 		mConfigurationFetcherConfig;
	private ConfigurationDelegate 			mDelegate;
	private PublishingSDKFileUtils 			mFileUtils;
	/**
	 * Memo of dictionaries already parsed by getDictionary, keyed like mConfiguration; it is
	 * cleared after each successful download.
	 */
	private Map<String, Map<String, Object>> mDictionaries;
	/**
	 * Comma-separated list sent as the type query parameter.
	 */
	private String 							mConfigurationType;
	private String 							mOrientation;
	private String 							mSdkVersion;
	private String 							mStore;
	private String mGameEngine;
	/**
	 * Resume state whose load has not yet succeeded; it is cleared only after a successful
	 * download.
	 */
	private AppLifeCycleResumeState 		mPendingUpdate;
	/**
	 * Fallback timer of the current load; notifyOnConfigurationFetched cancels it and sets it to
	 * null.
	 */
	private Timer timer;
	public ConfigurationFetcherImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr apllifeCycleMgr,
									String language, String store, Map<String, String> configurationFetcherConfig
			, String sdkVersion, String gameEngine, String orientation, ConfigurationDelegate delegate) {
		mStore = store;
		mAppInfo = appInfo;
		mLanguage = language;
		mOrientation = orientation;
		mSdkVersion = sdkVersion;
		mGameEngine = gameEngine;
		mConnectivity = Utils.isNetworkAvailable(mAppInfo.getActivity());
		mConfigurationType = "";
		mConfigurationFetcherConfig = configurationFetcherConfig;
		mFileUtils = new PublishingSDKFileUtils();
		mConfigurationFetcherDelegates = new ArrayList<>();
		mDictionaries = new HashMap<>();
		mDelegate = delegate;
		apllifeCycleMgr.register(this);
		initConnectivityManager();
		// Runs last because it needs mFileUtils and mAppInfo to be set.
		mConfiguration = loadPreviousConfiguration();
	}

	private void initConnectivityManager() {
		mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
						mConnectivity = true;
						// Replays only when a load is still owed and the app is in the foreground.
						if (mPendingUpdate != null && !mInBG) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Replaying the saved state satisfies onResume's
									// pending-update branch, so a plain resume state is not
									// needed.
									onResume(mPendingUpdate);
									mPendingUpdate = null;
								}
							}).start();
						}
					} else {
						mConnectivity = false;
					}
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void addConfigurationType(final String configurationType) {
		// For example, adding "a" and then "b" gives "a,b".
		if (mConfigurationType.isEmpty())
			mConfigurationType = configurationType;
		else
			mConfigurationType += "," + configurationType;
	}
	
	@Override
	public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate) {
		mConfigurationFetcherDelegates.add(delegate);
	}

	@Override
	public void setLanguage(String language) {
		mLanguage = language;
	}

	@Override
	public String getString(String key) {
		return mConfiguration != null ? mConfiguration.get(key) : null;
	}

	@Override
	public Map<String, Object> getDictionary(String key) {
		// Parses the JSON text stored under key on first use and memoizes it. Values stay raw JSON
		// types, such as Integer or nested JSONObject. Returns null when there is no
		// configuration, the key is missing or the text is not a JSON object.
		if (mConfiguration != null) {
			Map<String, Object> dic = mDictionaries.get(key);
			if (dic != null) {
				return dic;
			}
			
			String strDic = mConfiguration.get(key);
			if (strDic == null) {
				return null;
			}
			JSONObject json;
			try {
				json = new JSONObject(strDic);
				if (json != null) {
					dic = new HashMap<>();
					Iterator<String> keyIt = json.keys();
					while (keyIt.hasNext()) {
						String keyStr = keyIt.next();
						dic.put(keyStr, json.get(keyStr));
					}
					mDictionaries.put(key, dic);
					return dic;
				}
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse dictionary, exception: " + e.getMessage());
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the request from store, app id, language, types and device data, and appends
	 * configPath, bucket and gameEngine only when they are non-empty. Returns true only when the
	 * download and a full parse both succeed. On a failed parse, newConfiguration may already hold
	 * some entries.
	 */
	private boolean loadServerConfiguration(HashMap<String, String> newConfiguration) {
		boolean loaded = false;
		String bundleId = mAppInfo.getAppId();
		String bucket = null;
		String configPath = null;
		String serverDomain = null;
		if (mConfigurationFetcherConfig != null) {
			bucket = mConfigurationFetcherConfig.get(CONFIG_KEY_BUCKET);
			configPath = mConfigurationFetcherConfig.get(CONFIG_KEY_CONFIG_PATH);
			serverDomain = mConfigurationFetcherConfig.get(CONFIG_KEY_SERVER_DOMAIN);
		}
		if (serverDomain == null || serverDomain.isEmpty()) {
			serverDomain = DEFAULT_SERVER_DOMAIN;
		}
		String connectionType = getConnectionType();
		HttpConnector connector = new HttpConnector(null);
		StringBuilder configurationFetcherUrl = new StringBuilder();
		configurationFetcherUrl.append("https://")
			.append(serverDomain).append("/remote-config/v3/")
			.append(mStore).append("/")
			.append(bundleId).append("?")
			.append("language=").append(mLanguage).append("&")
			.append("type=").append(mConfigurationType).append("&")
			.append("psdkVersion=").append(ServiceManager.PSDK_VERSION_VALUE).append("&")
			.append("sdkVersion=").append(mSdkVersion).append("&")
			.append("manufacturer=").append(android.os.Build.MANUFACTURER).append("&")
			.append("deviceModel=").append(android.os.Build.MODEL).append("&")
			.append("os=").append("Android").append("&")
			.append("osVersion=").append(android.os.Build.VERSION.RELEASE).append("&")
			.append("orientation=").append(mOrientation).append("&")
			.append("connectionType=").append(connectionType);

		if (configPath != null && !configPath.isEmpty()) {
			configurationFetcherUrl.append("&configPath=").append(configPath);
		}
		
		if (bucket != null && !bucket.isEmpty()) {
			configurationFetcherUrl.append("&bucket=").append(bucket);
		}

		if (mGameEngine != null && !mGameEngine.isEmpty()) {
			configurationFetcherUrl.append("&gameEngine=").append(mGameEngine);
		}
		// Only spaces are encoded; for example, a model name such as "Pixel 7" becomes
		// "Pixel%207".
		replaceAll(configurationFetcherUrl, " ", "%20");
		String configData = connector.startDownload(configurationFetcherUrl.toString());
		if (configData == null) {
			Log.e(TAG, "loadServerConfiguration failed to download configuration from server, url: %s" +
					configurationFetcherUrl.toString());
		}
		else if (jsonToDictionary(configData, newConfiguration)){
			// mConfiguration is replaced by the caller, and the memo must not keep dictionaries
			// from the previous configuration.
			mDictionaries.clear();
			saveConfiguration(newConfiguration);
			loaded = true;
		}
		
		return loaded;
	}

	/**
	 * The checks run in order: no network gives "none", then "wifi", then "mobile", and anything
	 * else gives "unknown".
	 */
	private String getConnectionType() {
		String connectionType = "none";
		if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
			return connectionType;
		} else if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
			return "wifi";
		} else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
			return "mobile";
		} else {
			return "unknown";
		}
	}

	public static void replaceAll(StringBuilder builder, String from, String to)
	{
		int index = builder.indexOf(from);
		while (index != -1)
		{
			builder.replace(index, index + from.length(), to);
			// Skipping past the inserted text keeps a replacement that contains from from being
			// matched again; for example, "a b c" becomes "a%20b%20c".
			index += to.length();
			index = builder.indexOf(from, index);
		}
	}
	/**
	 * Writes after a 5000 ms delay on a new Timer thread. It deletes the old file first, so a
	 * failed write leaves no cached configuration.
	 */
	private void saveConfiguration(final HashMap<String, String> newConfiguration) {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				String configDir = mAppInfo.getCacheDir() + "/ttpsdk";
				mFileUtils.makeDir(configDir);
				String configFilePath = configDir + "/" + CONFIGURATION_FILE_NAME;
				mFileUtils.removeFile(configFilePath);
				if (!mFileUtils.saveStringToFile(configFilePath, dictionaryToJson(newConfiguration))) {
					Log.e(TAG, "saveConfiguration failed to save configuration to file");
				}
			}
		}, 5000);
	}
	
	/**
	 * Values are already strings, so nested sections are stored as their JSON text and round-trip
	 * through jsonToDictionary.
	 */
	private String dictionaryToJson(Map<String, String> dic) {
		JSONObject json = new JSONObject();
		Iterator<Map.Entry<String, String>> it = dic.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pair = it.next();
			try {
				json.put(pair.getKey(), pair.getValue());
			} catch (JSONException e) {
				Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
			}
		}
		return json.toString();
	}
	
	/**
	 * Each top-level value is stored through getString, so nested objects become JSON text that
	 * getDictionary parses later. Returns false on invalid JSON or on the first value that fails,
	 * and entries added before that point remain.
	 */
	private boolean jsonToDictionary(String jsonStr, Map<String, String> newConfiguration) {
		boolean success = false;
		JSONObject json = createJsonObject(jsonStr);
		if (json != null) {
			success = true;
			Iterator<String> keys = json.keys();
			try {
				while(keys != null && keys.hasNext() ){
					String key = keys.next();
					try {
						newConfiguration.put(key, json.getString(key));
					} catch (JSONException e) {
						success = false;
						Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
						break;
					}
				}			
			} catch (NoSuchElementException e) {
				success = false;
			}
		} 
		return success;
	}
	
	private JSONObject createJsonObject(String configJson) {
		JSONObject json = null;
		try {
			json = new JSONObject(configJson);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
		}
		return json;
	}

	private HashMap<String, String> loadPreviousConfiguration() {
		HashMap<String, String> newConfiguration = null;
		// Same path that saveConfiguration writes to.
		String configFilePath = mAppInfo.getCacheDir() + "/ttpsdk/" + CONFIGURATION_FILE_NAME;
		if (!mFileUtils.isFileExist(configFilePath)) {
			Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + configFilePath);
		} else {
			String data = mFileUtils.getStringFromFile(configFilePath);
			if (data == null || data.isEmpty()) {
				Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " + configFilePath);
			} else {
				newConfiguration = new HashMap<String, String>();
				if (!jsonToDictionary(data, newConfiguration)) {
					Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" + configFilePath);
					newConfiguration = null;
				}
			}
		}

		// Null when the file is missing, empty or not valid JSON.
		return newConfiguration;
	}

	private void sendAnalytics(long time) {
		// Buckets whole seconds: 0 reports "1", 4 reports "5", 7 reports "5-10", 12 reports
		// "10-15" and 20 stays "15+".
		String reportedTime = "15+";
		if (time < 1) {
			reportedTime = "1";
		} else if (time < 2) {
			reportedTime = "2";
		} else if (time < 3) {
			reportedTime = "3";
		} else if (time < 4) {
			reportedTime = "4";
		} else if (time < 5) {
			reportedTime = "5";
		} else if (time < 10) {
			reportedTime = "5-10";
		} else if (time < 15) {
			reportedTime = "10-15";
		}
		String connection = getConnectionType();

		try {
			JSONObject params = new JSONObject();
			params.put("Time", reportedTime);
			params.put("Connection", connection);
			params.put("OS", android.os.Build.VERSION.RELEASE);
			params.put("Device model", android.os.Build.MODEL);
			ServiceManager.instance().getAnalytics().logEvent(3L, "ConfigurationFetcher time to report", params, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPaused () {
		mInBG = true;
	}
	
	@Override
	public void onResume (AppLifeCycleResumeState resumeState) {
		mInBG = false;
		// Loads on a new session or restart. On a plain resume, it loads only if an earlier
		// new-session or restart load is still pending.
		if ((resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) ||
			(resumeState == AppLifeCycleResumeState.ALCRS_RESUME && mPendingUpdate != null && (mPendingUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION || mPendingUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP))) {
			// The first pending state is kept until a download succeeds.
			if (mPendingUpdate == null) {
				mPendingUpdate = resumeState;
			}
			// The load does network I/O, so it runs off the caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadConfiguration();
				}
			}).start();
		}
	}

	private void loadConfiguration () {
		// The unlocked check lets a second caller return quickly, and the re-check inside the lock
		// stops two threads that both passed it.
		if (!mInProgress) {
			synchronized (this) {
				if (!mInProgress) {
					mInProgress = true;
					mNotifyDelegates = true;
					HashMap<String, String> newConfiguration = new HashMap<>();
					String connection = getConnectionType();
					try {

						JSONObject params = new JSONObject();
						params.put("Online Connection Status", connection);
						params.put("Local Time", new SimpleDateFormat("EEEE : HH", Locale.US).format(new Date()));
						ServiceManager.instance().getAnalytics().logEvent(3L, "PSDK On Session Start", params, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Fallback: notify delegates if the server does not answer in time
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							notifyOnConfigurationFetched(false);
						}
					},  mConnectivity ? 4000 : 100);

					if (mConnectivity) {
						// Whole seconds, so the elapsed time is truncated before bucketing.
						long start = new Date().getTime() / 1000;
						boolean remoteLoad = loadServerConfiguration(newConfiguration);
						sendAnalytics((new Date().getTime() / 1000) - start);
						if (remoteLoad) {
							// Clearing this stops the connectivity receiver from replaying a load
							// that already succeeded.
							mPendingUpdate = null;
							// Assigned before notifying so delegates read the new values.
							mConfiguration = newConfiguration;
							notifyOnConfigurationFetched(remoteLoad);
							updateLogLevel();
							mInProgress = false;
							return;
						}
					}
					// Offline or failed path: mPendingUpdate stays set, so regaining connectivity
					// retries the load.
					notifyOnConfigurationFetched(false);
					mInProgress = false;
				}
			}
		}
	}

	private void notifyOnConfigurationFetched(boolean remoteLoad) {
		synchronized (mConfigurationFetcherDelegates) {
			if (mNotifyDelegates) {
				mNotifyDelegates = false;
				for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
					Log.d(TAG, "calling delegate " + delegate.getClass().toString());
					// Reports true when this load downloaded data or when an earlier configuration
					// is still available.
					delegate.onConfigurationFetched(remoteLoad || mConfiguration != null);
				}
				if (mDelegate != null) {
					mDelegate.onConfigurationLoaded();
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		}
	}

	private void updateLogLevel() {
		// Reads logLevel from the "global" dictionary and honors only Integer values. For example,
		// {"logLevel":2} sets level 2, while a missing or non-integer value sets None.
		Map<String,Object> config = getDictionary(CONFIG_GLOBAL);
		Object logLevelObj;
		int logLevel = -1;
		if (config != null) {
			logLevelObj = config.get(CONFIG_LOG_LEVLE);
			if (logLevelObj != null && (logLevelObj instanceof Integer)) {
				logLevel = (Integer)logLevelObj;
			}
		}
		if (logLevel != -1) {
			ServiceManager.instance().setLogLevel(logLevel);
		}
		else {
			ServiceManager.instance().setLogLevel(PublishingSDKAppLogger.None);
		}
	}
}
