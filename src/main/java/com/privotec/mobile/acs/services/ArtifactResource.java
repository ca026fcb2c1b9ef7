/*
 * One named artifact resource, with its etag and the packaging copied from its metadata.
 */
package com.privotec.mobile.acs.services;

public class ArtifactResource {
    public String name;
    public String etag;
    public String packaging;
}
