/*
 * Wraps a YouTubeWebViewImpl behind the YouTubeWebView interface and downloads video thumbnails,
 * reporting each result to a delegate. loadUrl and destroy forward to the held view only when one
 * is set. Thumbnail downloads run on a Timer thread, so the delegate is called from that thread,
 * not the caller's.
 */
package com.privotec.publishingsdk.youtube;

import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class YouTubeWebViewService implements YouTubeWebView {

    public YouTubeWebViewDelegate mDelegate;
    public YouTubeWebViewImpl mYoutubeWebView;

    public YouTubeWebViewService(YouTubeWebViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Any other YouTubeWebView implementation would make this cast throw ClassCastException.
     */
    private void addView(YouTubeWebView youtubeWebView) {
        mYoutubeWebView = (YouTubeWebViewImpl)youtubeWebView;
    }
    @Override
    public void loadUrl(final String url, RelativeLayout mainContainerLayer)
    {
        if (mYoutubeWebView != null)
            mYoutubeWebView.loadUrl(url, mainContainerLayer);
    }

    @Override
    public void destroy() {
        if (mYoutubeWebView != null){
            mYoutubeWebView.destroy();
            // Clearing the reference makes isCreated return false and turns later loadUrl and
            // destroy calls into no-ops.
            mYoutubeWebView = null;
        }
    }

    @Override
    public boolean isCreated() {
        return mYoutubeWebView != null;
    }

    @Override
    public void downloadThumnail(final String videoId, final String fileName, String resultFilePath) {
        final String srcUrl;
        // A null or empty fileName falls back to the default image for videoId, e.g. "abc" gives
        // .../vi/abc/0.jpg; otherwise fileName is used as the source URL.
        if (fileName == null || fileName.isEmpty())
            srcUrl = String.format("http://img.youtube.com/vi/%s/0.jpg",videoId);
        else
            srcUrl = fileName;

        final String dstFilePath = resultFilePath;

        Timer timer = new Timer();
        // The caller returns at once, since the download runs after a 1 ms delay on the new
        // timer's thread.
        timer.schedule(new TimerTask() {
            public void run() {
                HttpConnector connector = new HttpConnector(null);
                if (connector.downloadToFile(srcUrl, dstFilePath)){
                    mDelegate.onImageDownload(videoId, dstFilePath, true, ConnectorStatus.Ready);
                }else{
                    mDelegate.onImageDownload(videoId, dstFilePath, false, connector.getStatus());
                }
            }
        }, 1);
    }

}
