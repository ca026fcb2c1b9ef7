/*
 * Holds one promotion page ad unit parsed from JSON and picks the creative set used to show it.
 * fromJson reads the id, type, bundle id, priority and counters, then chooses a creative set. One
 * already on disk wins at once; otherwise one is drawn at random, weighted by the A/B testing
 * percentages. Downloading and disk checks go to that creative set, so they need a successful
 * fromJson first. toJson writes the counters back into the same JSON object.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.pm.PackageManager;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One promoted item of a promotion page: an app (bundle id) of some type and priority, shown through one of its
 * creative sets (picked by their A/B testing percentages, the one already on disk first).
 */
public class AdUnit {
    private static final String TAG = AdUnit.class.getSimpleName();

    private static final String AD_UNIT_ID = "adUnitId";
    private static final String AD_UNIT_TYPE = "type";
    private static final String AD_UNIT_PRIORITY = "priority";
    private static final String AD_UNIT_BUNDLE_ID = "bundleId";
    private static final String AD_UNIT_CREATIVE_SETS = "creativeSets";
    private static final String AD_UNIT_TOTAL_CLICKS = "totalClicks";
    private static final String AD_UNIT_TOTAL_IMPRESSIONS = "totalImpressions";

    private PublishingSDKAppInfo mAppInfo;
    private JSONObject mJson;
    private String mAdUnitId;
    private String mType;
    private String mBundleId;
    private int mPriority;
    private int mTotalClicks;
    private int mTotalImpressions;
    private boolean mSelected;
    private boolean mInstalled;
    private CreativeSet mCreativeSet;

    public AdUnit(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public boolean fromJson(JSONObject json) {
        mJson = json;
        ConfigurationFetcherHelper jsonHelper = new ConfigurationFetcherHelper(json, null, null);

        mAdUnitId = jsonHelper.getString(AD_UNIT_ID);
        // Nothing else is parsed without an id, and getDir below needs the id to build the md5.txt
        // path.
        if (mAdUnitId == null) {
            Log.e(TAG, "adUnit without " + AD_UNIT_ID + ", will ignore it");
            return false;
        }
        mType = jsonHelper.getString(AD_UNIT_TYPE, "campaign");
        mBundleId = jsonHelper.getString(AD_UNIT_BUNDLE_ID);
        mPriority = jsonHelper.getInt(AD_UNIT_PRIORITY, 0);
        mTotalClicks = jsonHelper.getInt(AD_UNIT_TOTAL_CLICKS, 0);
        mTotalImpressions = jsonHelper.getInt(AD_UNIT_TOTAL_IMPRESSIONS, 0);

        JSONArray creativeSets = jsonHelper.getJSONArray(AD_UNIT_CREATIVE_SETS);
        // Read once and handed to every creative set; it is null when the file is missing.
        String md5ProductionCode = new PublishingSDKFileUtils().getStringFromFile(getDir() + "/md5.txt");
        List<CreativeSet> candidates = new ArrayList<>();
        for (int i = 0; creativeSets != null && i < creativeSets.length(); i++) {
            CreativeSet cs = new CreativeSet(mAppInfo);
            JSONObject csJson = creativeSets.optJSONObject(i);
            if (csJson != null && cs.fromJson(csJson, md5ProductionCode)) {
                // The first valid set already on disk is taken, and the remaining entries are not
                // parsed.
                if (cs.existsOnDisk()) {
                    mCreativeSet = cs;
                    return true;
                }
                candidates.add(cs);
            }
        }

        // Weighted draw over 0 to 99. With percentages 30 and 70 and a draw of 45, subtracting 30
        // leaves 15, then subtracting 70 gives -55, so the second set wins. If the percentages sum
        // below the draw, as with 20 and 30 and a draw of 80, the loop ends on the last candidate.
        // With no candidates the unit is rejected.
        int rand = new Random().nextInt(100);
        for (CreativeSet cs : candidates) {
            mCreativeSet = cs;
            rand -= cs.getAbTestingPercentage();
            if (rand < 0) {
                break;
            }
        }

        if (mCreativeSet == null) {
            Log.e(TAG, "adUnit " + mAdUnitId + " has no usable creative set, will ignore it");
        }
        return mCreativeSet != null;
    }

    public JSONObject toJson() {
        try {
            // Writes into the JSON object given to fromJson, so that object itself changes; the
            // result of the creative set's own toJson is not used here.
            mJson.put(AD_UNIT_TOTAL_CLICKS, mTotalClicks);
            mJson.put(AD_UNIT_TOTAL_IMPRESSIONS, mTotalImpressions);
            mCreativeSet.toJson();
        } catch (JSONException e) {
            Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
        }
        return mJson;
    }

    public PSDKEnums.DownloadStatus startDownload(String location) {
        Log.v(TAG, "download adUnit " + mAdUnitId + " for location " + location);
        return mCreativeSet.startDownload(mAdUnitId);
    }

    public boolean verifyOnDisk() {
        return mCreativeSet.verifyOnDisk(mAdUnitId);
    }

    // the folder the creative set's resources are unzipped to
    public String getDir() {
        // For id 42 this is the cache dir followed by /ttpsdk/promoPage/adUnits/42.
        return mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + mAdUnitId;
    }

    public void updateInstalledStatus() {
        mInstalled = false;
        if (mBundleId != null) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which leaves the flag false.
                mAppInfo.getActivity().getPackageManager().getPackageInfo(mBundleId, 0);
                mInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                mInstalled = false;
            }
        }
    }

    public boolean promotesCurrentApp() {
        return mBundleId != null && mBundleId.equals(mAppInfo.getAppId());
    }

    public boolean shouldShow() {
        // mInstalled stays false until updateInstalledStatus runs, so before that every unit
        // counts as not installed.
        return !mInstalled && !promotesCurrentApp();
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getType() {
        return mType;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void incrementTotalClicks() {
        ++mTotalClicks;
    }

    public void incrementTotalImpressions() {
        ++mTotalImpressions;
    }
}
