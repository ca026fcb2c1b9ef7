/*
 * Downloads and installs a versioned configuration bundle into the app cache whenever the app
 * restarts. onResume calls runConfig, which first promotes any bundle left by an aborted run, then
 * starts an abort timer and an AsyncTask. That task compares the local version.txt with the server
 * version, downloads the zip, unzips it into a temporary directory and swaps that directory in.
 * The timer's abort only changes mStatus, which the background thread checks before each step.
 * initialize must run before a resume can start anything.
 */
package com.privotec.publishingsdk.runtimeconfig;

import android.os.AsyncTask;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Connector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the life cycle delegate so that app resume events can start a run.
 */
public class RuntimeConfigImpl extends AppLifeCycleDelegate implements RuntimeConfig {

    private static final String TAG = RuntimeConfigImpl.class.getSimpleName() ;

    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Volatile because the UI thread, the AsyncTask thread and the Timer thread all read it, while
     * writes go through setStatus or abort under this object's lock.
     */
    private volatile RuntimeConfigStatus mStatus = RuntimeConfigStatus.NotInitialized;
    private String mAppId;
    private String mAppVer;
    private String mStore;
    private String mBundleDir;
    private String mTmpBundleDir;
    private Connector mConnector;
    private long mUpdateTimeout;
    private Timer mAbortTimer;
    private PublishingSDKErrors mLastError;
    private PublishingSDKFileUtils mFileUtils;
    /**
     * Holds the version that was installed or confirmed by the last run. It stays null until a run
     * reaches the up-to-date or install step.
     */
    private String mCurrentServerVersion;
    /**
     * Run start time in whole seconds, used by logEvent to report how long the run took.
     */
    private long mStartTime;

    /** ctor  */
    protected RuntimeConfigImpl(AppLifeCycleMgr appLifeCycleMgr) {
        // Registering here means onResume can arrive before initialize. In that case onResume only
        // records a not-initialized error.
        mAppLifeCycleMgr = appLifeCycleMgr;
        mAppLifeCycleMgr.register(this);
    }

    /** initialize the runtime config module */
    protected boolean initialize(Connector connector, String store, PublishingSDKAppInfo appInfo, long timeout) {
        // input validations
        if (mStatus != RuntimeConfigStatus.NotInitialized) {
            // Only the first call succeeds. Any later call returns false and keeps the first
            // settings.
            return false;
        }

        // Stored in seconds. startAbortTimer multiplies it by 1000, and a negative value disables
        // the timer.
        mUpdateTimeout = timeout;

        mAppId = appInfo.getAppId();
        mAppVer = appInfo.getAppVer();
        mStore = store;
        // Each app version gets its own folder, for example cache dir "/c" and version "1.2" give
        // "/c/ttpsdk/gld/1.2/". The temporary directory below mirrors this under gld_tmp.
        mBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld/" + appInfo.getAppVer() + "/";
        mTmpBundleDir = appInfo.getCacheDir() + "/ttpsdk/gld_tmp/" + appInfo.getAppVer() + "/";
        mConnector = connector;

        setStatus(RuntimeConfigStatus.Initialized);
        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
        mFileUtils = createPublishingSDKFileUtils();
        return true;
    }

    // check that runConfig can be run
    private PublishingSDKErrors isReadyToRun()
    {
        // Only the three in-progress states and NotInitialized block a new run. Any other status,
        // such as Initialized, Done, Error or Aborted, falls to the default and allows one.
        switch (mStatus) {
            case NotInitialized:
                return PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR;
            case Detecting:
                return PublishingSDKErrors.PSDK_RUNTIME_CONFIG_DETECTING_ERROR;
            case Downloading:
                return PublishingSDKErrors.PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR;
            case Installing:
                return PublishingSDKErrors.PSDK_RUNTIME_CONFIG_INSTALLING_ERROR;
            default:
                return PublishingSDKErrors.PSDK_NO_ERROR;
        }
    }

    // start to run the config process
    private PublishingSDKErrors runConfig()
    {
        // check if abort file exist
        String abortFileName = mTmpBundleDir + "abort.txt";
        // An abort file means an earlier run fully unzipped a bundle into the temporary directory
        // but stopped before promoting it. The bundle is swapped in here and its recorded version
        // written, before the readiness check.
        if (mFileUtils.isFileExist(abortFileName)) {
            String abortVersion = readAndDeleteAbortFile();
            mFileUtils.removeDir(mBundleDir);
            mFileUtils.rename(mTmpBundleDir, mBundleDir);
            saveVersionFile(abortVersion);
        }

        // Stamped before the readiness check, so a rejected call still resets the time base used
        // by logEvent.
        mStartTime = System.currentTimeMillis() / 1000L;

        // make sure runConfig can be run
        mLastError = isReadyToRun();
        if (mLastError != PublishingSDKErrors.PSDK_NO_ERROR) {
            return mLastError;
        }

        // start abort timer
        startAbortTimer(mUpdateTimeout);
        // Set before the task starts, so a second resume during this run is rejected by
        // isReadyToRun.
        setStatus(RuntimeConfigStatus.Detecting);

        // start to get the current version in background
        RuntimeConfigAsyncTask task = new RuntimeConfigAsyncTask (this) ;
        // The two null arguments become the varargs that RuntimeConfigAsyncTask ignores.
        task.execute(null, null);
        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;

        return mLastError;
    }

    // try to get the current version (in the download thread)
    protected void doInBackground() {

        // Declared outside the try so the catch block can report it. It is null in the catch if
        // the failure happened before the local version was read.
        String localVersion = null;
        try {
            String serverVersion;
            String bundleLocation = null;

            // Ensures the bundle directory exists before the version file is read and before any
            // downloads are written into it.
            mFileUtils.makeDir(mBundleDir);

            // check local version
            localVersion = getLocalVersion();
            // getLocalVersion returns an empty string when no version file exists, so a first
            // install does not stop here.
            if (localVersion == null) {
                logError("doInBackground: failed to read local version");
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR;
                setStatus(RuntimeConfigStatus.Error);
                logEvent("Failed", "0");
                return;
            }

            RuntimeConfigServer configServer = createRuntimeConfigServer();
            // When the server object supplies the bundle info, the JSON config download below is
            // skipped entirely.
            if (configServer.getLatestBundleInfo(mAppId, mAppVer, mStore)) {
                serverVersion = configServer.getServerVersion();
                bundleLocation = configServer.getBundleLocation();
            } else {
                // create the file name for the remote file
                String fixedConfigFileServerPath = String.format("/rtc/config/%s/%s/%s/gld.json", mStore, mAppId, mAppVer);

                // check server version
                if (!mConnector.startDownload(fixedConfigFileServerPath, mBundleDir)) {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_GLD_CONFIG_FILE_ERROR;
                    logWarning("doInBackground: " + mLastError.getDescription());
                    logEvent("Failed", localVersion);
                    return;
                }

                JSONObject json = parseGldConfigFile();
                if (json == null) {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_PARSE_GLD_CONFIG_FILE_ERROR;
                    logError("doInBackground: " + mLastError.getDescription());
                    logEvent("Failed", localVersion);
                    return;
                }

                serverVersion = getServerVersion(json);
                if (serverVersion == null) {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                    logError("doInBackground: get server version error: " + mLastError.getDescription());
                    logEvent("Failed", localVersion);
                    return;
                }

                // The bundleLocation argument is null on this path, and readBundleLocation
                // replaces it with the "gldBundleLocation" value or null. An empty value is
                // treated the same as a missing key.
                bundleLocation = readBundleLocation(json, bundleLocation);
                if ((bundleLocation == null) || bundleLocation.isEmpty()) {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR;
                    logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                    logEvent("Failed", localVersion);
                    return;
                }
            }

            /* up to date */
            if (localVersion.compareTo(serverVersion) == 0) {
                Log.d(TAG, "doInBackground: current gld version is up to date (version:" + localVersion + ")");
                mCurrentServerVersion = localVersion;
                setStatus(RuntimeConfigStatus.Done);
                mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
                logEvent("UpToDate", localVersion);
                return;
            }

            /* finalize the aborted version installation */
            String abortVersion = readAndDeleteAbortFile();
            if ((abortVersion != null) && (!abortVersion.isEmpty())) {
                if (serverVersion.compareTo(abortVersion) == 0) {

                    // prevent from finalize the same version installation again (locked the aborted installation process)
                    if (mStatus != RuntimeConfigStatus.Aborted) {
                        finalizeInstallation(serverVersion);
                        Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + serverVersion);
                    }
                    else {
                        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
                        logEvent("Abort", serverVersion);
                        Log.d(TAG, "doInBackground: finalize the aborted installation of version version:" + serverVersion + " was aborted");
                    }
                    
                    return;
                }
                // The abort file names a different version than the server's, so the parked
                // temporary content is removed before the fresh download.
                mFileUtils.removeFile(mTmpBundleDir);
            }


            /* download the new version */
            Log.d(TAG, "doInBackground: local version:" + localVersion + ", server version: " + serverVersion + ", need to update from server");
            // An abort that has already happened is never overwritten, so installBundle can still
            // see it and park the result.
            if (mStatus != RuntimeConfigStatus.Aborted) {
                setStatus(RuntimeConfigStatus.Downloading);
            }

            // The zip is downloaded next to the current bundle files. installBundle derives its
            // local name from the last path segment of bundleLocation.
            if (mConnector.startDownload(bundleLocation, mBundleDir)) {
                if (!installBundle(bundleLocation, serverVersion)) {
                    setStatus(RuntimeConfigStatus.Error);
                    mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR;
                    logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                    logEvent("Failed", localVersion);
                    return;
                }
            }
            else {
                setStatus(RuntimeConfigStatus.Error);
                mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR;
                logError("doInBackground: get bandle path error: " + mLastError.getDescription());
                logEvent("Failed", localVersion);
                return;
            }

            // Also reached after an aborted install. That install returns true from installBundle,
            // so the parked version is reported here too.
            mCurrentServerVersion = serverVersion;
        }
        catch (Exception e) {
            setStatus(RuntimeConfigStatus.Error);
            mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_UKNOWN_ERROR;
            logError("doInBackground: " + mLastError.getDescription() + ", exception: " + e.getMessage());
            logEvent("Failed", localVersion);
            e.printStackTrace();
        }
        finally {
            // Runs on every exit, including the early returns, so a timer never outlives its run.
            stopAbortTimer();
        }
    }

    // set the new status
    private void setStatus(RuntimeConfigStatus status)
    {
        // Takes the same lock as abort, so a status write cannot interleave with abort's
        // check-then-set.
        synchronized (this) {
            mStatus = status;
        }
    }

    // log event in analytics logger
    private void logEvent(String status, String version)
    {
        // Two analytics events are logged per outcome: the bundle version and the end state of the
        // run.
        JSONObject gldParams = new JSONObject() ;
        try {
            gldParams.put("version", version);
            ServiceManager.instance().getAnalytics().logEvent(3L, "Gld Version", gldParams, false);
        }
        catch (JSONException e) { e.printStackTrace(); }

        long now = System.currentTimeMillis() / 1000L;
        long totalTime = now - mStartTime;
        try
        {
            JSONObject params = new JSONObject();
            params.put("end state", status) ;
            // Durations are bucketed, for example a 7-second run logs "7" and a 12-second run logs
            // "10+".
            if(totalTime > 10) params.put("download seconds", "10+") ;
            else params.put("download seconds", Long.toString(totalTime)) ;
            if(mLastError != PublishingSDKErrors.PSDK_NO_ERROR ) params.put("error", mLastError.getDescription()) ;

            ServiceManager.instance().getAnalytics().logEvent(3L, "Run Time Config", params, false) ;
        }
        catch(JSONException e)
        {
            e.printStackTrace() ;
        }

        // Wakes any thread waiting on this object's monitor after each logged outcome.
        synchronized (this) {
            notify();
        }
    }

    // save version file
    private void saveVersionFile(String serverVersion)
    {
        String versionFileName = mBundleDir + "version.txt";
        mFileUtils.saveStringToFile(versionFileName, serverVersion);
    }

    // save abort file
    private void saveAbortFile(String serverVersion)
    {
        String versionFileName = mTmpBundleDir + "abort.txt";
        mFileUtils.saveStringToFile(versionFileName, serverVersion);
    }

    // read and delete abort file
    private String readAndDeleteAbortFile()
    {
        String abortFileName = mTmpBundleDir + "abort.txt";
        // Returns null when no abort file exists, and deleting it afterwards means each parked
        // version is acted on only once.
        String abortVersion = readFromFile(abortFileName);

        mFileUtils.removeFile(abortFileName);

        return abortVersion;
    }

    // read from file to string
    private String readFromFile(String fileName)
    {
        if (!mFileUtils.isFileExist(fileName)) {
            return null;
        }
        return mFileUtils.getStringFromFile(fileName);
    }

    // get the local version
    private String getLocalVersion()
    {
        String versionFileName = mBundleDir + "version.txt";
        if (!mFileUtils.isFileExist(versionFileName)) {
            // An empty string stands for "nothing installed", which differs from any real server
            // version and so forces a download.
            return "";
        }

        return mFileUtils.getStringFromFile(versionFileName);
    }

    // get the server version from the config file
    private String getServerVersion(JSONObject json)
    {
        String serverVersion = null;
        try
        {
            // A missing "gldVersion" key throws, which is caught so that null is returned and the
            // caller reports a missing-key error.
            serverVersion = json.getString("gldVersion");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return serverVersion;
    }

    // install the downloaded bundle
    private boolean installBundle(String bundleLocation, String serverVersion)
    {
        // Keeps an Aborted status intact so the check after unzipping can still detect it.
        if (mStatus != RuntimeConfigStatus.Aborted) {
            setStatus(RuntimeConfigStatus.Installing);
        }

        // For example "/rtc/bundles/b.zip" gives mBundleDir + "b.zip". Without a slash,
        // lastIndexOf returns -1 and the whole string is used.
        String zipFile = mBundleDir + bundleLocation.substring(bundleLocation.lastIndexOf('/') + 1);

        ZipDecompress zip = createZipDecompress(zipFile, mTmpBundleDir);
        if (zip.unzip()) {
            // make sure that abort timer expires on successful unzipping
            stopAbortTimer();

            if (mStatus != RuntimeConfigStatus.Aborted) {
                finalizeInstallation(serverVersion);
                Log.d(TAG, "installBundle: installation of version: " + serverVersion + " succeed");
            }
            else {
                // The finished unzip stays in the temporary directory and the abort file records
                // its version. runConfig or doInBackground promotes it on a later run, and the
                // status stays Aborted.
                saveAbortFile(serverVersion);
                mFileUtils.removeFile(zipFile);
                logEvent("Abort", serverVersion);
                Log.d(TAG, "installBundle: abort installation of version: " + serverVersion);
            }
            return true;
        }

        // A failed unzip discards the partial temporary content. The caller then marks the run as
        // an error.
        mFileUtils.removeDir(mTmpBundleDir);
        return false;
    }

    // start the abort timer
    private void startAbortTimer(long timeout)
    {
        if (timeout >= 0) {
            mAbortTimer = new Timer();
            // Runs on the Timer's own thread, for example a timeout of 30 seconds schedules abort
            // after 30000 ms, and a timeout of 0 fires at once.
            mAbortTimer.schedule(new AbortTask(this), 1000 * timeout);
        }
        else {
            mAbortTimer = null;
        }
    }

    // stop the abort timer
    private void stopAbortTimer()
    {
        if (mAbortTimer != null) {
            mAbortTimer.cancel();
            mAbortTimer = null;
        }
    }

    //  parse gld config file, the file is deleted after reading
    private JSONObject parseGldConfigFile()
    {
        JSONObject json = null;
        String gldConfigFile = mBundleDir + "gld.json";
        String jsonStr = mFileUtils.getStringFromFile(gldConfigFile);
        // The config file is deleted right after reading, so it never stays among the installed
        // bundle files.
        mFileUtils.removeFile(gldConfigFile);
        if ((jsonStr != null) && (!jsonStr.isEmpty())) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    // read the bundle location from the gld config file
    private String readBundleLocation(JSONObject json, String bundleLocation)
    {
        try
        {
            bundleLocation = json.getString("gldBundleLocation");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            bundleLocation = null;
        }

        return bundleLocation;
    }

    // finalize the installation process
    private void finalizeInstallation(String serverVersion)
    {
        // The old bundle is removed and the temporary directory is renamed in its place before
        // version.txt is written, so the version file always describes the new content.
        mFileUtils.removeDir(mBundleDir);
        mFileUtils.rename(mTmpBundleDir, mBundleDir);

        saveVersionFile(serverVersion);

        setStatus(RuntimeConfigStatus.Done);
        mLastError = PublishingSDKErrors.PSDK_NO_ERROR;

        logEvent("Success", serverVersion);
    }

    // abort the runConfig process (with locked)
    protected void abort()
    {
        synchronized (this) {
            // Finished runs keep their final status. Otherwise the status becomes Aborted, which
            // the background thread checks at its next step.
            if ((mStatus == RuntimeConfigStatus.Done) || (mStatus == RuntimeConfigStatus.Error)) {
                return;
            }
            setStatus(RuntimeConfigStatus.Aborted);

            notify();
        }
    }

    private void logError(String logMsg) {
        Log.e(TAG, logMsg);
        // Each message goes to the Android log at error level and to the SDK logger under the
        // runtime config category.
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.RUNTIME_CONFIG, logMsg, PublishingSDKAppLogger.Error);
    }
    
    private void logWarning(String logMsg) {
        // Also written to the Android log at error level, while the SDK logger receives it as a
        // warning.
        Log.e(TAG, logMsg);
        ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.RUNTIME_CONFIG, logMsg, PublishingSDKAppLogger.Warning);
    }

    /** The running task */
    private class RuntimeConfigAsyncTask extends AsyncTask<Void, Void, Void> {
        RuntimeConfigImpl mRuntimeConfig ;
        RuntimeConfigAsyncTask (RuntimeConfigImpl runtimeConfig)
        {
            mRuntimeConfig = runtimeConfig ;
        }
        protected Void doInBackground(Void... params) {
            // Runs the whole detect, download and install sequence on the AsyncTask's worker
            // thread.
            mRuntimeConfig.doInBackground() ;
            return null ;
        }
    }

    /** Abort task timer */
    private class AbortTask extends TimerTask {
        RuntimeConfigImpl mRuntimeConfig ;
        AbortTask (RuntimeConfigImpl runtimeConfig)
        {
            mRuntimeConfig = runtimeConfig ;
        }

        public void run() {
            // Called on the Timer thread when the timeout expires before stopAbortTimer cancels
            // it.
            mRuntimeConfig.abort() ;
        }
    }

    //-------------------------------------------------------------------------
    // RuntimeConfig API
    //-------------------------------------------------------------------------

    @Override
    public RuntimeConfigStatus getStatus() {
        return mStatus ;
    }

    @Override
    public int getDownloadPercentage() {
        // A percentage is only reported while downloading. Every other status returns -1.
        return (RuntimeConfigStatus.Downloading == mStatus) ? mConnector.getDownloadPercentage() : -1 ;
    }

    @Override
    public PublishingSDKErrors getPSDKLastError() {
        return mLastError ;
    }

    @Override
    public String relativeToAbsolute(String filename) {
        // For example "img/a.png" becomes mBundleDir + "img/a.png". The result is null when no
        // such file exists in the installed bundle.
        String filePath = mBundleDir + filename;
        if (!new File(filePath).exists()) filePath = null;
        return filePath;
    }

    //-------------------------------------------------------------------------
    // AppLifeCycleDelegate methods
    //-------------------------------------------------------------------------

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
        // Only a resume in the restart-app state starts a run. Other resume states leave the
        // current status and bundle unchanged.
        if (RuntimeConfigStatus.NotInitialized == mStatus) {
            mLastError = PublishingSDKErrors.PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR ;
        } else if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            runConfig() ;
        }
    }

    //-------------------------------------------------------------------------
    // methods for mocking
    //-------------------------------------------------------------------------
    protected RuntimeConfigServer createRuntimeConfigServer()
    {
        // These factory methods can be overridden to substitute the server, file and zip helpers.
        return new RuntimeConfigServer();
    }

    protected PublishingSDKFileUtils createPublishingSDKFileUtils()
    {
        return new PublishingSDKFileUtils();
    }

    protected ZipDecompress createZipDecompress(String zipFile, String location)
    {
        return new ZipDecompress(zipFile, location);
    }

    @Override
    public String getGldVersion() {
        // Returns null until a run has confirmed or installed a version.
        return mCurrentServerVersion;
    }
}
