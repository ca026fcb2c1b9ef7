/*
 * Singleton map that redirects artifact coordinates or resource paths to replacements, built by
 * merging JSON tables through update. When the table is empty, every lookup returns its input
 * unchanged.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@Singleton
public class ArtifactsRoutingTable {

    /**
     * Keys are whole FQNs or whole resource paths, and the values are their replacements.
     */
    Map<String, String> table = new HashMap<>();
    @Inject
    JsonService jsonService;

    public Artifact getRouteForArtifact(Artifact artifact) {
        if (table.isEmpty()) {
            return artifact;
        } else {
            String newFqn = table.get(artifact.getFqn());
            return newFqn != null ? Artifact.createFromFQN(newFqn) : artifact;
        }
    }

    /**
     * Looks for an exact match on the whole path first, then on the text before the first slash,
     * and re-attaches the rest. For example, with "g:a:1" mapped to "g:a:2", "g:a:1/x.js" becomes
     * "g:a:2/x.js". With no match the input is returned.
     */
    public String getRouteForPath(String artifactResourcePath) {
        if (table.isEmpty()) {
            return artifactResourcePath;
        } else {
            String route = table.get(artifactResourcePath);
            String artifactFQN;
            String path = null;
            if (route == null) {
                if(artifactResourcePath.contains("/")) {
                    artifactFQN = StringUtils.substringBefore(artifactResourcePath, "/");
                    path = StringUtils.substringAfter(artifactResourcePath, "/");
                } else {
                    artifactFQN = artifactResourcePath;
                }
                route = table.get(artifactFQN);
                if (route != null) {
                    if(path != null)
                        route += "/" + path;
                } else {
                    route = artifactResourcePath;
                }
            }
            return route;
        }
    }

    /**
     * New entries are merged in: later tables override shared keys but do not remove older
     * entries.
     */
    public void update(String routingTableData) {
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> newTable = jsonService.fromJson(routingTableData, type);
        table.putAll(newTable);
    }
}
