/*
 * Exposes the host SDK's external configuration through the ExternalConfigurationService
 * interface. It fetches the real service from the ServiceManager singleton on every call and
 * forwards each popup flag query to it.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

@Singleton
public class ExternalConfigurationMgrBridge implements ExternalConfigurationService {

	/**
	 * Returns null when no ServiceManager instance exists.
	 */
	private ExternalConfigurationService getExternalConfigurationMgrService() {
		
		ExternalConfigurationService externalConfigurationMgrService = null;
		ServiceManager sm = ServiceManager.instance();
		
		if (sm != null) {
			externalConfigurationMgrService = sm.getExtConfiguration();
		}
		return externalConfigurationMgrService;
	}
	
	@Override
	public boolean isBuyMePopupEnabled() {
		return getExternalConfigurationMgrService().isBuyMePopupEnabled();
	}

	@Override
	public boolean isRateMePopupEnabled() {
		return getExternalConfigurationMgrService().isRateMePopupEnabled();
	}

}
