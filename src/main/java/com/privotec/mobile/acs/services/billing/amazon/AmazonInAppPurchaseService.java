/*
 * Connects the app's shared purchase logic to the Amazon Appstore purchasing API. start registers
 * a listener and asks for user data; when that succeeds, the current user is recorded, product
 * data is requested for every SKU already in the two price maps, and purchase updates are fetched.
 * Each of the four listener callbacks passes its response to its own AsyncTask, which checks the
 * response's user against the stored one, reports purchases, refunds and prices through base-class
 * hooks, and tells Amazon the item is fulfilled. Preferences, including whether the next
 * purchase-updates request resets, live in a SharedPreferences file named after the current user's
 * string form, or "default" when there is no user.
 */
package com.privotec.mobile.acs.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase {
    private final String TAG = AmazonInAppPurchaseService.class.getSimpleName();

    /**
     * Static, so one listener is shared by all instances. registerObservers creates it only when
     * it is null, but start always replaces it. activityResumes treats a non-null value as a sign
     * that one of those two methods has run.
     */
    private static AmazonPurchaseListener mPurchaseListener = null;
    /**
     * Null until a successful user-data or purchase response sets it. While it is null,
     * compareToCurrentUserData returns false, so purchase updates are ignored.
     */
    private UserData currentUserData;

    @Override
    protected  void registerObservers(){
        // Reuses an existing listener, but the listener is registered with the service again on
        // every call.
        if(mPurchaseListener == null) {
            mPurchaseListener = new AmazonPurchaseListener(mMainActivity.getApplicationContext());
        }
        PurchasingService.registerListener(mMainActivity.getApplicationContext(), mPurchaseListener);
    }

    @Override
    public void purchaseImpl() {
        Log.v(TAG, "purchaseImpl() mSku=" + mSku);
        try {

            final String productId = mSku;

            // The request returns at once; the outcome arrives later through onPurchaseResponse.
            // Exceptions thrown here are only logged, so the caller is not told the request
            // failed.
            PurchasingService.purchase(productId);
        } catch (Exception ex) {
            Log.v(TAG, "purchaseImpl() Exception\n" + ex.getMessage());
        }
        Log.v(TAG, "purchaseImpl() <---");
    }


    @Override
    public void start(boolean buyAll) {
        // The base start runs before the listener is registered and user data is requested.
        super.start(buyAll);
        Log.v(TAG, "start() buyAll=" + buyAll);
        Context appContext = mMainActivity.getApplicationContext();

        // Replaces any listener that registerObservers created, then registers the new one.
        mPurchaseListener = new AmazonPurchaseListener(appContext);
        Log.v(TAG, "Sandbox mode=" + PurchasingService.IS_SANDBOX_MODE);
        PurchasingService.registerListener(appContext, mPurchaseListener);
        // Starts the chain: user data, then product data, then purchase updates, each requested
        // from the previous step's task.
        PurchasingService.getUserData();
    }

    @Override
    public void activityResumes(){
        // Does nothing until start or registerObservers has created the listener. After that, each
        // resume asks for user data again, so a change of account can be picked up.
        if(mPurchaseListener != null){
            Log.v(TAG, "activityResumes() calling getUserData");
            PurchasingService.getUserData();
        }
    }


    private class AmazonPurchaseListener implements PurchasingListener {

        /**
         * Preference key whose value is stored as the string "true" or "false" and read back with
         * Boolean.valueOf.
         */
        private static final String RESET_PURCHASE_UPDATES = "ResetPurchaseUpdates";
        private final String TAG = AmazonPurchaseListener.class.getSimpleName();


        /**
         * The context argument is not kept or used.
         */
        public AmazonPurchaseListener(Context appContext) {
        }

        @Override
        public void onUserDataResponse(final UserDataResponse userDataResponse) {
            Log.v(TAG, "onUserDataResponse() Response:\n" + userDataResponse);
            // Each callback only logs and hands the response to a task. doInBackground then runs
            // off the callback thread, and onPostExecute runs on the main thread.
            new GetUserDataAsyncTask().execute(userDataResponse);
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse productDataResponse) {
            Log.v(TAG, "onProductDataResponse() Response:\n" + productDataResponse);
            new ProductDataAsyncTask().execute(productDataResponse);

        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            Log.v(TAG, "onPurchaseResponse() Response:\n" + purchaseResponse);
            Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getRequestStatus());
            Log.v(TAG, "ItemDataRequestId:" + purchaseResponse.getRequestId());
            new PurchaseAsyncTask().execute(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
            Log.v(TAG, "onPurchaseUpdatesRecived() Response:\n" + purchaseUpdatesResponse);
            new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
        }

        private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
            private final String TAG = PurchaseUpdatesAsyncTask.class.getSimpleName();
            @Override
            protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
                PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
                Log.v(TAG, "doInBackground() purchaseUpdatesResponse:\n" + purchaseUpdatesResponse);
                Boolean success = false;
                // A response for a different user, or one that arrives before any user is stored,
                // is dropped. The task then returns false, so updateParams is not called.
                if (!compareToCurrentUserData(purchaseUpdatesResponse.getUserData())) {
                    return success;
                }
                // Canceled receipts are refunded whatever the request status is, before the status
                // switch.
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    if (receipt.isCanceled()) {
                        mMainActivity.log("Canceled receipt for Sku " + receipt.getSku());
                        Log.v(TAG, "doInBackground() canceled receipt - calling onItemPurchaseRefund sku=" + receipt.getSku());
                        onItemPurchaseRefund(receipt.getSku());
                    }
                }
                switch (purchaseUpdatesResponse.getRequestStatus()) {
                    case SUCCESSFUL:
                        for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            if (!receipt.isCanceled()) {
                                String sku = receipt.getSku();
                                // Only ENTITLED receipts are reported as purchased. Receipts of
                                // other types are still marked fulfilled and logged.
                                switch (receipt.getProductType()) {
                                    case ENTITLED:
                                        mMainActivity.log("Restore ENTITLED" + sku);
                                        Log.v(TAG, "doInBackground() success receipt - calling onItemPurchased sku=" + sku);
                                        onItemPurchased(sku);
                                        break;
                                }
                                // Every non-canceled receipt in a successful response is reported
                                // as fulfilled.
                                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                printReceipt(receipt);

                            }
                        }
                        // After a successful page the flag is stored as "false" for this user.
                        // Later getPurchaseUpdates calls that read it therefore pass false instead
                        // of the default true.
                        setUserPreferences(RESET_PURCHASE_UPDATES, Boolean.toString(false));
                        // When Amazon holds more receipts, the next page is requested with reset
                        // false. Its response comes back through onPurchaseUpdatesResponse and
                        // runs this task again.
                        if (purchaseUpdatesResponse.hasMore()) {
                            mMainActivity.log("Initiating Another Purchase Updates with reset: false");
                            PurchasingService.getPurchaseUpdates(false);
                        }
                        success = true;
                        break;
                    case FAILED:
                        Log.v(TAG, "Restore Amazon In App Failed");
                        break;
                }
                return success;
            }
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                Log.v(TAG, "onPostExecute() updateParams");
                // Runs on the main thread. Parameters are refreshed only after a successful,
                // matching response.
                if(success) {
                    updateParams();
                }
            }
        }

            private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
            private final String TAG = PurchaseAsyncTask.class.getSimpleName();

            @Override
            protected Boolean doInBackground(PurchaseResponse... params) {
                PurchaseResponse purchaseResponse = params[0];
                Log.v(TAG, "doInBackground() purchaseResponse:\n" + purchaseResponse);
                // Unlike the updates task, a purchase response for another user is not dropped.
                // The user is replaced, which reloads the database, and purchase updates are
                // requested with that user's stored flag. If the user has no saved value, the flag
                // is "true". The purchase itself is then processed.
                if (!compareToCurrentUserData(purchaseResponse.getUserData())) {
                    Log.v(TAG, "doInBackground() replacing user data. Old:" + currentUserData + " new: " + purchaseResponse.getUserData());
                    setCurrentUser(purchaseResponse.getUserData());
                    Boolean resetPurchaseUpdates = Boolean.valueOf(getSharedPreferencesForCurrentUser().getString(RESET_PURCHASE_UPDATES, "true"));
                    Log.v(TAG, "doInBackground() calling getPurchaseUpdates, resetPurchaseUpdates=" + resetPurchaseUpdates);
                    PurchasingService.getPurchaseUpdates(resetPurchaseUpdates);
                }

                    final Receipt receipt = purchaseResponse.getReceipt();
                    // Stays empty when the response carries no receipt.
                    String itemId = "";
                    if (receipt != null) {
                        itemId = receipt.getSku();
                    }
                    Boolean success = false;
                    switch (purchaseResponse.getRequestStatus()) {
                        case SUCCESSFUL:
                            // Only ENTITLED and CONSUMABLE receipts get type-specific handling.
                            // Any other type just falls through to the logging and fulfillment
                            // below.
                            switch (receipt.getProductType()) {
                                case ENTITLED:
                                    onItemPurchased(itemId);
                                    Log.v(TAG, "doInBackground() onItemPurchased");
                                    logAnalyticsForPurchase(itemId, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
                                    // success is set to true after this switch
                                    break;

                                case CONSUMABLE:
                                    logAnalyticsForPurchase(itemId, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
                                    logAnalyticsForPurchaseNew();
                                    saveConsumablePurchaseInformation(itemId);
                                    logAnalyticsForPurchaseConsumableItem(itemId);
                                    // Only the last underscore-separated part of the SKU is passed
                                    // on. For example, "pack_gold_100" gives "100", and a SKU
                                    // without underscores is passed whole.
                                    String[] itemIds = itemId.split("_");
                                    new ActionUtilsWrapperJni().newPurchase(itemIds[itemIds.length - 1]);
                                    Log.v(TAG, "doInBackground() new ActionUtilsWrapperJni().newPurchase");
                                    // success is set to true after this switch
                                    break;
                            }
                            printReceipt(receipt);
                            Log.v(TAG, "doInBackground() calling notifyFullfillment");
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            // Set after fulfillment for any product type, including types that
                            // matched no case above.
                            success = true;

                            break;
                        case ALREADY_PURCHASED:
                            // Uses mSku, the SKU this service last asked to buy, rather than a SKU
                            // from the receipt.
                            onItemPurchased(mSku);
                            Log.v(TAG, "doInBackground() alreadyPurchased");
                            success = true;
                            break;
                        case INVALID_SKU:
                            // This represents the scenario when a developer incorrectly enters a SKU for
                            // the purchase which is not available on the Amazon Appstore
                            // You must enter SKUs from the Amazon Developer Portal
                            mMainActivity.showMessageBox("INVALID Product ID", mSku);
                            break;
                        case FAILED:
                            mMainActivity.log("Failed purchase for request");

                            // Calls the native refund hook without any SKU.
                            new ActionUtilsWrapperJni().inAppPurchaseRefund();
                            Log.v(TAG, "doInBackground() failed. calling ActionUtilsWrapperJni().inAppPurchaseRefund");
                            break;
                    }

                return success;
            }

        }

        private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
            private final String TAG = ProductDataAsyncTask.class.getSimpleName();

            @Override
            protected Void doInBackground(ProductDataResponse... params) {
                final ProductDataResponse productDataResponse = params[0];
                // NOT_SUPPORTED logs the unavailable SKUs and then falls through to SUCCESSFUL.
                // Any returned product data is stored, and billing is flagged as supported in that
                // case too.
                switch (productDataResponse.getRequestStatus()) {
                    case NOT_SUPPORTED:
                        for (String s : productDataResponse.getUnavailableSkus())
                            Log.v(TAG, "Unavailable SKU:" + s);

                        // fall through
                    case SUCCESSFUL:
                        // Get all the item data for this user id.
                        Map<String, Product> products = productDataResponse.getProductData();
                        for (final String key : products.keySet()) {
                            final Product p = products.get(key);
                            mMainActivity.log(String.format("Item: %s, Type: %s, SKU: %s, Price: %s, Description: %s", p.getTitle(), p.getProductType(), p.getSku(), p.getPrice(),
                                    p.getDescription()));
                            // ENTITLED prices go to mStorePricesMap and every other type goes to
                            // the consumables map. Both maps are keyed by SKU, so a repeated SKU
                            // overwrites the earlier price.
                            if (p.getProductType() == ProductType.ENTITLED) {
                                Log.v(TAG, "doInBackground() saving in mStorePricesMap: (" + p.getSku() + "," + p.getPrice() + ")");
                                mStorePricesMap.put(p.getSku(), p.getPrice());
                            } else {
                                Log.v(TAG, "doInBackground() saving in mConsumablesStorePricesMap: (" + p.getSku() + "," + p.getPrice() + ")");
                                mConsumablesStorePricesMap.put(p.getSku(), p.getPrice());

                            }
                        }

                        // The only place in this class that marks billing as supported. A FAILED
                        // response leaves the flag unchanged.
                        mIsBillingSupported = true;
                        break;
                    case FAILED:
                        Log.v(TAG, "doInBackground() got fail response!");
                        break;
                }
                return null;
            }

        }

        private class GetUserDataAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
            private final String TAG = GetUserDataAsyncTask.class.getSimpleName();

            @Override
            protected Boolean doInBackground(UserDataResponse... params) {
                final UserDataResponse userDataResponse = params[0];
                Log.v(TAG, "doInBackground() userDataResponse:\n" + userDataResponse);
                Boolean success = false;
                switch (userDataResponse.getRequestStatus()) {
                    case SUCCESSFUL:
                        // The user is stored before product data is requested, so the later
                        // responses can be matched against it.
                        UserData userData = userDataResponse.getUserData();
                        setCurrentUser(userData);
                        // The request covers the union of the SKU keys already present in both
                        // price maps. The HashSet removes a SKU found in both. If both maps are
                        // empty, the request is sent with an empty set.
                        Set<String> productSet = new HashSet<String>();

                        for (String key : mStorePricesMap.keySet()) {
                            productSet.add(key);
                        }
                        for (String key : mConsumablesStorePricesMap.keySet()) {
                            productSet.add(key);
                        }
                        Log.v(TAG, "doInBackground() Calling getProductData");
                        PurchasingService.getProductData(productSet);
                        success = true;

                        break;

                    // FAILED and NOT_SUPPORTED fall through to default and return false. No
                    // updateParams call or purchase-updates request follows.
                    case FAILED:
                    case NOT_SUPPORTED:
                        // You can probably ignore this case, but if the rest of your in-app purchasing
                        // depends on the user ID, you can fall back to anonymous mode.
                        Log.v(TAG, "doInBackground() Unable to get user ID.");

                    default:
                        break;
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.v(TAG, "onPostExecute() result=" + result);
                // Purchase updates are requested only after user data succeeded, so the updates
                // task can match their user against the one just stored.
                if (result) {
                    updateParams();
                    Context appContext = mMainActivity.getApplicationContext();

                    // Builds the same per-user file name as getSharedPreferencesForCurrentUser,
                    // but through the application context. The flag defaults to "true" until a
                    // successful updates page stores "false" for this user.
                    Boolean resetPurchaseUpdates = Boolean.valueOf(appContext.getSharedPreferences(getCurrentUserData() == null ? "default" : getCurrentUserData().toString(), Context.MODE_PRIVATE).getString(RESET_PURCHASE_UPDATES, "true"));

                    Log.v(TAG, "onPostExecute() calling getPurchaseUpdaes resetPurchaseUpdates=" + resetPurchaseUpdates);
                    PurchasingService.getPurchaseUpdates(resetPurchaseUpdates);
                }
            }
        }
    }

    UserData getCurrentUserData() {
        return currentUserData;
    }

    /**
     * Does nothing when the given user matches the stored one. Otherwise it stores the new value,
     * even null, and calls restoreDatabase.
     */
    void setCurrentUser(UserData userData){
        if(!compareToCurrentUserData(userData)){
            currentUserData = userData;
            restoreDatabase();
        }
    }

    boolean compareToCurrentUserData(UserData userData){
        // A match needs both objects, plus the new user's ID and marketplace, to be non-null. Both
        // fields are compared ignoring case, so "AB12"/"us" matches "ab12"/"US". If the stored
        // user's ID or marketplace is null, equalsIgnoreCase returns false.
        boolean result = userData != null
                && currentUserData != null
                && userData.getUserId() != null
                && userData.getMarketplace() != null
                && userData.getUserId().equalsIgnoreCase(currentUserData.getUserId())
                && userData.getMarketplace().equalsIgnoreCase(currentUserData.getMarketplace());
        return result;
    }

    private SharedPreferences getSharedPreferencesForCurrentUser(){
        UserData userData = getCurrentUserData();
        // Each user, as identified by UserData.toString(), gets a separate file. Flags and
        // preferences of one account therefore do not carry over to another.
        SharedPreferences settings = mMainActivity.getSharedPreferences(userData == null ? "default" : userData.toString(), Context.MODE_PRIVATE);
        return settings;
    }
    @Override
    protected void setUserPreferences(String key, String value) {
        // The value is written to the base class's store first, then to the per-user file. commit
        // writes synchronously, and the lock keeps writes from concurrent tasks from interleaving.
        super.setUserPreferences(key, value);
        synchronized (this) {
            SharedPreferences.Editor sharedPrefsEditor = getSharedPreferencesForCurrentUser().edit();
            sharedPrefsEditor.putString(key, value);
            sharedPrefsEditor.commit();
        }
    }

    @Override
    protected String getUserPreferences(String key) {
        // Reads only the per-user file and returns null when the key is absent.
        String value = getSharedPreferencesForCurrentUser().getString(key, null);

        return value;
    }

    @Override
    protected void saveUserPreferences() {
        super.saveUserPreferences();
    }

    private void printReceipt(final Receipt receipt) {
        // Subscription receipts also log the purchase and cancel dates. Other types log only the
        // type and SKU.
        if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
            mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s to %s", receipt.getProductType(), receipt.getSku(),
                    receipt.getPurchaseDate().toString(), receipt.getCancelDate().toString()));
        } else {
            mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s ", receipt.getProductType(), receipt.getSku()));
        }
    }

}
