/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk.api.data;

/** Requirements come only from the server's answers; none is ever made here. */
public class Requirement {
    private String mType;
    private String mName;
    private String mFeature;
    private String mPackage;

    private Requirement() {
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getFeature() {
        return mFeature;
    }

    public String getPackage() {
        return mPackage;
    }
}
