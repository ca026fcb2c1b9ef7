/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk.api.data;

import java.util.List;

/** The server's answer to an offers request; the server cannot be reached, so none is ever made here. */
public class OffersAvailableResponse {
    private List<Offer> mOffersAvailable;
    private List<Requirement> mRequiredInformation;

    private OffersAvailableResponse() {
    }

    public List<Offer> getOffersAvailable() {
        return mOffersAvailable;
    }

    public List<Requirement> getRequiredInformation() {
        return mRequiredInformation;
    }
}
