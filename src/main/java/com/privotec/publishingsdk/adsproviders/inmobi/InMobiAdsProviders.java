/*
 * Wraps InMobi banner ads behind the AdsProviders interface. The constructor initializes the
 * InMobi SDK with the ad key. createAdView builds an empty full-size RelativeLayout container and
 * picks a banner size from the screen. requestAd loads a banner that replaces the container's
 * contents on success. Results go back through the delegate saved by createAdView, so createAdView
 * must run before requestAd, whose callbacks use both the container and the delegate.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

import java.util.HashMap;
import java.util.Map;

public class InMobiAdsProviders implements AdsProviders {
    private static final String TAG = InMobiAdsProviders.class.getSimpleName();
    private Activity mActivity;
    private String mAdKey;
    private RelativeLayout mRelativeLayout;
    /**
     * Holds one of the IMBanner ad-unit constants chosen in createAdView; requestAd, getWidth and
     * getHeight all read it.
     */
    private int mAdSize;
    private AdsProvidersDelegate mDelegate;
    private String mOrientation;

    public InMobiAdsProviders(Activity activity, String adKey, String orientation) {
        mActivity = activity;
        mOrientation = orientation;
        // setAdKey passes mActivity to InMobi.initialize, so it must run after mActivity is
        // assigned.
        setAdKey(adKey);
    }

    @Override
    public View createAdView(AdsProvidersDelegate delegate) {
        mDelegate = delegate;
        mRelativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(lp);

        // Large maps to 728x90, Medium to 468x60, and any other result falls back to the 320x50
        // unit.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
            case BannerSizeLarge:
                mAdSize = IMBanner.INMOBI_AD_UNIT_728X90;
                break;
            case BannerSizeMedium:
                mAdSize = IMBanner.INMOBI_AD_UNIT_468X60;
                break;
            default:
                mAdSize = IMBanner.INMOBI_AD_UNIT_320X50;
                break;
        }

        return mRelativeLayout;
    }

    @Override
    public void requestAd() {
        final IMBanner banner = new IMBanner(mActivity, mAdKey, mAdSize);
        banner.setRefreshInterval(-1);
        banner.setAnimationType(AnimationType.ANIMATION_OFF);
        banner.setRefreshInterval(-1);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("tp", "c_admob_ce");
        paramMap.put("tp-ver", "0.0.0");
        banner.setRequestParams(paramMap);
        // Only success, failure and interaction reach the delegate; the other three callbacks only
        // log.
        banner.setIMBannerListener(new IMBannerListener() {

            @Override
            public void onShowBannerScreen(IMBanner banner) {
                Log.d(TAG, "onShowBannerScreen");
            }

            @Override
            public void onLeaveApplication(IMBanner banner) {
                Log.d(TAG, "onLeaveApplication");
            }

            @Override
            public void onDismissBannerScreen(IMBanner banner) {
                Log.d(TAG, "onDismissBannerScreen");
            }

            @Override
            public void onBannerRequestSucceeded(IMBanner banner) {
                Log.d(TAG, "onBannerRequestSucceeded");
                Log.v(TAG, "banners: InMobiAdsService onBannerShown");
                // Clearing first keeps at most one banner in the container, so a later successful
                // request swaps the old banner out instead of stacking a second one.
                mRelativeLayout.removeAllViews();
                mRelativeLayout.addView(banner);
                mDelegate.requestCompleted();
            }

            @Override
            public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorcode) {
                Log.d(TAG, "onBannerRequestFailed");
                Log.v(TAG, "banners: InMobiAdsService onBannerFailed");
                mDelegate.requestFailed();
            }

            @Override
            public void onBannerInteraction(IMBanner banner, Map<String, String> map) {
                Log.d(TAG, "onBannerInteraction");
                mDelegate.bannerTapped();
            }
        });

        // A new IMBanner is built on each call, so each request uses the current mAdKey and
        // mAdSize.
        banner.loadBanner();
    }

    @Override
    public void setAdKey(String adKey) {
        mAdKey = adKey;
        // Each key change re-initializes the SDK with the stored activity.
        InMobi.initialize(mActivity, adKey);
    }

    @Override
    public int getWidth() {
        int width;
        // Width and height follow the same mapping as createAdView; for example
        // INMOBI_AD_UNIT_468X60 yields 468 here and 60 in getHeight, and any unmatched value gives
        // 320 by 50.
        switch (mAdSize) {
            case  IMBanner.INMOBI_AD_UNIT_728X90:
                width = 728;
                break;
            case IMBanner.INMOBI_AD_UNIT_468X60:
                width = 468;
                break;
            default:
                width = 320;
                break;
        }
        return width;
    }

    @Override
    public int getHeight() {
        int height;
        switch (mAdSize) {
            case  IMBanner.INMOBI_AD_UNIT_728X90:
                height = 90;
                break;
            case IMBanner.INMOBI_AD_UNIT_468X60:
                height = 60;
                break;
            default:
                height = 50;
                break;
        }
        return height;
    }
}
