/*
 * Supplies Millennial Media inline banners through the AdsProviders interface. The constructor
 * makes sure the Millennial SDK is initialized, running that on the UI thread and blocking until
 * the attempt ends. createAdView picks a banner size from the screen, wraps a new InlineAd in a
 * RelativeLayout and routes request results and clicks to the AdsProvidersDelegate. requestAd then
 * asks for an ad of that size, and getWidth and getHeight report it. createAdView has to run
 * before those three, since they read the ad and size it sets.
 */
package com.privotec.publishingsdk.adsproviders.millennial;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class MillennialAdsProviders implements AdsProviders {
    private static final String TAG = MillennialAdsProviders.class.getSimpleName();
    private String mAdKey;
    private Activity mActivity;
    private InlineAd mAdView;
    private RelativeLayout mRelativeLayout;
    private String mOrientation;
    private InlineAd.AdSize mSize;
    /**
     * Set by the UI-thread runnable once initialization has been attempted, whether or not it
     * succeeded; read and written under this object's monitor.
     */
    private boolean mInitDone;

    public MillennialAdsProviders(Activity activity, String adKey, String orientation) {
        mAdKey = adKey;
        mActivity = activity;
        mOrientation = orientation;

        if (!MMSDK.isInitialized()) {
            // Initialize the SDK on the UI thread and wait here until it is done.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        MMSDK.initialize(mActivity);
                    } catch (Exception e) {
                        // A failed initialization is only logged; the flag below is still set, so
                        // the constructor stops waiting.
                        Log.e(TAG, "MMException " + e.getLocalizedMessage());
                    }
                    // Setting the flag and notifying under this object's lock means the waiting
                    // constructor cannot miss the wake-up between its check and its wait.
                    synchronized (MillennialAdsProviders.this) {
                        MillennialAdsProviders.this.mInitDone = true;
                        MillennialAdsProviders.this.notify();
                    }
                }
            });
            synchronized (this) {
                try {
                    // The loop re-checks the flag after each wake-up, so a spurious one does not
                    // end the wait; wait releases the lock so the runnable can enter its block.
                    while (!mInitDone) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setAdKey(String adKey) {
        // Only affects ad views created after this call; an existing InlineAd keeps the key it was
        // made with.
        mAdKey = adKey;
    }

    @Override
    public View createAdView(final AdsProvidersDelegate delegate) {
        // Maps the size class to a Millennial size: large gives LEADERBOARD, medium gives
        // FULL_BANNER, anything else gives BANNER.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
            case BannerSizeLarge:
                mSize = InlineAd.AdSize.LEADERBOARD;
                break;
            case BannerSizeMedium:
                mSize = InlineAd.AdSize.FULL_BANNER;
                break;
            default:
                mSize = InlineAd.AdSize.BANNER;
                break;
        }

        mRelativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(lp);

        try {
            mAdView = InlineAd.createInstance(mAdKey, mRelativeLayout);
        } catch (MMException e) {
            Log.e(TAG, "createAdView MMException " + e.getLocalizedMessage());
            e.printStackTrace();
            // The empty layout is still returned and mAdView is left unchanged, so if no ad was
            // ever created requestAd does nothing.
            return mRelativeLayout;
        }
        // Only request success, request failure and clicks reach the delegate; resize, expand,
        // collapse and leave-application events are just logged.
        mAdView.setListener(new InlineAd.InlineListener() {
            @Override
            public void onRequestSucceeded(InlineAd inlineAd) {
                Log.d(TAG, "onRequestSucceeded");
                delegate.requestCompleted();
            }

            @Override
            public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
                Log.d(TAG, "onRequestFailed error " + inlineErrorStatus.getErrorCode());
                delegate.requestFailed();
            }

            @Override
            public void onClicked(InlineAd inlineAd) {
                Log.d(TAG, "onClicked");
                delegate.bannerTapped();
            }

            @Override
            public void onResize(InlineAd inlineAd, int width, int height) {
                Log.d(TAG, "onResize");

            }

            @Override
            public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
                Log.d(TAG, "onResized");

            }

            @Override
            public void onExpanded(InlineAd inlineAd) {
                Log.d(TAG, "onExpanded");

            }

            @Override
            public void onCollapsed(InlineAd inlineAd) {
                Log.d(TAG, "onCollapsed");

            }

            @Override
            public void onAdLeftApplication(InlineAd inlineAd) {
                Log.d(TAG, "onAdLeftApplication");

            }
        });

        return mRelativeLayout;
    }

    @Override
    public void requestAd() {
        if (mAdView != null) {
            // Uses the size chosen by the most recent createAdView call.
            InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(mSize);
            mAdView.request(inlineAdMetadata);
        }
    }

    @Override
    public int getWidth() {
        // Width and height come from the chosen AdSize constant, not from the laid-out view.
        return mSize.width;
    }

    @Override
    public int getHeight() {
        return mSize.height;
    }
}
