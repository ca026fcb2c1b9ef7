/*
 * Passes YouTube web view delegate callbacks on to native code, with image download results tagged
 * by the notification id given at construction.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

public class YouTubeDelegateWrapperJni implements YouTubeWebViewDelegate
{
    /**
     * Set only by the constructor and sent with every forwarded image download result.
     */
    private String notificationId;
    
    
    public YouTubeDelegateWrapperJni(String notificationId)
    {
        this.notificationId = notificationId;
    }
    
    @Override
    public native void onLoad();
    
    @Override
    public native void onClose();
    
    @Override
    public native void onError();
    
    /**
     * Forwards to the native method, passing the stored notification id in place of the status.
     */
    @Override
    public void onImageDownload(String videoId, String outputPath, boolean isSuccess, ConnectorStatus status)
    {
        // TODO: add status to function
        onImageDownloadWithNotification(videoId, outputPath, isSuccess, notificationId);
    }
    
    public native void onImageDownloadWithNotification(String videoId, String outputPath, boolean isSuccess, String notificationId);
}
