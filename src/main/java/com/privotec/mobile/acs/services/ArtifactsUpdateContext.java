/*
 * Holds the repository directory and the updated and failed flags for one artifact update run.
 * createContext injects the ApplicationService before init, which needs it to choose a default
 * directory.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.di.DI;

import java.io.File;

public class ArtifactsUpdateContext {

    @Inject
    private ApplicationService applicationService;

    public File repositoryHome;
    public boolean updated = false;
    public boolean failed = false;

    private ArtifactsUpdateContext(File repositoryHome) {
        this.repositoryHome = repositoryHome;
    }

    private void init() {
        if (repositoryHome == null) {
            // The millisecond suffix gives each run without an explicit directory its own folder
            // name under the external files directory.
            repositoryHome = new File(applicationService.getExternalFilesDir(), "repository." + System.currentTimeMillis());
        }
    }

    public static ArtifactsUpdateContext createContext(File repositoryHome) {
        ArtifactsUpdateContext context = new ArtifactsUpdateContext(repositoryHome);
        DI.getRootInjector().injectMembers(context);
        context.init();
        return context;

    }
}
