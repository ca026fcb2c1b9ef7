/* Stand-in for Amazon In-App Purchasing (com.amazon.device.iap): the Amazon Appstore SDK is not served by any
 * registry reachable here and needs the Amazon Appstore on the device; only the members Dear Diary calls. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus {
        /**
         * Amazon's enum also has NOT_SUPPORTED; this one lacks it.
         */
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED
    }

    private final String mRequestId;
    private final RequestStatus mRequestStatus;
    private final UserData mUserData;
    private final Receipt mReceipt;

    public PurchaseResponse(String requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mUserData = userData;
        mReceipt = receipt;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }

    /** null unless the purchase succeeded. */
    public Receipt getReceipt() {
        return mReceipt;
    }
}
