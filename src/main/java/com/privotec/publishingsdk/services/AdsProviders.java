/*
 * Contract for a sized ad source: it takes a key, requests ads and builds a view that reports back
 * to a delegate.
 */
package com.privotec.publishingsdk.services;

import android.view.View;

public interface AdsProviders {
	void requestAd();
	void setAdKey(String adKey);
	View  createAdView(AdsProvidersDelegate adsProvidersDelegate);

	int getWidth();
	int getHeight();
}
