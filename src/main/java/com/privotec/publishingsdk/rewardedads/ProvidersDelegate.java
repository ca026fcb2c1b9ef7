/*
 * Holds the enabled flag and delegate reference for provider delegate subclasses.
 */
package com.privotec.publishingsdk.rewardedads;

public abstract class ProvidersDelegate {
    protected boolean mEnabled = false;
    protected AdsProviderDelegate mDelegate = null;
}
