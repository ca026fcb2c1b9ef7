/*
 * Declares a single callback that receives a boolean refresh flag.
 */
package com.privotec.publishingsdk.banners;

public interface BannersConfigurationDelegate {
	/**
	 * Implementers decide what the refresh flag means.
	 */
	public void onConfigurationUpdate(boolean refresh);
}
