/* Stand-in for Amazon In-App Purchasing (com.amazon.device.iap): the Amazon Appstore SDK is not served by any
 * registry reachable here and needs the Amazon Appstore on the device; only the members Dear Diary calls. */
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    /**
     * Set when this object is made, not taken from an Appstore record.
     */
    private final Date mPurchaseDate = new Date();

    public Receipt(String receiptId, String sku, ProductType productType) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    /** Receipts are never cancelled here. */
    public Date getCancelDate() {
        return null;
    }

    public boolean isCanceled() {
        return false;
    }
}
