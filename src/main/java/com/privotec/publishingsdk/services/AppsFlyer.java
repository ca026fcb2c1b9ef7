package com.privotec.publishingsdk.services;

public interface AppsFlyer {
	public void reportPurchase( String productId, String price );
}
