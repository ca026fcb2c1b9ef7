/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk.utility;

/** The handle of one request to the server. */
public class ApiRequestHandler<T> {
}
