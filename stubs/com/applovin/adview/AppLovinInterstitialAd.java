// Stand-in for the AppLovin SDK: the real one loads its ads from AppLovin's servers, which are out of
// reach here; only the members Dear Diary calls.
// showAndRender() reports the ad displayed, then hidden, on the main looper.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
	/**
	 * Both arguments are ignored here; the SDK's factory builds its dialog from them.
	 */
	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog() {
			private final Handler mHandler = new Handler(Looper.getMainLooper());
			private AppLovinAdDisplayListener mAdDisplayListener;

			@Override
			public void setAdClickListener(AppLovinAdClickListener listener) {
				// a blank interstitial has nothing to click
			}

			@Override
			public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
				mAdDisplayListener = listener;
			}

			@Override
			public void showAndRender(AppLovinAd ad) {
				mHandler.post(() -> {
					if (mAdDisplayListener != null) {
						mAdDisplayListener.adDisplayed(ad);
					}
					mHandler.post(() -> {
						if (mAdDisplayListener != null) {
							mAdDisplayListener.adHidden(ad);
						}
					});
				});
			}
		};
	}
}
