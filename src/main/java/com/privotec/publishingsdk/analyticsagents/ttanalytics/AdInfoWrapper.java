/*
 * Fetches the advertising-ID info for the stored activity once, caches it, and exposes its ID;
 * getId returns null until getAdvertisingIdInfo has succeeded.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

public class AdInfoWrapper {

    private AdvertisingIdClient.AdInfo mAdInfo;
    private Activity mActivity;

    public AdInfoWrapper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Call this before getId. A NoSuchMethodError is only logged and leaves the cache empty, while
     * any other exception reaches the caller.
     */
    public void getAdvertisingIdInfo () throws Exception {
        try
        {
            // Once a result is cached, later calls return without fetching again.
            if (mAdInfo == null) {
                mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
            }

        } catch (NoSuchMethodError mex) {
            System.err.println("Caught NoSuchMethodError");
            mex.printStackTrace();
        }
    }

    public String getId()
    {
        String adId = null;
        // If nothing was fetched, or the fetch failed, the result stays null.
        if (mAdInfo != null) {
            adId =  mAdInfo.getId();
        }
        return adId;
    }
}
