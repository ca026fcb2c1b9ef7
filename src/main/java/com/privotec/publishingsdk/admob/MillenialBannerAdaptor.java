/*
 * Adapts Millennial Media inline ads to the AdMob custom-event banner interface. requestBannerAd
 * first makes sure MMSDK is initialized, doing that on the UI thread while the calling thread
 * waits on this object's monitor until mInitDone is set. It then creates a full-size
 * RelativeLayout as the container, attaches an InlineAd to it and requests an ad with a size
 * picked from the AdMob size. Load, failure and click callbacks are posted to the UI thread before
 * reaching AdMob, while expand and collapse are forwarded directly; AdMob receives the container,
 * not the InlineAd.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

public class MillenialBannerAdaptor implements CustomEventBanner {
    private static final String TAG = MillenialBannerAdaptor.class.getSimpleName();
    private Activity mActivity;
    private RelativeLayout mRelativeLayout;
    /**
     * Handshake flag between the UI-thread initializer and the waiting request thread; written and
     * read only while holding this object's lock.
     */
    private boolean mInitDone;

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest request, Bundle customEventExtras) {
        this.mActivity = (Activity) context;
        // When the SDK is already initialized the whole wait is skipped.
        if (!MMSDK.isInitialized()) {
            // initialize the SDK on the UI thread and block until it is done
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception is caught and logged so the flag below is still set;
                        // otherwise the waiting thread would never be woken.
                        MMSDK.initialize(MillenialBannerAdaptor.this.mActivity);
                    } catch (Exception exception) {
                        Log.e(MillenialBannerAdaptor.TAG, "MMException " + exception.getLocalizedMessage());
                    }
                    // Setting the flag and notifying under the same lock as the wait means a
                    // notify sent before the wait begins is not lost: the loop simply finds
                    // mInitDone already true.
                    synchronized (MillenialBannerAdaptor.this) {
                        MillenialBannerAdaptor.this.mInitDone = true;
                        MillenialBannerAdaptor.this.notify();
                    }
                }
            });
            // When called on the UI thread, runOnUiThread runs the initializer at once, so
            // mInitDone is already true here and no wait occurs.
            synchronized (this) {
                try {
                    // Looping on the flag keeps a spurious wakeup from ending the wait early.
                    while (!mInitDone) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "MillennialInterstitialsAdsProviders " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "requestBannerAd");
        String site = serverParameter;
        // A new container is made for each request; it fills its parent and is the view later
        // handed to AdMob.
        this.mRelativeLayout = new RelativeLayout(this.mActivity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.mRelativeLayout.setLayoutParams(lp);
        try {
            // The server parameter is used as the Millennial placement ID.
            InlineAd adView = InlineAd.createInstance(site, this.mRelativeLayout);
            adView.setListener(new InlineAd.InlineListener() {
                @Override
                public void onRequestSucceeded(InlineAd inlineAd) {
                    Log.d(MillenialBannerAdaptor.TAG, "onRequestSucceeded");
                    // Posted to the UI thread so AdMob receives the load callback there.
                    MillenialBannerAdaptor.this.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoaded(MillenialBannerAdaptor.this.mRelativeLayout);
                        }
                    });
                }

                @Override
                public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus errorStatus) {
                    Log.d(MillenialBannerAdaptor.TAG, "onRequestFailed error " + errorStatus.getErrorCode());
                    // Copied into a final local so the posted runnable can use it; the Millennial
                    // error code reaches AdMob unchanged.
                    final int status = errorStatus.getErrorCode();
                    MillenialBannerAdaptor.this.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdFailedToLoad(status);
                        }
                    });
                }

                @Override
                public void onClicked(InlineAd inlineAd) {
                    Log.d(MillenialBannerAdaptor.TAG, "onClicked");
                    MillenialBannerAdaptor.this.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdClicked();
                        }
                    });
                }

                @Override
                public void onAdLeftApplication(InlineAd inlineAd) {
                    // Only logged; AdMob gets no left-application callback from this banner.
                    Log.d(MillenialBannerAdaptor.TAG, "onAdLeftApplication");
                }

                @Override
                public void onResize(InlineAd inlineAd, int width, int height) {
                    Log.d(MillenialBannerAdaptor.TAG, "onResize");
                }

                @Override
                public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
                    Log.d(MillenialBannerAdaptor.TAG, "onResized");
                }

                @Override
                public void onExpanded(InlineAd inlineAd) {
                    Log.d(MillenialBannerAdaptor.TAG, "onExpanded");
                    // Expand and collapse are forwarded on whatever thread calls them, unlike the
                    // posted callbacks above.
                    listener.onAdOpened();
                }

                @Override
                public void onCollapsed(InlineAd inlineAd) {
                    Log.d(MillenialBannerAdaptor.TAG, "onCollapsed");
                    listener.onAdClosed();
                }
            });
            // Sizes are compared with ==, so only the AdSize constants themselves match; for
            // example MEDIUM_RECTANGLE, or any other size, gets BANNER.
            InlineAd.AdSize inlineSize = InlineAd.AdSize.BANNER;
            if (adSize == AdSize.LEADERBOARD) {
                inlineSize = InlineAd.AdSize.LEADERBOARD;
            } else if (adSize == AdSize.FULL_BANNER) {
                inlineSize = InlineAd.AdSize.FULL_BANNER;
            }
            InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(inlineSize);
            adView.request(inlineAdMetadata);
        } catch (MMException exception) {
            Log.e(TAG, "createAdView MMException " + exception.getLocalizedMessage());
            exception.printStackTrace();
            listener.onAdFailedToLoad(0);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
