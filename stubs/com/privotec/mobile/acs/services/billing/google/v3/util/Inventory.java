/* Stand-in for the Play billing service behind the IabHelper package Google shipped as sample source (copied into
 * apps): Google Play is not on this device and cannot be reached; only the members Dear Diary calls. */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap;
	private final Map<String, SkuDetails> mSkuMap;

	Inventory(Map<String, Purchase> purchaseMap, Map<String, SkuDetails> skuMap) {
		mPurchaseMap = purchaseMap;
		mSkuMap = skuMap;
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** No price list is reachable: only SKUs a test gave details have them. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
