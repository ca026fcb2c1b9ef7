/*
 * Models an artifact's metadata (packaging, dependencies, properties, resources), read from and
 * written to JSON through the root injector's JsonService. List getters create missing lists on
 * demand because parsed JSON may leave them null. The resource accessors copy the metadata's
 * packaging onto the resources they return.
 */
package com.privotec.mobile.acs.services;

import com.privotec.mobile.acs.services.di.DI;

import java.util.ArrayList;
import java.util.List;

public class ArtifactMetadata {
    String packaging = "exploded";
    List<ArtifactDependency> dependencies;
    List<ArtifactProperty> properties;
    List<ArtifactResource> resources;

    public ArtifactMetadata() {
    }

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    /**
     * Matches by name: an existing entry takes only the new etag, and the rest of newResource is
     * dropped; otherwise newResource is appended and gets its packaging on the next getResources
     * call.
     */
    public void setResource(ArtifactResource newResource) {
        boolean found = false;
        for(ArtifactResource resource : getResources()) {
            if (resource.name.equals(newResource.name)) {
                resource.etag = newResource.etag;
                resource.packaging = packaging;
                found = true;
                break;
            }
        }
        if (!found) {
            getResources().add(newResource);
        }
    }

    /**
     * The bytes are decoded with the platform default charset before parsing.
     */
    public static ArtifactMetadata createFromJson(byte[] metadataData) {
        JsonService jsonService = DI.getRootInjector().getInstance(JsonService.class);
        return jsonService.fromJson(new String(metadataData), ArtifactMetadata.class);
    }

    public ArtifactResource getResource(String path) {
        for (ArtifactResource resource : getResources()) {
            if (resource.name.equals(path)) {
                resource.packaging = packaging;
                return resource;
            }
        }

        return null;
    }

    /**
     * Every call rewrites each resource's packaging, so a later setPackaging shows up the next
     * time the list is read.
     */
    public List<ArtifactResource> getResources() {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        for (ArtifactResource resource: resources) {
            resource.packaging = packaging;
        }
        return resources;
    }

    public List<ArtifactDependency> getDependencies() {
        if (dependencies == null) {
            dependencies = new ArrayList<>();
        }
        return dependencies;
    }

    public List<ArtifactProperty> getProperties() {
        if (properties == null) {
            properties = new ArrayList<>();
        }
        return properties;
    }

    public String serialize() {
        JsonService jsonService = DI.getRootInjector().getInstance(JsonService.class);
        return jsonService.toJson(this);
    }
}
