package com.privotec.publishingsdk.core;

public interface StartupDelegate
{
    // mandatory services were configured with configuration and assets
    void onConfigurationReady();

    // all services and managers are defined and configured properly and ready
    void onPSDKReady();
}
