/* Stand-in for Amazon In-App Purchasing (com.amazon.device.iap): the Amazon Appstore SDK is not served by any
 * registry reachable here and needs the Amazon Appstore on the device; only the members Dear Diary calls. */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
