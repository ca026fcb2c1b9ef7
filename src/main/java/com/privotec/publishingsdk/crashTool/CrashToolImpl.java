/*
 * Sets up HockeyApp crash reporting once a non-empty key is available from configuration, and
 * keeps a breadcrumb log file whose text is attached to crash reports. The constructor builds the
 * breadcrumb path and tries to start reporting at once. onConfigurationFetched tries again, so a
 * key that arrives later still turns reporting on. Registration is moved onto the main thread and
 * guarded by mInitialized, which is checked both outside and inside a lock on this. Appending,
 * clearing and reading breadcrumbs share that lock, and the file is deleted after crashes are
 * sent.
 */
package com.privotec.publishingsdk.crashTool;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class CrashToolImpl implements CrashTool, ConfigurationFetcherDelegate {
    private static final String TAG = CrashToolImpl.class.getSimpleName();
    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE = "breadCrumbs.data";
    private static final String CONFIG_HOCKEY_KEY = "hockeyAppKey";
    private PublishingSDKAppInfo mAppInfo;
    private String mBreadcrumbFilePath;
    private boolean mFolderCreated;
    private boolean mInitialized;
    private PublishingSDKFileUtils mFileUtils;
    private ConfigurationFetcherHelper mConfigurationFetcherHelper;
    public CrashToolImpl(PublishingSDKAppInfo appInfo, Map<String, Object> configuration, String psdkServiceName) {
        mAppInfo = appInfo;
        mInitialized = false;
        mFileUtils =new PublishingSDKFileUtils();
        // Resolves to cacheDir/ttpsdk/crashTool/breadCrumbs.data; the parent folder is created
        // lazily by the first addBreadCrumb.
        mBreadcrumbFilePath =  mAppInfo.getCacheDir() + "/" + "ttpsdk/"+"crashTool/" +  PSDK_HOCKEY_BREADCRUMBS_FILE;
        mFolderCreated = false;
        // Passing this as the delegate lets a later configuration fetch call back into
        // onConfigurationFetched and retry initialisation.
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(configuration, psdkServiceName, this);
        // Must run last because it reads mConfigurationFetcherHelper and mAppInfo, which are
        // assigned above.
        initCrashTool();
    }

    /**
     * Both cases mean there is nothing to do: registration already happened, or no usable key
     * (null or "") is configured.
     */
    protected boolean alreadyInitializedOrNotEnabled(String key) {
        return ((mInitialized ==true) || (key == null) || (key.equals("") == true));
    }
    protected void initCrashTool() {
        String hockeyAppKey = mConfigurationFetcherHelper.getString(CONFIG_HOCKEY_KEY);
        if (alreadyInitializedOrNotEnabled(hockeyAppKey) == false) {
            // Registration always runs on the main thread; from any other thread it is posted
            // through the activity and finishes asynchronously, after this method has returned.
            if ( Looper.getMainLooper().getThread() == Thread.currentThread()) {
                initHockeyAppSDK(hockeyAppKey);
            } else {
                // A final copy is needed so the anonymous Runnable can capture the key.
                final String hockeyAPIKey = hockeyAppKey;
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initHockeyAppSDK(hockeyAPIKey);
                    }
                });
            }
        }

    }
    protected void initHockeyAppSDK(String hockeyAppKey) {
        // Cheap check without the lock; it is repeated under the lock, so two racing callers, such
        // as a posted constructor call and a configuration callback, register only once.
        if (alreadyInitializedOrNotEnabled(hockeyAppKey) == true) {
            return;
        }
        synchronized (this) {
            if (alreadyInitializedOrNotEnabled(hockeyAppKey) == true) {
                return;
            }
            // The flag is set under the lock before registering, so every later call returns early
            // at the checks above.
            mInitialized = true;
            CrashManager.resetAlwaysSend(new WeakReference<Context>(mAppInfo.getActivity()));
            CrashManager.register(mAppInfo.getActivity(), hockeyAppKey, new CrashManagerListener() {
                @Override
                public boolean onHandleAlertView() {
                    return false;
                }

                @Override
                public void onCrashesSent() {
                    // Breadcrumbs are removed only after a successful send, so a report that was
                    // not sent keeps its trail.
                    clearAllBreadCrumbs();
                }

                @Override
                public void onCrashesNotSent() {
                }

                @Override
                public boolean includeDeviceData() {
                    return true;
                }

                @Override
                public boolean includeDeviceIdentifier() {
                    return true;
                }

                @Override
                public boolean includeThreadDetails() {
                    return true;
                }

                // The crash description is the whole breadcrumb file text, or "" when the file is
                // missing or cannot be read.
                public String getDescription() {
                    String breadcrumbs = getAllBreadCrumbs();
                    return breadcrumbs;
                }

                @Override
                public int getMaxRetryAttempts() {
                    return 5;
                }

                @Override
                public boolean shouldAutoUploadCrashes() {
                    return true;
                }

            });

        }
    }

    @Override
    public void addBreadCrumb(String eventName) {
        // Shares the lock with clearing and reading, so an append cannot interleave with a file
        // removal or a read.
        synchronized (this) {
            if (mFileUtils != null) {
                // makeDir runs once per instance; clearAllBreadCrumbs removes only the file, so
                // the folder is still there for later appends.
                if (mFolderCreated == false) {
                    mFileUtils.makeDir(new File(mBreadcrumbFilePath).getParent());
                    mFolderCreated = true;
                }
                mFileUtils.appendLine(mBreadcrumbFilePath, eventName);
            }
        }
    }

    @Override
    public void clearAllBreadCrumbs() {
        synchronized (this) {
            if (mFileUtils != null) {
                mFileUtils.removeFile(mBreadcrumbFilePath);
            }
        }
    }

    /**
     * Each failure path (no file utils, no file, any exception) yields an empty string, so a
     * report is still sent, only without breadcrumbs.
     */
    private String getAllBreadCrumbs() {
        synchronized (this) {
            try {
                if (mFileUtils == null) {
                    return "";
                }
                if (mFileUtils.isFileExist(mBreadcrumbFilePath) == false) {
                    return "";
                }
                String breadCrumbs = mFileUtils.getStringFromFile(mBreadcrumbFilePath);
                return breadCrumbs;
            } catch (Exception e) {
                Log.e(TAG, "get exception " + e.toString());
                return "";
            }


        }
    }

    @Override
    public void onConfigurationFetched(boolean configurationChanged) {
        // configurationChanged is ignored; each fetch retries initCrashTool, which does nothing
        // once initialised or while the key is still empty.
        initCrashTool();
    }
}
