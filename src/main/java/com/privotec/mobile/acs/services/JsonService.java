/*
 * Converts objects to and from JSON text through one shared Gson instance configured with pretty
 * printing and a fixed date pattern.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Singleton;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Map;

@Singleton
public class JsonService {

	/**
	 * Dates are written and parsed as yyyy-MM-dd HH:mm:ss, and output is indented over several
	 * lines.
	 */
	Gson gson = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	public String toJson(Object obj) {
		StringWriter writer = new StringWriter();
		this.gson.toJson(obj, writer);
		return writer.toString();
	}

	public <T> T fromJson(String json, Class<T> clazz) {
		return this.gson.fromJson(json, clazz);
	}

	/**
	 * Takes a reflective Type so that generic targets such as Map<String, String> can be built
	 * with a TypeToken, which a Class argument cannot express.
	 */
	public <T> T fromJson(String json, Type type) {
		return this.gson.fromJson(json, type);
	}

	/**
	 * Parses a one-entry map; the colons stay inside the string value.
	 */
	public static void main(String[] args) {
		TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>(){ };
		Map<String, String> map = new JsonService().fromJson("{\"a\":\"111:222:333\"}", type.getType());
	}
}
