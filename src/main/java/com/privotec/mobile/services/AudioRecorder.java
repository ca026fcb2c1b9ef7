/*
 * Records microphone audio to a 3GPP file under the application's external files directory, at
 * most one recording at a time. start stores the requested path and duration and checks the
 * record-audio permission. If the permission is held, it records at once. If not, it asks for the
 * permission and returns without recording, and startAfterPermissions must be called afterwards to
 * begin. When the maximum duration is reached, the native notifyStopRecord callback fires. stop
 * ends the recording and clears the state so a new one can begin.
 */
package com.privotec.mobile.services;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.UtilsService;

import java.io.File;
import java.io.IOException;

@Singleton
public class AudioRecorder {

	/**
	 * Hold the arguments of start so that startAfterPermissions, which takes none, can use them
	 * after the permission request returns.
	 */
	private int givenDuration;
	private String givenPath;

	@Inject private UtilsService mUtilsService;
	@Inject ApplicationService applicationService;

	private Activity mMainActivity = null;
	final MediaRecorder recorder = new MediaRecorder();
	private boolean started = false;

	native public void notifyStopRecord();

	public void setMainActivity(Activity mainActivity)
	{
		mMainActivity = mainActivity;
	}

	/**
	 * A name with no dot gets the default extension: "memo" becomes "memo.3gp". The dot check
	 * looks at the whole string, so "dir.v2/memo" is kept unchanged. The result is resolved
	 * against the external files directory.
	 */
	private String sanitizePath(String path) {
		String fileName = path;
		if (!fileName.contains(".")) {
			fileName += ".3gp";
		}
		File file = new File(applicationService.getExternalFilesDir(), fileName);
		return file.getAbsolutePath();
	}

	/**
	 * setMainActivity must be called first, because its activity is dereferenced here; while a
	 * recording is running, the call does nothing.
	 */
	public void start(String path, int duration) throws IOException 
	{
		if (!started) {
			givenPath = path;
			givenDuration = duration;
			Context context = mMainActivity.getApplicationContext();
			// When permission is missing, started stays false, so a later call to start is not
			// ignored.
			if(!PermissionsManager.getInstance().hasSelfPermission(context, permission.RECORD_AUDIO, this.mMainActivity))
			{
				PermissionsManager.getInstance().requestAllPermissions(this.mMainActivity, PermissionsManager.getInstance().asArray(permission.RECORD_AUDIO), PermissionsManager.RECORD_REQUEST_CODE);
			}
			else
			{
				startAfterPermissions();
			}
		}
	}
	
	public synchronized void startAfterPermissions() throws IOException
	{
		String sPath = sanitizePath(givenPath);

		File directory = new File(sPath).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}

		// reset returns the recorder to its initial state so it can be configured again after an
		// earlier recording. The source, format and encoder must be set in this order before
		// prepare.
		recorder.reset();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		recorder.setOutputFile(sPath);
		recorder.setMaxDuration(1000 * givenDuration); // duration is in seconds, the recorder expects milliseconds
		
		recorder.setOnInfoListener(new OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Only the max-duration event is forwarded; other info events are ignored.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					notifyStopRecord();
				}
			}
		});


		recorder.prepare();
		recorder.start();
		
		started = true;
	}

	public synchronized void stop() {
		if (started) {
			// reset and clearing the flag sit in finally so the recorder is reusable even if stop
			// throws, for example when almost no audio was captured.
			try {
				recorder.stop();
			} finally {
				recorder.reset();
				started = false;
			}
		}
	}


	public synchronized boolean isRecording() {
		return started;
	}
}
