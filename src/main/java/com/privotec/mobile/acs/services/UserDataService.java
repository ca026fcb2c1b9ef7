/*
 * Keeps user settings in memory as string values, or as one-level groups of string values under a
 * parent key, and persists them as a JSON file in the application's private directory.
 * internalInit loads the file once injection is done, the get, put and remove methods work on the
 * in-memory map, and save writes the whole map back. Reads return null for a missing key or a
 * value of the wrong kind. Only put(key, value) takes the syncObject lock.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.error.ErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

@Singleton
public class UserDataService
{
	@Inject
	private ApplicationService	applicationService;

	/**
	 * Each value is either a String or a Map<String, String> group. internalInit replaces this map
	 * with the parsed file, and any method then treats a null map as empty.
	 */
	private Map<String, Object>	data		= new HashMap<String, Object>();
	private final Object		syncObject	= new Object();

	public boolean isUpdate = false;
	String filename = "userData.json";

	/**
	 * Only String values are returned, so a key that holds a group gives null.
	 */
	public String get(String key)
	{
		if (data != null)
		{
			Object value = data.get(key);
			if (value != null && value instanceof String)
			{
				return (String) value;
			}
		}
		return null;
	}

	/**
	 * Looks up the parentKey group first; gives null when the group is absent or the entry is a
	 * plain string.
	 */
	public String get(String key, String parentKey) 
	{
		if (data != null)
		{
			Object object = data.get(parentKey);
			if (object != null && object instanceof Map)
			{
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) object;
				return map.get(key);
			}
		}
		return null;
	}

	/**
	 * Shallow copy: the caller may change the returned map, but group maps inside it are the same
	 * objects as in data.
	 */
	public Map<String, Object> getAll()
	{
		Map<String, Object> all = new HashMap<String, Object>();
		if (data != null)
		{
			all.putAll(data);
		}
		return all;
	}

	public void put(String key, String value)
	{
		if (data != null)
		{
			synchronized (syncObject)
			{
				data.put(key, value);
			}
		}
	}

	/**
	 * Creates the group on first write. If parentKey already holds a String, the write is dropped.
	 */
	public void put(String key, String value, String parentKey)
	{
		if (data != null)
		{
			Object o = data.get(parentKey);
			if (o == null)
			{
				o = new HashMap<String, String>();
				data.put(parentKey, o);
			}
			if (o != null && o instanceof Map)
			{
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) o;
				map.put(key, value);
			}
		}
	}

	public void remove(String key) 
	{
		if (data != null)
		{
			data.remove(key);
		}
	}

	@Inject
	public void internalInit()
	{
		try
		{
			File parentDir = applicationService.getPrivateDir("privateDir");
			ErrorCode.Trace.print("UserDataService:parentDir : " + parentDir.getAbsolutePath());
			File file = new File(parentDir, filename);
			if (file.exists())
			{
				String json = FileUtils.readFileToString(file);
				GsonBuilder gsonBuilder = new GsonBuilder();
				// Registered for String, so every value of the Map<String, String> passes through
				// MapTypeAdapter, and JSON objects become nested maps.
				gsonBuilder.registerTypeAdapter(String.class, new MapTypeAdapter());
				Gson gson = gsonBuilder.create();
				TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() { };
				// Gson returns null for empty input. The null checks in the other methods then
				// make every read return null and every write do nothing.
				data = gson.fromJson(json, type.getType());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with the whole map as JSON. When data is null no file is written.
	 */
	public void save()
	{
		try
		{
			if (data != null)
			{
				File parentDir = applicationService.getPrivateDir("privateDir");
				File file = new File(parentDir, filename);
				Gson gson = (new GsonBuilder()).create();
				String json = gson.toJson(data);
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				bw.write(json);
				if (bw != null)
				{
					bw.close();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isUpdate() 
	{
		return isUpdate;
	}

	/**
	 * Turns a primitive into its string form, for example 5 into "5". A JSON object becomes a flat
	 * HashMap whose members are read with getAsString. Any other element gives null.
	 */
	static class MapTypeAdapter implements JsonDeserializer<Object> 
	{
		@Override
		public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
		{
			Object o = null;

			if (json instanceof JsonPrimitive) 
			{
				JsonPrimitive p = (JsonPrimitive)json;
				o = p.getAsString();
			}
			else if (json instanceof JsonObject)
			{
				JsonObject jsonObject = (JsonObject)json;
				HashMap<String, String> map = new HashMap<String, String>();
				o = map;
				Set<Map.Entry<String, JsonElement>> set = jsonObject.entrySet();
				for(Map.Entry<String, JsonElement> e : set)
				{
					map.put(e.getKey(), e.getValue().getAsString());
				}
			}
			return o;
		}
	}
}
