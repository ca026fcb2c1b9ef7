/*
 * Forwards video-view requests to the YouTubeWebView held by ServiceManager, posting each call
 * that touches the view to the UI thread of the stored activity. setActivity must be called before
 * init, loadUrl, destroy or downloadThumbnail. setRelativeLayout must come before a URL is loaded.
 * loadUrl remembers its URL so reloadYouTubeUrl can load it again, and destroy forgets it.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebView;

@Singleton
public class YouTubeServiceBridge
{
    private Activity mActivity;
    private RelativeLayout mRelativeLayout;
    /**
     * Last URL passed to loadUrl, kept even when no view existed at that time; cleared by destroy.
     */
    private String mLastUrl = null;
    
    /**
     * Creates the view only when ServiceManager has none or reports it not created; the factory
     * takes width and height first, then posX and posY.
     */
    public void init(final int posX, final int posY, final int width, final int height, final String notificationId)
    {
        final ServiceManager sm = ServiceManager.instance();
        if (sm.getYouTubeService() == null || !sm.getYouTubeService().isCreated())
        {   
            mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    sm.createYouTubeWebView(width, height, posX, posY, new YouTubeDelegateWrapperJni(notificationId));
                }
            });
        }
    }
    
    public void loadUrl(final String url)
    {
        // Stored before the view check, so reloadYouTubeUrl can retry once the view exists.
        mLastUrl = url;
        final ServiceManager sm = ServiceManager.instance();
        if (sm != null)
        {
            final YouTubeWebView youTubeView = sm.getYouTubeService();
            if (youTubeView != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // mRelativeLayout is read when the runnable runs on the UI thread, not
                        // when loadUrl is called.
                        youTubeView.loadUrl(url, mRelativeLayout);
                    }
                });
            }
        }
    }
    
    public void reloadYouTubeUrl()
    {
        // A null or empty URL means nothing has been loaded since start or since destroy, so
        // nothing is reloaded.
        if ( mLastUrl != null && !mLastUrl.isEmpty())
        {
            loadUrl(mLastUrl);
        }
    }
    
    public void destroy()
    {
        // Cleared first so a later reloadYouTubeUrl does nothing.
        mLastUrl = null;
        final ServiceManager sm = ServiceManager.instance();
        if (sm != null)
        {
            final YouTubeWebView youTubeView = sm.getYouTubeService();
            if (youTubeView != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        youTubeView.destroy();
                    }
                });
            }
        }
    }
    
    /**
     * Runs on the calling thread and returns false when ServiceManager or its view is missing.
     */
    public boolean isCreated()
    {
        boolean isCreated = false;
        final ServiceManager sm = ServiceManager.instance();
        if (sm != null)
        {
            final YouTubeWebView youTubeView = sm.getYouTubeService();
            if (youTubeView != null)
            {
                isCreated = youTubeView.isCreated();
            }
        }
        
        return isCreated;
    }
    
    public void downloadThumbnail(final String videoId, final String srcPath, final String dstPath)
    {
        final ServiceManager sm = ServiceManager.instance();
        if (sm != null)
        {
            final YouTubeWebView youTubeView = sm.getYouTubeService();
            if (youTubeView != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        youTubeView.downloadThumnail(videoId, srcPath, dstPath);
                    }
                });
            }
        }
    }
    
    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }
    
    public void setRelativeLayout(RelativeLayout relativeLayout)
    {
        mRelativeLayout = relativeLayout;
    }
}
