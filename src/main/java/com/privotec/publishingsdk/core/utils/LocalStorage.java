/*
 * Wraps the activity's private SharedPreferences file, named after the package, with typed getters
 * and setters; each write reports whether its commit succeeded.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage
{


    SharedPreferences mPrefs;

    public LocalStorage(Activity act)
    {
        mPrefs = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean setString(String key, String value)
    {
        // commit writes synchronously, so the call blocks until the value is stored and returns
        // false if the write fails.
        return mPrefs == null ? false : mPrefs.edit().putString(key, value).commit();
    }

    public String getString(String key)
    {
        // Returns null when the key was never set.
        return mPrefs != null ? mPrefs.getString(key, null) : null;
    }

    public boolean setBoolean(String key, boolean value)
    {
        return mPrefs == null ? false : mPrefs.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return mPrefs != null ? mPrefs.getBoolean(key, defValue) : defValue;
    }

    public boolean setLong(String key, long value)
    {
        return mPrefs == null ? false : mPrefs.edit().putLong(key, value).commit();
    }

    public long getLong(String key, long defValue)
    {
        return mPrefs != null ? mPrefs.getLong(key, defValue) : defValue;
    }

    public boolean hasKey(String key)
    {
        // True for any stored value under key, whatever its type.
        return mPrefs == null ? false : mPrefs.contains(key);
    }

    public boolean delete(String key)
    {
        return mPrefs == null ? false : mPrefs.edit().remove(key).commit();
    }
}
