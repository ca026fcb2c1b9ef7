/*
 * Builds one intent and starts it from the activity. It uses the launch intent when the package is
 * installed, otherwise a view intent for the link or a store URI made from the bundle id.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens another app: the installed app itself, else the given link, else its page in the store.
 */
public class AppLauncher {
    private static final String TAG = AppLauncher.class.getSimpleName();

    public void OpenAppImpl(String store, String bundleId, String link, Activity activity) {
        // A null bundle id skips the lookup and leaves only the link.
        Intent intent = bundleId == null ? null : activity.getPackageManager().getLaunchIntentForPackage(bundleId);
        if (intent == null) {
            Uri uri;
            if (link != null && !link.isEmpty()) {
                uri = Uri.parse(link);
            } else if (bundleId == null) {
                Log.e(TAG, "OpenAppImpl: neither bundle id nor link given");
                return;
            } else if ("amazon".equalsIgnoreCase(store)) {
                uri = Uri.parse("amzn://apps/android?p=" + bundleId);
            } else {
                uri = Uri.parse("market://details?id=" + bundleId);
            }
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "OpenAppImpl: no activity for " + intent + ", " + e.getMessage());
        }
    }
}
