/* Stand-in for the Play billing service behind the IabHelper package Google shipped as sample source (copied into
 * apps): Google Play is not on this device and cannot be reached; only the members Dear Diary calls. */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import org.json.JSONObject;

public class Purchase {
	private final String mSku;
	private final String mOriginalJson;

	Purchase(String sku) {
		mSku = sku;
		// No orderId or purchaseToken, unlike a Play purchase.
		mOriginalJson = "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0}";
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	/** Nothing signs purchases here. */
	public String getSignature() {
		return "";
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
