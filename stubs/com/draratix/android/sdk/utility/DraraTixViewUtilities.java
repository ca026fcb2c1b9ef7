/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk.utility;

import android.util.Log;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;

public class DraraTixViewUtilities {
    private static final String TAG = DraraTixViewUtilities.class.getSimpleName();

    /** Offer images live on the DraraTix server, which cannot be reached: nothing is loaded. */
    public static void preloadRequiredImages(OffersAvailableResponse offersAvailable) {
        Log.v(TAG, "preloadRequiredImages(): no DraraTix server");
    }
}
