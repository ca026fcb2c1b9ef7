/*
 * Callbacks through which an ads service reports banner load results.
 */
package com.privotec.publishingsdk.banners;

public interface BannersInternalDelegate {
    void onBannerReady(AdsService adsService);
    void onBannerFailed(AdsService adsService);
}
