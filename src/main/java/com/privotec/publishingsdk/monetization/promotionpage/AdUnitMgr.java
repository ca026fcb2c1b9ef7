package com.privotec.publishingsdk.monetization.promotionpage;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import org.json.JSONObject;

/**
 * Builds the ad units of promotion pages from their json.
 */
public class AdUnitMgr {
    private PublishingSDKAppInfo mAppInfo;

    public AdUnitMgr(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    // the ad unit described by the json, or null if the json does not describe a usable one
    public AdUnit getAdUnitForJson(JSONObject json) {
        AdUnit adUnit = new AdUnit(mAppInfo);
        return adUnit.fromJson(json) ? adUnit : null;
    }
}
