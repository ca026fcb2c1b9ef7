/*
 * Merges a bundled JSON configuration with downloaded JSON overrides into one shared JSONObject,
 * which most getters read under a lock. Startup reads the asset config and then layers any cached
 * remote files on top of it. loadExteranlConfigFiles asks S3Service to fetch the global and
 * specific files, plus US variants when CopaHelper reports US, into temporary paths. Each result
 * comes back through fileLoaded or fileDoesNotExists, which set per-file flags. When updateConfig
 * sees every required flag, it rebuilds the object from the local and temporary files, messages
 * the activity handler, and starts a timer that renames the temporary files over the cached ones.
 */
package com.privotec.mobile.acs.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * configuration is loaded in the following manner:
 * first local config.json is read
 * 
 * 		then the global config file and the file specified by key specificConfigPath in config.json are downloaded
 * 
 * 		config files are downloaded to tmp place until all files are downloaded
 * 
 * 		then activity is informed by message and files are moved from tmp to real names
 *
 */
@Singleton
public class ConfigurationService {
	
	@Inject
	private ApplicationService applicationService;

	@Inject
	private UtilsService utilsService;	
	
	@Inject
	private LanguageService languageService;

	/**
	 * Merged configuration. Files loaded later overwrite keys from earlier ones, and remote values
	 * are stored as strings. updateConfig replaces it wholesale under syncObject.
	 */
	protected JSONObject jObj;
	
	// config.json file path in bundle
	protected String localConfigFilePath = "config.json";
	
	// where to download remote global config
	protected String globalExternalConfigFilePath = "/globalExternalConfig.json";
	
	// where to download remote specific config
	protected String specificExternalConfigFilePath = "/specificExternalConfig.json";

	// where to download remote global config US
	protected String globalExternalConfigFilePathUS = "/globalExternalConfigUS.json";
	
	// where to download remote specific config US
	protected String specificExternalConfigFilePathUS = "/specificExternalConfigUS.json";
	
	// tmp place for global external config
	protected String tmpGlobalExternalConfigFilePath = "/tmpGlobalExternalConfig.json";
	
	// tmp place for specific external config
	protected String tmpSpecificExternalConfigFilePath = "/tmpSpecificExternalConfig.json";	

	// tmp place for global external config US
	protected String tmpGlobalExternalConfigFilePathUS = "/tmpGlobalExternalConfigUS.json";
	
	// tmp place for specific external config US
	protected String tmpSpecificExternalConfigFilePathUS = "/tmpSpecificExternalConfigUS.json";		
	
	// where to download promotion info
	protected String promotionFilePath = "/promotion.json";		

	/**
	 * Per-file completion flags. A flag is set whether the download succeeded or the file was
	 * missing. loadExteranlConfigFiles resets them and updateConfig checks them.
	 */
	boolean gotGlobalExternalConfig = false;
	boolean gotSpecificExternalConfig = false;

	boolean gotGlobalExternalConfigUS = false;
	boolean gotSpecificExternalConfigUS = false;
	
	/**
	 * Set once updateConfig has seen every required flag. Cleared only when a new download round
	 * starts.
	 */
	boolean gotAllConfigs = false;

	// config save place
	protected String cacheDir = null;
	
	/**
	 * While false, fileLoaded and fileDoesNotExists ignore all callbacks. It is cleared after the
	 * promotion file is handled, or when there is no promotion path to wait for.
	 */
	boolean observe = true;

	
	/**
	 * Read from CopaHelper in internalInit and loadExteranlConfigFiles. When true, the US variants
	 * are also downloaded, required for completion, merged and renamed.
	 */
	private boolean US = true;
	
	/**
	 * Delay in ms before timerRunnable runs, shortened by the time spent online before a
	 * disconnect. Example: the timer starts, the connection drops 4000 ms later, the value becomes
	 * 6000, and on reconnect the runnable is posted with 6000.
	 */
	protected int remainingTotalTime = 10000;			// 10 seconds
	/**
	 * Zero means no rename timer is pending. The connectivity receiver acts only when this is
	 * non-zero.
	 */
	protected long startTime = 0;
	private final Object syncObject = new Object();
	private boolean lastIsConnected = false;
	
	Handler timerHandler = new Handler();
	/**
	 * Promotes freshly downloaded files: it deletes each cached file and renames its temporary
	 * file to that name, so the next startup's addRemoteConfigFiles reads the new data. If a
	 * temporary file is absent, the rename does nothing and the cached name stays deleted.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			File file1 = new File(cacheDir + globalExternalConfigFilePath);
			File file2 = new File(cacheDir + specificExternalConfigFilePath);
			// Removing the old files first leaves the target names free for renameTo.
			file1.delete();
			file2.delete();

			File tmpfile1 = new File(cacheDir + tmpGlobalExternalConfigFilePath);
			File tmpfile2 = new File(cacheDir + tmpSpecificExternalConfigFilePath);

			tmpfile1.renameTo(file1);
			tmpfile2.renameTo(file2);
		
			if (US){
				File file3 = new File(cacheDir + globalExternalConfigFilePathUS);
				File file4 = new File(cacheDir + specificExternalConfigFilePathUS);
				file3.delete();
				file4.delete();

				File tmpfile3 = new File(cacheDir + tmpGlobalExternalConfigFilePathUS);
				File tmpfile4 = new File(cacheDir + tmpSpecificExternalConfigFilePathUS);

				tmpfile3.renameTo(file3);
				tmpfile4.renameTo(file4);
			}	
			// Resets to no pending timer, so the next download round gets the full 10 seconds.
			startTime = 0;
			remainingTotalTime = 10000;
		}
	};	
	
		
	private Handler activityHandler;
	
	public void setHandler(Handler h){
		activityHandler = h;
	}
	
	private BaseActivity mainActivity;
	
	public void setMainActivity(BaseActivity activity){
		mainActivity = activity;
	}
	
	/**
	 * A missing key gives null instead of a JSONException, so callers must check for null.
	 */
	public String get(String key){	
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString(key);
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}
	}
	
	/**
	 * Changes only the in-memory object. The next updateConfig rebuild discards the value, and a
	 * put failure is ignored.
	 */
	public void set(String key, String value) {
		synchronized (syncObject) {
			try {
				jObj.put(key, value);
			} catch (JSONException e) {

			}			
		}
	}
	
	/**
	 * Builds a store page link from the "store" key and the bundle ID from RepositoryService. A
	 * missing store, missing bundle ID, or a store other than "google" or "amazon" yields null.
	 */
	public String getApplicationLink() {
		synchronized (syncObject) {	
			String finalAppLink = null;
			String store = get("store");
			
			RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
			String appLink = repositoryService.getBundleID();
			
			if (store != null && appLink != null) {
				if (store.equals("google")) {
					finalAppLink = "https://play.google.com/store/apps/details?id="+appLink;
				} else if (store.equals("amazon")) {
					finalAppLink = "http://www.amazon.com/gp/mas/dl/android?p="+appLink;
				}
			}

			return finalAppLink;
		}		
	}
	
	public String getRootArtifactFQN() {
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("rootArtifactFQN");
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}		
	}
	
	/**
	 * Falls back to a fixed default when the key is missing. The result prefixes every remote
	 * config resource name and is used again when matching download callbacks.
	 */
	public String getS3ConfigPath() {
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("s3ConfigPath");
			} catch (JSONException e) {
				value = "com.privotec.config";
			}			
			return value;
		}		
	}
	
	/**
	 * When the bucket name contains the content prefix, "android.<store>." is inserted right after
	 * the prefix. Example: with store s, prefix + "abc" becomes prefix + "android.s.abc". The
	 * split is at the prefix length, so the value is assumed to start with the prefix.
	 */
	public String getS3BucketName() {	
		synchronized (syncObject) {
			String value = null;
			try {
				value = jObj.getString("s3BucketName");
			} catch (JSONException e) {
	
			}		
			
			// special adjustment
			String prefixStr = "com.privotec.books.content.";
			if (value != null && value.contains(prefixStr)) {
				String storeName = get("store");
				// A missing store is logged and treated as "google", so a bucket name is still
				// produced. mainActivity must be set by then.
				if (storeName == null) {
					mainActivity.log("ERROR - Configuration services: cannot find store");
					storeName = "google";
				}
				
				int breakIndex = prefixStr.length();
				String prefix = value.substring(0, breakIndex);
				String suffix = value.substring(breakIndex);
				value = prefix + "android." + storeName + "." + suffix;
			}
			
			return value;
		}		
	}
	
	public String getS3Endpoint() {	
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("s3Endpoint");
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}		
	}

	public String getCdnEndpoint() {	
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("cdnEndpoint");
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}		
	}
	
	
	public String getAwsAccessKey() {	
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("awsAccessKey");
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}		
	}
	
	/**
	 * pos must lie within s; otherwise StringBuffer.setCharAt throws IndexOutOfBoundsException.
	 */
	public static String replaceCharAt(String s, int pos, char c) {
		StringBuffer buf = new StringBuffer( s );
		buf.setCharAt( pos, c );
		return buf.toString( );
	}
	
	/**
	 * When "encrypted" equals "1", the stored value has the letter case at indices 1, 3, 5 and 8
	 * flipped, and this method flips it back. Example: "abcdefghij" becomes "aBcDeFghIj".
	 * Characters without case are unchanged. A non-empty value shorter than nine characters makes
	 * charAt throw, and an empty value is returned as is. Otherwise the stored value is returned
	 * unchanged, or null if it is missing.
	 */
	public String getAwsSecretKey() {	
		synchronized (syncObject) {
			String value;

			boolean encrypted = false;
			try {
				String str = jObj.getString("encrypted");
				if (str.equals("1"))
					encrypted = true;
			} catch (JSONException e) {

			}		

			value = null;
			if (encrypted) {
				String orig = null;
				try {
					orig = jObj.getString("awsSecretKey");
				} catch (JSONException e) {
		
				}

				value = orig;

				if (orig != null && !orig.isEmpty()) {
				
					// 1	
					boolean upper = Character.isUpperCase(orig.charAt(1));
					
					if (upper) {
						value = replaceCharAt(orig, 1, Character.toLowerCase(orig.charAt(1)));
					}
					else {
						value = replaceCharAt(orig, 1, Character.toUpperCase(orig.charAt(1)));
					}
					
					// Each step reads the previous step's result, so all four flips accumulate in
					// value.
					orig = value;
		
					// 3	
					upper = Character.isUpperCase(orig.charAt(3));
					
					if (upper) {
						value = replaceCharAt(orig, 3, Character.toLowerCase(orig.charAt(3)));
					}
					else {
						value = replaceCharAt(orig, 3, Character.toUpperCase(orig.charAt(3)));
					}
					
					orig = value;
		
					// 5	
					upper = Character.isUpperCase(orig.charAt(5));
					
					if (upper) {
						value = replaceCharAt(orig, 5, Character.toLowerCase(orig.charAt(5)));
					}
					else {
						value = replaceCharAt(orig, 5, Character.toUpperCase(orig.charAt(5)));
					}
					
					orig = value;
		
					// 8	
					upper = Character.isUpperCase(orig.charAt(8));
					
					if (upper) {
						value = replaceCharAt(orig, 8, Character.toLowerCase(orig.charAt(8)));
					}
					else {
						value = replaceCharAt(orig, 8, Character.toUpperCase(orig.charAt(8)));
					}				

				}
			}
			else {
				try {
					value = jObj.getString("awsSecretKey");
				} catch (JSONException e) {

				}		
			}
			
			return value;
		}		
	}
	
	/**
	 * Only the exact string "yes" gives true. A missing key prints a notice and gives false.
	 */
	public boolean isInAppPurchaseDebug() {	
		boolean res = false;
		
		try {
			String str = jObj.getString("inAppPurchaseDebug");
			if (str.equals("yes"))
				res = true;
		} catch (JSONException e) {
			System.out.println("ConfigurationServoce.isInAppPurchaseDebug: missing inAppPurchaseDebug value, return false");
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Same rule as isInAppPurchaseDebug: only "yes" gives true, and a missing key gives false.
	 */
	public boolean isLazyLoading() {	
		boolean res = false;
		
		try {
			String str = jObj.getString("lazyLoading");
			if (str.equals("yes"))
				res = true;
		} catch (JSONException e) {
			System.out.println("ConfigurationServoce.isInAppPurchaseDebug: missing lazyLoading value, return false");
			res = false;
		}
		
		return res;
	}
	
	public boolean isOffline() {	
		return false;
	}
	
	public String getOrientation() {	
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("orientation");
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}		
	}

	/**
	 * The constant is compared first, so a missing orientation simply gives false.
	 */
	public boolean isLandscapeOrientation() {
		return ("landscape".equals(getOrientation()));
	}
	
	
	public String getPromotionConfigPath() {
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("promotionConfigPath");
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}		
	}		
	
	/**
	 * Base name of the specific remote config. ".json" or "US.json" is appended when it is
	 * requested and when callbacks are matched.
	 */
	public String getSpecificConfigPath() {
		synchronized (syncObject) {
			String value;
			try {
				value = jObj.getString("specificConfigPath");
			} catch (JSONException e) {
				value = null;
			}			
			return value;
		}		
	}	

	/**
	 * Called by Guice after field injection, so the injected services are available here. Cached
	 * remote files, including the promotion file, are loaded after the local file so their keys
	 * override it. The current connection state is then recorded for the receiver. If neither
	 * network is connected or disconnected, lastIsConnected stays false.
	 */
	@Inject
	public void internalInit() {
		
		CopaHelper cp = new CopaHelper();
		US = cp.isUS();
		
		cacheDir = applicationService.getCacheDirPath();
		// read config.json
		addLocalConfigFile();
	
		addRemoteConfigFiles(true);
		
		// Without this permission the receiver is never registered, so the rename timer is not
		// paused or resumed on connectivity changes.
		boolean hasNetworkPermission = utilsService.hasPermission("android.permission.ACCESS_NETWORK_STATE");

		if (hasNetworkPermission) {
			ConnectivityManager conMgr = (ConnectivityManager)
					applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info0 = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo info1 = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if( (info0 != null && info0.getState() == NetworkInfo.State.CONNECTED) 
					|| (info1 != null && info1.getState() == NetworkInfo.State.CONNECTED)) {

				lastIsConnected = true;
			}
			else if( (info0 != null && info0.getState() == NetworkInfo.State.DISCONNECTED)
					|| (info1 != null && info1.getState() == NetworkInfo.State.DISCONNECTED)){

				lastIsConnected = false;
			}	  		
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			applicationService.getContext().registerReceiver(mConnReceiver, filter);   		
		}
		else {
			Log.e("Network permission error", "No ACCESS_NETWORK_STATE permission");
		}
	}		
		
	// pauses the tmp-to-real rename timer while offline and resumes it when connectivity returns
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		// Losing connectivity while the timer is pending subtracts the elapsed time and cancels
		// the timer. Regaining it restarts the timer with what remains. If the remainder reaches
		// zero or below, Handler treats it as zero and runs the rename at once. isConnected is
		// always true, so the stored state is simply the opposite of noConnectivity.
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isConnected = true;
			
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	
			if(noConnectivity) {
				if (lastIsConnected && startTime != 0) {
					long timeElapsed = System.currentTimeMillis() - startTime;
					remainingTotalTime = (int)(remainingTotalTime - timeElapsed);
					timerHandler.removeCallbacks(timerRunnable);
				}
			}
			else {
				if (!lastIsConnected && startTime != 0) {  			
					startTime = System.currentTimeMillis();
					timerHandler.postDelayed(timerRunnable, remainingTotalTime);				
				}
			}
	
			lastIsConnected = noConnectivity ? false : isConnected;
		}
	};
	
	/**
	 * For a preferred language other than "en", it first tries language/<lang>/config.json and
	 * returns early if that file parses. Otherwise it reads the default asset, falling back to a
	 * class loader resource. Any exception is printed and leaves jObj as it was: null on the first
	 * call, or the empty object updateConfig creates.
	 */
	public void addLocalConfigFile() {
		try {
			// First trying to load localized content if available
			String language = languageService.getPreferredLanguage(false);
	
			if (language != null && !language.equals("en")) {
				InputStream inputStream = null;
				String filename = "language/"+language+ "/" +localConfigFilePath;
				try {
					AssetManager assetManager = applicationService.getContext().getAssets();
					inputStream = assetManager.open(filename);
	
					if (inputStream != null) {
						String jsonContent = IOUtils.toString(inputStream);
						jObj = new JSONObject(jsonContent);
						inputStream.close();
						return;
					}
				} catch (IOException e) {
					// file not found
				}
			}
			AssetManager assetManager = applicationService.getContext().getAssets();
			InputStream inputStream = assetManager.open(localConfigFilePath);
	
			if (inputStream == null) {
				URL url = this.getClass().getClassLoader().getResource(localConfigFilePath);
	
				if (url != null) {
					inputStream = url.openStream();
				}
			}
	
			if (inputStream != null) {
				String jsonContent = IOUtils.toString(inputStream);
				jObj = new JSONObject(jsonContent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		if (jObj == null) {
			mainActivity.log("********* Bad local config! *********");
		}
	}
	
	/**
	 * Loads in the order global, specific, US global, US specific, then promotion, so each later
	 * file overrides keys from the earlier ones.
	 */
	public void addRemoteConfigFiles(boolean addPromotion) {
		loadAndAddToMap(cacheDir + globalExternalConfigFilePath);
		loadAndAddToMap(cacheDir + specificExternalConfigFilePath);
		
		if (US) {
			loadAndAddToMap(cacheDir + globalExternalConfigFilePathUS);
			loadAndAddToMap(cacheDir + specificExternalConfigFilePathUS);
		}
		
		if (addPromotion) {
			loadAndAddToMap(cacheDir + promotionFilePath);
		}
	}
	
	// read downloaded config files from their tmp place
	public void addTmpRemoteConfigFiles(boolean addPromotion) {
		// updateConfig uses this before the timer renames anything, so new values take effect at
		// once. It passes false because the promotion download starts only afterwards.
		loadAndAddToMap(cacheDir + tmpGlobalExternalConfigFilePath);
		loadAndAddToMap(cacheDir + tmpSpecificExternalConfigFilePath);
		
		if (US) {
			loadAndAddToMap(cacheDir + tmpGlobalExternalConfigFilePathUS);
			loadAndAddToMap(cacheDir + tmpSpecificExternalConfigFilePathUS);
		}
		
		if (addPromotion) {
			loadAndAddToMap(cacheDir + promotionFilePath);
		}
	}
	
	/**
	 * A missing file is skipped without notice. Each top-level key is copied as a string,
	 * overwriting the merged value. On a parse or read error the problem is logged, and any keys
	 * already copied stay.
	 */
	public void loadAndAddToMap(String file) {
		File newFile = new File(file);
	
		if (newFile.exists()) {
			try {
				String jsonContent = FileUtils.readFileToString(newFile);
				JSONObject jTmpObj = new JSONObject(jsonContent);
	
				Iterator<?> keys = jTmpObj.keys();
				while( keys.hasNext() ) {
					String key = (String)keys.next();
					jObj.put(key, jTmpObj.getString(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mainActivity != null)
					mainActivity.log("********* Bad remote config! *********");
			}
		}
	}	
	
	/**
	 * Matches the S3 resource name against the names built in loadExteranlConfigFiles. Example:
	 * with config path "cfg" and specific name "abc", "cfg/abc.json" sets the specific flag and
	 * "cfg/abcUS.json" sets the US specific flag. A loaded promotion file is merged directly, with
	 * no rebuild, and ends observation.
	 */
	public void fileLoaded(String file) {
		if (observe) {
			String s3ConfigPath = getS3ConfigPath();
			if (file.equals(s3ConfigPath + globalExternalConfigFilePath)) {
				gotGlobalExternalConfig = true;
				updateConfig();	
			} else {
				String s3SpecificPath = getSpecificConfigPath();
				if (s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + ".json")) {
					gotSpecificExternalConfig = true;
					updateConfig();	
				} else if (file.equals(s3ConfigPath + globalExternalConfigFilePathUS)) {
					gotGlobalExternalConfigUS = true;
					updateConfig();	
				} else if (s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + "US.json")) {
					gotSpecificExternalConfigUS = true;
					updateConfig();	
				} else {
					String s3PromotionPath = getPromotionConfigPath();
					if (s3PromotionPath != null && file.equals(s3PromotionPath + promotionFilePath)) {
						observe = false;
						// add promotion file to map
						loadAndAddToMap(cacheDir + promotionFilePath);
					}
				}
			}
		}
	}
	
	/**
	 * A missing remote file still counts as received, but its cached copy is deleted so stale
	 * overrides are not loaded on the next startup. For the promotion file, observation ends.
	 */
	public void fileDoesNotExists(String file) {
		if (observe) {
			String s3ConfigPath = getS3ConfigPath();
			RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
			if (file.equals(s3ConfigPath + globalExternalConfigFilePath)) {
				gotGlobalExternalConfig = true;
				repositoryService.deleteFile(cacheDir + globalExternalConfigFilePath);
				updateConfig();	
			} else {
				String s3SpecificPath = getSpecificConfigPath();
				if (s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + ".json")) {
					gotSpecificExternalConfig = true;
					repositoryService.deleteFile(cacheDir + specificExternalConfigFilePath);
					updateConfig();	
				} else if (file.equals(s3ConfigPath + globalExternalConfigFilePathUS)) {
					gotGlobalExternalConfigUS = true;
					repositoryService.deleteFile(cacheDir + globalExternalConfigFilePathUS);
					updateConfig();	
				} else if (s3SpecificPath != null && file.equals(s3ConfigPath + "/" + s3SpecificPath + "US.json")) {
					gotSpecificExternalConfigUS = true;
					repositoryService.deleteFile(cacheDir + specificExternalConfigFilePathUS);
					updateConfig();	
				} else {
					String s3PromotionPath = getPromotionConfigPath();
					if (s3PromotionPath != null && file.equals(s3PromotionPath + promotionFilePath)) {
						// remove the cached promotion file
						repositoryService.deleteFile(cacheDir + promotionFilePath);
						observe = false;
					}
				}			
			}
		}
	}
	
	/**
	 * True only after a full download round has completed. It is reset when a new round starts.
	 */
	public boolean gotAllConfigurationFiles() {
		return gotAllConfigs;
	}
	
	/**
	 * Runs after every flag change. Non-US mode needs two flags and US mode needs four. Once
	 * complete, jObj is rebuilt from scratch, so keys that existed only in older cached files or
	 * were set through set() are dropped. The ads message is sent before the timer starts, and the
	 * config-updated message after it. The promotion download begins last.
	 */
	public void updateConfig() {
		boolean got = false;
		
		if (!US) {
			if (gotGlobalExternalConfig && gotSpecificExternalConfig) {
				got = true;
			}	
		} else {
			if (gotGlobalExternalConfig && 
				gotSpecificExternalConfig &&
				gotGlobalExternalConfigUS &&
				gotSpecificExternalConfigUS)
			got = true;
		}
		
		if (got) {
			gotAllConfigs = true;
			
			get("adKey");
			
			// The rebuild happens under the lock, so getters never see the empty object before the
			// files are merged.
			synchronized (syncObject) {
				jObj = new JSONObject();
				addLocalConfigFile();
				
				addTmpRemoteConfigFiles(false);
			}
			
			Message message = new Message();
			message.what = ActivityHandlerMessages.HANDLER_ADS_HANDLE;
			activityHandler.sendMessage(message);		
			
			// call timer
			startTime = System.currentTimeMillis();
			// Gives the connectivity receiver a start point for measuring elapsed time if the
			// connection drops.
			timerHandler.postDelayed(timerRunnable, remainingTotalTime);
			
			Message messageConfigUpdate = new Message();
			messageConfigUpdate.what = ActivityHandlerMessages.HANDLER_EXTERNAL_CONFIG_WAS_UPDATED;
			activityHandler.sendMessage(messageConfigUpdate);	
			
			// download promotion config file
			S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
			
			if (getPromotionConfigPath() != null) {
				s3Service.loadRemoteResource(getPromotionConfigPath() + promotionFilePath, cacheDir + promotionFilePath);	
			} else {
				// passing a non-existing path and stopping observation, since there is no promotion config to wait for
				s3Service.loadRemoteResource("fakepassthatdoesnotexsist" + promotionFilePath, cacheDir + promotionFilePath);	 
				observe = false;
			}
			
			s3Service.remoteConfigurationUpdateDone();
		}
	}
	
	/**
	 * Starts a download round: it clears all flags and re-enables observation, then requests every
	 * file into its temporary path. If "specificConfigPath" is absent, getString throws and both
	 * specific flags are preset, so completion waits only for the global files. cacheDir must
	 * already be set by internalInit.
	 */
	public void loadExteranlConfigFiles() {
		CopaHelper cp = new CopaHelper();
		US = cp.isUS();
		
		gotGlobalExternalConfig = false;
		gotSpecificExternalConfig = false;
		gotGlobalExternalConfigUS = false;
		gotSpecificExternalConfigUS = false;
		gotAllConfigs = false;
		observe = true;
		
		String s3ConfigPath = getS3ConfigPath();
		// These resource names must match the comparisons in fileLoaded and fileDoesNotExists, or
		// the flags never get set.
		String resourceExternal = s3ConfigPath + "/globalExternalConfig.json";
		String targetPathExternal = cacheDir + tmpGlobalExternalConfigFilePath;
		
		S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
		s3Service.loadRemoteResource(resourceExternal, targetPathExternal);	
		
		String specificConfigPath = null;
		try {
			specificConfigPath = jObj.getString("specificConfigPath");
			if (specificConfigPath != null) {
				String resourceSpecific = s3ConfigPath + "/" + specificConfigPath + ".json";
				String targetPathSpecific = cacheDir + tmpSpecificExternalConfigFilePath;
				s3Service.loadRemoteResource(resourceSpecific, targetPathSpecific);	
			}
		} catch (JSONException e) {
			gotSpecificExternalConfig = true;
			gotSpecificExternalConfigUS = true;
		}

		if (US) {
			resourceExternal = s3ConfigPath + "/globalExternalConfigUS.json";
			targetPathExternal = cacheDir + tmpGlobalExternalConfigFilePathUS;
			
			s3Service.loadRemoteResource(resourceExternal, targetPathExternal);	
			
			if (specificConfigPath != null) {
				String resourceSpecific = s3ConfigPath + "/" + specificConfigPath + "US.json";
				String targetPathSpecific = cacheDir + tmpSpecificExternalConfigFilePathUS;
				s3Service.loadRemoteResource(resourceSpecific, targetPathSpecific);
			}
		}
	}	
	
	/**
	 * Each value of the nested "adsConfig" object is turned into a string with toString. If the
	 * section is missing or not an object, the problem is logged through mainActivity and an empty
	 * map is returned.
	 */
	public Map<String, String> getAdsConfig() {
		Map<String, String> configMap = new HashMap<String, String>();
		try {
			JSONObject object = jObj.getJSONObject("adsConfig");
			Iterator<?> keys = object.keys();
			while( keys.hasNext() ) {
			    String key = (String)keys.next();
			    configMap.put(key, object.get(key).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mainActivity.log("********* There was a problem with the ads section in config.json! *********");
		}
		return configMap;
	}	
}
