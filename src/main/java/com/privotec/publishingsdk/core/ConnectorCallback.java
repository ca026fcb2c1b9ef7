/*
 * Receives a keyed download's outcome: success with a destination file name, or failure.
 */
package com.privotec.publishingsdk.core;

public interface ConnectorCallback {
    void downloadComplete(String key, String destFileName);

    void downloadFailed(String key);
}
