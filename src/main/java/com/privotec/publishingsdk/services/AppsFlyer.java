/*
 * Reports one purchase, with the price and currency both passed as strings.
 */
package com.privotec.publishingsdk.services;

public interface AppsFlyer {
	public void reportPurchase( String price, String currency );
}
