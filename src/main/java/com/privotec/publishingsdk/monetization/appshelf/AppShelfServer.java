/*
 * Builds an app-shelf endpoint URL from a server host and query parameters, then downloads from it
 * with HttpConnector. The text that comes back is used as a configuration URL, which
 * getAppShelfConfiguration downloads in turn. Callers therefore call getAppShelfConfigurationUrl
 * first and pass its result to the second method.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import com.privotec.publishingsdk.core.HttpConnector;

public class AppShelfServer {
    public String getAppShelfConfigurationUrl(String location, String appId, String store, String language, String server,
                                              String orientation) {
        HttpConnector connector = new HttpConnector(null);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://");
        urlBuilder.append(server).append("/app-shelf/?AppId=").append(appId).append("&store=").append(store).append("&orientation=").append(orientation);

        if (location != null) {
            urlBuilder.append("&location=").append(location);
        }

        if (language != null) {
            urlBuilder.append("&language=").append(language);
        }

        String confUrl = connector.startDownload(urlBuilder.toString());

        return confUrl;

    }

    public String getAppShelfConfiguration(String confUrl) {
        HttpConnector connector = new HttpConnector(null);
        String appSHelfConf = connector.startDownload(confUrl);

        return appSHelfConf;

    }
}
