/*
 * Game level data source that is set up through init with a language and a local base directory;
 * getData returns a map for a key, and getDataFileContent returns a file's text by name.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface GameLevelData {
	Map<String, Object> getData(String key);
	void init(String language, String localBaseDir);
	String getDataFileContent(String fileName);
}
