/*
 * Connects the shared in-app purchase base class to Google Play billing through IabHelper.
 * registerObservers builds the helper; once setup succeeds and no restore request has been sent,
 * it queries the inventory for every SKU key of the durable and consumable bidi maps. The
 * inventory listener then fills the price, currency and price-value maps, restores or refunds
 * durable items, and marks billing as supported. purchaseImpl launches the purchase flow. Its
 * result comes back through activityResult and ends in the purchase listener, which prices the
 * purchase from the saved inventory. destroy disposes the helper.
 */
package com.privotec.mobile.acs.services.billing.google;

import android.content.Intent;
import android.util.Log;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.google.v3.util.IabHelper;
import com.privotec.mobile.acs.services.billing.google.v3.util.IabResult;
import com.privotec.mobile.acs.services.billing.google.v3.util.Inventory;
import com.privotec.mobile.acs.services.billing.google.v3.util.Purchase;
import com.privotec.mobile.acs.services.billing.google.v3.util.SkuDetails;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.collections.MapIterator;

public class GoogleInAppPurchaseService extends InAppPurchaseServiceBase {
	/**
	 * Divisor that turns micro-unit prices into currency units, e.g. 990000 micros / 1000000.0 =
	 * 0.99.
	 */
	public static final double UNIT_TO_MICROS = 1000000.0;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;


	/**
	 * Created in registerObservers and cleared in destroy. activityResult, purchaseImpl and the
	 * purchase listener all call it, so they assume it was created first.
	 */
	IabHelper mHelper;
	/**
	 * Inventory from the last successful query. The purchase listener reads SKU details from it to
	 * price a finished purchase.
	 */
	Inventory mSavedInventory;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logMessage("Query inventory finished.");

			if (result.isFailure()) {
				logMessage("Failed to query inventory: " + result);
				return;
			}

			logMessage("Query inventory was successful");

			mSavedInventory = inventory;

			// For durable items, each key of mStorePricesMap gets its display price. Ownership in
			// the inventory then decides the call: an owned SKU goes to onItemPurchased, and one
			// no longer owned goes to onItemPurchaseRefund.
			Iterator<?> it = mStorePricesMap.entrySet().iterator();
			while(it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();


				String skuID = pairs.getKey();
				Boolean isPurchased = false;

				SkuDetails itemDetails = inventory.getSkuDetails(skuID);

				if (itemDetails != null) {
					String itemPrice = itemDetails.getPrice();
					pairs.setValue(itemPrice);

					isPurchased = inventory.hasPurchase(skuID);

					if (isPurchased) {
						logMessage("skuID " + skuID + " purchased resored. Price: " + itemPrice);
						onItemPurchased(skuID);
					}
					else {
						logMessage("skuID " + skuID + " refund resored. Price: " + itemPrice);
						onItemPurchaseRefund(skuID);
					}


				} else {
					// An SKU the store did not return keeps its previous values in every map.
					System.out.println("Item " + skuID + " does not exist");
				}

			}

			// Runs after durable ownership has been updated, and before the consumable, currency
			// and price-value maps are filled.
			updateParams();


			// Consumables only get their price string. Ownership is not checked, since they are
			// consumed after purchase.
			it = mConsumablesStorePricesMap.entrySet().iterator();
			while(it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();


				String skuID = pairs.getKey();


				SkuDetails itemDetails = inventory.getSkuDetails(skuID);

				if (itemDetails != null) {
					String itemPrice = itemDetails.getPrice();
					pairs.setValue(itemPrice);


				} else {
					System.out.println("Item " + skuID + " does not exist");
				}

			}

			// Stores each SKU's currency code, which is kept separate from the formatted price
			// string.
			it = mStoreCurrencyCodes.entrySet().iterator();
			while(it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();


				String skuID = pairs.getKey();

				SkuDetails itemDetails = inventory.getSkuDetails(skuID);

				if (itemDetails != null) {
					String itemCurrencyCode = itemDetails.getPriceCurrencyCode();
					pairs.setValue(itemCurrencyCode);


				} else {
					System.out.println("Item " + skuID + " does not exist");
				}

			}

			it = mStorePriceValues.entrySet().iterator();
			while(it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Float> pairs = (Map.Entry<String, Float>)it.next();


				String skuID = pairs.getKey();

				SkuDetails itemDetails = inventory.getSkuDetails(skuID);

				if (itemDetails != null) {
					// Numeric price as a float, e.g. 1990000 micros / 1E06F = 1.99.
					pairs.setValue(itemDetails.getPriceAmountMicros() / 1E06F);


				} else {
					System.out.println("Item " + skuID + " does not exist");
				}

			}

			// Reached only after a successful query, so a failed setup or query leaves this flag
			// unchanged.
			mIsBillingSupported = true;

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				// Any failed result is reported to native code as a refund, and nothing else runs.
				logMessage("Error purchasing: " + result);
				//failed
				new ActionUtilsWrapperJni().inAppPurchaseRefund();
				return;
			}

			String itemID = purchase.getSku();

			logMessage("Purchase successful: " + itemID);

			// The price comes from the saved inventory, so the SKU must have been among those
			// queried at setup.
			SkuDetails itemDetails = mSavedInventory.getSkuDetails(itemID);

			double purchasePrice = itemDetails.getPriceAmountMicros() / UNIT_TO_MICROS;
			String purchasePriceAsString = Double.toString(purchasePrice);
			String purchaseCurrencyCode = itemDetails.getPriceCurrencyCode();

			logMessage("Reporting purchase to AppsFlyer with currency code: " + purchaseCurrencyCode + " and Price: " + purchasePriceAsString);

			// The receipt is the original purchase JSON and its signature, joined by '$'.
			purchaseReceipt = purchase.getOriginalJson() + "$" + purchase.getSignature();

			// Analytics are sent only for a positive price, so a zero-priced item is not reported.
			if (purchasePrice > 0) {
				ServiceManager sm = ServiceManager.instance();
				if(sm!=null){
					sm.getAnalytics().reportPurchase(purchasePriceAsString,purchaseCurrencyCode,itemID);
				}
				logAnalyticsForPurchase(itemID, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
			}


			// With a test flag set, the store SKU is the test one. Lookups therefore switch back
			// to mSku, the item that was asked for.
			itemID = mTestInAppFlag==null?itemID:mSku;

			// Durable items are marked purchased and the params refreshed. Consumables are
			// recorded, consumed and reported to native code.
			if (mStoreToUserDataBidiMap.get(itemID) != null) {
				onItemPurchased(itemID);
				updateParams();
			}
			else
				if (mConsumablesStoreToUserDataBidiMap.get(itemID) != null) {
					saveConsumablePurchaseInformation(purchase.getSku());
					logAnalyticsForPurchaseConsumableItem(purchase.getSku());

					// Consumed with no listener so that the same SKU can be bought again. The
					// local record is saved before this call and does not wait for the consume
					// result.
					mHelper.consumeAsync(purchase, null);

                    // The text after the last underscore is sent to native code, e.g.
                    // "gems_pack_50" gives "50". An SKU without underscores is sent whole.
                    String[] skuParts = itemID.split("_");
                    int len = skuParts.length;
                    String skuLastPart = skuParts[len-1];


                    new ActionUtilsWrapperJni().newPurchase(skuLastPart);
				}
				else {
					// An SKU found in neither map fails this assertion, which throws
					// AssertionFailedError.
					Assert.assertTrue(false);
				}

		}

	};


	@Override
	protected void  registerObservers()
	{
		String part1           = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiy6zzwqvR";
		String part2 			= "pHQ0IPwKB2qVceJJ2NwPuB50YMT0UYOCJ+DnlLnkxqCMys9D6SIxX6FgPY8dmGUH0kfAswmH9P4VxRcam";
		String part3 			= "f6SQGv4bzRcp2Y1RZADV+seEakjqr79rLmWsrGbxxUGCaU29WrHY/8clXtCnuHAdx9uHsOKVbXlmOdkH7Qx6";
		String part4 			= "S7hiWXCTL2aH+jmDrZN1QGchuX0zyDUVgtSJmxPa4a1LM3Wia1MwcfgK6ypVx33sleWukUhXmDlw3l6TnrW+6DY";
		String part5 			= "qZFMYDjfm2KPHOj3bk1zUmCE2Uu26O3oGhXsCUTE5mqhSDQql/T9MThlcRhLF8adBOHE1zOBpRfFraOwIDAQA";
		String part6 			= "B";

		// The parts are joined with a '9' after the first part. A non-null key from the main
		// activity replaces the joined string.
		String base64EncodedPublicKey = part1 + '9' + part2 + part3 + part4 + part5 + part6;
		if(mMainActivity.getInAppKey()!=null){
			base64EncodedPublicKey = mMainActivity.getInAppKey();
		}

		mHelper = new IabHelper(mMainActivity.getApplicationContext(), base64EncodedPublicKey);
		mHelper.enableDebugLogging(mMainActivity.isLogEnable());

		logMessage("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				logMessage("Setup finished.");

				if (!result.isSuccess()) {
					logMessage("Problem setting up in-app billing: " + result);
					return;
				}

				logMessage("Setup successful. Querying inventory.");


				// The inventory is queried only when no restore request has been sent.
				if(!mRestoreRequestSent)
				{
					List<String> skuList = new ArrayList<String>();

					MapIterator mapIterator = mStoreToUserDataBidiMap.mapIterator();
					while (mapIterator.hasNext()) {
						mapIterator.next();

						String skuID = (String) mapIterator.getKey();
						skuList.add(skuID);
					}

					mapIterator = mConsumablesStoreToUserDataBidiMap.mapIterator();
					while (mapIterator.hasNext()) {
						mapIterator.next();

						String skuID = (String) mapIterator.getKey();
						skuList.add(skuID);
					}

					// Passing true asks for SKU details as well, which the inventory listener
					// needs for prices and currency codes.
					mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				}
			}
		});

	}



	@Override
	public boolean activityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// False tells the caller that this result did not belong to the purchase flow, so the
			// caller can handle it elsewhere.
			return false;

		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			return true;
		}
	}

	@Override
	public void stop()
	{
	}

	@Override
	public void destroy() {
		// Disposes the helper only if it was created, then clears it before the base class cleans
		// up.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		super.destroy();
	}


	@Override
	public void purchaseImpl()
	{
		try{
			// A test flag replaces the SKU, and that test item is consumed first so it can be
			// bought again.
			String sku = mTestInAppFlag==null?mSku:mTestInAppFlag;
			if(mTestInAppFlag != null)
				mHelper.consumeTestItem(sku);
			logMessage("Launching purchase for " + mSku);
			mHelper.launchPurchaseFlow(mMainActivity, sku, RC_REQUEST,
					mPurchaseFinishedListener);
		}catch(Exception ex){
			// Exceptions from launching the purchase flow are only printed. No refund or failure
			// is sent to native code from here.
			System.out.println("in app purchase: purchaseImpl() Exception");
			if(ex!=null)
				if(ex.getMessage()!=null)
				   System.out.println("purchaseImpl() Exception: "+ex.getMessage());
		}
	}



}
