/*
 * Tracks which in-app products are owned and mirrors each state into user preferences, the static
 * mPurchasedProducts map and native variables set through ActionUtilsWrapperJni. init reads
 * product ids from plist files into static bidirectional maps that link store ids to user-data
 * keys. start restores saved flags, registers a connectivity receiver and can mark everything
 * owned. A purchase goes from purchase through purchaseComplete (or a polling wait) to the
 * activity, and results come back through onItemPurchased or onItemPurchaseRefund into
 * setItemsState, which unlocks related items and may hide banners. The rest builds bucketed
 * strings for purchase analytics events.
 */
package com.privotec.mobile.acs.services.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.ConsumableItem;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.di.DI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Base purchase service: all product state lives in static fields shared by every instance, and
 * the hooks registerObservers, activityResumes, activityResult and purchaseImpl do nothing here.
 */
public class InAppPurchaseServiceBase {
	protected static final String TAG = InAppPurchaseServiceBase.class.getSimpleName();
	
	/**
	 * Store id of the purchase in progress, set by purchaseComplete and markInAppAsPurchasedImpl;
	 * setItemsState uses it when the incoming id is only a status word.
	 */
	protected static String mSku = "_full_version";
    /**
     * Store id (package name + "_" + lower-case plist product id) to user-data key; getKey gives
     * the reverse lookup used by the public methods that take a user-data key.
     */
    protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
    /**
     * Same mapping for consumables, whose user-data key is inAppProduct_ followed by the last
     * dotted part of the plist id.
     */
    protected static BidiMap mConsumablesStoreToUserDataBidiMap = new DualHashBidiMap();
    /**
     * Keys are exactly the non-consumable store ids, kept in plist order; updateParams walks this
     * map to visit every product, and the price texts start empty.
     */
    protected static Map<String, String> mStorePricesMap = new LinkedHashMap<String, String>();
	protected static Map<String, String> mConsumablesStorePricesMap = new HashMap<String, String>();
	protected static Map<String, String> mStoreCurrencyCodes = new HashMap<String, String>();
    /**
     * Numeric prices and the currency codes above are seeded with 3.99 and USD by
     * prepareProductKeys.
     */
    protected static Map<String, Float> mStorePriceValues = new HashMap<String, Float>();
    /**
     * User-data key to its sub-product keys (null when it has none); mParentProducts holds the
     * reverse link for each sub-product.
     */
    protected static Map<String, Vector<String>> mSubProducts = new HashMap<String, Vector<String>>();
    protected static Map<String, String> mParentProducts = new HashMap<String, String>();
    /**
     * In-memory owned flags keyed by user-data key; setVar writes here too, so sub-products and
     * parents get entries as well.
     */
    protected static Map<String, Boolean> mPurchasedProducts = new HashMap<String, Boolean>();
    /**
     * Product suffixes (text after the first underscore of a store id) whose purchase also grants
     * remove-ads.
     */
    protected static Vector<String> mRemoveAdsItems = new Vector<String>();
	public static BaseActivity mMainActivity = null;
	/**
	 * Gates purchaseComplete and the polling in purchaseAmazon; no code in this class sets it to
	 * true.
	 */
	protected static boolean mIsBillingSupported = false;
	protected static String mInAppAdsOnlyProductId;
	/**
	 * Keeps start from running twice until destroy clears it.
	 */
	private static boolean mStarted = false;
	protected static boolean mRestoreRequestSent = false;
	public static String mTestInAppFlag = null;
	
	public static  String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
	public static  String IN_APP_PRODUCT_REMOVE_ADS = "inAppProductRemoveAds";
	public static  String IN_APP_PRODUCT_PREFIX = "inAppProduct";
	
	public static  String IN_APP_INFO_TYPE_PRICE = "price";
	public static  String IN_APP_INFO_TYPE_DESCRIPTION = "description";	
	public static  String APP_START_TIME = "AppStartTime";
	public static  String SCENE_NAME = "sceneName";
	public static String DIALOG_NAME = "dialogName";
	public static String INSTALLED_APPS = "installedApps";	
	public static String SCENE_START_TIME = "sceneStartTime";
	public static String GAME_DURATION_TIME = "gameDuration";
	public static  String NUMBER_OF_SESSIONS = "numOfSessions";
	public static  String NUM_OF_PURCHASES = "numOfPurchases";
	public static String TIME_DIFF_BETWEEN_PURCHASES = "timeDiffBetweenCurrentAndPreviousPurchase";
	/**
	 * Owned state is stored as "0"/"1" in preferences and pushed to native code as 0f/1f.
	 */
	public static String PURCHASED_ITEM_NO_STR = "0", PURCHASED_ITEM_YES_STR = "1";
	public static float PURCHASED_ITEM_NO_FLOAT = 0f, PURCHASED_ITEM_YES_FLOAT = 1f;
	String billing_not_supported_title = "Can't make purchases";
	String billing_not_supported_message = "The billing service is not available at this time. You can continue to use this app but you won't be able to make purchases.";
	String no_internet_title = "Internet Connection Not Found";
	String no_internet_message = "Please connect to the internet to complete your purchase";
	String restoring_transactions = "Restoring Transactions";
	String help_url="http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";
	
	// dependency injection
	@Inject private ApplicationService applicationService;
	@Inject private S3Service s3Service;
	@Inject protected IBannersServiceWrapper bannerService;
	@Inject protected UserDataService userDataService;
	@Inject protected AnalyticsService analyticsService;
	@Inject private ProgressDialogService progressDialog;
	@Inject private RepositoryService repositoryService;
	@Inject private ConfigurationService configurationService;
	
	/**
	 * Set by restoreDatabase; in purchase-debug mode updateParams reads in-memory flags only once
	 * this is true.
	 */
	public boolean mIsDatabaseRestored = false;
	
	/**
	 * prepareProductKeys returns at once when the maps are already filled, so repeated init calls
	 * keep the first product set.
	 */
	public void init(BaseActivity mainActivity) {
		mMainActivity = mainActivity;
		prepareProductKeys();
	}

	/**
	 * Call order matters: restoreDatabase iterates the maps built by init, and
	 * mInAppAdsOnlyProductId must be set before updateParams reads it. With buyAll, every
	 * non-consumable key is flagged true in memory only, then updateParams pushes state out.
	 */
	public void start(boolean buyAll) {
		Log.v(TAG, "start() --->");
		if (!mStarted) {
			mStarted = true;
			restoreDatabase();
			
			initRemoveAdsOnlyProductName();
			
			// register to get connectivity events updates
			mMainActivity.registerReceiver(mConnReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
			
			if (buyAll == true) {
	        	MapIterator it = mStoreToUserDataBidiMap.mapIterator();
	    		while (it.hasNext()) {
	    			it.next();
	    			String currUserDataKey = (String)it.getValue();
	    			Log.v(TAG, "start() mPurchasedProducts.put dataKey=:\n" + currUserDataKey);
	    			mPurchasedProducts.put(currUserDataKey, true);
	    		}
	    		saveUserPreferences();
	    		updateParams();		
	        }
		}
	}
	
	public void stop() {
	}
	
	/**
	 * Clears only the started flag, so a later start reruns the restore and registers the receiver
	 * again.
	 */
	public void destroy() {
		mStarted = false;
	}
	
	/**
	 * Ads stay active unless the remove-ads flag is exactly true; short-circuit mode always
	 * reports them inactive.
	 */
	public boolean isAdsActive() {
		Log.v(TAG, "isAdsActive()");
		// when test mode we do avoid to show ads
		if (isShortCircuitPurchases()) {
			return false;
		}
		
		Boolean purchasedAds = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);
		if (purchasedAds == null || purchasedAds == false) {
			return true;
		}
		
		return false;
	}
	
	public boolean isStarted() {
		return mStarted;
	}
	
	protected void setUserPreferences(String key, String value) {
		userDataService.put(key, value);
	}
	
	protected String getUserPreferences(String key) {
		return userDataService.get(key);
	}
	
	protected void saveUserPreferences() {
		userDataService.save();
	}
	
	/**
	 * Loads flags only when the full-version preference was never written: missing keys are seeded
	 * with "0", stored keys become true only for exactly "1", and short-circuit mode forces all
	 * true. Once that preference exists this step is skipped and updateParams fills the flags
	 * through setVar.
	 */
	protected void restoreDatabase () {
		Log.v(TAG, "restoreDatabase()");
    	String purchasedAppVal = getUserPreferences(InAppPurchaseServiceBase.IN_APP_PRODUCT_FULL_VERSION);
    	if (purchasedAppVal == null) {
        	MapIterator it = mStoreToUserDataBidiMap.mapIterator();
    		while (it.hasNext()) {
    			it.next();
    			String currUserDataKey = (String)it.getValue();
    			String purchasedItemVal = getUserPreferences(currUserDataKey);
    			if (purchasedItemVal == null) {
    				setUserPreferences(currUserDataKey, PURCHASED_ITEM_NO_STR);
    				mPurchasedProducts.put(currUserDataKey, false);
    			}
    			else {
    				mPurchasedProducts.put(currUserDataKey, purchasedItemVal.compareTo(PURCHASED_ITEM_YES_STR) == 0);
    			}
    			
    			// when test mode we do mark everything as purchased
    			if (isShortCircuitPurchases() == true) {
    				mPurchasedProducts.put(currUserDataKey, true);
    			}
    		}
    		saveUserPreferences();
    	}
    	mIsDatabaseRestored = true;
    }

	/**
	 * Purchase path: flags compared against true, banner may be hidden, and isRetrieval false so
	 * native code is told of the success.
	 */
	protected void onItemPurchased(String storeItemId) {
		Log.v(TAG, "onItemPurchased() mSku=" + mSku + " storeItemId=" + storeItemId);
		setItemsState(storeItemId, PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, true, false, false);
	}
	
	/**
	 * Refund path: activateAds true, so the banner is never hidden by this call.
	 */
	protected void onItemPurchaseRefund(String storeItemId) {
		Log.v(TAG, "onItemPurchaseRefund() storeItemId=" + storeItemId);
		setItemsState(storeItemId, PURCHASED_ITEM_NO_STR, PURCHASED_ITEM_NO_FLOAT, false, true, false);
	}
	
	/**
	 * Skips the full-version key; any other key with a missing or false flag makes the result
	 * false, while a map holding nothing but the full version gives true. Example: removeAds true
	 * and inAppProduct_a false gives false.
	 */
	private boolean allProductsPurchased () {
		boolean result;
		result = false;
		Log.v(TAG, "allProductsPurchased()");
		MapIterator it = mStoreToUserDataBidiMap.mapIterator();
		while (it.hasNext()) {
			it.next();
			String currProduct = (String)it.getValue();
			if (currProduct.equals(IN_APP_PRODUCT_FULL_VERSION) == true) {
				continue;
			}
			
			Boolean purchaseStatus = mPurchasedProducts.get(currProduct);
			if (purchaseStatus == null || purchaseStatus == false) {
				return result;
			}
		}
		result = true;
		return result;
	}
	
	/**
	 * Applies one product's new state everywhere: preferences, memory and native variables, then
	 * notifies native code unless isRetrieval, and may hide the banner. A store id not found in
	 * the non-consumable map, consumables included, changes nothing.
	 */
	protected void setItemsState(String storeItemId, String valueStr, float valueFlt, boolean compareAdsVal, boolean activateAds, boolean isRetrieval) {
		Log.v(TAG, "setItemState() storeItemId=" + storeItemId + " valueStr=" + valueStr + " valutFlt=" + valueFlt + " activateAds=" + activateAds + " isRetrieval=" + isRetrieval);
		// Status words in place of an id fall back to the purchase recorded in mSku.
		if (storeItemId.contains("purchased") || storeItemId.contains("refunded") || storeItemId.contains("canceled")) {
			storeItemId = mSku;
		}
		String userDataId = (String)mStoreToUserDataBidiMap.get(storeItemId); // user data id 
		if (userDataId != null) {
			// when is short circuit we always activate
			boolean inShortCircuitPurchases = isShortCircuitPurchases();
			if (inShortCircuitPurchases == true) {
				compareAdsVal = true;
				activateAds = false;
			}

			// Snapshot taken before any change, used by HandleAllProductsRemoveAdsFlag and the
			// banner decision below.
			Boolean origRemoveAds = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);

			ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();

			// Suffix after the first underscore, e.g. "pkg_coins" gives "coins", matched against
			// the RemoveAds.plist list.
			int index = storeItemId.indexOf('_');
			String itemPostfix = storeItemId.substring(index+1);
			// Mark "remove ads" as purchased if itemPostfix is listed in RemoveAds.plist
			if (mRemoveAdsItems != null && mRemoveAdsItems.contains(itemPostfix) && valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0) {
				setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_STR);
				mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, true);
				setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_FLOAT);
				// Recording "yes" here makes HandleAllProductsRemoveAdsFlag act on later purchases
				// and refunds.
				configurationService.set("allProductsRemoveAds", "yes");
			}

			// when is full version we unlock all items
			if (userDataId.contains(IN_APP_PRODUCT_FULL_VERSION) || (userDataId.compareTo(mInAppAdsOnlyProductId) == 0 && valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0)) {
				MapIterator it = mStoreToUserDataBidiMap.mapIterator();
				Log.v(TAG, "setItemState() fullVersion => setting purchased items as true");
				while (it.hasNext()) {
					it.next();
					String currUserDataKey = (String)it.getValue();
					setUserPreferences(currUserDataKey, valueStr);
					mPurchasedProducts.put(currUserDataKey, inShortCircuitPurchases ? true : valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0);
					setVar(actionUtilsWrapperJni, currUserDataKey, valueFlt);
				}
			}
			else {
				// While the full version is owned, single items are left as they are, so their
				// refunds change nothing.
				Boolean fullVersionState = mPurchasedProducts.get(IN_APP_PRODUCT_FULL_VERSION);
				if (fullVersionState == null || fullVersionState == false) {
					setUserPreferences(userDataId, valueStr);
					mPurchasedProducts.put(userDataId, inShortCircuitPurchases ? true : valueStr.compareTo(PURCHASED_ITEM_YES_STR) == 0);
					setVar(actionUtilsWrapperJni, userDataId, valueFlt);

					HandleAllProductsRemoveAdsFlag(userDataId, valueStr, valueFlt, origRemoveAds, actionUtilsWrapperJni);

					// we set full version also if all items are activated
					if (allProductsPurchased() == true) {
						Log.v(TAG, "setItemsState(storeItemId) set fullVersion=yes by allProductsPurchased");
						setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_YES_FLOAT);
					} else {
						setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_NO_FLOAT);
					}
				}
			}

			saveUserPreferences();
			// notify only when this is not a retrieval of stored state
			if  (isRetrieval == false) {
				// A value containing "1" is a purchase; anything else is reported as a refund.
				if (valueStr.contains(PURCHASED_ITEM_YES_STR)) {
					String userID = (String)mStoreToUserDataBidiMap.get(storeItemId);
					if (userID == IN_APP_PRODUCT_FULL_VERSION) {
						// The full-version path announces each mapped product one by one, then
						// sends a general success.
						MapIterator it = mStoreToUserDataBidiMap.mapIterator();
			    		while (it.hasNext()) {
			    			it.next();
			    			String currProduct = (String)it.getValue();
			    			actionUtilsWrapperJni.notifyInAppPurchaseSuccessSpecific(currProduct);
			    		}
	
						actionUtilsWrapperJni.notifyInAppPurchaseSuccessGeneral();
					}
					else {
						// Other items are reported by their user-data key.
						actionUtilsWrapperJni.inAppPurchaseComplete(userID);
					}
				}
				// refund
				else {
					actionUtilsWrapperJni.inAppPurchaseRefund();
				}
			}

			Boolean removeAds = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);
			boolean hideAds = removeAds == null ||
							 removeAds.booleanValue() == compareAdsVal &&
							 (origRemoveAds != null || removeAds != origRemoveAds);

			// Never hides the banner on the activate-ads path, which refunds always take.
			if (hideAds == true && activateAds == false) {
				bannerService.hide();
			}
		}
	}
	
	/**
	 * Pushes the value to native code and mirrors it in memory (exactly 1 means true); preferences
	 * are not touched.
	 */
	private void setVar(ActionUtilsWrapperJni actionUtilsWrapperJni, String key, float value) {
		Log.v(TAG, "setVar() key=" + key + " value=" + value);
		actionUtilsWrapperJni.setVar(key, value);
		mPurchasedProducts.put(key, value == 1 ? true : false);
	}
	
	/**
	 * Returns the text after the first underscore; with none, indexOf gives -1 and the whole
	 * string comes back.
	 */
	private static String getItemSuffix(String item) {
		int index = item.indexOf("_");
		return item.substring(index + 1, item.length());
	}
	
	/**
	 * Acts only when allProductsRemoveAds is "yes", the item is not remove-ads itself, and the
	 * change is real: a purchase is skipped when remove-ads was already TRUE, a refund when it was
	 * already FALSE. A purchase grants remove-ads; a refund revokes it only if no mapped key,
	 * remove-ads included, is still true.
	 */
	private void HandleAllProductsRemoveAdsFlag(String userDataId, String valueStr, float valueFlt, Boolean origRemoveAds, ActionUtilsWrapperJni actionUtilsWrapperJni) {
		Log.v(TAG, "HandleAllProductsRemoveAdsFlag() userDataId=" + userDataId);
		String allProductsRemoveAds = configurationService.get("allProductsRemoveAds");
		if (allProductsRemoveAds != null && allProductsRemoveAds.equals("yes") &&
			userDataId.equals(IN_APP_PRODUCT_REMOVE_ADS) == false &&
			(valueStr.equals(PURCHASED_ITEM_YES_STR) == false || origRemoveAds != Boolean.TRUE) &&
			(valueStr.equals(PURCHASED_ITEM_NO_STR) == false || origRemoveAds != Boolean.FALSE)
			) {
			if (valueStr.equals(PURCHASED_ITEM_YES_STR) == false) {
				MapIterator it = mStoreToUserDataBidiMap.mapIterator();
				while (it.hasNext())  {
					it.next();
					String currUserDataKey = (String) it.getValue();
					Boolean keyValue = mPurchasedProducts.get(currUserDataKey);
					if (keyValue != null && keyValue == true) {
						return;
					}
				}
				setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_NO_STR);
				mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, false);
				// valueFlt is 0 on this refund path, so the native flag goes to 0.
				setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, valueFlt);
			}
			else {
				setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_STR);
				mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, true);
				setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, valueFlt);
			}
		}
	}
	
	/**
	 * Runs once per process: a non-empty map means the keys are already built, while a failed
	 * parse leaves it empty so a later call retries.
	 */
	protected void prepareProductKeys() {
		// make sure we do not get here twice
		if (mStoreToUserDataBidiMap.isEmpty() == false) {
			return;
		}
		
		Map<String, Vector<String>> itemIdMap = null;
		Vector<String> consumableItems = null;

		if (repositoryService != null) {
			String plistPath = repositoryService.resolveFilename("MKStoreKitConfigs.plist");
			if (plistPath != null) {
				 // The parser returns product id to sub-product ids plus a list of consumable ids;
				 // RemoveAds.plist is read only after this succeeds.
				 Pair<Map<String, Vector<String>>, Vector<String>> inAppItems = XmlService.getInAppItemsIDsUsingParser(plistPath);
				 if (inAppItems != null) {
					 itemIdMap = inAppItems.first;
					 consumableItems = inAppItems.second;

					 String removeAdsPlistPath = repositoryService.resolveFilename("RemoveAds.plist");
					 if(removeAdsPlistPath != null) {
						 mRemoveAdsItems = XmlService.getRemoveAdsInAppItemsIDsUsingParser(removeAdsPlistPath);
					 }
				 }
			}
		}

		if  (itemIdMap ==  null) {
			Log.v(TAG, "prepareProductKeys() error parsing MKStoreKitConfigs.plist");
			return;
		} else if (1 == itemIdMap.size()) {
			itemIdMap.put("removeads",null);
		}

		String bundleId = applicationService.getContext().getPackageName();
		int idx = 0;

		
		Iterator<?> itMap = itemIdMap.entrySet().iterator();
		while (itMap.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, Vector<String>> pairs = (Map.Entry<String, Vector<String>>)itMap.next();
			
			String productId = (String)pairs.getKey();
			// Example: package "pkg" with product "Coins" gives store id "pkg_coins".
			String storeId = bundleId + "_" + productId.toLowerCase(Locale.getDefault());
			String userDataId;
			// The role comes from iteration position: first is the full version, second
			// remove-ads, others inAppProduct_<id> with the id's original case.
			if (idx == 0) {
				userDataId = IN_APP_PRODUCT_FULL_VERSION; // the first product in MKStoreKitConfigs.plist is the full version ("get everything")
			}
			else if (idx == 1) {
				userDataId = IN_APP_PRODUCT_REMOVE_ADS; // the second product in MKStoreKitConfigs.plist is remove ads
			}
			else {
				userDataId = IN_APP_PRODUCT_PREFIX + "_" + productId;
			}
			idx++;

			mStoreToUserDataBidiMap.put(storeId, userDataId);
			// Empty price text with 3.99 USD defaults for each product.
			mStorePricesMap.put(storeId, "");
			mStorePriceValues.put(storeId, 3.99f);
			mStoreCurrencyCodes.put(storeId, "USD");
			buildSubProducts(userDataId, pairs.getValue());
		}

		if (consumableItems != null) {
			for (String consumableItem : consumableItems) {
				// Example: "a.b.Gems" gives store id "pkg_gems", key "inAppProduct_Gems" and price
				// text "Buy".
				String[] components = consumableItem.split("\\.");
				String storeId = bundleId + "_" + components[components.length - 1].toLowerCase(Locale.getDefault());
				mConsumablesStorePricesMap.put(storeId, "Buy");
				mConsumablesStoreToUserDataBidiMap.put(storeId, IN_APP_PRODUCT_PREFIX + "_" + components[components.length - 1]);
				mStorePriceValues.put(storeId, 3.99f);
				mStoreCurrencyCodes.put(storeId, "USD");
			}
		}

		// Pushes the restored state out now that all keys exist.
		updateParams();
	}

	/**
	 * Prefixes each sub id with inAppProduct_ and records its parent; an empty list is stored as
	 * null so lookups can test for null.
	 */
	private void buildSubProducts(String userDataId, Vector<String> subProductsIds) {
		Vector<String> subProducts = null;
		if (subProductsIds.isEmpty() == false) {
			subProducts = new Vector<String>();
			Iterator<?> itVec = subProductsIds.iterator();
			while (itVec.hasNext()) {
				String subUserDataId = (String)itVec.next();
				String subProduct = IN_APP_PRODUCT_PREFIX + "_" + subUserDataId;
				subProducts.add(subProduct);
				mParentProducts.put(subProduct, userDataId);
			}
		}
		
		mSubProducts.put(userDataId, subProducts);
	}

	/**
	 * Marks every descendant owned, depth first; with no visited check the plist hierarchy must
	 * have no cycles.
	 */
	private void setVarForSubProducts(String userDataId, ActionUtilsWrapperJni actionUtilsWrapperJni) {
		Vector<String> subProducts = mSubProducts.get(userDataId);
		if (subProducts != null) {
			Iterator<?> itVec = subProducts.iterator();
			while (itVec.hasNext()) {
				String subUserDataId = (String)itVec.next();
				setVar(actionUtilsWrapperJni, subUserDataId, PURCHASED_ITEM_YES_FLOAT);
				
				setVarForSubProducts(subUserDataId, actionUtilsWrapperJni);
			}
		}
	}
	
	/**
	 * Walks upward: a parent is marked owned only when native code does not already read it as 1
	 * and no sibling reads exactly 0, then the same check repeats for its own parent.
	 */
	private void setVarForParentProducts(String userDataId, ActionUtilsWrapperJni actionUtilsWrapperJni) {
		String parentProduct = mParentProducts.get(userDataId);
		if (parentProduct != null) {
			if (actionUtilsWrapperJni.getVar(parentProduct) == PURCHASED_ITEM_YES_FLOAT) {
				return;
			}
			
			Vector<String> subProducts = mSubProducts .get(parentProduct);
			if (subProducts != null) {
				Iterator<?> itVec = subProducts.iterator();
				while (itVec.hasNext()) {
					String subUserDataId = (String)itVec.next();
					if (actionUtilsWrapperJni.getVar(subUserDataId) == PURCHASED_ITEM_NO_FLOAT) {
						return;
					}
				}
			}
			
			setVar(actionUtilsWrapperJni, parentProduct, PURCHASED_ITEM_YES_FLOAT);
			setVarForParentProducts(parentProduct, actionUtilsWrapperJni);
		}
	}

	
	/**
	 * Event name is the consumable prefix + ": " + itemID. Keys and values are parallel lists and
	 * must stay in step. The count and time-between fields are added only when a saved record
	 * exists under the item's suffix.
	 */
	protected void logAnalyticsForPurchaseConsumableItem(String itemID) {
		String eventName = AnalyticsService.FLURRY_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX + ": " + itemID;
		logMessage("log analytic for consumable: " + itemID);
		
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		
		keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL);
		values.add(android.os.Build.MODEL);
		
		keys.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION);
		values.add(getGameDuration());
		
		keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION);
		values.add(android.os.Build.VERSION.RELEASE);
	
		// scene name + dialog name
		String sceneName = userDataService.get(SCENE_NAME);
		String dialogName = userDataService.get(DIALOG_NAME);
		keys.add(AnalyticsService.FLURRY_EVENT_SCENE_DIALOG_PREFIX);
		values.add(sceneName + "_" + dialogName);
		
		String itemIdString = getItemSuffix(itemID);
		String consumedProductString = userDataService.get(itemIdString);
				
		if ((consumedProductString != null) && (consumedProductString.isEmpty() == false)) {	
			ConsumableItem item = ConsumableItem.newConsumableItemFromString(consumedProductString);
			Integer quantity = item.quantity;

			//  NumberOfTimesPurchased
			keys.add(AnalyticsService.FLURRY_PARAM_CONSUMABLE_COUNT);
			values.add(quantity.toString());
			
			//  time difference between given item purchases
			String timeDiff = item.getTimeDifferenceBetweenPurchases();
			keys.add(AnalyticsService.FLURRY_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES);
			values.add(timeDiff);
		}
			
		analyticsService.logEventWithParamsDict(eventName, keys, values, false);
	}
	
	/**
	 * Times are seconds since the epoch. The counter in game data is created at 0 and then
	 * incremented, so the first purchase stores 1; that counter also becomes the record's
	 * quantity.
	 */
	protected void saveConsumablePurchaseInformation(String itemID) {
		long currentTime = (System.currentTimeMillis() / 1000);
		logMessage("save consumable purchase information: " +  itemID);
		
		String itemIdString = getItemSuffix(itemID);
			
		GameDataManagerWrapperJni gameDataWrapper = new GameDataManagerWrapperJni();
		if (gameDataWrapper.scoreExists(itemIdString) == false) {
			// initiale save with 0 because the last line increase 1 instead of initiale to 1 
			gameDataWrapper.setScore(itemIdString, 0); 
		}
		int numOfPurchases = gameDataWrapper.getScore(itemIdString) + 1;
		gameDataWrapper.setScore(itemIdString, numOfPurchases); // increase counter
		
		String consumedProduct = userDataService.get(itemIdString);
		String consumableAsString;
		if (TextUtils.isEmpty(consumedProduct)) {
			// First record: quantity 1, with previous and current dates both set to now.
			ConsumableItem item = new ConsumableItem(itemID, itemID, currentTime, 1, currentTime );
			consumableAsString = item.consumableItemToString(item);
		}
		else {
			ConsumableItem item = ConsumableItem.newConsumableItemFromString(consumedProduct);
			item.quantity = numOfPurchases;
			item.prevPurchaseDate = item.currentPurchaseDate;
			item.currentPurchaseDate = currentTime;
			consumableAsString = item.consumableItemToString(item);
		}
		userDataService.put(itemIdString, consumableAsString);		
		userDataService.save();
	}
	
	
	/**
	 * The session count is shown as "30+" above 30, and parseInt throws on a stored value that is
	 * not a number. The counter must be incremented before updateTimeBetweenPurchases runs, since
	 * a count of 1 marks the first purchase.
	 */
	protected void logAnalyticsForPurchase(String productName, String msg) {
		String eventName = "inAppPurchase: " + (productName == null ? "" : productName);
		
		String numSessions = userDataService.get(NUMBER_OF_SESSIONS);
		if(numSessions == null){
			numSessions = "Not available";
		} else{
			if(Integer.parseInt(numSessions) > 30){
				numSessions = "30+";
			}
		}

		String sceneName = userDataService.get(SCENE_NAME);
		String dialogName = userDataService.get(DIALOG_NAME);
		
		String updateUserPurchasesCounter = updateUserPurchasesCounter();
	
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();		
		keys.add(AnalyticsService.FLURRY_PARAM_NUM_SESSION_ACTIVATION);
		values.add(numSessions);
		keys.add(AnalyticsService.FLURRY_PARAM_SESSION_DURATION);
		values.add(getSessionDuration());
		keys.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION);
		values.add(getGameDuration());
		keys.add(AnalyticsService.FLURRY_PARAM_LOCAL_TIME);
		values.add(getLocalTime());
		keys.add(AnalyticsService.FLURRY_EVENT_MULTIPLE_PURCHASE);
		values.add(updateUserPurchasesCounter);
		keys.add(AnalyticsService.FLURRY_EVENT_SCENE_DIALOG_PREFIX);
		values.add(sceneName + "_" + dialogName);
		keys.add(AnalyticsService.FLURRY_EVENT_SCENE_DURATION);
		values.add(getSceneDuration());
		String timeBetweenPurchasesStr = updateTimeBetweenPurchases();
		// This parameter uses "NA" for an unavailable value.
		if(timeBetweenPurchasesStr.equals("Not available")){
			timeBetweenPurchasesStr= "NA";
		}
		keys.add(AnalyticsService.FLURRY_PARAM_TIME_DIFF_PURCHASES);
		values.add(timeBetweenPurchasesStr);
		keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL);
		values.add(android.os.Build.MODEL);
		keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION);
		values.add(android.os.Build.VERSION.RELEASE);
		
		// Fetched from the root injector before logging, replacing the injected field.
		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
		analyticsService.logEventWithParamsDict(eventName, keys, values, false);
		
	}
		

	/**
	 * Same session and scene fields as logAnalyticsForPurchase under other keys, plus coin and gem
	 * balances (a fixed not-available text when a balance is missing). The purchase counter is
	 * incremented, but the time between purchases is not computed.
	 */
	protected void logAnalyticsForPurchaseNew() {
		String eventName = AnalyticsService.FLURRY_EVENT_INAPP_PURCHASE_730;
		
		String numSessions = userDataService.get(NUMBER_OF_SESSIONS);
		if(numSessions == null){
			numSessions = "Not available";
		} else{
			if(Integer.parseInt(numSessions) > 30){
				numSessions = "30+";
			}
		}

		String sceneName = userDataService.get(SCENE_NAME);
		String dialogName = userDataService.get(DIALOG_NAME);
		
		updateUserPurchasesCounter();
	
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();		
		keys.add(AnalyticsService.FLURRY_PARAM_GAME_SESSION_NUMBER_730);
		values.add(numSessions);
		keys.add(AnalyticsService.FLURRY_PARAM_SESSION_DURATION_730);
		values.add(getSessionDuration());
		keys.add(AnalyticsService.FLURRY_PARAM_LOCAL_TIME_730);
		values.add(getLocalTime());
		keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL_730);
		values.add(android.os.Build.MODEL);
		keys.add(AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION_730);
		values.add(android.os.Build.VERSION.RELEASE);
		keys.add(AnalyticsService.FLURRY_PARAM_SCENE_NAME_DIALOG_NAME_730);
		values.add(sceneName + "_" + dialogName);
		
		GameDataManagerWrapperJni gameDataWrapper = new GameDataManagerWrapperJni();
		
		keys.add(AnalyticsService.FLURRY_PARAM_BALANCE_COINS);
		if (gameDataWrapper.balanceExists(AnalyticsService.COINS_CURRENCY_NAME) == true) {
	    	int coins = gameDataWrapper.getCurrencyBalance(AnalyticsService.COINS_CURRENCY_NAME);			
			values.add(Integer.toString(coins));	    	
		} else {
			values.add(AnalyticsService.FLURRY_PARAM_NOT_AVAILABLE);
		}
		
		keys.add(AnalyticsService.FLURRY_PARAM_BALANCE_GEMS);
		if (gameDataWrapper.balanceExists(AnalyticsService.GEMS_CURRENCY_NAME) == true) {
	    	int gems = gameDataWrapper.getCurrencyBalance(AnalyticsService.GEMS_CURRENCY_NAME);
			values.add(Integer.toString(gems));	    	
		} else {
			values.add(AnalyticsService.FLURRY_PARAM_NOT_AVAILABLE);
		}
		
		keys.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION_730);
		values.add(getGameDuration());
				
						
		analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class);
		analyticsService.logEventWithParamsDict(eventName, keys, values, false);
		
	}
	
	/**
	 * Seconds since APP_START_TIME (stored in seconds); more than 12000 s (200 minutes) gives
	 * "200+", otherwise whole minutes, some with a ".5" suffix.
	 */
	public String getSessionDuration(){
		int timeInSec;
		long startTime, currentTime;
		String duration;
		String startTimeStr = userDataService.get(APP_START_TIME);
		if(startTimeStr == null){
			duration = "Not available";
		} else{
			startTime = Long.valueOf(startTimeStr);
			currentTime=System.currentTimeMillis()/1000;
			timeInSec = (int)currentTime -(int)startTime;
			if(timeInSec > 12000){
				duration = "200+";
			} else{
				if(timeInSec%60 >= 30){
					duration = Integer.toString(timeInSec/60);
				} else{
					duration = Integer.toString((timeInSec+30)/60) + ".5";
				}
			}
		}
				
		return duration;
	}
	
	/**
	 * Stored play seconds plus the current session, in minutes, bucketed. Example: 600 s stored
	 * and 420 s this session give 17 minutes, then 17 - 17%5 = 15, so "15-20 MIN"; under 5 minutes
	 * the buckets are one minute wide. Both preference keys must exist.
	 */
	public String getGameDuration(){
		long gameDuration, startTime, currentTime, timeInSession;
		String duration;
		String gameDurationString = userDataService.get(GAME_DURATION_TIME);
		
		if(gameDurationString == null){
			duration = "Not available";
		} else{
			gameDuration = Long. valueOf(gameDurationString);
			String startTimeStr = userDataService.get(APP_START_TIME);
			if(startTimeStr == null){
				duration = "Not available";
			} else{
				startTime = Long.valueOf(startTimeStr);
				currentTime=System.currentTimeMillis()/1000;
				timeInSession = currentTime - startTime;
				gameDuration = (gameDuration+timeInSession)/60;
				if(gameDuration < 5){
					duration = String.valueOf(gameDuration) + "-" + String.valueOf(1+gameDuration) +" MIN";
				} else if(gameDuration < 40){
					int range= (int)gameDuration - (int)gameDuration%5;
					duration = String.valueOf(range) + "-" + String.valueOf(range + 5) + " MIN";
				} else{
					duration = "40+ MIN";
				}
			}
		}
		
		return duration;
	}
	
	/**
	 * Full day name and unpadded 24-hour hour, e.g. "Monday_9"; the day name follows the default
	 * locale.
	 */
	public String getLocalTime(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE_H");
		// format: day_hour
		String dateString = sdf.format(calendar.getTime());
		return dateString;
	}
	
	
	/**
	 * Increments and stores the purchase count and returns the new value; if the key was never
	 * stored it returns "Not available" and creates nothing.
	 */
	public String updateUserPurchasesCounter(){
		
		int numOfPurchases;
		String numOfPurchasesUpdated;
		String numOfPurchasesString = userDataService.get(NUM_OF_PURCHASES);
		
		if(numOfPurchasesString == null){
			numOfPurchasesUpdated = "Not available";
		} else{
			numOfPurchases = Integer.valueOf(numOfPurchasesString);
			numOfPurchases++;
			numOfPurchasesUpdated = String.valueOf(numOfPurchases);
			userDataService.put(NUM_OF_PURCHASES, numOfPurchasesUpdated);
		}
		
		return numOfPurchasesUpdated;
	}
	
	/**
	 * Reads the already incremented count. At 1 it only stores the current time. From 2 on, it
	 * measures minutes since the stored time and stores the new time; the preference holds a
	 * timestamp, not a difference. Example: 23 minutes gives "20-25 MIN".
	 */
	public String updateTimeBetweenPurchases(){
		int numOfPurchases, timeDiffBetweenPurchases;
		long previousPurchaseTime, currentTime;
		String result;
		String numOfPurchasesString = userDataService.get(NUM_OF_PURCHASES);
		
		if(numOfPurchasesString == null){
			result = "Not available";
		} else{
			numOfPurchases = Integer.valueOf(numOfPurchasesString);
			currentTime=System.currentTimeMillis()/1000;
			if(numOfPurchases == 0){ // it should really not happen
				Log.d("InAppPurchasesServiceBase", "InAppPurchasesServiceBase::updateTimeBetweenPurchases call to updateUserPurchasesCounter before updateTimeBetweenPurchases !");
				result = "Not available";
			}
			else if(numOfPurchases == 1) {
				result = "Not available";
				userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(currentTime));
			}
			else {
				String previousPurchaseTimeStr = userDataService.get(TIME_DIFF_BETWEEN_PURCHASES);
				if(previousPurchaseTimeStr == null) {
					result = "Not available";
				}
				else {
					previousPurchaseTime =  Long.valueOf(previousPurchaseTimeStr);
					timeDiffBetweenPurchases = ((int)currentTime - (int)previousPurchaseTime) / 60;
					userDataService.put(TIME_DIFF_BETWEEN_PURCHASES, String.valueOf(currentTime));
					if (timeDiffBetweenPurchases < 40) {
						int range = timeDiffBetweenPurchases - (timeDiffBetweenPurchases % 5);
						result = String.valueOf(range) + "-" + String.valueOf(range + 5) + " MIN";
					}
					else {
						result= "40+ MIN";
					}
				}
			}
		}		
		return result;
	}
	
	/**
	 * Example: 130 s in the scene gives 130/60 = 2, so "2-3 MIN"; 300 s or more gives "5+ MIN".
	 */
	public String getSceneDuration(){
		String sceneStartTimeString, duration;
		long currentTime = System.currentTimeMillis()/1000;
		long sceneStartTime, div;
		sceneStartTimeString = userDataService.get(SCENE_START_TIME);
		
		if(sceneStartTimeString == null){
			duration = "Not available";
		} else{
			sceneStartTime = Long.valueOf(sceneStartTimeString);
			long totalTimeInScene = currentTime - sceneStartTime;
			// format: 0-1 MIN, 1-2 MIN, 2-3 MIN, 3-4 MIN, 4-5 MIN, 5+ MIN
			if(totalTimeInScene < 300){
				div = totalTimeInScene/60;
				duration = String.valueOf(div) + "-" + String.valueOf(1+div) + " MIN";
			} else{
				duration = "5+ MIN";
			}
		}
		
		return duration;
	}

	/*******************************************************************************
	 * 
	 * Connectivity Receiver 
	 * 
	 *******************************************************************************/

	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
	    // A broadcast without the extra counts as connected, so the receiver runs
	    // registerObservers and unregisters itself, once for each start.
	    public void onReceive(Context context, Intent intent) {
	        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        	if(!noConnectivity) {
        		registerObservers();
        		// unregister - will be registered @ start() function
                mMainActivity.unregisterReceiver(this);
        	}
	    }
	};
	
	/**
	 * Routes through the activity and does nothing before init has set it.
	 */
	public void markInAppAsPurchased(String productName) {
		if (mMainActivity != null) {
			mMainActivity.markInAppAsPurchasedImpl(productName);
		}
	}
	
	/**
	 * Takes a user-data key, finds its store id in the regular map and then the consumable map,
	 * and treats it as bought. A consumable store id is not in the regular map, so setItemsState
	 * leaves state unchanged for it.
	 */
	public void markInAppAsPurchasedImpl(String productName) {
		Log.v(TAG, "markInAppAsPurchasedImpl() productName=" + productName);
		mSku = (String)mStoreToUserDataBidiMap.getKey(productName);
		if (mSku == null) {
			// check if it is a consumable item
			mSku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productName);
		}
		onItemPurchased(mSku);
	}
	
	/**
	 * Returns null for consumables and unknown keys.
	 */
	public String getProductId(String productName) {
		return (String)mStoreToUserDataBidiMap.getKey(productName);
	}
		
	/**
	 * The purchase-debug setting skips the store and marks the item bought at once. Without
	 * network the native side is told of a refund and a message is shown. Otherwise, with the
	 * amazon store and billing not yet supported, purchaseAmazon waits before continuing.
	 */
	public void purchase(String productId) {
		Log.v(TAG, "purchase() ---> productId=" + productId);
		Log.v(TAG, Log.getStackTraceString(new Exception()));
 		// For Amazon
        String store = configurationService.get("store");
        
		if (configurationService.isInAppPurchaseDebug() == true) {
			Log.v(TAG,"purchase() markInAppAsPurchased by isInAppPurchaseDebug");
			markInAppAsPurchased(productId);
		}
		else {		
			if (!s3Service.hasNetwork()) {
				ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
				actionUtilsWrapperJni.inAppPurchaseRefund();
				mMainActivity.showMessageBox(no_internet_title, no_internet_message);
				
				String tmp = (String)mStoreToUserDataBidiMap.getKey(productId);
				if(tmp==null){
					String key = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
				}
			} else {
				if ((!mIsBillingSupported) && (store.compareToIgnoreCase("amazon") == 0)) {
					Log.v(TAG, "purchase() purchaseAmazon");
					purchaseAmazon(productId);
				} else {
					Log.v(TAG, "purchase() purchaseComplete");
					purchaseComplete(productId);
				}
			}
			Log.v(TAG, "purchase() <---");
		}
	}
	
	/**
	 * Runs a background thread with its own Looper that checks billing each second: count 0..10
	 * reposts eleven times, so it gives up after about 12 seconds. purchaseComplete then runs on
	 * that thread, and quitting the Looper ends the thread.
	 */
	public void purchaseAmazon(final String productId) {
		Thread th = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final Handler handler = new Handler();
				progressDialog.showProgressDialog(true);
				handler.postDelayed(new Runnable() {
					private int count = 0;

					@Override
					public void run() {
						if (!mIsBillingSupported && (count++ < 11)) {
							handler.postDelayed(this, 1000);
						} else {
							progressDialog.hideProgressDialog();
							Log.v(TAG, "purchaseAmazon() purchaseComplete count=" + count);
							purchaseComplete(productId);
							handler.removeCallbacks(this);
							Looper.myLooper().quit();
						}
					}
				}, 1000);

				Looper.loop();
			}
		};
		th.start();
	}
	
	/**
	 * If billing is unsupported, the native side is told of a refund and an info message with the
	 * help link is shown. Otherwise the store id is kept in mSku for setItemsState and the
	 * activity starts the store flow.
	 */
	public void purchaseComplete(String productId) {
		Log.v(TAG, "purchaseComplete() productId=" + productId + " mIsBillingSupported=" + mIsBillingSupported);
		if (!mIsBillingSupported) {
			ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
			actionUtilsWrapperJni.inAppPurchaseRefund();			
			mMainActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);
			
			String tmp = (String)mStoreToUserDataBidiMap.getKey(productId);
			if(tmp==null){
				String key = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
			}
		} else {
			mSku = (String)mStoreToUserDataBidiMap.getKey(productId);
	        if (mSku == null) {
	        	// check if it is a consumable item
				mSku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);	        	
	        }
	        mMainActivity.purchase();
		}
        Log.v(TAG, "purchaseComplete() <---");
	}
	
	/**
	 * Takes a user-data key, checked against the consumable map's values.
	 */
	public boolean productIsConsumable(String productId) {
		return mConsumablesStoreToUserDataBidiMap.containsValue(productId);
	}
	
	/**
	 * Consumables always report false. If every non-consumable is owned the answer is true;
	 * otherwise the activity decides, and without an activity the result is false.
	 */
	public boolean isPurchased(String productId) {
		boolean result = false;
		
		// check if it is a consumable product
		if (productIsConsumable(productId) == false) {
			if (allProductsPurchased() == true) {
				Log.v(TAG,"isPurchased(productId) true by allProductsPurchased");
				result = true;
			}
			else {
				if (mMainActivity != null) {
					result = mMainActivity.isPurchasedImpl(productId);				
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Short-circuit mode reports everything owned; otherwise the in-memory flag must be exactly
	 * true.
	 */
	public boolean isPurchasedImpl(String productId) {
		boolean result;
		
		result = true;
		if (isShortCircuitPurchases() == false) {
			Boolean purchasedVal = mPurchasedProducts.get(productId);
			if( purchasedVal == null || purchasedVal != true){
				result = false;
			}
		}
		
		return result;
	}
	
	protected void registerObservers() {
	}
	
	public void activityResumes() {
	}
		
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
		return result;
	}
	
	/**
	 * Writes "0" to every preference key containing inAppProduct, which includes the full-version
	 * and remove-ads keys, without saving, then notifies native code with an empty id.
	 */
	public void clearData() {
		mPurchasedProducts.clear();
		Map<String, Object> ud = userDataService.getAll();
		for (String key : ud.keySet()) {
			if (key.contains("inAppProduct")) {
				userDataService.put(key, PURCHASED_ITEM_NO_STR);
			}
		}
		new ActionUtilsWrapperJni().inAppPurchaseComplete("");
	}
	
	/**
	 * The configured id gets the inAppProduct_ prefix; missing or empty config falls back to
	 * inAppProduct_adsonly.
	 */
	public void initRemoveAdsOnlyProductName() {
		String inAppAdsOnlyProductId = configurationService.get("inAppAdsOnlyProductId");
		if (inAppAdsOnlyProductId != null && !inAppAdsOnlyProductId.isEmpty()) {
			mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_" + inAppAdsOnlyProductId;
		}
		else {
			mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_adsonly";
		}
	}
	
	/**
	 * First pass: each non-consumable is owned when the ads-only product was bought, in
	 * short-circuit mode, by sale model, or when its preference lacks "0". Purchase-debug mode
	 * takes the value from memory instead, and a regular item with game-data score 1 also counts
	 * as owned. Owned items are re-applied as retrievals, without notifications. The second pass
	 * spreads ownership to sub-products and parents.
	 */
	public void updateParams() {
		ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();

		boolean shortCircuitPurchases = isShortCircuitPurchases();
		if (shortCircuitPurchases == false) {
			// A bought ads-only product switches the whole pass to treating everything as owned.
			String removeAdsOnly = getUserPreferences(mInAppAdsOnlyProductId);
			if (removeAdsOnly != null && removeAdsOnly.compareTo(PURCHASED_ITEM_YES_STR) == 0) {
				shortCircuitPurchases = true;
			}
		}

		GameDataManagerWrapperJni gameDataWrapper = new GameDataManagerWrapperJni();
		Iterator<Map.Entry<String, String>> entries = mStorePricesMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			String currUserDataKey = (String)mStoreToUserDataBidiMap.get(entry.getKey());
			String keyValue = getUserPreferences(currUserDataKey);
			if(configurationService.isInAppPurchaseDebug()==true && mIsDatabaseRestored==true ) {
				String tmp = (String)mStoreToUserDataBidiMap.get(entry.getKey());
				Boolean isPurchase = mPurchasedProducts.get(tmp);
				if( isPurchase!=null) {
					 if(isPurchase==true) {
						 keyValue = PURCHASED_ITEM_YES_STR;
					 }
					 else {
						 keyValue = PURCHASED_ITEM_NO_STR;
					 }
				}
			}
			
			if (!currUserDataKey.equalsIgnoreCase(IN_APP_PRODUCT_FULL_VERSION) && !currUserDataKey.equalsIgnoreCase(IN_APP_PRODUCT_REMOVE_ADS)) {
			   if (gameDataWrapper.scoreExists(currUserDataKey) == true) {
					int tScore = gameDataWrapper.getScore(currUserDataKey);
					if (tScore == 1) {
						keyValue = PURCHASED_ITEM_YES_STR;
					}
			   }
			}
			
			if ((saleModelInAppAdsOnly(currUserDataKey) == true) || (shortCircuitPurchases == true) || (keyValue != null && !keyValue.contains(PURCHASED_ITEM_NO_STR))) {
				setVar(actionUtilsWrapperJni, currUserDataKey, PURCHASED_ITEM_YES_FLOAT);
				setItemsState(entry.getKey(), PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, true, false, true);
			}
			else {
				setVar(actionUtilsWrapperJni, currUserDataKey, PURCHASED_ITEM_NO_FLOAT);
			}
		} // while

		// Reads preferences again, since setItemsState in the first pass may have changed them.
		entries = mStorePricesMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			String currUserDataKey = (String)mStoreToUserDataBidiMap.get(entry.getKey());
			String keyValue = getUserPreferences(currUserDataKey);
			if ((shortCircuitPurchases == true) ||  (keyValue != null && keyValue.contains(PURCHASED_ITEM_YES_STR))) {
				setVarForSubProducts(currUserDataKey, actionUtilsWrapperJni);
				setVarForParentProducts(currUserDataKey, actionUtilsWrapperJni);
			}
		}
    }
	
	/**
	 * Returns true when the sale model alone makes a product count as owned: "nonInApp" covers
	 * every product. "inAppAdsOnly" covers all but remove-ads, full version and the ads-only
	 * product, and only when the ads-only product is mapped and has a non-empty price.
	 */
	private boolean saleModelInAppAdsOnly(String productID) {
		boolean result = true;
		
		if (mInAppAdsOnlyProductId == null || mInAppAdsOnlyProductId.isEmpty()) {
			initRemoveAdsOnlyProductName();
		}
		String saleModel = configurationService.get("saleModel");
		if (saleModel != null) {
			if (saleModel.compareToIgnoreCase("nonInApp") == 0) {
				return result;
			}
			else if (saleModel.compareToIgnoreCase("inAppAdsOnly") == 0) {
				Object adsOnlyProductKey = mStoreToUserDataBidiMap.getKey(mInAppAdsOnlyProductId);
				if (adsOnlyProductKey != null) {
					String price = getProductPriceAndCurrencyString(mInAppAdsOnlyProductId);
					if (price != null && !price.isEmpty()) {
						if (productID.compareTo(IN_APP_PRODUCT_REMOVE_ADS) != 0 && 
							productID.compareTo(IN_APP_PRODUCT_FULL_VERSION) != 0 && 
							productID.compareTo(mInAppAdsOnlyProductId) != 0) {
							return result;
						}
					}
					else {
						logMessage("saleModel is configured to: 'inAppAdsOnly' but the product '" + mInAppAdsOnlyProductId + "' is not configure at the store.");
					}
				}
				else {
					logMessage("the product id: " + mInAppAdsOnlyProductId + ", is not configured at the file MKStoreKitConfigs.plist");
				}
			}
		}
	
		return false;
	}

	/**
	 * Looks up price text by user-data key, first in the regular map and then the consumable map;
	 * null when unknown. After start, the ads-only product gets a fixed text when it has no price
	 * and billing is unsupported.
	 */
	public String getProductPriceAndCurrencyString(String productID) {
		String price;
		String storeId = (String)mStoreToUserDataBidiMap.getKey(productID);
		if ( storeId != null)
		{
			price = mStorePricesMap.get(storeId);
		}
		else {
			String storeId1 = (String)mConsumablesStoreToUserDataBidiMap.getKey(productID);
			price = mConsumablesStorePricesMap.get(storeId1);
		}
		if (mStarted == true) {
			// default price for the ads-only product when no price is known and billing is not supported
			if ((price == null || price.isEmpty()) && mIsBillingSupported == false && productID.compareTo(mInAppAdsOnlyProductId) == 0) {
				price = "3.99$";
			}
		}
		return price;
	}
	
	/**
	 * Falls back to USD when the product or its code is unknown.
	 */
	public String getProductCurrencyCode(String productID) {
		String storeId = (String)mStoreToUserDataBidiMap.getKey(productID);
		if (storeId == null) {
			storeId = (String)mConsumablesStoreToUserDataBidiMap.getKey(productID);
		}
		String currencyCode;
		currencyCode = mStoreCurrencyCodes.get(storeId);
		if (currencyCode == null || currencyCode.isEmpty()) {
			currencyCode = "USD";
		}

		return currencyCode;
	}
	
	/**
	 * Falls back to 3.99 when the product has no stored value.
	 */
	public float getProductPrice( String productID) {
		String storeId = (String)mStoreToUserDataBidiMap.getKey(productID);
		if (storeId == null) {
			storeId = (String)mConsumablesStoreToUserDataBidiMap.getKey(productID);
		}

		Float priceValue = mStorePriceValues.get(storeId);
		

		return priceValue == null ? 3.99f : priceValue;
	}
	
	/**
	 * Read-once receipt: the getter returns the current value and resets it to empty; it is null
	 * if never set.
	 */
	protected static String purchaseReceipt;
	public String getPurchaseReceiptAndClear() {
	    String retval = purchaseReceipt;
	    purchaseReceipt = "";
	    return retval;
	}
	
	public void purchaseImpl() {
		Log.v(TAG, "purchaseImpl() empty");
	}

	protected void logMessage(String message) {
		Log.v(TAG, message);
	}

	/**
	 * Returns false only when shortCircuitPurchases is not "yes", store is amazon or google, and
	 * saleModel is missing or not exactly "nonInApp" (case-sensitive, unlike the other checks).
	 * Every other setup treats all purchases as made.
	 */
	private boolean isShortCircuitPurchases() {
		boolean result = true;

		String shortCircuitPurchases = configurationService.get("shortCircuitPurchases");
		if (shortCircuitPurchases == null || shortCircuitPurchases.compareToIgnoreCase("yes") != 0) {
			String store = configurationService.get("store");
			if  (store != null && (store.compareToIgnoreCase("amazon") == 0 || store.compareToIgnoreCase("google") == 0)) {
				String saleModel = configurationService.get("saleModel");
				if (saleModel == null || saleModel.compareTo("nonInApp") != 0) {
					result = false;
				}
			}
		}

		return result;
	}
}
