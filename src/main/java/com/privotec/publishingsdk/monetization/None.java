/*
 * Placeholder source that is never ready at any location, so show and close report false and
 * enable changes nothing.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

/**
 * Monetization source that never shows anything.
 *
 */
public class None extends Source {
    public None(PublishingSDKAppInfo appInfo) {
        super(appInfo);
    }
    public boolean show(String location) {
        return false;
    }
    public boolean isLocationReady(String location) {
        return false;
    }
    public boolean isClosedByBackButton() {
        return false;
    }
    public boolean close() {
        return false;
    }
    /**
     * mEnabled keeps the true set by Source's constructor, because the argument is ignored.
     */
    public void enable(boolean enable) {}
}
