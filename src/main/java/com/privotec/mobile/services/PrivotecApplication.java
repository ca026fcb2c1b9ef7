/*
 * Builds the dependency injector when the application process starts and injects this
 * application's fields; an injection failure is caught and is logged only when Cocos2dx logging is
 * enabled.
 */
package com.privotec.mobile.services;

import android.support.multidex.MultiDexApplication;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.di.DIModule;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PrivotecApplication extends MultiDexApplication {

	@Inject
	ConfigurationService configurationService;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		//// initiate DI
		try {
			Injector injector = DI.createInjector(new DIModule(getApplicationContext()));
			// Fills the @Inject field configurationService; it stays null if creating the injector
			// or injecting throws.
			injector.injectMembers(this);
		} catch (Exception e) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("PrivotecApplication - Injector failed.");
			}
		}
		
	}

}
