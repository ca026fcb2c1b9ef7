/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.roobit.android.restclient.RestResult;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/** Requests go nowhere: each one fails (no server), reported to its caller on the main looper. */
public class ApiHelper {
    private static final String TAG = ApiHelper.class.getSimpleName();
    private static final int NO_CONNECTION = -1;
    private static final ApiHelper sInstance = new ApiHelper();

    public interface OnComplete<T> {
        void onSuccess(T result, RestResult restResult, ApiRequestHandler<T> handler);

        void onFailure(int statusCode, String message, ApiRequestHandler<T> handler);

        void onCancel(ApiRequestHandler<T> handler);
    }

    public static ApiHelper getInstance(Context context) {
        return sInstance;
    }

    /** There is no offer player server to point at. */
    public static String getOfferPlayerUrl(ArrayList<BasicNameValuePair> properties, String distributorId, String propertyId, String impressionId) {
        return null;
    }

    public ApiRequestHandler<OffersAvailableResponse> offersAvailable(ArrayList<BasicNameValuePair> properties, final OnComplete<OffersAvailableResponse> onComplete) {
        final ApiRequestHandler<OffersAvailableResponse> handler = new ApiRequestHandler<OffersAvailableResponse>();
        Log.v(TAG, "offersAvailable() " + properties + ": no DraraTix server");
        new Handler(Looper.getMainLooper()).post(() -> onComplete.onFailure(NO_CONNECTION, "no DraraTix server is reachable", handler));
        return handler;
    }
}
