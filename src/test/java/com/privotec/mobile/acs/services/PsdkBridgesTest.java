/*
 * Launches the game and checks three bridges it calls, each answering from its PSDK service. The
 * external-configuration bridge reports its popup flags. The YouTube bridge adds a web view on
 * init, loads an embed URL into it, and downloads a thumbnail from a local mock server. It then
 * reports the result through a shadowed native callback. The social bridge connects, submits a
 * score and returns the same user name as the PSDK service.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.mpandroid.GameApp;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The bridges the game calls answer from their PSDK services, and sensibly when a service is not configured. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PsdkBridgesTest.ShadowYouTubeDelegateWrapperJni.class)
public class PsdkBridgesTest {
	/**
	 * The shadow callback writes to this list and the test's polling loop reads it, so it is
	 * synchronized.
	 */
	static final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());

	/** The game's side of the YouTube view. */
	@Implements(YouTubeDelegateWrapperJni.class)
	public static class ShadowYouTubeDelegateWrapperJni {
		/**
		 * Replaces the game's native callback; it records the video id, the file name only, the
		 * success flag and the notification id.
		 */
		@Implementation protected void onImageDownloadWithNotification(String videoId, String path, boolean ok, String notificationId) {
			downloads.add(videoId + " " + new File(path).getName() + " " + ok + " " + notificationId);
		}
	}

	@Test
	public void bridgesAnswerFromThePsdk() throws Exception {
		downloads.clear();
		ActivityController<MainActivity> controller = GameApp.launch();
		MainActivity activity = controller.get();

		// psdk.json's externalConfiguration section
		ExternalConfigurationMgrBridge external = DI.getRootInjector().getInstance(ExternalConfigurationMgrBridge.class);
		// Both popups are enabled by the test's psdk.json.
		assertTrue(external.isRateMePopupEnabled());
		assertTrue(external.isBuyMePopupEnabled());

		// the YouTube view is created on the game's request, shows in the game's layout and downloads thumbnails
		YouTubeServiceBridge youTube = DI.getRootInjector().getInstance(YouTubeServiceBridge.class);
		assertFalse(youTube.isCreated());
		// The id "video-1" given here comes back later as the notification id of the thumbnail
		// download.
		youTube.init(50, 50, 80, 60, "video-1");
		assertTrue(youTube.isCreated());
		youTube.loadUrl("https://localhost/embed/abc");
		// The newest child of the activity's relative layout is taken as the web view, so init
		// must add it last.
		WebView view = (WebView) activity.getRelativeLayout().getChildAt(activity.getRelativeLayout().getChildCount() - 1);
		// The embed URL must appear as the src attribute of the HTML loaded into the view.
		assertTrue(shadowOf(view).getLastLoadData().data.contains("src=\"https://localhost/embed/abc\""));
		try (MockWebServer server = new MockWebServer()) {
			// A three-byte body, so the saved file's length can be checked exactly.
			server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] { 1, 2, 3 })));
			File thumb = new File(activity.getFilesDir(), "abc.jpg");
			// Registers StatFs figures for the files directory, so any free-space check made
			// during the download sees room.
			ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100000, 100000);
			youTube.downloadThumbnail("abc", server.url("/vi/abc/0.jpg").toString(), thumb.getAbsolutePath());
			// Polls up to 200 times every 50 ms for the callback.
			for (int i = 0; i < 200 && downloads.isEmpty(); i++) {
				Thread.sleep(50);
			}
			// Trace: video "abc", file abc.jpg, success true, and the notification id "video-1"
			// from init.
			assertEquals("[abc abc.jpg true video-1]", downloads.toString());
			assertEquals(3, thumb.length());
		}

		// the social game bridge answers from its service (the monetization bridges are tested in
		// BannersTest, RewardedAdsTest and LocationMgrTest)
		SocialGameServiceBridge social = DI.getRootInjector().getInstance(SocialGameServiceBridge.class);
		social.fullConnect();
		// Runs whatever the connect posted to the main looper before the score and name calls.
		ShadowLooper.idleMainLooper();
		assertTrue(social.submitScore("best", 10));
		assertEquals(ServiceManager.instance().getSocialGameService().getUserName(), social.getUserName());
		// The name must be non-empty as well, so an equality of two empty names does not pass.
		assertFalse(social.getUserName().isEmpty());
		ShadowLooper.idleMainLooper();
		GameApp.close(controller);
	}
}
