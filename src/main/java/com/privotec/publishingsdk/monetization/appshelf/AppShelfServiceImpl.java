/*
 * Registers with the lifecycle manager and for the WebViewActivity broadcasts as soon as it is
 * built. Each new session or app restart starts one background fetch, which runs the server,
 * configuration, skin and content.json steps and publishes the page folder only when all of them
 * succeed. When the fetch ends, every location that was asked for while no page was ready is told
 * loaded or failed on the UI thread. show starts WebViewActivity on that folder and records the
 * location, and the broadcasts and the activity result then report shown, clicked and closed for
 * that location only. Fields written by the fetch thread and read on the UI thread are volatile,
 * and the pending set is guarded by its own lock.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "appShelf" source: once a session it asks the app-shelf server for its configuration, gets the page skin
 * (a zip holding index.html) into the PSDK cache, and shows that page in WebViewActivity for any location.
 */
public class AppShelfServiceImpl extends Source implements AppShelfService, Language {
    private static final String TAG = AppShelfServiceImpl.class.getSimpleName();

    private final String mStore;
    /**
     * The server host from the "server" config key, given to AppShelfServer when it builds the
     * configuration url.
     */
    private final String mServer;
    private final String mOrientation;
    /**
     * volatile because the fetch thread reads it while setLanguage may change it.
     */
    private volatile String mLanguage;
    private final PublishingSDKAppInfo mAppInfo;
    private final LocationInternalDelegate mDelegate;
    private final WebViewDelegate mWebViewDelegate;
    // locations asked for before the page was ready, told once the fetch ends
    private final Set<String> mPendingLocations = new HashSet<String>();
    /**
     * The raw configuration text of the last successful fetch, also returned by
     * getHouseAdsConfiguration.
     */
    private volatile String mConfiguration;
    /**
     * Folder of the ready page; non-null means a page can be shown. Only a successful load sets
     * it, so a later failed fetch keeps the earlier page.
     */
    private volatile String mPageDir;
    /**
     * True while a fetch thread runs.
     */
    private volatile boolean mLoading;
    private volatile PublishingSDKErrors mLastError = PublishingSDKErrors.PSDK_NO_ERROR;
    /**
     * Location currently on screen, or null; broadcasts and closes are ignored while it is null.
     */
    private String mShownLocation;
    private boolean mClosedByBackButton;
    private final BroadcastReceiver mReceiver;

    public AppShelfServiceImpl(AppLifeCycleMgr appLifeCycleMgr, String store, Map<String, Object> config, String language,
                               String orientation, PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate,
                               WebViewDelegate webViewDelegate) {
        super(appInfo);
        mStore = store;
        mServer = new ConfigurationFetcherHelper(config, null, null).getString("server");
        mLanguage = language;
        mOrientation = orientation;
        mAppInfo = appInfo;
        mDelegate = delegate;
        mWebViewDelegate = webViewDelegate;
        // Registration is how onResume, onActivityResult and onDestroy reach this source.
        appLifeCycleMgr.register(this);

        IntentFilter filter = new IntentFilter(WebViewActivity.ACTION_APPSHELF_SHOW);
        filter.addAction(WebViewActivity.ACTION_APPSHELF_LINK);
        filter.addAction(WebViewActivity.ACTION_APPSHELF_START_ANIMATION_ENDED);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents whose "processId" extra equals this process's id are handled; one
                // without the extra never matches.
                if (Integer.toString(Process.myPid()).equals(intent.getStringExtra("processId"))) {
                    onWebViewEvent(intent);
                }
            }
        };
        LocalBroadcastManager.getInstance(appInfo.getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mAppInfo.getActivity()).unregisterReceiver(mReceiver);
    }

    private void onWebViewEvent(Intent intent) {
        if (mShownLocation == null) {
            return; // the promotion page's WebViewActivity, not this source's
        }
        String action = intent.getAction();
        if (WebViewActivity.ACTION_APPSHELF_SHOW.equals(action)) {
            mDelegate.onShown(mShownLocation, this);
        } else if (WebViewActivity.ACTION_APPSHELF_START_ANIMATION_ENDED.equals(action)) {
            if (mWebViewDelegate != null) {
                mWebViewDelegate.onStartAnimationEnded();
            }
        } else {
            // A link broadcast may carry a store link, an app id, or both.
            String link = intent.getStringExtra("link");
            String bundleId = intent.getStringExtra("id");
            if (!TextUtils.isEmpty(link) || !TextUtils.isEmpty(bundleId)) {
                mDelegate.onClicked(mShownLocation, this);
                // An empty app id is passed as null, so the launcher works from the link alone.
                new AppLauncher().OpenAppImpl(mStore, TextUtils.isEmpty(bundleId) ? null : bundleId, link, mAppInfo.getActivity());
            }
            // The page asked to close itself, so the close is not counted as a back press.
            if ("yes".equals(intent.getStringExtra("close"))) {
                closed(false);
            }
        }
    }

    // the page reports its own close through a broadcast; the back button only through the activity result
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other request codes are left for the other delegates.
        if (requestCode != WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE) {
            return false;
        }
        // Any result other than the close-button code counts as a back press, for example a plain
        // cancel.
        closed(resultCode != WebViewActivity.APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
        return true;
    }

    private void closed(boolean byBackButton) {
        // Keeps each close from being reported twice: when the page closed itself by broadcast,
        // the later activity result finds null here and keeps mClosedByBackButton false.
        if (mShownLocation == null) {
            return;
        }
        String location = mShownLocation;
        mShownLocation = null;
        mClosedByBackButton = byBackButton;
        mDelegate.onClosed(location, this);
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // Other resume states keep the current page without fetching.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            fetch();
        }
    }

    private void fetch() {
        // A fetch requested while one runs is dropped; locations queued meanwhile are told when
        // the running fetch ends.
        if (mLoading) {
            return;
        }
        mLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network and disk work run on this thread, never on the UI thread.
                final PublishingSDKErrors error = load();
                // The error is stored before mLoading is cleared, so a new fetch never starts
                // while the old error is still unset.
                mLastError = error;
                mLoading = false;
                // Delegates are called on the UI thread.
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyPendingLocations(error);
                    }
                });
            }
        }).start();
    }

    private PublishingSDKErrors load() {
        AppShelfServer server = new AppShelfServer();
        String confUrl = server.getAppShelfConfigurationUrl(null, mAppInfo.getAppId(), mStore, mLanguage, mServer, mOrientation);
        if (confUrl == null) {
            return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_GET_CONFIGURATION_URLS_FROM_SERVER_ERROR;
        }
        // The url is trimmed because the server's answer may carry surrounding white space.
        String conf = server.getAppShelfConfiguration(confUrl.trim());
        if (conf == null) {
            return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_GET_CONFIG_FOR_CONFIGURATION_URLS_ERROR;
        }
        String skinUrl;
        try {
            // optString gives "" when skinUrl is missing, which the next check turns into the
            // missing-configuration error.
            skinUrl = new JSONObject(conf).optString("skinUrl");
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse the app shelf configuration: " + e.getMessage());
            return PublishingSDKErrors.PSDK_APPSHELF_FAILED_PARSE_CONFIGURATION_ERROR;
        }
        if (skinUrl.isEmpty()) {
            return PublishingSDKErrors.PSDK_APPSHELF_MANDATORY_CONFIGURATION_MISSING_ERROR;
        }

        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        // The folder is named by the md5 of the skin url, so one skin is downloaded once and
        // reused across sessions, while a new url gets a folder of its own.
        String dir = mAppInfo.getCacheDir() + "/ttpsdk/appShelf/" + Utils.md5(skinUrl);
        if (!fileUtils.isFileExist(dir + "/index.html")) {
            String zip = dir + ".zip";
            fileUtils.makeDir(dir);
            if (!new HttpConnector(null).downloadToFile(skinUrl, zip)) {
                return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_DOWNLOAD_SKIN_URL_ERROR;
            }
            boolean unzipped = new ZipDecompress(zip, dir).unzip();
            // The zip is removed whether or not the unzip worked.
            fileUtils.removeFile(zip);
            if (!unzipped) {
                fileUtils.removeFile(dir);
                return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_UNZIP_LAYOUT_FILE_ERROR;
            }
        }
        // the page reads the apps to show from content.json beside it
        if (!fileUtils.saveStringToFile(dir + "/content.json", conf)) {
            return PublishingSDKErrors.PSDK_APPSHELF_FAILED_TO_SAVE_CONFIG_FILE_ERROR;
        }
        // Both fields are set only after every step succeeded; mPageDir is written last, so a
        // reader that sees it ready also sees the matching configuration.
        mConfiguration = conf;
        mPageDir = dir;
        return PublishingSDKErrors.PSDK_NO_ERROR;
    }

    private void notifyPendingLocations(PublishingSDKErrors error) {
        Set<String> locations;
        synchronized (mPendingLocations) {
            // The set is copied and cleared under the lock, so callbacks run without holding it,
            // and locations added during them wait for the next fetch.
            locations = new HashSet<String>(mPendingLocations);
            mPendingLocations.clear();
        }
        for (String location : locations) {
            if (error == PublishingSDKErrors.PSDK_NO_ERROR) {
                mDelegate.onLocationLoaded(location, this);
            } else {
                mDelegate.onLocationFailed(location, error, this);
            }
        }
    }

    @Override
    public boolean isLocationReady(String location) {
        // mEnabled is inherited from Source; a disabled source is never ready.
        boolean ready = mEnabled && mPageDir != null;
        // A location that is not ready is queued and stays queued until some fetch ends.
        if (!ready && location != null) {
            synchronized (mPendingLocations) {
                mPendingLocations.add(location);
            }
        }
        return ready;
    }

    @Override
    public boolean show(final String location) {
        if (!isLocationReady(location)) {
            return false;
        }
        // The folder is copied now, so the runnable opens the page that was checked even if a
        // fetch replaces mPageDir before it runs.
        final String dir = mPageDir;
        final Activity activity = mAppInfo.getActivity();
        // Set before the activity starts, so its first broadcasts are accepted.
        mShownLocation = location;
        mClosedByBackButton = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, "file://" + dir + "/index.html");
                intent.putExtra(WebViewActivity.EXTRA_APP_SHELF_DIR, dir);
                activity.startActivityForResult(intent, WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE);
            }
        });
        return true;
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    @Override
    public boolean close() {
        // Always answers that it closed nothing.
        return false;
    }

    @Override
    public void enable(boolean enable) {
        mEnabled = enable;
    }

    @Override
    public void setLanguage(String language) {
        mLanguage = language;
    }

    @Override
    public String getHouseAdsConfiguration() {
        // An empty string until a fetch succeeds.
        return mConfiguration == null ? "" : mConfiguration;
    }

    @Override
    public PublishingSDKErrors getPSDKLastError() {
        return mLastError;
    }
}
