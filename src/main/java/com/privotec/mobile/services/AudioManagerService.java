/*
 * Checks whether the music stream is silent and forwards a mute alert to the main activity.
 * initMuteTest gets its context from the injected ApplicationService. displayMuteAlert needs
 * setMainActivity to have run first.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mpandroid.MainActivity;

public class AudioManagerService {
    
    /**
     * Static, so the activity set through any instance is the one every instance uses.
     */
    private static MainActivity mainActivity = null;
    
	public void setMainActivity(MainActivity activity) {
	    
	    mainActivity = activity;
	}

	@Inject private ApplicationService applicationService;
	
	/**
	 * Returns true only when the STREAM_MUSIC volume is exactly 0. A missing context or
	 * AudioManager is logged and also reported as false, the same as an audible stream.
	 */
	public boolean initMuteTest() {

		boolean retVal = false;
		Context context = applicationService.getContext();

		if (context == null) {
			System.out.println("ERROR AudioManagerService.initMuteTest: failed to get context");
			return retVal;
		}
		AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioMgr == null) {
			System.out.println("ERROR AudioManagerService.initMuteTest: failed to get AudioManager");
			return retVal;
		}
		int volume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		if (volume == 0){
			retVal = true;
		}
		return retVal;
	}
	
    public void displayMuteAlert(final String title, final String message, final String oK,
    final String help, final String dontShowAgain)
    {
        mainActivity.displayMuteAlert(title, message, oK, help, dontShowAgain);
    }
}
