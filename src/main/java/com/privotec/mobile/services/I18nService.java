/*
 * Picks the app language once, when Guice injects this singleton. It uses the default locale's
 * language if that language is supported and otherwise uses English.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class I18nService {
	static String[] supportedLanguages = {"en" , "he", };
	private String currentLanguage = null;
	

	@Inject
	public void internalInit()
	{
		Locale locale  = Locale.getDefault();	
		String language = locale.getLanguage(); // e.g "en"
		
		// Java's Locale reports Hebrew under the legacy code "iw", so it is renamed to match the
		// "he" entry.
		if (language.equals("iw")) {
			language = "he";
		}
		
		boolean found = false;
		for (int i = 0; i < supportedLanguages.length; i++) {
			if (supportedLanguages[i].equals(language) ) {
				found = true;
			}			
		}
		
		// Any unsupported language, such as "fr", falls back to "en".
		if (!found) {
			language = "en";
		}
		currentLanguage = language;
	}
	
	public String currentLanguage() {
		return currentLanguage;
	}
}
