/*
 * Checks how WebViewService opens WebViewActivity for result from MainActivity, how the pop-up
 * places its WebView from percentage geometry against a 1024x768 design resolution, and how it
 * reports its closing to the game. The shadowed JNI bridge records each closing report in a static
 * list. Robolectric does not start activities by itself, so each pop-up is built from the intent
 * that MainActivity recorded, and results are handed back by hand. A second case closes a pop-up
 * through MainActivity's onStart, and another shows that a missing close-button image still lets
 * the page load.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.privotec.mobile.acs.services.WebViewJniBridge;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.GameApp;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The game's web view pop-up opens WebViewActivity at its geometry, reports its closing and is closed by onStart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.ShadowWebViewJniBridge.class)
public class WebViewActivityTest {
	/**
	 * Static because the shadow bridge is created by Robolectric; it is cleared at the start of
	 * the test.
	 */
	static final List<String> closed = new ArrayList<String>();

	/** The game's side: its design resolution, and the closing report. */
	@Implements(WebViewJniBridge.class)
	public static class ShadowWebViewJniBridge {
		/**
		 * The design resolution the pop-up sees, 1024x768, in place of the game's own.
		 */
		@Implementation protected float getDesignResolutionWidth() { return 1024; }
		@Implementation protected float getDesignResolutionHeight() { return 768; }
		/**
		 * Each closing report is kept as "sound ok", for example "click.mp3 true".
		 */
		@Implementation protected void onWebViewClosed(String sound, boolean ok) { closed.add(sound + " " + ok); }
	}

	/**
	 * Looks only at direct children and returns the first WebView it finds, or null if there is
	 * none.
	 */
	private static WebView findWebView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof WebView) return (WebView) child;
		}
		return null;
	}

	@Test
	public void popUpOpensAtItsGeometryAndClosesBackToTheGame() throws Exception {
		closed.clear();
		ActivityController<MainActivity> main = GameApp.launch();
		ShadowActivity shadowMain = shadowOf(main.get());
		WebViewService service = DI.getRootInjector().getInstance(WebViewService.class);
		// Writes a 40x20 PNG into the files directory as the close-button image that the open call
		// names.
		try (OutputStream out = new FileOutputStream(new File(main.get().getFilesDir(), "close.png"))) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// The URL comes first, and the close image and click sound come last; per the margin
		// checks below, the first four numbers are centre x, centre y, width and height in
		// percent.
		service.openWebViewWithUrl("http://localhost:8080/news.html", 50, 50, 80, 60, 90, 90, "close.png", "click.mp3");
		ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
		// Clears the started-activity queue, so the later check that nothing else was started sees
		// only new intents.
		shadowMain.clearNextStartedActivities();
		assertEquals(MainActivity.WEBVIEW_ACTIVITY_INTENT_REQUESTCODE, started.requestCode);
		assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
		// Builds the pop-up from the recorded intent, because Robolectric never starts it.
		ActivityController<WebViewActivity> popUp = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
		// Window focus is delivered before the layout is read.
		popUp.windowFocusChanged(true);
		ViewGroup layout = (ViewGroup) popUp.get().findViewById(android.R.id.content);
		WebView web = findWebView((ViewGroup) layout.getChildAt(0));
		assertEquals("http://localhost:8080/news.html", shadowOf(web).getLastLoadedUrl());
		int rootWidth = web.getRootView().getWidth(), rootHeight = web.getRootView().getHeight();
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
		// The left margin is the centre x minus half the width: 50 - 80/2 = 10 percent of the root
		// width, which is 102 px on a 1024 px root.
		assertEquals((int) (10 * rootWidth / 100.0), margins.leftMargin); // x 50 - width 80 / 2
		// y is measured from the bottom: 100 - 50 - 60/2 = 20 percent of the root height from the
		// top.
		assertEquals((int) (20 * rootHeight / 100.0), margins.topMargin); // 100 - y 50 - height 60 / 2

		// the close button finishes it and tells the game; the result reaches the service
		((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
		// The close button is the second child of the pop-up's layout, and clicking it finishes
		// the activity.
		assertTrue(popUp.get().isFinishing());
		// One report holds the click sound and true.
		assertEquals("[click.mp3 true]", closed.toString());
		// Hands MainActivity the cancelled result that a finishing pop-up gives back.
		shadowMain.callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		service.closeWebView();
		// Closing after the pop-up has already gone starts no further activity.
		assertNull(shadowMain.getNextStartedActivity());

		// coming back to MainActivity closes a pop-up still open
		service.openWebViewWithUrl("http://localhost:8080/news.html", 50, 50, 80, 60, 90, 90, "close.png", "click.mp3");
		started = shadowMain.getNextStartedActivityForResult();
		popUp = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
		// Cleared so that the next queued intent can only be the one started by onStart.
		shadowMain.clearNextStartedActivities();
		// Restarting and starting MainActivity while the pop-up is open makes onStart send a
		// closing intent to WebViewActivity.
		main.pause().stop().restart().start();
		Intent close = shadowMain.getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), close.getComponent().getClassName());
		// Delivers that intent to the open pop-up, whose onNewIntent finishes it.
		popUp.newIntent(close);
		assertTrue(popUp.get().isFinishing());
		shadowMain.callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		// Resumes MainActivity so that it can be closed through the usual path.
		main.resume();
		GameApp.close(main);
	}

	/**
	 * Native graphics mode makes decoding a missing file fail as it does on a device.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
	public void popUpWhoseCloseButtonImageIsMissingStillShowsItsPage() throws Exception {
		ActivityController<MainActivity> main = GameApp.launch();
		DI.getRootInjector().getInstance(WebViewService.class)
				.openWebViewWithUrl("http://localhost:8080/help.html", 50, 50, 80, 60, 90, 90, "missing.png", "click.mp3");
		ActivityController<WebViewActivity> popUp = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
		popUp.windowFocusChanged(true);
		ViewGroup layout = (ViewGroup) popUp.get().findViewById(android.R.id.content);
		// The page still loads when the close-button image is missing.
		assertEquals("http://localhost:8080/help.html", shadowOf(findWebView((ViewGroup) layout.getChildAt(0))).getLastLoadedUrl());
		GameApp.close(main);
	}
}
