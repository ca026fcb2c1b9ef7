// Stand-in for Google Play services (Play Games): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
// Scores and achievements are kept in memory for the local player; the *Intent calls return plain Intents.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Games {
	private static final String TAG = Games.class.getSimpleName();

	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static final LocalLeaderboards Leaderboards = new LocalLeaderboards();
	public static final LocalPlayers Players = new LocalPlayers();
	public static final Achievements Achievements = new LocalAchievements();

	public static final class LocalLeaderboards {
		private final Map<String, Long> mBestScores = new HashMap<>();

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
					.putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
		}

		/**
		 * This stub only keeps the highest score per leaderboard in memory and logs it. Play Games
		 * sends the score to its servers.
		 */
		public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			long best = mBestScores.merge(leaderboardId, score, Math::max);
			Log.d(TAG, "submitScore " + leaderboardId + " " + score + " (best " + best + ")");
		}
	}

	public static final class LocalPlayers {
		private static final Player LOCAL_PLAYER = () -> "Local player";

		public Player getCurrentPlayer(GoogleApiClient client) {
			return client != null && client.isConnected() ? LOCAL_PLAYER : null;
		}
	}

	// An achievement is known once it is revealed, unlocked or incremented; it is incremental once incremented.
	private static final class LocalAchievements implements Achievements {
		private final Map<String, LocalAchievement> mAchievements = new LinkedHashMap<>();

		@Override
		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		@Override
		public synchronized void unlock(GoogleApiClient client, String id) {
			LocalAchievement a = get(id);
			put(new LocalAchievement(id, a.mType, a.mSteps, true));
		}

		@Override
		public synchronized void reveal(GoogleApiClient client, String id) {
			put(get(id));
		}

		/**
		 * Steps only add up here. Reaching a total never unlocks the achievement, unlike Play
		 * Games, which unlocks an incremental achievement when it reaches its total steps.
		 */
		@Override
		public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
			LocalAchievement a = get(id);
			put(new LocalAchievement(id, Achievement.TYPE_INCREMENTAL, a.mSteps + numSteps, a.mUnlocked));
		}

		@Override
		public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
			AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(mAchievements.values()));
			return new PendingResult<LoadAchievementsResult>(() -> buffer);
		}

		private LocalAchievement get(String id) {
			LocalAchievement a = mAchievements.get(id);
			return a != null ? a : new LocalAchievement(id, Achievement.TYPE_STANDARD, 0, false);
		}

		private void put(LocalAchievement a) {
			mAchievements.put(a.mId, a);
			Log.d(TAG, "achievement " + a.mId + ": steps " + a.mSteps + (a.mUnlocked ? ", unlocked" : ""));
		}
	}

	private static final class LocalAchievement implements Achievement {
		final String mId;
		final int mType;
		final int mSteps;
		final boolean mUnlocked;

		LocalAchievement(String id, int type, int steps, boolean unlocked) {
			mId = id;
			mType = type;
			mSteps = steps;
			mUnlocked = unlocked;
		}

		@Override
		public String getAchievementId() {
			return mId;
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public int getCurrentSteps() {
			return mSteps;
		}
	}
}
