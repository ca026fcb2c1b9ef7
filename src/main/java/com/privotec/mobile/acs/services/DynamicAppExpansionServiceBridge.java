package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.List;

@Singleton
public class DynamicAppExpansionServiceBridge {
	private List<String> split(String inContentIds) {
		String[] comp = inContentIds.split(",");
		return Arrays.asList(comp);
	}
}
