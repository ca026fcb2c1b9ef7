/* Stand-in for the Play billing service behind the IabHelper package Google shipped as sample source (copied into
 * apps): Google Play is not on this device and cannot be reached; only the members Dear Diary calls. */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchaseMap;

	Inventory(Map<String, Purchase> purchaseMap) {
		mPurchaseMap = purchaseMap;
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** No price list is reachable, so no SKU has details. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
