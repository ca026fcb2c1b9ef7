package com.privotec.mobile.acs.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Locale;

@Singleton
public class LanguageService {
	
	@Inject UserDataService userDataService;
	
	/**
	 * Returns 2 char ISO, as defined by ISO 639.
	 */
	public String getPreferredLanguage(){
		return getPreferredLanguage(false);
	}
	
	/**
	 * Returns 2 char ISO, as defined by ISO 639.
	 * @param useCountry will add 2 character country suffix to the language e.g en-US, it-IL
	 * @return 2 or 4 char string e.g. en, en-US
	 */
	public String getPreferredLanguage(boolean useCountry){
		String language = userDataService.get("preferred_language");
		if (language == null)
			language = Locale.getDefault().getLanguage();
		
		if(useCountry){
			language += "-" + Locale.getDefault().getCountry();
		}
		
		return language;
	}
}
