/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk;

import android.content.Context;
import android.os.Environment;

/** The project never configures the SDK (no context, no ids, no rewards), so the helper holds none. */
public class DraraTixHelper {
    public static final String kDraraTixSharedDirectory = Environment.getExternalStorageDirectory().getPath() + "/.draratix";

    private static DraraTixHelper sInstance;

    public static synchronized DraraTixHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DraraTixHelper();
        }
        return sInstance;
    }

    public Context getContext() {
        return null;
    }

    public String getDistributorId() {
        return null;
    }

    public String getPropertyId() {
        return null;
    }

    public String getDeviceId() {
        return null;
    }

    public String getUserId() {
        return null;
    }

    public DraraTixReward[] getRewards() {
        return new DraraTixReward[0];
    }

    /** Without a context the device cannot be asked; nothing is reported available. */
    public boolean isFeatureAvailable(String feature) {
        return false;
    }

    public boolean isPackageInstalled(String packageName) {
        return false;
    }

    public String getGLESVersion() {
        return null;
    }
}
