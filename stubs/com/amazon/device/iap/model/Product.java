/* Stand-in for Amazon In-App Purchasing (com.amazon.device.iap): the Amazon Appstore SDK is not served by any
 * registry reachable here and needs the Amazon Appstore on the device; only the members Dear Diary calls. */
package com.amazon.device.iap.model;

/** Product details come from the Appstore's price list, which is not reachable: the stand-in never makes one. */
public final class Product {
    private String mSku;
    private ProductType mProductType;
    private String mTitle;
    private String mDescription;
    private String mPrice;

    private Product() {
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
