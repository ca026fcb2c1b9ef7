/*
 * Loads a promotion page setup from JSON, fetches and unzips its skin bundle into a cache folder,
 * then picks ad units by priority under per-type min/max counts and downloads them, reporting the
 * result to a LocationInternalDelegate. fromJson must run first, since it sets the skin URL, the
 * limits and the ad units that startDownload uses. startDownload records the location that
 * getPromotionPagePath and verifyOnDisk later read. Selection first keeps only units that pass
 * their own show check. If the per-type minimums are not met, it retries once in a forced mode
 * that takes any unit not promoting the current app. isLocationReady and verifyOnDisk later
 * re-check the selected units, and toJson writes the current state back into the stored
 * configuration.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPage {
    private static final String TAG = PromotionPage.class.getSimpleName();

    private static final String PROMOTION_PAGE_SKIN_URL = "skinUrl";
    private static final String PROMOTION_PAGE_AD_UNITS = "adUnits";
    private static final String PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD = "minMaxAdUnitToDownload";
    private static final String PROMOTION_PAGE_MIN_MAX_MIN = "min";
    private static final String PROMOTION_PAGE_MIN_MAX_MAX = "max";
    private static final String PROMOTION_PAGE_MIN_MAX_TYPE = "type";

    private JSONObject mJson;

    private AdUnitMgr mAdUnitMgr;
    private PublishingSDKAppInfo mAppInfo;
    private PublishingSDKFileUtils mFileUtils;

    private List<AdUnit> mAdUnits;
    /**
     * Maps an ad unit type to the (min, max) number of selected units for that type; selection
     * stops counting a type at max, and the page is loaded only when every listed type reaches
     * min.
     */
    private Map<String, Pair<Integer, Integer>> mMinMaxAdUnitToDownload;
    /**
     * Set when the minimums are first met inside the selection loop, so that early
     * onLocationLoaded call happens at most once for this object.
     */
    private boolean mNotifiedMinimumRequirements;

    private String mSkinUrl;

    private String mCacheDir;
    private String mLocation;
    private LocationInternalDelegate mDelegate;

    public PromotionPage(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, AdUnitMgr adUnitMgr) {
        this.mAdUnitMgr = adUnitMgr;
        this.mAppInfo = appInfo;
        this.mDelegate = delegate;
        this.mAdUnits = new ArrayList<>();
        this.mFileUtils = new PublishingSDKFileUtils();

        // getPromotionPagePath and verifyOnDisk append the location directly to this path, so it
        // keeps its trailing slash.
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mMinMaxAdUnitToDownload = new HashMap<>();
        mNotifiedMinimumRequirements = false;
    }

    public boolean fromJson(JSONObject jsonObject) {
        // Clears earlier state first, so a failed parse leaves no stale units or limits behind.
        mAdUnits.clear();
        mMinMaxAdUnitToDownload.clear();

        try {
            // Round-trips through a string so that later toJson writes change this private copy,
            // not the caller's object.
            this.mJson = new JSONObject(jsonObject.toString());
            JSONObject promoPageJsonObject = this.mJson.getJSONObject("promotionPage");

            if (promoPageJsonObject == null) {
                Log.e(TAG, "a promotion page was set without a valid json - missing the promotionPage json object." +
                        " Will not load promotion page for this location");

                return false;
            }

            ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(promoPageJsonObject, null, null);

            this.mSkinUrl = jsonHelper.getString(PROMOTION_PAGE_SKIN_URL);
            if (this.mSkinUrl == null) {
                Log.e(TAG, "skin url is empty");

                return false;
            }

            // A missing or empty array falls back to one "campaign" rule of at least 1 and at most
            // 2 units.
            JSONArray minMaxArr = jsonHelper.getJSONArray(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD);
            if (minMaxArr == null || minMaxArr.length() == 0) {
                mMinMaxAdUnitToDownload.put("campaign", new Pair<>(1,2));
            }
            else {
                // Each entry needs type, min and max, or the JSONException aborts the whole parse;
                // a repeated type keeps the last entry.
                for (int i = 0; i < minMaxArr.length(); ++i) {
                    JSONObject obj = minMaxArr.getJSONObject(i);

                    String type = obj.getString(PROMOTION_PAGE_MIN_MAX_TYPE);
                    int min = obj.getInt(PROMOTION_PAGE_MIN_MAX_MIN);
                    int max = obj.getInt(PROMOTION_PAGE_MIN_MAX_MAX);
                    mMinMaxAdUnitToDownload.put(type, new Pair<>(min, max));
                }
            }

            JSONArray adUnitsArr = jsonHelper.getJSONArray(PROMOTION_PAGE_AD_UNITS);

            // A missing adUnits array leaves the list empty, and startDownload then reports
            // failure; units the manager returns null for are dropped.
            for (int i = 0; adUnitsArr != null && i < adUnitsArr.length(); i++) {
                AdUnit au = this.mAdUnitMgr.getAdUnitForJson(adUnitsArr.getJSONObject(i));

                if (au != null) {
                    this.mAdUnits.add(au);
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Returns an empty object if nothing was parsed, null if a put fails, and otherwise the stored
     * mJson itself, with its promotionPage part overwritten by the current values.
     */
    public JSONObject toJson() {
        JSONObject object = null;

        if (this.mJson == null) {
            object = new JSONObject();
        } else {
            try {
                JSONObject promotionPageJson = this.mJson.getJSONObject("promotionPage");

                promotionPageJson.put(PROMOTION_PAGE_SKIN_URL, this.mSkinUrl);

                JSONArray minMaxAdUnitToDownload = new JSONArray();

                // The entries come from a HashMap, so their order in the written array is not
                // fixed.
                for (Map.Entry<String, Pair<Integer, Integer>> entry : mMinMaxAdUnitToDownload.entrySet()) {
                    JSONObject minMax = new JSONObject();

                    minMax.put(PROMOTION_PAGE_MIN_MAX_TYPE, entry.getKey());
                    minMax.put(PROMOTION_PAGE_MIN_MAX_MIN, entry.getValue().first);
                    minMax.put(PROMOTION_PAGE_MIN_MAX_MAX, entry.getValue().second);

                    minMaxAdUnitToDownload.put(minMax);
                }
                promotionPageJson.put(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD, minMaxAdUnitToDownload);

                JSONArray adUnits = new JSONArray();
                for (AdUnit au : mAdUnits) {
                    JSONObject auJson = au.toJson();
                    if (auJson != null) {
                        adUnits.put(auJson);
                    }
                }

                promotionPageJson.put(PROMOTION_PAGE_AD_UNITS, adUnits);

                object = mJson;

            } catch (JSONException e) {
                Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
            }
        }

        return object;
    }

    /**
     * Skin failures are already reported inside downloadSkinUrl, so this method only reports the
     * case of no ad units.
     */
    public void startDownload(String location) {
        mLocation = location;
        boolean result = downloadSkinUrl();

        if (result == true) {
            if (mAdUnits.isEmpty()) {
                Log.e(TAG, "no adUnit was found");
                this.mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);
            } else {
                selectAndDownloadAdUnits(location, false);
            }
        }
    }

    /**
     * Returns false after it has already notified the delegate of the failure; returns true at
     * once when the skin's index.html is already cached.
     */
    private boolean downloadSkinUrl() {
        boolean result = true;

        String skinUrlMd5 = Utils.md5(this.mSkinUrl);
        Log.v(TAG, "md5 value for skin url - " + this.mSkinUrl + " is " + skinUrlMd5);

        // The folder is keyed by the MD5 of the URL, so each distinct skin URL gets its own cache
        // folder; a folder without index.html is downloaded again.
        String skinDir = mCacheDir + "/skins/" + skinUrlMd5;
        // The downloaded archive is named by the URL's last path segment, for example
        // ".../skins/blue.zip" gives skinDir + "/blue.zip".
        String skinFilePath = skinDir + '/' + this.mSkinUrl.substring(this.mSkinUrl.lastIndexOf('/') + 1);

        if (mFileUtils.isFileExist(skinDir) == false) {
            mFileUtils.makeDir(skinDir);
        } else if (mFileUtils.isFileExist(skinDir + "/index.html")) {
            /* File found on cache, so just return */
            return result;
        }
        HttpConnector connector = new HttpConnector(null);
        if (connector.startDownload(this.mSkinUrl, skinDir) == false) {
            Log.e(TAG, "failed to download skin url");

            this.mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);

            result = false;
        } else {
            ZipDecompress zip = new ZipDecompress(skinFilePath, skinDir);

            if (zip.unzip()==false)
            {
                Log.e(TAG, "failed to unzip skin's bundle");

                this.mDelegate.onLocationFailed(mLocation, PublishingSDKErrors.PSDK_PROMOTION_PAGE_BASE_ERROR, this);

                result = false;
            }
        }

        return result;
    }

    /**
     * With force false, selections are cleared and only units passing shouldShow take part; with
     * force true, earlier selections are kept and only units promoting the current app are left
     * out. Example: with the default campaign rule (1,2) and units A and B at priority 1 and C at
     * priority 2, A and B are tried in random order. The first success meets the minimum and
     * notifies, and the second brings the count to the max of 2, so C is skipped.
     */
    public synchronized void selectAndDownloadAdUnits(String location, boolean force) {
        if (force == false) {
            /* unselect all adUnits */
            for (AdUnit au : mAdUnits) {
                au.setSelected(false);
            }
        }

        Map<Integer, List<AdUnit>> priorityAdUnits = new HashMap<>();
        /* group adUnits by priority */
        for (AdUnit adUnit : mAdUnits) {
            /* in case we are trying to select and download adUnits according to filters */
            if (force == false) {
                /* checking if adUnit is installed */
                adUnit.updateInstalledStatus();

                if (!adUnit.shouldShow()) {
                    continue;
                }
            } else {
                if (adUnit.promotesCurrentApp()) {
                    continue;
                }
            }

            int priority = adUnit.getPriority();

            List<AdUnit> currentPriorotizedAdUnits = priorityAdUnits.get(priority);
            if (currentPriorotizedAdUnits == null) {
                currentPriorotizedAdUnits = new ArrayList<>();
            }
            currentPriorotizedAdUnits.add(adUnit);
            priorityAdUnits.put(priority, currentPriorotizedAdUnits);
        }

        HashMap<String, Integer> totalAdUnitsPerType = new HashMap<>();
        List<Integer> priorities = new ArrayList<>(priorityAdUnits.keySet());
        // Ascending sort, so lower priority numbers are tried first.
        Collections.sort(priorities);
        for (Integer priority : priorities) {

            List<AdUnit> adUnits = priorityAdUnits.get(priority);
            while (!adUnits.isEmpty()) {
                int randIdx = 0;
                if (adUnits.size() > 1) {
                    // Drawing a random index and removing it gives a random order among units of
                    // equal priority.
                    randIdx = new Random().nextInt(adUnits.size());
                }
                AdUnit au = adUnits.remove(randIdx);

                Pair<Integer, Integer> minMaxPair = mMinMaxAdUnitToDownload.get(au.getType());
                // Units whose type has no min/max rule are never selected.
                if (minMaxPair != null) {
                    Integer count = totalAdUnitsPerType.get(au.getType());
                    if (count == null) {
                        count = 0;
                    }

                    // Stops adding units of this type once its count reaches max.
                    if (minMaxPair.second > count) {
                        PSDKEnums.DownloadStatus adUnitStatus = PSDKEnums.DownloadStatus.FAILED;

                        // In the forced pass, a unit that is already selected counts without being
                        // downloaded again.
                        if (force && au.getSelected()) {
                            totalAdUnitsPerType.put(au.getType(), ++count);
                        } else if (force && !au.promotesCurrentApp() || au.shouldShow()) {
                            adUnitStatus = au.startDownload(location);
                            // A unit that is already on disk counts the same as a fresh download.
                            if (adUnitStatus == PSDKEnums.DownloadStatus.ALREADY_EXISTS || adUnitStatus == PSDKEnums.DownloadStatus.SUCCEEDED) {
                                au.setSelected(true);
                                totalAdUnitsPerType.put(au.getType(), ++count);
                            }
                        }
                        // Notifies as soon as the minimums are first met, unless the last unit was
                        // already on disk. A forced pass returns here, but a normal pass goes on
                        // and can notify again after the loop.
                        if (satisfiesMinReq(totalAdUnitsPerType) && !mNotifiedMinimumRequirements && adUnitStatus != PSDKEnums.DownloadStatus.ALREADY_EXISTS) {
                            mNotifiedMinimumRequirements = true;
                            this.mDelegate.onLocationLoaded(location, this);
                            if (force) {
                                return;
                            }
                        }
                    }
                }
            }
        }

        /* check whether the minimum ad units of all types were reached */
        if (satisfiesMinReq(totalAdUnitsPerType)) {
            this.mDelegate.onLocationLoaded(location, this);
        } else {
            if (!force) {
                Log.v(TAG, "could not load ad units that apply to " + location + " rules. Will now select any adUnit according to priority.");
                selectAndDownloadAdUnits(location, true);
            } else {
                Log.e(TAG, "failed to load PromotionPage for location: "  + location + ", because the minimum adunits of all types wasn't reached");

                this.mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR, this);
            }
        }
    }

    /**
     * True when every type in the rules has at least its min count; a type with no count counts as
     * 0, and an empty rule map always gives true.
     */
    private boolean satisfiesMinReq(HashMap<String, Integer>  totalAdUnitDownloadPerType) {
        boolean result = true;


        for (Map.Entry<String, Pair<Integer, Integer>> entry : mMinMaxAdUnitToDownload.entrySet()) {
            Integer count = totalAdUnitDownloadPerType.get(entry.getKey());
            if (count == null) {
                count =0;
            }
            if (count < entry.getValue().first) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Uses the location from the last startDownload call.
     */
    public String getPromotionPagePath() {
        return "file://" + mCacheDir + mLocation + "/index.html";
    }

    /**
     * Counts a click only on the first unit with a matching id.
     */
    public void onClicked(String location, String adUnitID) {
        for (AdUnit adUnit : mAdUnits) {
            if (adUnitID.compareTo(adUnit.getAdUnitId()) == 0) {
                adUnit.incrementTotalClicks();
                break;
            }
        }
    }

    /**
     * Each id in the list adds one impression to every unit with that id, so a repeated id counts
     * more than once.
     */
    public void updateAdUnitsImpressions(List<String> adUnits) {
        for (String adUnitId : adUnits) {
            for (AdUnit adUnit : mAdUnits) {
                if (adUnitId.compareTo(adUnit.getAdUnitId()) == 0) {
                    adUnit.incrementTotalImpressions();
                }
            }
        }
    }

    /**
     * Only selected units count. Selected units that no longer pass shouldShow, after refreshing
     * their installed state, are removed from mAdUnits for good. The rest are counted per type
     * against each type's min; max is not checked here.
     */
    public boolean isLocationReady() {
        boolean result = false;

        HashMap<String, Integer>  totalAdUnitsPerType = new HashMap<>();
        List<AdUnit> adUnitsToRemove = new ArrayList<>();
        for (AdUnit au : mAdUnits) {
            if (au.getSelected()) {
                /* checking if adUnit is installed */
                au.updateInstalledStatus();

                /* check if adUnit can be shown */
                if (!au.shouldShow()) {
                    adUnitsToRemove.add(au);
                }
                else {
                    int count = 0;
                    if (totalAdUnitsPerType.get(au.getType()) != null) {
                        count = totalAdUnitsPerType.get(au.getType());
                    }

                    ++count;
                    totalAdUnitsPerType.put(au.getType(), count);
                }
            }
        }

        /* remove adUnits that require removal */
        mAdUnits.removeAll(adUnitsToRemove);


        for (String minMaxType : mMinMaxAdUnitToDownload.keySet()) {
            if (!totalAdUnitsPerType.containsKey(minMaxType) ||
                    totalAdUnitsPerType.get(minMaxType) < mMinMaxAdUnitToDownload.get(minMaxType).first) {
                return result;
            }
        }

        result = true;
        return result;
    }

    public JSONObject getJson() { return this.mJson;}

    /**
     * Returns the live list, so changes by the caller change this page's units.
     */
    public List<AdUnit> getAdUnits() { return this.mAdUnits;}

    /**
     * True only if the location's index.html exists and each selected ad unit's files check out.
     */
    public boolean verifyOnDisk() {
        boolean result = false;
        String locationDir = mCacheDir + mLocation;
        if (mFileUtils.isFileExist(locationDir + "/index.html")) {
            for(AdUnit au : mAdUnits) {
                if (au.getSelected() && !au.verifyOnDisk()) {
                    Log.e(TAG, "adUnit - " + au.getAdUnitId() + " files are missing - promotion page for location " + mLocation + " does not verify.");

                    return result;
                }
            }

            result = true;
        } else {
            Log.e(TAG, "skin files are missing - promotion page for location " + mLocation + " does not verify.");
        }

        return result;
    }

    public String getSkinUrl() {
        return mSkinUrl;
    }
}
