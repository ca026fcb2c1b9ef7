/*
 * Static helpers used across the SDK: the clock in seconds, connection state read from the active
 * network, an MD5 hex digest, a device maker check, a deep comparison of JSON arrays, the
 * installed package names, the advertising id lookup and a banner size chosen from the screen
 * width. Each method stands alone. The only shared state is the static set of installed package
 * names.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Starts empty; refreshInstalledPackages replaces it with a new set rather than changing it in
     * place.
     */
    private static Set<String> sInstalledPackages = new HashSet<String>();

    // standard banner sizes in dp: 320x50, 468x60, 728x90
    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    // current time in seconds
    public static long now() {
        // Integer division drops the milliseconds, so 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns null when the connectivity service or an active network is missing, and the three
     * callers above then return false.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    // lower case hex MD5 of the UTF-8 bytes
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, ...) reads the digest as a positive number, and %032x pads it to 32
            // hex digits, so leading zero bytes still appear as zeros.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a standard algorithm, so the checked exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isKindle() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // same values in the same order; objects are compared key by key
    public static boolean compareJsonArrays(JSONArray a, JSONArray b) {
        // Arrays of different length differ at once; otherwise each index goes through jsonEquals,
        // which recurses into nested arrays and objects.
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (!jsonEquals(a.opt(i), b.opt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean jsonEquals(Object a, Object b) {
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return compareJsonArrays((JSONArray) a, (JSONArray) b);
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject oa = (JSONObject) a;
            JSONObject ob = (JSONObject) b;
            // With equal sizes, matching every key of oa against ob is enough, because a key
            // missing from ob makes opt return null, which fails the comparison.
            if (oa.length() != ob.length()) {
                return false;
            }
            for (Iterator<String> keys = oa.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!jsonEquals(oa.opt(key), ob.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        // Other values use equals, so different boxed types differ, such as an Integer 1 and a
        // Double 1.0; a JSONArray paired with a JSONObject also ends up here.
        return a == null ? b == null : a.equals(b);
    }

    // re-reads the names of the installed packages
    public static void refreshInstalledPackages(PackageManager pm) {
        Set<String> installed = new HashSet<String>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            installed.add(info.packageName);
        }
        sInstalledPackages = installed;
        Log.v(TAG, "refreshInstalledPackages: " + installed.size() + " packages");
    }

    // reads the advertising id in the background and logs it (or why it is not available)
    public static void initAdvertisingId(Activity activity) {
        // Only the application context goes into the thread. The lookup runs off the calling
        // thread, and any exception is logged as a warning instead of being thrown.
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.AdInfo info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    Log.d(TAG, "advertising id: " + info.getId() + ", limit ad tracking: " + info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    Log.w(TAG, "advertising id not available: " + e.getMessage());
                }
            }
        }).start();
    }

    // the largest standard banner that fits the screen width the app runs in ("landscape" or "portrait")
    public static BannerSize calculateBannerSize(Activity activity, String orientation) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Landscape takes the longer screen side; any other value, null included, takes the
        // shorter side. For 1080x1920 pixels at density 3, portrait gives 360 dp (small) and
        // landscape gives 640 dp (medium); 1600x2560 at density 2 in landscape gives 1280 dp
        // (large).
        int widthPixels = "landscape".equalsIgnoreCase(orientation) ? Math.max(dm.widthPixels, dm.heightPixels)
                : Math.min(dm.widthPixels, dm.heightPixels);
        float widthDp = widthPixels / dm.density;
        if (widthDp >= 728) {
            return BannerSize.BannerSizeLarge;
        }
        if (widthDp >= 468) {
            return BannerSize.BannerSizeMedium;
        }
        return BannerSize.BannerSizeSmall;
    }
}
