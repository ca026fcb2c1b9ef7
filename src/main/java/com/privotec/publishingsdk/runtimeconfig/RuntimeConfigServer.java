package com.privotec.publishingsdk.runtimeconfig;

/**
 * As shown, it never reports bundle info: every call gives false, null or "". Callers then use the
 * fixed gld.json path.
 */
public class RuntimeConfigServer {
    /**
     * Retrieve the latest bundle info
     *
     * @param appId app bundle id
     * @param appVersion app version
     * @param store app store type
     * @return  true  - if the bundle location info has been received and parsed successfully.<br>
     *          false - if no latest bundle location exist or there was an error during getting it from server.
     */
    public boolean getLatestBundleInfo(String appId, String appVersion, String store) {
        return false;
    }

    public String getBundleLocation()
    {
        return null;
    }

    public String getServerVersion()
    {
        return null;
    }

    /**
     * Return the server url for the latest bundle location
     *
     * @param appId app bundle id
     * @param appVersion app version
     * @param store app store type
     * @return  path: indicates a server url of a specific bundle version.
     *          empty string: indicates a failure in getting the server url of it.
     */
    public String getLatestBundleLocation(String appId, String appVersion, String store) {
        return "";
    }
}
