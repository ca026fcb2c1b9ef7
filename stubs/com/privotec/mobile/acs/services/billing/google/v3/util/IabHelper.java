/* Stand-in for the Play billing service behind the IabHelper package Google shipped as sample source (copied into
 * apps): Google Play is not on this device and cannot be reached; only the members Dear Diary calls. */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Set-up succeeds, nothing is owned and every purchase fails ("unpaid"), except SKUs a test marked bought with
 * markPurchased(sku). No price list is reachable, so inventories hold no SkuDetails except those a test gave with
 * setSkuDetails. Answers come on the main looper.
 */
public class IabHelper {
	private static final String TAG = IabHelper.class.getSimpleName();

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final Map<String, Purchase> sPurchases = new LinkedHashMap<String, Purchase>();
	private static final Map<String, SkuDetails> sSkuDetails = new LinkedHashMap<String, SkuDetails>();

	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The key would verify Play's signatures; nothing is signed here. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the user has paid for this SKU; it is owned until consumed. */
	public static void markPurchased(String sku) {
		synchronized (sPurchases) {
			sPurchases.put(sku, new Purchase(sku));
		}
	}

	/** For tests only: the store's price list has this SKU at this price. */
	public static void setSkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
		synchronized (sPurchases) {
			sSkuDetails.put(sku, new SkuDetails(price, priceAmountMicros, priceCurrencyCode));
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory;
		synchronized (sPurchases) {
			inventory = new Inventory(new LinkedHashMap<String, Purchase>(sPurchases), new LinkedHashMap<String, SkuDetails>(sSkuDetails));
		}
		post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		final Purchase purchase;
		synchronized (sPurchases) {
			purchase = sPurchases.get(sku);
		}
		final IabResult result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
				: new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "unpaid: " + sku);
		logDebug("launchPurchaseFlow() " + result);
		post(() -> listener.onIabPurchaseFinished(result, purchase));
	}

	/** The flow ends without an activity, so no result is ever pending. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		synchronized (sPurchases) {
			sPurchases.remove(purchase.getSku());
		}
		logDebug("consumeAsync() " + purchase.getSku());
		if (listener != null) {
			post(() -> listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
		}
	}

	/** Ownership never blocks a purchase here, so there is no earlier test purchase to clear. */
	public void consumeTestItem(String sku) {
		logDebug("consumeTestItem() " + sku);
	}

	public void dispose() {
		mDisposed = true;
	}

	private void post(final Runnable answer) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!mDisposed) answer.run();
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
