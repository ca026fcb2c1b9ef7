/*
 * A full-screen WebView activity with a transparent background that shows an app-shelf page and
 * reports to the SDK through local broadcasts. The page loads once, on the first window focus.
 * Navigations to privotec: URLs are caught and sent to the close-link, sound, animation-end or
 * analytics handlers. Every close path ends in finishActivityWithDelay, which sets mDone so that
 * later navigations are swallowed. finishActivity then releases the static MediaPlayer that
 * playSound shares between instances.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privotec.publishingsdk.core.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewActivity extends Activity {

    /**
     * Action strings set on the broadcasts that sendBroadcastToService sends, so receivers can
     * tell show, link/close, sound and animation-end events apart.
     */
    public static final String ACTION_APPSHELF_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_LINK";
    public static final String ACTION_APPSHELF_SHOW = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_SHOW";
    public static final String ACTION_APPSHELF_PLAY_SOUND = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_PLAY_SOUND";
    public static final String ACTION_APPSHELF_START_ANIMATION_ENDED = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.APPSHELF_START_ANIMATION_ENDED";

    /**
     * EXTRA_URL is the page loaded on first focus, EXTRA_APP_SHELF_DIR is the base directory for
     * sound files, and EXTRA_CLOSE, when true on a new intent, closes the activity.
     */
    public static final String EXTRA_APP_LINK = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.applink";
    public static final String EXTRA_APP_SHELF_DELEGATE = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDelegate";
    public static final String EXTRA_APP_SHELF_DIR = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.appShelfDir";
    public static final String EXTRA_URL = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.url";
    public static final String EXTRA_CLOSE = "com.privotec.publishingsdk.monetization.appshelf.WebViewActivity.close";
    /**
     * Result codes passed to setResult; forceAppshelfClose sends a close broadcast only for codes
     * other than the back-button one.
     */
    public static final int APPSHELF_ACTIVITY_INTENT_REQUESTCODE = 100;
    public static final int APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON = 1;
    public static final int APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON = 2;

    private static final String TAG = WebViewActivity.class.getSimpleName();

    private static String mAppshelfDir;
    /**
     * Static, so one player is shared by every instance; playSound releases the old player before
     * it creates a new one.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * Set once a delayed finish has been scheduled; from then on shouldOverrideUrlLoading consumes
     * every navigation.
     */
    private boolean mDone = false;
    private WebView mWebView = null;
    /**
     * True after a close has been broadcast, so the forced close in onStop does not send a second
     * one; onResume clears it.
     */
    private boolean mCloseSent = false;
    /**
     * Makes sure the page is loaded only once, although onWindowFocusChanged can run many times.
     */
    private boolean mLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        setContentView(mWebView);
        // Zero alpha makes the WebView transparent, so whatever is behind it shows until the page
        // draws.
        mWebView.setBackgroundColor(0x00000000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume announces that the shelf is shown and re-arms the close broadcast by
        // clearing mCloseSent.
        Intent intent = new Intent("AppShelfLinkIntent");
        intent.setAction(ACTION_APPSHELF_SHOW);
        intent.putExtra( "appShelf", "shown" );
        mCloseSent = false;
        sendBroadcastToService( intent );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen counts as a close-button close; if the page has already sent its
        // close, only the delayed finish is scheduled.
        forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Only an explicit EXTRA_CLOSE of true acts; setIntent is not called, so getIntent still
        // returns the launching intent.
        boolean shouldClose = intent.getBooleanExtra(EXTRA_CLOSE, false);
        if(shouldClose)
            stopWebView();

    }

    public void stopWebView(){
        // The Handler binds to the calling thread's looper, so finish runs on the main thread 200
        // ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 200);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // IMMERSIVE_STICKY needs API 19; these flags hide the status and navigation bars and lay
        // the content out behind them.
        if (Build.VERSION.SDK_INT >= 19)
        {
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);

        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onWindowFocusChanged(boolean focus) {
        // The bars are hidden again on each focus gain, because the system can show them again
        // when focus returns.
        if (focus && Build.VERSION.SDK_INT >= 19)
        {
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

        if ( mLoaded == false ) {
            mLoaded = true;
            WebView webView =  mWebView;
            // With no cache the page is fetched fresh each time; scripts may read other file URLs,
            // but universal cross-origin access stays off (API 16 and up).
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);

            if (android.os.Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowFileAccessFromFileURLs(true);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }

            Bundle b = getIntent().getExtras();
            // The launching intent must carry extras with EXTRA_URL; this is the page that loadUrl
            // opens below.
            String url = b.getString(EXTRA_URL);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (mDone) {
                        return true;
                    }

                    String scheme = "file://";
                    mAppshelfDir = url.substring(scheme.length(), url.lastIndexOf("/"));

                    Uri uri = Uri.parse(url);
                    // Only privotec-scheme URLs are handled here; returning false lets the WebView
                    // load any other URL itself.
                    if (uri.getScheme().compareTo("privotec") == 0) {
                        Map<String, String> parameterMap = new HashMap<String, String>();
                        String query[] = url.split("\\?");
                        if (query.length > 1) {
                            String parameters[] = query[1].split("&");
                            for (String parameter : parameters) {
                                String keyValuePair[] = parameter.split("=");
                                try {
                                    String key = URLDecoder.decode(keyValuePair[0], "UTF-8");
                                    String value = "";
                                    if (keyValuePair.length > 1) {
                                        value = URLDecoder.decode(keyValuePair[1], "UTF-8");
                                    }

                                    parameterMap.put(key, value);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        // Commands are matched by URL prefix in this order; any other privotec URL
                        // is only logged.
                        if(url.startsWith("privotec://appshelf")) {
                            closeByHtml( parameterMap );
                        }else if(url.startsWith("privotec://playSound")) {
                            playSound( parameterMap );
                        }else if(url.startsWith("privotec://startAnimationEnded")) {
                            startAnimationEndedEvent();
                        }else if(url.startsWith("privotec://analytics")) {
                            // event_name is required and removed from the map, so the other
                            // parameters become the JSON payload; without it the URL is still
                            // consumed but nothing is logged.
                            String eventName = parameterMap.get("event_name");
                            if (eventName == null || eventName.length() == 0) {
                                return true;
                            }
                            parameterMap.remove("event_name");
                            ServiceManager.instance().getAnalytics().logEvent(3L, eventName, new JSONObject(parameterMap), false );
                        }else {
                            Log.d(TAG, "unknown url: " + url);
                        }
                        // Consuming the URL stops the WebView from trying to load a scheme it
                        // cannot open.
                        return true;
                    }
                    return false;
                }
            });

            webView.loadUrl(url);
      }

    }

    void playSound( Map<String, String> parameterMap ) {

        Bundle b = getIntent().getExtras();
        String appShelfDir = b.getString(EXTRA_APP_SHELF_DIR );

        String data = "file://" + appShelfDir + "/" + parameterMap.get("soundFile");

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // MediaPlayer.create returns null when the source cannot be prepared, and then nothing
        // plays.
        mMediaPlayer = MediaPlayer.create(this, Uri.parse(data));
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    void startAnimationEndedEvent() {
        Intent intent = new Intent("AppShelfLinkIntent");
        intent.setAction(ACTION_APPSHELF_START_ANIMATION_ENDED);
        sendBroadcastToService(intent);
    }

    /**
     * mDone is set at once even though finish runs after the delay, so navigations during that gap
     * are ignored; each call posts one more finish.
     */
    void finishActivityWithDelay( long delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        }, delay);
        mDone = true;
    }

    /**
     * Releasing the static player before finish stops its sound from outliving the activity.
     */
    void finishActivity() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        finish();
    }

    void closeByHtml( Map<String, String> parameterMap  ) {

        // Forwards the page's link parameters as string extras, with null for any key the page
        // left out, then records a close-button result and marks the close as sent.
        Intent intent = new Intent("AppShelfLinkIntent");
        intent.setAction(ACTION_APPSHELF_LINK);
        intent.putExtra( "close", parameterMap.get("close") );
        intent.putExtra( "scroll", parameterMap.get("scroll") );
        intent.putExtra( "skinType", parameterMap.get("skinType") );
        intent.putExtra( "id", parameterMap.get("id") );
        intent.putExtra( "link", parameterMap.get("link") );
        intent.putExtra( "appName", parameterMap.get("appName") );
        intent.putExtra( "appNumber", parameterMap.get("appNumber") );
        intent.putExtra( "totalAppsCount", parameterMap.get("totalAppsCount") );
        intent.putExtra( "promoBoxType", parameterMap.get("promoBoxType") );
        sendBroadcastToService(intent);
        setResult(APPSHELF_RESULT_CLOSE_BY_CLOSE_BUTTON);
        mCloseSent = true;
        finishActivityWithDelay( 300 );

    }

    @Override
    public void onBackPressed() {
        // A back press sends no broadcast and sets no result itself; once the activity stops,
        // onStop sends the close broadcast with the close-button code, because mCloseSent is still
        // false.
        forceAppshelfClose(APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON);
    }

    private void forceAppshelfClose(int resultCode) {
        // The broadcast goes out only for non-back closes when the page has not already reported
        // one; the delayed finish is scheduled either way.
        if ((resultCode != APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON) && (mCloseSent == false)) {
            Intent intent = new Intent("AppShelfLinkIntent");
            intent.putExtra("close", "yes");
            intent.putExtra("scroll", "no");

            setResult(resultCode);
            intent.setAction(ACTION_APPSHELF_LINK);
            sendBroadcastToService(intent);
        }

        finishActivityWithDelay( 300 );
    }


    private void sendBroadcastToService( Intent intent ) {
        // Adds this process's id as a string extra to every broadcast; LocalBroadcastManager
        // delivers it only to receivers registered inside this app.
        intent.putExtra("processId", Integer.toString(android.os.Process.myPid()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
