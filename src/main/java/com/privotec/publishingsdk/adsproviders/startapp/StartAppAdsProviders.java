/*
 * Wraps the StartApp banner SDK behind the AdsProviders interface. The constructor initializes the
 * SDK from the ad key. createAdView must run before requestAd, because requestAd relies on the
 * container, layout params and delegate that createAdView stores. Each request builds a fresh
 * Banner, swaps it into the container, and forwards the listener callbacks to the delegate.
 */
package com.privotec.publishingsdk.adsproviders.startapp;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class StartAppAdsProviders implements AdsProviders {
    private Activity mActivity;
    private int mWidth, mHeight;
    private String mOrientation;
    private boolean mWaitForResponse;
    private AdsProvidersDelegate mDelegate;
    private RelativeLayout mRelativeLayout;
    private Banner mBanner;
    private RelativeLayout.LayoutParams mLayoutParams;

    public StartAppAdsProviders(Activity activity, String adKey, String orientation){
        mActivity = activity;
        mOrientation = orientation;
        setAdKey(adKey);
    }

    private int dp2Px(int dp){
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 50 dp at density 2.625
        // gives 131.25 + 0.5, truncated to 131.
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    @Override
    public View createAdView(AdsProvidersDelegate delegate) {
        // Sizes are in dp, and any size other than medium or large falls back to 320x50.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)){
            case BannerSizeMedium:
                mWidth = 468;
                mHeight = 60;
                break;
            case BannerSizeLarge:
                mWidth = 728;
                mHeight = 90;
                break;
            default:
                mWidth = 320;
                mHeight = 50;
                break;
        }

        mDelegate = delegate;
        mRelativeLayout = new RelativeLayout(mActivity);
        // The banner reuses these params in requestAd, so it takes exactly the container's
        // bottom-centered size.
        mLayoutParams = new RelativeLayout.LayoutParams(dp2Px(mWidth), dp2Px(mHeight));
        mLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRelativeLayout.setLayoutParams(mLayoutParams);


        return mRelativeLayout;
    }

    @Override
    public void requestAd() {

        // Only the listener callbacks clear this flag, so requests made while one is pending are
        // dropped.
        if(!mWaitForResponse){
            mWaitForResponse = true;
            mBanner = new Banner(mActivity, new BannerListener() {
                @Override
                public void onClick(View banner) {
                    mDelegate.bannerTapped();
                }

                @Override
                public void onFailedToReceiveAd(View view) {
                    mDelegate.requestFailed();
                    mWaitForResponse = false;
                }

                @Override
                public void onReceiveAd(View view) {
                    mDelegate.requestCompleted();
                    mWaitForResponse = false;
                }
            });
            mBanner.setLayoutParams(mLayoutParams);
            // Clearing first keeps each new banner from stacking on the previous one.
            mRelativeLayout.removeAllViews();
            mRelativeLayout.addView(mBanner);
        }
    }

    @Override
    public void setAdKey(String adKey) {
        // the key holds two ids separated by ';'
        String[] ids = adKey.split(";");
        // A key without ';' leaves ids with a single element, so ids[1] throws
        // ArrayIndexOutOfBoundsException.
        StartAppSDK.init(mActivity, ids[1], ids[0], false);
    }

    @Override
    public int getWidth() {
        // Returns the dp width, not pixels, and stays 0 until createAdView runs.
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
