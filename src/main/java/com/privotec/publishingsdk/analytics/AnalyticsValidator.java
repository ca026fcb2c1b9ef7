/*
 * Checks analytics event parameters against size and character rules and reports any problem only
 * as a log warning; nothing is thrown, changed or returned. The JSONObject overload copies the
 * entries into a String map and hands it to the Map overload. That overload checks the parameter
 * count, then key and value lengths, then the allowed characters.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsValidator {
    public static final String TAG = AnalyticsValidator.class.getSimpleName();
    /**
     * More than 10 entries only triggers a warning.
     */
    private final int MAX_PARAMS = 10;
    private final int MAX_STRING_LENGTH = 256;
    /**
     * One or more letters, digits, hyphens, underscores, dots or spaces, so "level-1_a.b" passes
     * while "score!" and the empty string fail.
     */
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9-_\\. ]+$";

    public AnalyticsValidator() {
    }

    public void validateParams(Map<String, String> params) {
        if (null == params) {
            return;
        }

        if (MAX_PARAMS < params.size()) {
            Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " +
                    MAX_PARAMS);
        }

        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // The loop stops at the first key or value over 256 characters, so at most one length
            // warning is logged per call.
            if (key.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's key length " + key.length() +
                        " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }

            String val = params.get(key);
            if (val != null && val.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's value length " + val.length() +
                        " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;

            }
        }

        // A second pass warns about every key and value with a character outside VALID_CHARACTERS.
        // Unlike the length pass, it does not stop early.
        it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
            }

            String val = params.get(key);
            // A null value always gets a warning here, while the length pass above skips it.
            if (val == null || !val.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's value name: " + val + " contain invalid character");
            }
        }
    }

    /**
     * Entries for which getString throws are logged and left out of the map, so they are not
     * checked against the Map rules.
     */
    public void validateParams(JSONObject params) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                String val = params.getString(key);
                paramsMap.put(key, val);
            } catch (JSONException e) {
                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }
        }

        validateParams(paramsMap);
    }
}
