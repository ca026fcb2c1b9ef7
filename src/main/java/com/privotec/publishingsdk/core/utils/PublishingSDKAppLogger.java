/*
 * Buffers SDK log lines in a cache file and uploads them in one JSON payload when the app pauses.
 * log() filters each message by level and by the stop and size flags, then queues the append on
 * one Timer thread. Appends and the read-and-delete in onPaused both lock on the log-file path
 * string. onPaused turns each semicolon-separated line into a JSON object and posts the batch with
 * a per-instance GUID, store and app id. A 302 response stops logging for this instance, 200
 * clears the size flag, and any other response writes the unsent lines back ahead of lines logged
 * meanwhile.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishingSDKAppLogger  extends AppLifeCycleDelegate {

	// public constants
	public static final String PSDK_LOGGER_VERSION_KEY = "2";
	/**
	 * Levels run from least to most verbose; a message is kept when its type is at most mLogLevel.
	 */
	public static final int Error = 1;
	public static final int Warning = 2;
	public static final int Info = 3;
	public static final int None = 0;
	  public static final String APPSHELF = "Appshelf";
	    public static final String APPS_FLYER = "AppsFlyer";
	    public static final String HTTP_CONNECTOR = "HttpConnector";
	    public static final String RUNTIME_CONFIG = "RunTimeConfig";  

	/**
	 * Indexed by the level constants, so the order must stay None, Error, Warning, Info.
	 */
	String[] mLogLevelStr = { "None", "Error", "Warning", "Info"};
	private static final String LOG_DELIMITER =";"; 
	/**
	 * Checked before each append, so the file can grow past this by one line.
	 */
	private static final long MAX_LOG_FILE_SIZE = 1000000;  //~1MB
	private static final String TAG = PublishingSDKAppLogger.class.getSimpleName();
	private boolean mStopLogger = false;
	private boolean mFileAtMaxSize = false;
	private Timer mTimer;
	private String mLogFile;
	private PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
	/**
	 * With the default None, Error, Warning and Info messages are all dropped because their types
	 * exceed 0.
	 */
	public int mLogLevel = None;
	/**
	 * Generated once per instance and sent with every upload from it.
	 */
	private String mGuid = UUID.randomUUID().toString();
	private PublishingSDKAppInfo mAppInfo;
	SimpleDateFormat mDateFormat;
      private String mStore = null;

	public void log(final String component, final String msg, final int type){
		if(mStopLogger || mFileAtMaxSize || type > mLogLevel)
			return;
		
		// Delay 0 on the Timer's single thread runs appends in the order log() was called, away
		// from the caller's thread.
		mTimer.schedule( new TimerTask(){
			@Override
			public void run() {
				synchronized (mLogFile) {
					// Re-checked here because an earlier queued task may have set the flag after
					// log() passed its own check.
					if(!mFileAtMaxSize) {
						mFileAtMaxSize = mFileUtils.getFileSize(mLogFile) > MAX_LOG_FILE_SIZE;
						// Lines are written as message;time;level;component, and onPaused keeps
						// only lines that split into exactly four fields.
						if(!mFileAtMaxSize)
							mFileUtils.appendLine(mLogFile,String.format("%s%s%s%s%s%s%s",msg,LOG_DELIMITER,mDateFormat.format(new Date()),LOG_DELIMITER,mLogLevelStr[type],LOG_DELIMITER,component));
						
					}	
				}
			}

		}, 0);
	}
	public PublishingSDKAppLogger(String store, PublishingSDKAppInfo aAppInfo){
		mAppInfo = aAppInfo;
		mTimer = new Timer();
		mLogFile = mAppInfo.getCacheDir() + "/ttpsdk/PSDK.log";

		   // The pattern writes a literal Z, which matches because the zone is set to UTC just
		   // below.
		   mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		   mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          mStore = store;
	}

	@Override
	public void onPaused(){

		if (mStopLogger) {
			Log.v(TAG, "logger was stopped");
			return;
		}

		if(!mFileUtils.isFileExist(mLogFile)) {
			Log.d(TAG, "log file not exist");
			return;
		}
		
		String tmp;
		// Reading and removing under the lock makes appends queued after this point start a fresh
		// file.
		synchronized (mLogFile) {
			tmp = mFileUtils.getStringFromFile(mLogFile);
			if(tmp == null)
				return;
		
			mFileUtils.removeFile(mLogFile);
		}
		
		String logFileData[] = tmp.split("\n");
		
		if(logFileData.length == 0){
			Log.d(TAG, "log file exist but empty");
			return;
		}
		
		String logData;
		try {
			String[] data;
			JSONArray jsonLines = new JSONArray();
			
			for( String s : logFileData ){
				data = s.split(LOG_DELIMITER);
				// Lines with any other field count are left out of the payload.
				if( data.length == 4 ){
					JSONObject jobj = new JSONObject();
					jobj.put("message", data[0]);
					jobj.put("time", data[1]);
					jobj.put("priority", data[2]);
					jobj.put("component", data[3]);
					jsonLines.put(jobj);
				}
			}
			
			JSONObject jobj = new JSONObject();
			jobj.put("log", jsonLines);
			jobj.put("guid", mGuid);
			jobj.put("logger_version", "2");
			jobj.put(ServiceManager.PSDK_VERSION_KEY, ServiceManager.PSDK_VERSION_VALUE);
		    jobj.put("store", mStore);
			jobj.put("bundleId", mAppInfo.getAppId());
			logData = jobj.toString();
			
		} catch (JSONException e) {
			Log.e(TAG, "onPaused send log JSONException: " +  e.getMessage());
			return;
		}
		
		HttpConnector httpConnector = new HttpConnector(null);
		int responseCode = httpConnector.postData("http://logs.example/log/", logData);
		
		if (responseCode == 302) {
			Log.d(TAG, "onPaused server return 302, logger will stop sending requests");
			// Nothing resets this flag, so log() and onPaused return early from now on.
			mStopLogger = true;
		}else if (responseCode == 200){
			// A successful upload lets log() resume after the size cap stopped it.
			mFileAtMaxSize = false;
		}else{
			// Old lines go first: if "a" was sent and "b" was logged since, the file ends up as
			// "a" then "b".
			synchronized (mLogFile) {
				if(!mFileUtils.isFileExist(mLogFile))
					mFileUtils.appendLine(mLogFile, tmp);
				else{
					String newLogFileData = mFileUtils.getStringFromFile(mLogFile);
					mFileUtils.removeFile(mLogFile);
					mFileUtils.appendLine(mLogFile, tmp);
					mFileUtils.appendLine(mLogFile, newLogFileData);
				}		
			}
		}

	}
	
}
