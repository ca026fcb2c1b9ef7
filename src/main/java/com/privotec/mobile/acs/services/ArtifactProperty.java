/*
 * Name/value pair held in an artifact metadata's property list.
 */
package com.privotec.mobile.acs.services;

public class ArtifactProperty {
    public String name;
    public String value;
}
