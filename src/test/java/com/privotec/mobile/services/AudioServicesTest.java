/*
 * Drives the game's AudioRecorder and AudioManagerService, both taken from the root injector,
 * through a running MainActivity. A shadow replaces AudioRecorder.notifyStopRecord with a static
 * counter, so the test can see when the max-duration event is passed on. The steps must run in
 * order: the microphone permission is granted, then recording starts, then the max-duration event
 * fires, then the recorder is stopped. After that the test checks the mute test against the music
 * stream volume, and checks that the mute alert's negative button stores "0" under
 * show_mute_alert.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.GameApp;
import com.privotec.mpandroid.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Recording after the permission is granted until the maximum duration, the mute check and the mute alert. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioServicesTest.ShadowAudioRecorder.class)
public class AudioServicesTest {
	/**
	 * Static because Robolectric creates the shadow instances itself, so the test can only read
	 * the count through a class field; it is reset at the start of the test because it outlives
	 * each run.
	 */
	static int stopNotified;

	/** The game's side: notifyStopRecord. */
	@Implements(AudioRecorder.class)
	public static class ShadowAudioRecorder {
		/**
		 * Counts the call in place of the real method, for every AudioRecorder instance.
		 */
		@Implementation protected void notifyStopRecord() { stopNotified++; }
	}

	@Test
	public void recordsToTheFileUntilMaxDurationAndReportsMute() throws Exception {
		stopNotified = 0;
		ActivityController<MainActivity> controller = GameApp.launch();
		MainActivity activity = controller.get();
		AudioRecorder recorder = DI.getRootInjector().getInstance(AudioRecorder.class);

		// the first recording asks for the microphone; the grant starts it
		recorder.start("voice/note1", 5);
		// The first start only asks for the microphone, so nothing is recording yet.
		assertFalse(recorder.isRecording());
		// Request code 2 is the code that MainActivity is later handed in
		// onRequestPermissionsResult.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The grant is set in the shadow application before the result is delivered, so any
		// permission check made while handling the result sees it granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(recorder.isRecording());
		ShadowMediaRecorder media = shadowOf(recorder.recorder);
		// The name gets ".3gp" and is resolved under the external files directory: "voice/note1"
		// becomes ".../voice/note1.3gp".
		assertEquals(new File(activity.getExternalFilesDir(null), "voice/note1.3gp").getAbsolutePath(), media.getOutputPath());
		// The duration is passed in seconds and set in milliseconds: 5 becomes 5000.
		assertEquals(5000, media.getMaxDuration());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, media.getState());
		// at the maximum duration the game is told, and it stops the recorder
		media.getInfoListener().onInfo(recorder.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		// Reaching the maximum duration only notifies; the recorder keeps its state until stop is
		// called.
		assertEquals(1, stopNotified);
		recorder.stop();
		assertFalse(recorder.isRecording());
		// After stop the shadow recorder is back in its initial state.
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, media.getState());

		AudioManagerService audio = DI.getRootInjector().getInstance(AudioManagerService.class);
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		// A music volume of 4 is not muted.
		assertFalse(audio.initMuteTest());
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		// A music volume of 0 counts as muted.
		assertTrue(audio.initMuteTest());

		audio.displayMuteAlert("Muted", "Turn the sound on", "OK", "", "Don't show again");
		// Idling the main looper lets the alert be built and shown before the test looks for it.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling again runs the handling of the click before the stored value is read.
		ShadowLooper.idleMainLooper();
		// The value is stored as the string "0", not as a number.
		assertEquals("0", DI.getRootInjector().getInstance(UserDataService.class).get("show_mute_alert"));
		// Closing through GameApp drains its timers and destroys the activity, so later tests
		// start clean.
		GameApp.close(controller);
	}
}
