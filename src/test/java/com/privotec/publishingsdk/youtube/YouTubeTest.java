/*
 * Drives the YouTube web view service through one flow. It creates the view with a percent
 * geometry, loads a page into a layout and checks the view's size, position and embedded src. It
 * then loads again before the first page finishes, destroys the view, and finally downloads a
 * thumbnail from a local MockWebServer. The delegate records every callback as a string in events,
 * and the assertions search those strings.
 */
package com.privotec.publishingsdk.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** The YouTube web view at its place and size, page load, removal, and thumbnail download. */
public class YouTubeTest extends PsdkTestBase {
	/**
	 * A copy-on-write list lets the test thread stream over events while delegate callbacks add to
	 * it, without a ConcurrentModificationException.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final YouTubeWebViewDelegate delegate = new YouTubeWebViewDelegate() {
		@Override public void onLoad() { events.add("load"); }
		@Override public void onClose() { events.add("close"); }
		@Override public void onError() { events.add("error"); }
		// All four arguments go into one string so that a single contains check covers them.
		@Override public void onImageDownload(String id, String path, boolean ok, ConnectorStatus status) {
			events.add("image " + id + " " + path + " " + ok + " " + status);
		}
	};

	@Test
	public void webViewIsPlacedLoadedAndRemovedAndThumbnailIsSaved() throws Exception {
		ServiceManager sm = startPsdk();
		sm.createYouTubeWebView(50, 40, 50, 50, delegate); // width/height/x/y in percent of the display
		YouTubeWebView youTube = sm.getYouTubeService();
		RelativeLayout layout = new RelativeLayout(activity);
		youTube.loadUrl("https://www.youtube.com/embed/abc?autoplay=1&rel=0", layout);
		WebView web = (WebView) layout.getChildAt(0);
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		// On a 480×800 display, width is 240 and height is 320. Since x and y place the view's
		// centre, leftMargin is 240−120=120 and topMargin is 400−160=240.
		assertEquals(display.widthPixels / 2, params.width);
		assertEquals(display.heightPixels * 40 / 100, params.height);
		assertEquals(display.widthPixels / 2 - params.width / 2, params.leftMargin);
		assertEquals(display.heightPixels / 2 - params.height / 2, params.topMargin);
		// The URL is embedded in the loaded HTML, where & becomes &amp;, so the check searches
		// that HTML.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("src=\"https://www.youtube.com/embed/abc?autoplay=1&amp;rel=0\""));
		youTube.loadUrl("https://www.youtube.com/embed/def", layout); // before the first page finished loading
		// The second load reuses the same WebView instead of adding another.
		assertEquals(1, layout.getChildCount());
		assertTrue(shadowOf(web).getLastLoadData().data.contains("src=\"https://www.youtube.com/embed/def\""));

		youTube.destroy();
		// destroy removes the view from the layout and reports onClose.
		assertEquals(0, layout.getChildCount());
		assertTrue(events.contains("close"));

		MockWebServer images = new MockWebServer();
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
		images.enqueue(new MockResponse().setBody(new Buffer().write(jpeg)));
		// This server takes a random port because the full thumbnail URL is passed in.
		images.start();
		try {
			File saved = new File(cacheDir(), "abc.jpg"); // free space is registered for the PSDK cache dir
			youTube.downloadThumnail("abc", images.url("/vi/abc/0.jpg").toString(), saved.getPath());
			// The download is asynchronous, so the test waits for any image event; the next
			// assertion prints all events if it fails.
			waitFor("thumbnail", () -> events.stream().anyMatch(e -> e.startsWith("image")));
			assertTrue(events.toString(), events.contains("image abc " + saved.getPath() + " true " + ConnectorStatus.Ready));
			// The saved file must hold exactly the bytes the server sent.
			assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
		} finally {
			images.shutdown();
		}
	}
}
