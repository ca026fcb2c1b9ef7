/*
 * Reads configuration values for one configuration type. It prefers what the shared
 * ConfigurationFetcher holds for that type and falls back to a local map given at construction.
 * The constructor registers the type, and an optional delegate, with the fetcher from
 * ServiceManager. Every typed getter then goes through get, which does the two-level lookup, and
 * returns the value only if it already has the expected Java type; otherwise it returns null or
 * the caller's default. Nested JSON objects can be turned into maps through getDictionary or
 * getMap.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherHelper
{


	private static final String TAG = ConfigurationFetcherHelper.class.getSimpleName();
	private ConfigurationFetcher mConfigurationFetcher;
	private String mType;
	private Map<String, Object> mConfig;

	/**
	 * With a null type no fetcher is looked up, so get reads only from config; if config is also
	 * null, get returns null for every key.
	 */
	public ConfigurationFetcherHelper(Map<String, Object> config, String type, ConfigurationFetcherDelegate delegate) {

		mType = type;
		mConfig = config;

		if (mType != null) {
			mConfigurationFetcher = ServiceManager.instance().getConfigurationFetcher();
			mConfigurationFetcher.addConfigurationType(mType);
			if (delegate != null)
			{
				mConfigurationFetcher.addConfigurationFetcherDelegate(delegate);
			}
		}

	}

	/**
	 * Runs the main constructor first, so registration happens before the copy. Then each
	 * top-level name of json is copied into a new map, and values keep their org.json types, so
	 * nested objects stay JSONObject and arrays stay JSONArray.
	 */
	public ConfigurationFetcherHelper(JSONObject json, String type, ConfigurationFetcherDelegate delegate) {

		this(new HashMap<String, Object>(), type, delegate);

		JSONArray names = json.names();
		for (int i=0; names != null && i<names.length(); ++i){
			try {
				String name =  names.getString(i);
				mConfig.put(name, json.get(name));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to create mConfig from JSONArray - " + e.toString());
			}
		}
	}

	/**
	 * Example: if the fetched dictionary maps "x" to JSONObject.NULL and the local map holds "x"
	 * as 5, the result is 5; a key missing from both gives null.
	 */
	public Object get(String string){

		Object obj = null;
		Map<String, Object> dic = getTypeDictionary(mType);
		if (dic != null){
			obj = dic.get(string);
		}
		if ((obj == null || obj == JSONObject.NULL) && mConfig != null){
			obj = mConfig.get(string);
		}
		return obj;
	}

	/**
	 * Only a String passes; an Integer 5 stored under the key yields null, not "5".
	 */
	public String getString(String string) {
        Object value = get(string);
        value = value != null && (value instanceof String) ? (String)value : null;
		if (value != null)
		{
			try
			{
				value = (String) value;
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "failed to parse string for key " + string);
				value = null;
			}
		}

		return (String) value;
	}

	public String getString(String key, String defValue) {
		String value = getString(key);
		if (value != null)
		{
			defValue = value;
		}
        return defValue;

	}

	/**
	 * Only an Integer counts, so a Long or Double stored under the key leaves defVal unchanged.
	 */
	public int getInt(String key, int defVal) {
		Object value = get(key);
		if (value != null && (value instanceof Integer))
		{
			try
			{
				defVal = (int)value;
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "failed to parse integer for key " + key);
			}
		}
		return defVal;
	}

	/**
	 * Accepts an Integer as well as a Long and widens it, for example Integer 7 becomes 7L.
	 */
	public long getLong(String key, long defVal) {
		Object value = get(key);
		if (value != null && (value instanceof Long || value instanceof Integer))
		{
			try
			{
				defVal = ((Number)value).longValue();
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "failed to parse long for key " + key);
			}
		}
		return defVal;
	}

	public boolean getBool(String key, boolean defVal) {
		Object value = get(key);
		if (value != null && (value instanceof Boolean))
		{
			try
			{
				defVal = (boolean)value;
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "failed to parse boolean for key " + key);
			}
		}
		return defVal;
	}

	public JSONArray getJSONArray(String key){
		Object obj = get(key);
		obj = obj != null && (obj instanceof JSONArray) ? (JSONArray)obj : null;
		if (obj != null)
		{
			try
			{
				obj = (JSONArray) obj;
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "failed to parse array for key " + key);
				obj = null;
			}
		}
		return (JSONArray)obj;
	}

	public JSONObject getJSONObject(String key){
		Object obj = get(key);
		obj = obj != null && (obj instanceof JSONObject) ? (JSONObject)obj : null;
		if (obj != null)
		{
			try
			{
				obj = (JSONObject) obj;
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "failed to parse json for key " + key);
				obj = null;
			}
		}
		return (JSONObject)obj;
	}


	/**
	 * Returns null when no type was given, which makes get use the local map alone.
	 */
	private Map<String,Object> getTypeDictionary(String key) {
		Map<String,Object> configMgr = null;

		if (mConfigurationFetcher != null){
			configMgr = mConfigurationFetcher.getDictionary(key);
		}
		return configMgr;
	}

	public Map<String, Object> getDictionary(String key) {
		Object obj = get(key);

		if (obj == null || !(obj instanceof JSONObject)){
			return null;
		}
		JSONObject json = (JSONObject) obj;
		try {
			return ServiceManager.instance().JsonObjectToMap(json);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse sub dictionary");
			return null;
		}
	}

	/**
	 * Returns the helper's own map, so any change the caller makes is seen by later lookups.
	 */
	public Map<String, Object> getMap() {
		return mConfig;
	}

	/**
	 * The second branch matters when the fetched dictionary holds a non-null value of another type
	 * under key, which hides a local JSONObject from get. The nested helper is built with a null
	 * type, so it registers nothing with the fetcher.
	 */
	public Map<String, Object> getMap(String key) {
		Object obj = get(key);
		if (obj != null && (obj instanceof JSONObject)){
			try {
				return (new ConfigurationFetcherHelper((JSONObject)obj, null, null)).getMap();
			} catch (RuntimeException e) {
				Log.e(TAG, "");
			}
		}
		if (mConfig.containsKey(key) && (mConfig.get(key) instanceof JSONObject)){
			obj = mConfig.get(key);
			try {
				return (new ConfigurationFetcherHelper((JSONObject)obj, null, null)).getMap();
			} catch (RuntimeException e) {
				Log.e(TAG, "");
			}
		}
		return null;
	}
}
