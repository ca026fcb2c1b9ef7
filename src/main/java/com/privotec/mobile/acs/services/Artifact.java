/*
 * Identifies an artifact by group, artifact id and version, parsed from or rendered as a
 * colon-separated coordinate, and derives the repository-relative paths of its file, metadata and
 * routing table.
 */
package com.privotec.mobile.acs.services;

public class Artifact {
    String groupId;
    String artifactId;
    String version;
    boolean routable = true;

    public Artifact(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public boolean isRoutable() {
        return routable;
    }

    public void setRoutable(boolean routable) {
        this.routable = routable;
    }

    /**
     * The FQN must split into exactly three parts: "g:a:1.0" gives group g, artifact a and version
     * 1.0, while any other count throws a RuntimeException.
     */
    public static Artifact createFromFQN(String artifactFQN) {
        String[] tokens = artifactFQN.split(":");
        if (tokens.length == 3) {
            return new Artifact(tokens[0], tokens[1], tokens[2]);
        } else {
            throw new RuntimeException(String.format("Invalid artifact FQN : %s", artifactFQN));
        }
    }

    public String getFqn() {
        return String.format("%s:%s:%s", groupId, artifactId, version);
    }

    /**
     * For g:a:1.0 this yields "g/a/1.0/a-1.0", the base that the metadata and routing suffixes
     * extend.
     */
    public String getRelativePath() {
        return String.format("%s/%s/%s/%s-%s", groupId, artifactId, version, artifactId, version);
    }

    public String getMetadataRelativePath() {
        return getRelativePath() + ".metadata.json";
    }

    public String getRoutingTableRelativePath() { return getRelativePath() + ".routing.json"; }

}
