/*
 * Wraps the Android Context held by this singleton and hands out storage directories, preferring
 * external storage and falling back to internal storage when the external location is unavailable.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;

import com.google.inject.Singleton;

import java.io.File;

@Singleton
public class ApplicationService {

    private final Context context;

    public ApplicationService(Context baseContext) {
        context = baseContext;
    }

    public Context getContext() {
        return context;
    }

    public File getFilesDir() {
        return getContext().getFilesDir();
    }

    public File getPrivateDir(String dirName) {
        return getContext().getDir(dirName, Context.MODE_PRIVATE);
    }

    public File getExternalFilesDir() {
        // getExternalFilesDir(null) returns null when shared storage is unavailable, so callers
        // get the internal files directory instead.
        File dir = getContext().getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        return dir;
    }

    public File getCacheDir() {
        // The cache follows the same pattern: the external cache is used when present, otherwise
        // the internal cache.
        File cacheDir = getContext().getExternalCacheDir();
        if (cacheDir == null)
            cacheDir = getContext().getCacheDir();
        return cacheDir;
    }

    public String getCacheDirPath() {
        File cacheDir = getCacheDir();
        return cacheDir.getAbsolutePath();
    }
}
