/* Stand-in for Amazon In-App Purchasing (com.amazon.device.iap): the Amazon Appstore SDK is not served by any
 * registry reachable here and needs the Amazon Appstore on the device; only the members Dear Diary calls.
 * A local user is signed in, no price list is reachable (every SKU is unavailable), nothing is owned and every
 * purchase fails ("unpaid"), except SKUs a test marked bought with markPurchased(sku).
 * Every answer reaches the registered listener on the main looper. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class PurchasingService {
    private static final String TAG = PurchasingService.class.getSimpleName();

    /** Always a sandbox: there is no Appstore to take real payments. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData LOCAL_USER = new UserData("local", "local");
    private static final Map<String, Receipt> sReceipts = new LinkedHashMap<String, Receipt>();
    private static final Set<String> sReportedReceipts = new HashSet<String>();
    private static volatile PurchasingListener sListener;

    private PurchasingService() {
    }

    /** For tests only: the local user has paid for this SKU (an entitlement). */
    public static synchronized void markPurchased(String sku) {
        sReceipts.put(sku, new Receipt(UUID.randomUUID().toString(), sku, ProductType.ENTITLED));
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void getUserData() {
        answer(l -> l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER)));
    }

    public static void getProductData(Set<String> skus) {
        final Set<String> unavailable = new HashSet<String>(skus);
        answer(l -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                new LinkedHashMap<String, Product>(), unavailable)));
    }

    /** reset: all receipts; otherwise only those not reported since the last call. */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        if (reset) {
            sReportedReceipts.clear();
        }
        final List<Receipt> receipts = new ArrayList<Receipt>();
        for (Receipt receipt : sReceipts.values()) {
            if (sReportedReceipts.add(receipt.getReceiptId())) {
                receipts.add(receipt);
            }
        }
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                LOCAL_USER, receipts, false)));
    }

    public static synchronized void purchase(String sku) {
        final Receipt receipt = sReceipts.get(sku);
        if (receipt == null) {
            Log.v(TAG, "purchase() unpaid: " + sku);
        }
        final PurchaseResponse.RequestStatus status = receipt == null ? PurchaseResponse.RequestStatus.FAILED
                : PurchaseResponse.RequestStatus.SUCCESSFUL;
        final String requestId = UUID.randomUUID().toString();
        answer(l -> l.onPurchaseResponse(new PurchaseResponse(requestId, status, LOCAL_USER, receipt)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.v(TAG, "notifyFulfillment() " + receiptId + ": " + result);
    }

    private static void answer(final Consumer<PurchasingListener> answer) {
        final PurchasingListener listener = sListener;
        if (listener == null) {
            Log.w(TAG, "no listener registered");
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(listener));
    }
}
