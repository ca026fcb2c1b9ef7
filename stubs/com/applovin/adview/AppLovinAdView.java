// Stand-in for the AppLovin SDK: the real one loads its ads from AppLovin's servers, which are out of
// reach here; only the members Dear Diary calls.
// The banner is a plain blank view; a tap on it is reported as a click on the ad it shows.
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends View {
	private AppLovinAd mAd;

	public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
		super(context);
	}

	public void setAdClickListener(AppLovinAdClickListener listener) {
		setOnClickListener(v -> listener.adClicked(mAd));
	}

	public void renderAd(AppLovinAd ad) {
		mAd = ad; // blank: nothing to draw
	}
}
