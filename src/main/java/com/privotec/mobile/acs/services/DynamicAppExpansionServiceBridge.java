/*
 * Takes content ids as one comma-separated string and forwards them to the dynamic app expansion
 * service obtained from ServiceManager. As that service's delegate, it passes each id of a
 * reported list back, one at a time, through the native callback wrapper. Every call looks the
 * service up again. When the manager or service is null, it does nothing or returns a default.
 * Statuses cross to native code as LoadingStatus ordinals.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;

import java.util.Arrays;
import java.util.List;

/**
 * What the game calls to reach the PSDK dynamic app expansion, and its delegate handing each content id back to the game.
 */
@Singleton
public class DynamicAppExpansionServiceBridge implements DynamicAppExpansionDelegate {
	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b". A trailing comma adds
	 * nothing because String.split drops trailing empty strings.
	 */
	private List<String> split(String inContentIds) {
		String[] comp = inContentIds.split(",");
		return Arrays.asList(comp);
	}

	private DynamicAppExpansion getService() {
		ServiceManager sm = ServiceManager.instance();
		return sm == null ? null : sm.getDynamicAppExpansion();
	}

	public void loadContent(String inContentIds) {
		DynamicAppExpansion service = getService();
		if (service != null) {
			service.loadContent(split(inContentIds));
		}
	}

	public void cancelLoading(String inContentIds) {
		DynamicAppExpansion service = getService();
		if (service != null) {
			for (String contentId : split(inContentIds)) {
				service.cancelLoading(contentId);
			}
		}
	}

	// the LoadingStatus ordinal
	public int getContentStatus(String inContentId) {
		DynamicAppExpansion service = getService();
		// With no service, the Idle status ordinal is reported.
		return (service == null ? LoadingStatus.Idle : service.getContentStatus(inContentId)).ordinal();
	}

	public int getLoadingProgress(String inContentId) {
		DynamicAppExpansion service = getService();
		return service == null ? 0 : service.getLoadingProgress(inContentId);
	}

	public String getFileFullPath(String inFilePath) {
		DynamicAppExpansion service = getService();
		return service == null ? null : service.getFileFullPath(inFilePath);
	}

	@Override
	public void contentDidLoad(List<String> contents) {
		for (String contentId : contents) {
			// A new wrapper is made for each id; the wrapper class has no fields, so nothing is
			// shared between calls.
			new DynamicAppExpansionDelegateWrapperJni().contentDidLoad(contentId);
		}
	}

	@Override
	public void contentFailedToLoad(List<String> contents, LoadingStatus status) {
		for (String contentId : contents) {
			// Every id in the batch gets the same status ordinal as its error code.
			new DynamicAppExpansionDelegateWrapperJni().contentFailedToLoad(contentId, status.ordinal());
		}
	}

	@Override
	public void contentLoadProgressUpdate(List<String> contents, int percentage) {
		for (String contentId : contents) {
			new DynamicAppExpansionDelegateWrapperJni().contentLoadProgressUpdate(contentId, percentage);
		}
	}
}
