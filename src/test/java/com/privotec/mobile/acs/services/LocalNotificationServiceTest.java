package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.LocalNotificationReceiver;
import com.privotec.mpandroid.GameApp;
import com.privotec.mpandroid.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** A scheduled local notification fires through the alarm, is posted or handed to the running game, and is removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalNotificationServiceTest.ShadowLocalNotificationCallback.class)
public class LocalNotificationServiceTest {
	/**
	 * Static so the shadow can reach it; cleared at the start of the test.
	 */
	static final List<String> tapped = new ArrayList<String>();

	/** The game's side: notificationTapped(id, msg, extra params, application state). */
	@Implements(LocalNotificationCallback.class)
	public static class ShadowLocalNotificationCallback {
		@Implementation protected void notificationTapped(String id, String msg, String sound, int state) {
			tapped.add(id + "/" + msg + "/" + sound + "/" + state);
		}
	}

	/** What Android does when the alarm goes off: the manifest's receiver gets the alarm's intent (Robolectric does not deliver to manifest receivers). */
	private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The receiver gets the saved intent of the alarm's PendingIntent, as it would when the
		// alarm goes off.
		new LocalNotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm.operation).getSavedIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void scheduledNotificationFiresIsTappedAndRemoved() throws Exception {
		tapped.clear();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> controller = GameApp.launch();
		LocalNotificationService service = DI.getRootInjector().getInstance(LocalNotificationService.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		service.scheduleNotification("daily", 2000000000, "Come back", "bell.mp3", "p=1");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Scheduled in seconds, alarmed in milliseconds: 2000000000 s becomes 2000000000000 ms.
		assertEquals(2000000000L * 1000, alarm.triggerAtTime);
		assertEquals(LocalNotificationReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		service.scheduleNotification("weekly", 2000000100, "New page", "bell.mp3", "");
		// Index 1: the later of the two scheduled alarms.
		ShadowAlarmManager.ScheduledAlarm weekly = alarms.getScheduledAlarms().get(1);

		// in the background the receiver posts a notification
		controller.pause();
		fire(alarm);
		Notification posted = shadowOf(notifications).getNotification(0);
		assertEquals(app.getResources().getIdentifier("notification", "drawable", app.getPackageName()),
				posted.getSmallIcon().getResId());
		assertEquals("Dear Diary", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		fire(weekly); // the later one: its tap carries its own id and message

		// tapping it brings the intent to the running MainActivity (2: already running)
		Intent tap = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		controller.newIntent(tap).resume();
		// in the foreground the receiver hands it to the game directly (3: active)
		fire(alarm);
		// Each entry is id/message/params/state; weekly had empty params, hence the two slashes.
		assertEquals("[weekly/New page//2, daily/Come back/p=1/3]", tapped.toString());

		service.removeNotification("daily");
		// Removing one id cancels only its own alarm and leaves no notification posted.
		assertTrue(shadowOf(alarm.operation).isCanceled());
		assertFalse(shadowOf(weekly.operation).isCanceled());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		service.removeAllNotification();
		assertTrue(shadowOf(weekly.operation).isCanceled());
		GameApp.close(controller);
	}
}
