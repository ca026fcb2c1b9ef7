// Stand-in for the cocos2d-x engine's helper: the engine is not served by any registry reachable
// here; sound effects are played the way the engine does it, through an android.media.SoundPool.
package org.cocos2dx.lib;

import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxHelper {
	private static final String TAG = Cocos2dxHelper.class.getSimpleName();

	private static SoundPool sSoundPool;
	private static final Map<String, Integer> sSoundIds = new HashMap<>();
	private static final Map<Integer, Runnable> sPendingPlays = new HashMap<>();

	// pan goes from -1 (left) to 1 (right); loop is SoundPool's repeat count.
	public static synchronized void playEffectWithPitch(String path, float pitch, float pan, float gain, int loop) {
		if (path == null) {
			Log.w(TAG, "playEffectWithPitch: no file");
			return;
		}
		if (sSoundPool == null) {
			sSoundPool = new SoundPool.Builder().setMaxStreams(5).build();
			sSoundPool.setOnLoadCompleteListener((pool, soundId, status) -> {
				Runnable play;
				synchronized (Cocos2dxHelper.class) {
					play = sPendingPlays.remove(soundId);
					if (status != 0) {
						sSoundIds.values().remove(soundId);
					}
				}
				if (status != 0) {
					Log.w(TAG, "failed to load sound " + soundId + ", status " + status);
				} else if (play != null) {
					play.run();
				}
			});
		}
		float left = gain * Math.min(1f, 1f - pan);
		float right = gain * Math.min(1f, 1f + pan);
		float rate = Math.max(0.5f, Math.min(2f, pitch));
		Integer soundId = sSoundIds.get(path);
		if (soundId == null) {
			final int newId = sSoundPool.load(path, 1);
			sSoundIds.put(path, newId);
			sPendingPlays.put(newId, () -> sSoundPool.play(newId, left, right, 1, loop, rate));
		} else {
			sSoundPool.play(soundId, left, right, 1, loop, rate);
		}
	}
}
