/*
 * Embeds a YouTube player in an Android WebView that is placed inside a caller-supplied
 * RelativeLayout, sized and positioned as percentages of the display. The constructor builds the
 * WebView with JavaScript enabled, routes page-finish and error callbacks to the delegate, and
 * registers with the app lifecycle manager so pause and resume reach the WebView. loadUrl and
 * destroy run their work directly on the main thread, or post it there when called from another
 * thread. The first load attaches the view; each load then renders an HTML page that wraps the URL
 * in an iframe. destroy detaches and drops the WebView and calls the delegate's onClose once.
 */
package com.privotec.publishingsdk.youtube;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

public class YouTubeWebViewImpl extends AppLifeCycleDelegate implements YouTubeWebView  {
    private Activity mActivity;
    private WebView mWebView;
    private boolean mWebViewIsShown = false;
    private RelativeLayout mContainingLayer;
    private int mPosX;
    private int mPosY;
    private int mWidth;
    private int mHeight;

    private YouTubeWebViewDelegate mDelegate = null;
    /**
     * Keeps the delegate's onLoad to one call per loadUrl; loadUrl clears it before each load.
     */
    private boolean onLoadWasReported = false;

    /**
     * width and height are percentages of the display size, and x and y are percentages giving the
     * view's centre point.
     */
    private YouTubeWebViewImpl(Activity activity, int width, int height, int x, int y, YouTubeWebViewDelegate delegate) {
        mPosX = x;
        mPosY = y;
        mWidth = width;
        mHeight = height;
        mDelegate = delegate;
        mActivity = activity;
        mWebView = new WebView(mActivity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire more than once per load, so only the first call reports
                // onLoad and marks the view as shown.
                if (!onLoadWasReported) {
                    mDelegate.onLoad();
                    onLoadWasReported = true;
                    mWebViewIsShown = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Unlike onLoad, this is not guarded, so every reported error reaches the
                // delegate.
                mDelegate.onError();
            }
        });
        // Registration is what makes onResume and onPaused below get called for this instance.
        ServiceManager.instance().getAppLifeCycleMgr().register(this);
    }

    @Override
    public void loadUrl(final String url, final RelativeLayout mainContainerLayer) {
        // Cleared on the calling thread before any posting, so a finish callback for the new page
        // reports again.
        onLoadWasReported = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrlOnUiThread(url, mainContainerLayer);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrlOnUiThread(url, mainContainerLayer);
                }
            });
        }
    }

    private void loadUrlOnUiThread(String url, RelativeLayout mainContainerLayer) {
        mContainingLayer = mainContainerLayer;
        if (mContainingLayer != null) {
            // size and position are given as percentages of the display; the view is added only once
            if (!mWebViewIsShown) {
                Display display = mActivity.getWindowManager().getDefaultDisplay();
                int displayWidth = display.getWidth();
                int displayHeight = display.getHeight();

                // Integer percentages truncate: a 1080-pixel-wide display with mWidth 50 gives
                // 540.
                int webViewWidth = displayWidth * mWidth / 100;
                int webViewHeight = displayHeight * mHeight / 100;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(webViewWidth, webViewHeight);
                // Subtracting half the size centres the view on the point: mPosX 50 on 1080 gives
                // 540 - 270 = 270.
                layoutParams.leftMargin = displayWidth * mPosX / 100 - webViewWidth / 2;
                layoutParams.topMargin= displayHeight * mPosY / 100 - webViewHeight / 2;

                mContainingLayer.addView(mWebView, layoutParams);
                mWebViewIsShown = true;
            }
            loadHtml(url);
        }
    }

    private void loadHtml(String url){
        // "&" is escaped before the quote so the "&" inside "&quot;" is not escaped again; a null
        // url stays null and String.format writes it as "null".
        String safeUrl = url == null ? null : url.replace("&", "&amp;").replace("\"", "&quot;");
        // "%%" emits a literal percent sign through String.format. The iframe stays hidden until
        // its onLoad runs fixiFrame, which sets it to the body's pixel size and then shows it.
        String data = String.format("<!DOCTYPE html><html><head><title>youtube</title><style type=\"text/css\">html, body, iframe{ width: 100%%; height: 100%%; padding: 0px; margin: 0px; } iframe { display: none } </style></head><body><iframe class=\"youtube-player\" type=\"text/html\" src=\"%s\" allowfullscreen frameborder=\"0\" id='theiFrame' onLoad='fixiFrame();'></iframe><script type=\"text/javascript\"> function fixiFrame(){ var height=document.body.offsetHeight, width=document.body.offsetWidth, iframe=document.getElementById('theiFrame'); iframe.style.height=height+'px'; iframe.style.width=width+'px'; iframe.style.display='inline'; } </script></body></html>",
                safeUrl);
        mWebView.loadData(data, "text/html", "UTF-8");
    }

    @Override
    public boolean isCreated() {
        // Always reports false, whatever the WebView state.
        return false;
    }

    @Override
    public void destroy() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroyOnUiThread();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    destroyOnUiThread();
                }
            });
        }
    }

    private void destroyOnUiThread() {
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.setOnKeyListener(null);
            mWebView.setFocusable(false);
            // Removal goes through mContainingLayer, the layout the view was last loaded into.
            if (mWebView.getParent() != null) {
                mContainingLayer.removeView(mWebView);
            }
            mWebView = null;
            // Clearing the flag lets the next load attach the view again.
            mWebViewIsShown = false;
        }
        if (mDelegate != null) {
            mDelegate.onClose();
            // Clearing the delegate makes repeated destroy calls report onClose only once.
            mDelegate = null;
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
        // The null check runs on the calling thread, and the posted task reads mWebView again when
        // it runs.
        if (mWebView != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.onResume();
                }
            });
        }
    }

    @Override
    public void onPaused ()
    {
        if (mWebView != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.onPause();
                }
            });
        }
    }

    @Override
    public void downloadThumnail(String videoId, String fileName, String resultFilePath) {
        //NOT RELEVANT FOR THIS CLASS
    }

}
