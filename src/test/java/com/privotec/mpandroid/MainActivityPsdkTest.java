/*
 * Drives MainActivity under Robolectric and checks the social game service and referral tracking
 * from start to finish. The game's side is watched through a shadow of the JNI delegate, which
 * turns each callback into a string in a shared list. Each test calls launch, which clears that
 * list, starts the activity, gives it window focus and sends a connectivity broadcast. The test
 * then plays the game's part with appIsReady and the service calls, and polls for results with
 * waitFor, which runs the main looper between checks. The recorded list is compared as a whole, so
 * callback order is part of what is checked.
 */
package com.privotec.mpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.privotec.mobile.services.SocialGameDelegateWrapperJni;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Social game and referrals, from psdk.json's socialGame and referrals sections, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityPsdkTest.ShadowSocialGameJni.class)
public class MainActivityPsdkTest {
	/**
	 * Static because Robolectric creates the shadow instances, not the test. Copy-on-write, so
	 * appends from any thread and reads in waitFor need no locking. Cleared in launch, so it holds
	 * one test's callbacks only.
	 */
	static final List<String> game = new CopyOnWriteArrayList<>();

	/**
	 * Replaces the native delegate so each callback becomes a plain string. The close callbacks
	 * append their boolean, giving for example "leaderboardDidClose true".
	 */
	@Implements(SocialGameDelegateWrapperJni.class)
	public static class ShadowSocialGameJni {
		@Implementation protected void leaderboardWillShow() { game.add("leaderboardWillShow"); }
		@Implementation protected void leaderboardDidClose(boolean shown) { game.add("leaderboardDidClose " + shown); }
		@Implementation protected void achievementsWillShow() { game.add("achievementsWillShow"); }
		@Implementation protected void achievementsDidClose(boolean shown) { game.add("achievementsDidClose " + shown); }
		@Implementation protected void socialServiceConnected() { game.add("socialServiceConnected"); }
		@Implementation protected void connectDialogDidClose() { game.add("connectDialogDidClose"); }
	}

	private ActivityController<MainActivity> controller;

	/**
	 * Null data launches as from the home screen, while a Uri carries campaign parameters for the
	 * referral test. The controller is kept for destroy and for the lifecycle steps inside tests.
	 */
	private MainActivity launch(Uri data) {
		game.clear();
		Intent intent = new Intent(Intent.ACTION_MAIN, data).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Window focus and the connectivity broadcast are what the system delivers after the
		// activity comes up, and the tests expect the activity to react to both.
		controller.windowFocusChanged(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return controller.get();
	}

	@After
	public void destroy() throws InterruptedException {
		// 30 rounds of 50 ms span about 1.5 s, past the 1 s minimum. Idling between sleeps runs
		// each message as it comes due, before the activity is torn down.
		for (int i = 0; i < 30; i++) { // let the running splash timer (mintime 1 s) post to this test's looper
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		controller.pause().stop().destroy();
	}

	/**
	 * Polls up to 600 times with 50 ms sleeps, about 30 s in all, and idles the main looper each
	 * round so posted callbacks can run. The final assert names what was awaited if the condition
	 * is still false.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	@Test
	public void socialGameConnectsKeepsScoresAndAchievementsAndShowsThem() throws Exception {
		MainActivity activity = launch(null);
		// The game's part: it reports that it has loaded before any social call is made.
		ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
		SocialGameService social = ServiceManager.instance().getSocialGameService();
		social.connect();
		waitFor("connected", () -> game.contains("socialServiceConnected"));
		assertEquals("Local player", social.getUserName());

		assertTrue(social.submitScore("best", 120));
		assertFalse(social.submitScore("unknown", 5)); // not in psdk.json's leaderboardsIds
		social.revealAchievement("first");
		Games.Achievements.increment(null, "achievement-first", 1); // Play Games knows it as incremental, 1 step done
		// The loaded state below is expected to show 5 steps, not 1 + 5, so the submitted count is
		// expected to become the total.
		social.submitAchievements("first", 5);
		// Runs posted work before the unlock is sent.
		ShadowLooper.idleMainLooper();
		social.unlockAchievement("first");
		List<String> achievements = new ArrayList<>();
		// The callback runs when the looper is idled below. Each achievement is collected as "id
		// steps".
		Games.Achievements.load(null, false).setResultCallback(r -> {
			for (Achievement a : r.getAchievements()) achievements.add(a.getAchievementId() + " " + a.getCurrentSteps());
		});
		ShadowLooper.idleMainLooper();
		assertEquals("[achievement-first 5]", achievements.toString());
		String log = ShadowLog.getLogsForTag("Games").toString();
		// The log shows the platform ids, so "best" is expected to become "leaderboard-best" on
		// the way through the service.
		assertTrue(log, log.contains("submitScore leaderboard-best 120") && log.contains("achievement-first: steps 5, unlocked"));

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(social.showLeaderboards("best"));
		// The screen is started for a result. The test checks its request code and later passes
		// that same code back to onActivityResult.
		ShadowActivity.IntentForResult leaderboard = shadow.getNextStartedActivityForResult();
		assertEquals(1662, leaderboard.requestCode);
		assertEquals("leaderboard-best", leaderboard.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		// Passing the result back is what makes the service report the leaderboard closed to the
		// game.
		activity.onActivityResult(1662, Activity.RESULT_OK, null);
		assertTrue(social.showAchievements());
		assertEquals(1663, shadow.getNextStartedActivityForResult().requestCode);
		// The expected list below still has "achievementsDidClose true" for this cancelled result,
		// so the flag is expected to say that the screen was shown, not how it was left.
		activity.onActivityResult(1663, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(1661, Activity.RESULT_OK, null); // back from a sign-in resolution
		// Six callbacks: one for the connection, two for each screen, and one for the sign-in
		// result.
		waitFor("callbacks", () -> game.size() == 6);
		assertEquals("[socialServiceConnected, leaderboardWillShow, leaderboardDidClose true, achievementsWillShow, "
				+ "achievementsDidClose true, connectDialogDidClose]", game.toString());
		assertTrue(social.showLeaderboards("best")); // shown and closed again: both reach the game again
		activity.onActivityResult(1662, Activity.RESULT_OK, null);
		waitFor("second leaderboard", () -> game.size() == 8);
		assertEquals("[leaderboardWillShow, leaderboardDidClose true]", game.subList(6, 8).toString());

		// leaving the app disconnects the game service; coming back connects it again
		long connected = ShadowLog.getLogsForTag("GoogleAPI").stream().filter(l -> l.msg.equals("google service connected")).count();
		controller.pause().stop();
		assertTrue(ShadowLog.getLogsForTag("GoogleAPI").toString().contains("disconnect google service"));
		controller.restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(connected + 1, ShadowLog.getLogsForTag("GoogleAPI").stream().filter(l -> l.msg.equals("google service connected")).count());
	}

	@Test
	public void missingLeaderboardsScreenIsReportedClosed() throws Exception {
		// The service has to be connected before showLeaderboards can be tried with no app to
		// handle it.
		launch(null);
		ServiceManager.instance().getAppLifeCycleMgr().appIsReady();
		SocialGameService social = ServiceManager.instance().getSocialGameService();
		social.connect();
		waitFor("connected", () -> game.contains("socialServiceConnected"));
		// With activity checking on, starting an activity that nothing resolves fails, so the
		// leaderboard screen cannot open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no Play Games app on this device
		// The call still returns true. The failure reaches the game only as "leaderboardDidClose
		// false".
		assertTrue(social.showLeaderboards("")); // all leaderboards
		waitFor("callbacks", () -> game.size() == 3);
		assertEquals("[socialServiceConnected, leaderboardWillShow, leaderboardDidClose false]", game.toString());
		controller.pause().stop().restart().start().resume(); // leaving and coming back reconnects; nothing is shown unasked
		ShadowLooper.idleMainLooper();
		// Still 3, so reconnecting after a return to the foreground adds no callbacks.
		assertEquals(3, game.size());
	}

	@Test
	public void launchWithCampaignDataSendsAReferralHit() throws Exception {
		// The utm parameters of the launch Uri are expected to reach the "Tracker" log as part of
		// a hit.
		launch(Uri.parse("deardiary://open?utm_source=newsletter&utm_medium=email&utm_campaign=spring"));
		String hits = ShadowLog.getLogsForTag("Tracker").toString();
		assertTrue(hits, hits.contains("hit for UA-0000000-1"));
		assertTrue(hits, hits.contains("spring") && hits.contains("newsletter"));
	}
}
