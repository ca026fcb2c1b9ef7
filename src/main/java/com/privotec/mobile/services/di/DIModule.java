/*
 * Configures a Guice module for the app's services. ApplicationService is bound to a single
 * instance built from the context passed to the constructor. The other concrete service classes
 * are bound without a target, so Guice constructs them itself. IBannersServiceWrapper is mapped to
 * PSDKBannersServiceWrapper.
 */
package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.privotec.mobile.acs.services.AppLauncherService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ArtifactsRoutingTable;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.JsonService;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.NotificationService;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.VideoPlayerService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;

public class DIModule extends AbstractModule {

	/**
	 * Kept so that configure, which runs after construction, can build ApplicationService with it.
	 */
	private final Context applicationContext;
	
	public DIModule(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	protected void configure() {
		try {
			// Binding to an instance makes every injection from this injector receive this same
			// object.
			bind(ApplicationService.class).toInstance(new ApplicationService(applicationContext));
			bind(ConfigurationService.class);
			bind(RepositoryService.class);
			bind(S3Service.class);
			bind(UtilsService.class);	
			bind(UserDataService.class);	
			bind(ArtifactsRoutingTable.class);
			bind(JsonService.class);	
			bind(XmlService.class);
			bind(AudioRecorder.class);
			bind(VideoPlayerService.class);
			bind(EmailComposerService.class);
			bind(AppLauncherService.class);
			bind(NotificationService.class);
			bind(LocalNotificationService.class);
			bind(RepositoryService.class);
			bind(ProgressDialogService.class);
			// Requests for the interface are served by PSDKBannersServiceWrapper.
			bind(IBannersServiceWrapper.class).to(PSDKBannersServiceWrapper.class);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
