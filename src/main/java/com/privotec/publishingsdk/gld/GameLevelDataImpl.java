/*
 * Looks up game level data files by name and returns their text, or their JSON content as a map.
 * getDataFileContent first asks the runtime config for an absolute path in the installed bundle
 * and reads that file. Only when no such path is given does it open the APK asset under the base
 * directory set by init. getData builds on it and parses the text as a JSON object.
 */
package com.privotec.publishingsdk.gld;

import android.content.Context;
import android.util.Log;

import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.RuntimeConfig;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game level data files: taken from the installed runtime-config (GLD) bundle when it has them, otherwise from
 * the APK assets under localBaseDir.
 */
public class GameLevelDataImpl implements GameLevelData, Language {
    private static final String TAG = GameLevelDataImpl.class.getSimpleName();

    private final Context mContext;
    private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    private String mLocalBaseDir;

    public GameLevelDataImpl(Context context) {
        mContext = context;
    }

    // called by ServiceManager with (language, localBaseDir)
    @Override
    public void init(String language, String localBaseDir) {
        // Set this before any lookup that falls back to assets; while it is null or empty, the
        // file name is used as the asset path unchanged.
        mLocalBaseDir = localBaseDir;
        setLanguage(language);
    }

    @Override
    public void setLanguage(String language) {
        Log.d(TAG, "language: " + language);
    }

    @Override
    public String getDataFileContent(String fileName) {
        RuntimeConfig runtimeConfig = ServiceManager.instance().getRuntimeConfig();
        String bundlePath = runtimeConfig == null ? null : runtimeConfig.relativeToAbsolute(fileName);
        // A bundle path that cannot be read yields null; the assets are not tried.
        if (bundlePath != null) {
            return mFileUtils.getStringFromFile(bundlePath);
        }
        // With base dir gld and file levels.json, the asset path is gld/levels.json.
        String assetPath = mLocalBaseDir == null || mLocalBaseDir.isEmpty() ? fileName : mLocalBaseDir + "/" + fileName;
        try {
            return mFileUtils.convertStreamToString(mContext.getAssets().open(assetPath));
        } catch (IOException e) {
            Log.e(TAG, "no data file " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public Map<String, Object> getData(String key) {
        String content = getDataFileContent(key);
        try {
            // The content must be a JSON object at top level; a missing file or unparsable text
            // gives null.
            return content == null ? null : ServiceManager.instance().JsonObjectToMap(new JSONObject(content));
        } catch (JSONException e) {
            Log.e(TAG, "data file " + key + " is not JSON: " + e.getMessage());
            return null;
        }
    }
}
