/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk.api.data;

/** Offers come only from the server's answers; none is ever made here. */
public class Offer {
    private String mType;
    private String mId;

    private Offer() {
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }
}
