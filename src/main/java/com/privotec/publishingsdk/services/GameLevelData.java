package com.privotec.publishingsdk.services;

import java.util.Map;

public interface GameLevelData {
	Map<String, Object> getData(String key);
	void init(String gldVersion, String xpansionContainerPath);
	String getDataFileContent(String fileName);
}
