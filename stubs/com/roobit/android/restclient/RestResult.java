/* Stand-in for the roobit RestClient's result type: not served by any registry reachable here; OfferHolder only
 * passes it through (it calls none of its members). */
package com.roobit.android.restclient;

public class RestResult {
}
