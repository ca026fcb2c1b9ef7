// Stand-in for the AppLovin SDK: the real one loads its ads from AppLovin's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public interface AppLovinInterstitialAdDialog {
	void setAdClickListener(AppLovinAdClickListener listener);

	void setAdDisplayListener(AppLovinAdDisplayListener listener);

	void showAndRender(AppLovinAd ad);
}
