package com.privotec.publishingsdk.rewardedads;

public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {
    protected boolean mEnabled = false;
    protected ProvidersDelegate mProviderDelegate = null;

    // readiness straight from the provider's SDK, whether or not the bridge is enabled
    public abstract boolean internalIsAdReady();

    // the configuration was fetched again: enable or disable the provider and report its readiness
    public void update(boolean validKey, String provider) {
        mEnabled = validKey;
        if (mProviderDelegate == null) {
            return;
        }
        mProviderDelegate.mEnabled = validKey;
        if (validKey && internalIsAdReady()) {
            mProviderDelegate.mDelegate.adIsReady(provider);
        } else {
            mProviderDelegate.mDelegate.adIsNotReady(provider);
        }
    }
}
