package com.privotec.publishingsdk.core;

public interface Connector {
    ConnectorStatus getStatus();

	/* get the file */

    boolean startDownload(String srcFileName, String dstFileName);

    /**
     * return the status in download in percentage.
     */
    int getDownloadPercentage();

}
