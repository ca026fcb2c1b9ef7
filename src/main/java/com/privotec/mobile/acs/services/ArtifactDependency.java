/*
 * Plain field holder for one dependency listed in an artifact's metadata.
 */
package com.privotec.mobile.acs.services;

public class ArtifactDependency {
    public String artifactId;
    public String groupId;
    public String path;
    public String version;
}
