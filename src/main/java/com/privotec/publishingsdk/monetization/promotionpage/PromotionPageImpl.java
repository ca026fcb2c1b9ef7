/*
 * setLocations keeps one PromotionPage per location under the "promotionPage" key and, while
 * enabled, starts a background load for each new one: network check, page json download, parsing,
 * then page.startDownload. The page is built with this object as its delegate; onLocationLoaded
 * casts the caller back to PromotionPage, copies the skin into the location's folder, writes
 * adUnits.json for the selected ad units and marks the location as laid out. isLocationReady needs
 * that mark plus the page's own readiness and disk check, and show opens WebViewActivity on the
 * laid-out folder. After the page closes itself, or when a new session resets the session-start
 * location, reselect clears the mark and selects ad units again, so the folder is rebuilt before
 * the next show. Delegate reports about loading are posted to the UI thread, because loads run on
 * their own threads.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;
import com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location manager source with one promotion page per configured location: the page's json comes from the
 * configured server, its skin and ad units are downloaded in the background, and the ready page (skin plus
 * adUnits.json, in the location's folder) is shown in the app shelf's WebViewActivity.
 */
public class PromotionPageImpl extends Source implements LocationInternalDelegate {
    private static final String TAG = PromotionPageImpl.class.getSimpleName();

    private PublishingSDKAppInfo mAppInfo;
    private LocationInternalDelegate mDelegate;
    private ConfigurationFetcherHelper mConfig;
    private AdUnitMgr mAdUnitMgr;
    private PublishingSDKFileUtils mFileUtils;
    private Map<String, PromotionPage> mPages;
    /**
     * The locations currently configured for this source; each one has an entry in mPages.
     */
    private Set<String> mLocations;
    /**
     * Locations whose folder has been written; a synchronized set, because download threads add to
     * it and the caller's thread removes from it.
     */
    private Set<String> mLaidOutLocations;
    private String mCacheDir;
    private String mShownLocation;
    /**
     * Makes only the first SHOW broadcast of each display count.
     */
    private boolean mShownReported;
    private boolean mClosedByBackButton;
    private BroadcastReceiver mReceiver;

    private PromotionPageImpl(AppLifeCycleMgr appLifeCycleMgr, Map<String, Object> config, PublishingSDKAppInfo appInfo, WebViewDelegate webViewDelegate, LocationInternalDelegate delegate) {
        super(appInfo);
        mAppInfo = appInfo;
        mDelegate = delegate;
        mConfig = new ConfigurationFetcherHelper(config, null, null);
        mAdUnitMgr = new AdUnitMgr(appInfo);
        mFileUtils = new PublishingSDKFileUtils();
        mPages = new HashMap<>();
        mLocations = new HashSet<>();
        mLaidOutLocations = Collections.synchronizedSet(new HashSet<String>());
        // Root of the per-location folders and of the skins folder used in onLocationLoaded.
        mCacheDir = appInfo.getCacheDir() + "/ttpsdk/promoPage/";

        appLifeCycleMgr.register(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WebViewActivity.ACTION_APPSHELF_SHOW);
        filter.addAction(WebViewActivity.ACTION_APPSHELF_LINK);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every SHOW or LINK broadcast reaches onWebViewEvent, which drops it while no
                // page of this source is shown.
                onWebViewEvent(intent);
            }
        };
        LocalBroadcastManager.getInstance(appInfo.getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mAppInfo.getActivity()).unregisterReceiver(mReceiver);
    }

    public void setDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        // The set is copied, so later changes to the caller's map do not affect it; with no
        // "promotionPage" entry, every earlier location is reported obsolete below.
        Set<String> ppLocations = locations.get("promotionPage") != null ? new HashSet<>(locations.get("promotionPage")) : new HashSet<String>();

        // Each dropped location is reported failed as obsolete; its page stays in mPages.
        for (String location : mLocations) {
            if (!ppLocations.contains(location)) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_OBSOLETE_ERROR, this);
            }
        }
        mLocations = ppLocations;

        for (String location : mLocations) {
            // Only new locations get a page and a load; known ones keep their state. While
            // disabled, the load waits for enable(true).
            if (!mPages.containsKey(location)) {
                mPages.put(location, new PromotionPage(mAppInfo, this, mAdUnitMgr));
                if (mEnabled) {
                    load(location);
                }
            }
        }
    }

    // downloads the location's page json, skin and ad units in the background
    private void load(final String location) {
        final PromotionPage page = mPages.get(location);
        // Removed before the thread starts, so isLocationReady answers false while the page
        // reloads.
        mLaidOutLocations.remove(location);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the page makes two loads of one location run one after the other.
                synchronized (page) {
                    if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                        onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_NO_INTERNET_CONNECTION_ERROR, page);
                        return;
                    }

                    String json = new HttpConnector(null).startDownload(getPageUrl(location));
                    if (json == null) {
                        onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR, page);
                        return;
                    }

                    try {
                        // A json that fromJson rejects, or one without a skin url, counts as
                        // invalid.
                        if (!page.fromJson(new JSONObject(json)) || page.getSkinUrl() == null) {
                            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, page);
                            return;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "invalid promotion page json for location " + location + ", exception: " + e.getMessage());
                        onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR, page);
                        return;
                    }

                    // The page carries on with its downloads and reports back through
                    // onLocationLoaded or onLocationFailed, taking this object as its delegate.
                    page.startDownload(location);
                }
            }
        }).start();
    }

    // selects the location's ad units again in the background (the shown ones may be installed by now)
    private void reselect(final String location) {
        final PromotionPage page = mPages.get(location);
        // A page that never got a valid json has no skin url and is left alone.
        if (page == null || page.getSkinUrl() == null) {
            return;
        }
        mLaidOutLocations.remove(location);
        new Thread(new Runnable() {
            @Override
            public void run() {
                page.selectAndDownloadAdUnits(location, false);
            }
        }).start();
    }

    private String getPageUrl(String location) {
        // Store and orientation come from this source's config, not from the app info.
        return "https://" + mConfig.getString("server") + "/promotion-page/?AppId=" + mAppInfo.getAppId() +
                "&store=" + mConfig.getString("store") + "&orientation=" + mConfig.getString("orientation") +
                "&location=" + location;
    }

    @Override
    public boolean isLocationReady(String location) {
        PromotionPage page = mPages.get(location);
        // mLocations is checked before page is used, and every location in it has a page, so page
        // is non-null when it is reached.
        return mEnabled && mLocations.contains(location) && mLaidOutLocations.contains(location) &&
                page.isLocationReady() && page.verifyOnDisk();
    }

    @Override
    public boolean show(String location) {
        if (!isLocationReady(location)) {
            Log.d(TAG, "do not show location " + location + ", it is not ready");
            return false;
        }

        PromotionPage page = mPages.get(location);
        // Impressions are counted for the selected ad units only, once per show.
        List<String> shownAdUnits = new ArrayList<>();
        for (AdUnit adUnit : page.getAdUnits()) {
            if (adUnit.getSelected()) {
                shownAdUnits.add(adUnit.getAdUnitId());
            }
        }
        page.updateAdUnitsImpressions(shownAdUnits);

        // Per-show state is reset before the activity starts, so its first broadcasts are counted
        // for this location.
        mShownLocation = location;
        mShownReported = false;
        mClosedByBackButton = false;

        Activity activity = mAppInfo.getActivity();
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, page.getPromotionPagePath());
        intent.putExtra(WebViewActivity.EXTRA_APP_SHELF_DIR, mCacheDir + location);
        activity.startActivityForResult(intent, WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE);
        return true;
    }

    // what the page's WebViewActivity broadcasts while this source shows it
    private void onWebViewEvent(Intent intent) {
        // Copied once, so the whole event is handled for one location even if the field changes.
        String location = mShownLocation;
        if (location == null) {
            return;
        }

        if (WebViewActivity.ACTION_APPSHELF_SHOW.equals(intent.getAction())) {
            // Right after the first SHOW, the location is also reported failed as used, so the
            // same layout is not offered again until it is rebuilt.
            if (!mShownReported) {
                mShownReported = true;
                mDelegate.onShown(location, this);
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR, this);
            }
            return;
        }

        String adUnitId = intent.getStringExtra("id");
        String link = intent.getStringExtra("link");
        // A click counts only when it carries both an ad unit id and a link.
        if (adUnitId != null && !adUnitId.isEmpty() && link != null && !link.isEmpty()) {
            mPages.get(location).onClicked(location, adUnitId);
            mDelegate.onClicked(location, this);
            // The launcher gets no app id here and opens the link.
            new AppLauncher().OpenAppImpl(mConfig.getString("store"), null, link, mAppInfo.getActivity());
        }

        // On the page's own close the location is reported closed and its ad units are selected
        // again for the next show.
        if ("yes".equals(intent.getStringExtra("close"))) {
            mShownLocation = null;
            mDelegate.onClosed(location, this);
            reselect(location);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the page closed itself, mShownLocation is already null, so the flag keeps the false
        // set in show.
        if (requestCode == WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE && mShownLocation != null) {
            mClosedByBackButton = resultCode != WebViewActivity.APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON;
        }
        // Returns false so other delegates with this request code also get the result.
        return false;
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        String location = LocationMgrImpl.LOCATION_SESSION_START;
        // Only a new session resets the session-start location; an app restart keeps its layout.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION && mLocations.contains(location)) {
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION, this);
            reselect(location);
        }
    }

    @Override
    public void enable(boolean enable) {
        // Setting the same value again reports nothing.
        if (enable == mEnabled) {
            return;
        }
        mEnabled = enable;

        for (String location : mLocations) {
            if (!enable) {
                // When disabling, each location is reported failed as disabled.
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR, this);
            } else if (isLocationReady(location)) {
                mDelegate.onLocationLoaded(location, this);
            } else {
                // When enabling, a location that is not ready is loaded again.
                load(location);
            }
        }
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

    // a page has its ad units: lay out the location's folder (skin and adUnits.json) and report it
    @Override
    public void onLocationLoaded(final String location, Object caller) {
        // The caller is the location's PromotionPage.
        PromotionPage page = (PromotionPage) caller;
        String locationDir = mCacheDir + location;
        try {
            JSONArray adUnits = new JSONArray();
            for (AdUnit adUnit : page.getAdUnits()) {
                if (adUnit.getSelected()) {
                    // The ad unit's json is copied through its text, so adding "path" leaves the
                    // ad unit's own json unchanged.
                    JSONObject adUnitJson = new JSONObject(adUnit.toJson().toString());
                    adUnitJson.put("path", adUnit.getDir());
                    adUnits.put(adUnitJson);
                }
            }
            // The old folder is removed first; the skin is then copied from the skins folder named
            // by the md5 of the page's skin url.
            mFileUtils.removeDir(locationDir);
            FileUtils.copyDirectory(new File(mCacheDir + "/skins/" + Utils.md5(page.getSkinUrl())), new File(locationDir));
            mFileUtils.saveStringToFile(locationDir + "/adUnits.json", adUnits.toString());
        } catch (IOException e) {
            Log.e(TAG, "failed to lay out the promotion page of location " + location + ", exception: " + e.getMessage());
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, caller);
            return;
        } catch (JSONException e) {
            Log.e(TAG, "failed to lay out the promotion page of location " + location + ", exception: " + e.getMessage());
            onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, caller);
            return;
        }
        // Marked only after the folder is complete, since isLocationReady needs the mark.
        mLaidOutLocations.add(location);

        // Posted to the UI thread whatever thread the page called from.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDelegate.onLocationLoaded(location, PromotionPageImpl.this);
            }
        });
    }

    @Override
    public void onLocationFailed(final String location, final PublishingSDKErrors reason, Object caller) {
        // Posted to the UI thread whatever thread called in, with this source as the caller.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDelegate.onLocationFailed(location, reason, PromotionPageImpl.this);
            }
        });
    }

    @Override
    public void onShown(String location, Object caller) {
        // Page callbacks are forwarded with this source as the caller, so the delegate never sees
        // the page object.
        mDelegate.onShown(location, this);
    }

    @Override
    public void onClosed(String location, Object caller) {
        mDelegate.onClosed(location, this);
    }

    @Override
    public void onClicked(String location, Object caller) {
        mDelegate.onClicked(location, this);
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        mDelegate.onShowFailed(location, this);
    }
}
