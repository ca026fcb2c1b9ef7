/*
 * Connects the game to Google Play Games sign-in, leaderboards and achievements through a
 * GoogleApiClient, and reports each step to a SocialGameDelegate. init must run first: it stores
 * the delegate, wraps the leaderboard and achievement name-to-id maps, and builds the client with
 * this object as its connection callback and failure listener. Show requests record a pending
 * operation and start a connection when not connected, and onConnected replays that operation once
 * the client connects. A non-quiet failed connection may launch a resolution dialog, whose outcome
 * reaches onActivityResult together with the closing of the leaderboard and achievement screens.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.SocialGameDelegate;

import java.util.Iterator;
import java.util.Map;

@Singleton
public class GoogleServiceBridge extends SocialGameBase implements GoogleApiClient.ConnectionCallbacks,
																	GoogleApiClient.OnConnectionFailedListener{

	protected static final String TAG = "GoogleAPI";

	private GoogleApiClient     mGoogleApiClient 		= null;
	
	private SocialGameDelegate 	gSDelegate;
	
	/**
	 * Static, so the activity from the latest init is shared by all instances; it launches the
	 * resolution, leaderboard and achievement screens and supplies the RESULT_ codes.
	 */
	private static Activity 	mContext 				= null;
	
	/**
	 * True while a resolution dialog is open; connect, fullConnect and onConnectionFailed do
	 * nothing in that time, and onActivityResult clears the flag.
	 */
	private boolean				mResolvingError			= false;
	/**
	 * Show request waiting for a connection; onConnected replays it, and a quiet failure, a
	 * suspension or the closing of the shown screen resets it to NONE.
	 */
	private OnConnectOperation  m_onConnectOperation	= OnConnectOperation.NONE;
	
	/**
	 * Read with getString to turn a game-side name into an id; a null or empty result means the
	 * name is not configured.
	 */
	ConfigurationFetcherHelper mAchievement;
	ConfigurationFetcherHelper mLeaderboard;

	/**
	 * When true, a connection failure is dropped without asking the user. fullConnect and
	 * non-silent isSignedIn calls clear it; a successful connection, a suspension or a cancelled
	 * dialog set it again.
	 */
	private boolean	mQuietConnection				= true;
	
	public Activity getmContext() {
		return mContext;
	}
	
	/**
	 * Starts a connection without touching the quiet flag, so whether a failure prompts depends on
	 * the current mode; does nothing before init or while a resolution is pending.
	 */
	@Override
	public void connect() {
		if (mResolvingError == false ) {
			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
				Log.d(TAG,"connect google service");
			}
		}
		
	}

	/**
	 * Same as connect, but clears the quiet flag first so that a resolvable failure opens the
	 * sign-in resolution dialog.
	 */
	@Override
	public 	void fullConnect() {
		if (mResolvingError == false ) {
			if (mGoogleApiClient != null) {
				mQuietConnection   = false;
				mGoogleApiClient.connect();
				Log.d(TAG,"connect google service");
			}
		}		
	}
	
	/**
	 * Passing false twice only checks the connection without starting one, so only a connected
	 * client is disconnected.
	 */
	@Override
	public void disConnect() {
		if (isSignedIn(false, false)) {
			mGoogleApiClient.disconnect();
			Log.d(TAG,"disconnect google service");
		}
	} 

	
	@Override
	public void init(SocialGameDelegate sgDelegate,
			Map<String, Object> leaderboard,
			Map<String, Object> achievements,
			Activity context) {
		// Must run before any other call, since the connect, show and submit methods all use the
		// delegate, maps and client set here.
		gSDelegate = sgDelegate;
		mLeaderboard = new ConfigurationFetcherHelper(leaderboard,null,null);
		mAchievement = new ConfigurationFetcherHelper(achievements,null,null);		 

		mGoogleApiClient = new GoogleApiClient.Builder(context)
							.addApi(Games.API)
							.addScope(Games.SCOPE_GAMES)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.build();

		mContext = context;		
		
		Log.d(TAG,"init google service");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures that arrive while a resolution dialog is open are ignored.
		if(!mResolvingError){
			// Quiet mode drops any pending show request instead of prompting the user.
			if (mQuietConnection) {
				mQuietConnection = true;
				m_onConnectOperation = OnConnectOperation.NONE;
			}
			else if (result.hasResolution()) {
				try {
					// Marks the resolution as pending before launching it, so later failures are
					// ignored until onActivityResult answers REQUEST_RESOLVE_ERROR.
					mResolvingError = true;
					gSDelegate.connectDialogWillShow();
					result.startResolutionForResult(mContext,REQUEST_RESOLVE_ERROR);
	                Log.d(TAG,"google service failed to connect - has resolution");
				} catch (IntentSender.SendIntentException e) {
					// The resolution intent could not be sent, so the pending state is undone, the
					// delegate hears that the dialog closed, and a new connection is tried.
					mResolvingError = false;
					gSDelegate.connectDialogDidClose();
					mGoogleApiClient.connect();
				}
			}
			else {
				// With no resolution available, the Play services error text goes to the delegate
				// and the pending operation stays as it was.
				gSDelegate.connectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
                Log.d(TAG,"google service failed to connect - no resolution, Error code:" + result.getErrorCode() );
			}
		}
	}
	
	@Override
	public void onConnected(Bundle arg0) {
		// Returns to quiet mode so later failures stay silent until a caller asks otherwise, then
		// notifies the delegate and replays the pending show request.
		mQuietConnection = true;
		gSDelegate.socialServiceConnected();
		Log.d(TAG,"google service connected");
		
		switch (m_onConnectOperation) {
		case SHOW_ACHIEVEMENTS:
			showAchievements();
			break;
			
		case SHOW_LEADERBOARD:
			// A pending leaderboard request is replayed with an empty name, which opens the list
			// of all leaderboards.
			showLeaderboards("");
			break;
		}
		
		// Cleared after the switch because the replayed show call sets the operation again.
		m_onConnectOperation = OnConnectOperation.NONE;
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		// A suspension drops the pending request and returns to quiet mode.
		mQuietConnection = true;
		m_onConnectOperation = OnConnectOperation.NONE;
		Log.d(TAG,"google service connection suspended");
	}

	/**
	 * The hosting activity has to forward its results here; without that, mResolvingError stays
	 * true and every later connect is skipped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            
            gSDelegate.connectDialogDidClose();
            
            if (resultCode == mContext.RESULT_OK) {
                // Reconnects only after a successful resolution, and only if no connection is
                // already under way.
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
            else if (resultCode == mContext.RESULT_CANCELED) {
            	// user cancelled the connection process (clicks "No Thanks" in the connect dialog)
            	mQuietConnection = true;
            }
            else {
            	// Any other result code is turned into text by activityResponseCodeToString.
            	gSDelegate.connectionFailed(activityResponseCodeToString(resultCode));
                Log.d(TAG,"google service failed to connect - no resolution, Error code:" + resultCode );
            }
        }
        else if (requestCode == GOOGLE_SERVICE_SHOW_ACHIEVEMENT) { 
			// The delegate gets true when the screen closed with RESULT_OK or RESULT_CANCELED, and
			// false for any other code.
			gSDelegate.achievementsDidClose(resultCode == mContext.RESULT_OK || resultCode == mContext.RESULT_CANCELED);
			m_onConnectOperation = OnConnectOperation.NONE;
		}
		else if (requestCode == GOOGLE_SERVICE_SHOW_LEADER) {
			gSDelegate.leaderboardDidClose(resultCode == mContext.RESULT_OK || resultCode == mContext.RESULT_CANCELED);
			m_onConnectOperation = OnConnectOperation.NONE;
		}
    }
	
	/**
	 * Turns a Games activity result code into a message; any code not listed falls back to its
	 * decimal text, so 42 gives the string 42.
	 */
	String activityResponseCodeToString(int respCode) {
		  switch (respCode) {
		  case 10004:
		    return "Game is not properly configured to access the Games service.";
		  case 10003:
		    return "Game is not licensed to the user.";
		  case 10006:
		    return "Network error";
		  case 10007:
		    return "Send request failed.";
		  case 10001:
		    return "Reconnect to Games service is required.";
		  case 10002:
		    return "Signing in fails, please check network or account settings";
		  default:
		    return String.valueOf(respCode);
		  }
	} 
	
	// An empty leaderboardName shows all leaderboards; otherwise the name is mapped to a configured leaderboard id.
	public boolean showLeaderboards(String leaderboardName) {
		// Recorded before the sign-in check so that onConnected can replay the request if this
		// call has to start a connection.
		m_onConnectOperation = OnConnectOperation.SHOW_LEADERBOARD;
		
		boolean result = false;
		// When not connected, this starts a non-silent connect whose failure may show the
		// resolution dialog, and this call returns false.
		if (isSignedIn(true, false)) {
			if(leaderboardName.isEmpty() )
			{
				gSDelegate.leaderboardWillShow();
				try {
					mContext.startActivityForResult(
						Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
						GOOGLE_SERVICE_SHOW_LEADER);
				} catch (ActivityNotFoundException ex) {
					gSDelegate.leaderboardDidClose(false);
					m_onConnectOperation = OnConnectOperation.NONE;
				}
				// True means the intent was attempted, even when no activity was found to show it.
				result = true;
			}
			else
			{
				// A name with no configured id yields null or empty, and then nothing is shown.
				String leaderboard = mLeaderboard.getString(leaderboardName);
				if (leaderboard != null && !leaderboard.isEmpty() ) {
					gSDelegate.leaderboardWillShow();
					try {
						mContext.startActivityForResult(
								Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
								leaderboard),
								GOOGLE_SERVICE_SHOW_LEADER);
					} catch (ActivityNotFoundException ex) {
						gSDelegate.leaderboardDidClose(false);
						m_onConnectOperation = OnConnectOperation.NONE;
					}
					result = true;

				}
				else {
					Log.d(TAG,leaderboardName + " leaderboardName is not define");
				}
			}
		}
		else {
			Log.d(TAG,"Google service is not connected");
		}
		
		return result;
	}

	public boolean submitScore(String leaderboardName, int score) {
		boolean result = true;
		// The score is submitted only while connected; otherwise a silent connect is started, the
		// score is not retried, and false is returned.
		String leaderboard = mLeaderboard.getString(leaderboardName);
		if (isSignedIn(true, true)) {
			if (leaderboard != null && !leaderboard.isEmpty() ) {
				Games.Leaderboards.submitScore(mGoogleApiClient, leaderboard, score);
			}
			else {
				Log.d(TAG,leaderboardName + " leaderboardName is not define");
				result = false;
			}
		}
		else {
			Log.d(TAG,"Google service is not connected");
			result = false;
		}
		
		return result;
	}

	/**
	 * Returns true only for a connected client. Otherwise, when isNeedToConnect is set, it starts
	 * a connection whose failures are silent if isSilent is true, and still returns false for this
	 * call; before init it returns false and does nothing.
	 */
	public boolean isSignedIn(boolean isNeedToConnect, boolean isSilent) {
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				return true;
			}
			else if (isNeedToConnect) {
				mQuietConnection = isSilent;
				mGoogleApiClient.connect();
			}
		}
		
		return false;
	}
	
	public String getUserName() {
		String result;
		// Returns the current player's display name, or an empty string when the API gives no
		// player.
		Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
		
		if (p == null) {
			Log.w(TAG, "mGamesClient.getCurrentPlayer() is NULL!");
			result = "";
		} else {
			result = p.getDisplayName();
		}
		
		return result;
	}
	
	public boolean showAchievements() {
		// Same flow as showLeaderboards but without a name lookup: the request is recorded for
		// replay, and true means the achievements intent was attempted.
		m_onConnectOperation = OnConnectOperation.SHOW_ACHIEVEMENTS;

		boolean result = false;
		
		if (isSignedIn(true, false))	{
            gSDelegate.achievementsWillShow();
			try {
				mContext.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), GOOGLE_SERVICE_SHOW_ACHIEVEMENT);
			} catch (ActivityNotFoundException ex) {
				gSDelegate.achievementsDidClose(false);
				m_onConnectOperation = OnConnectOperation.NONE;
			}
			result = true;
		}
		else {
			Log.d(TAG,"Google service is not connected");
		}
		
		return result;
	}
	
	public boolean unlockAchievement(String achievementName) {
		// Unlocks the configured achievement when connected and otherwise starts a silent
		// connection; the method returns false on every path.
		if (isSignedIn(true, true)) {
			String achievement = mAchievement.getString(achievementName);
			if (achievement != null && !achievement.isEmpty() ) {
				Games.Achievements.unlock(mGoogleApiClient, achievement);
			}
			else {
				Log.d(TAG,achievementName + " achievementName is not define");
			}
		}
		else {
			Log.d(TAG,"Google service is not connected");
		}
		
		return false;
	}
	
	public boolean revealAchievement(String achievementName) {
		// Reveals the configured achievement in the same way as unlockAchievement, and also
		// returns false on every path.
		if (isSignedIn(true, true)) {
			String achievement = mAchievement.getString(achievementName);
			if (achievement != null && !achievement.isEmpty() ) {
				Games.Achievements.reveal(mGoogleApiClient, achievement);
			}
			else {
				Log.d(TAG,achievementName + " achievementName is not define");
			}
		}
		else {
			Log.d(TAG,"Google service is not connected");
		}
		
		return false;
	}
	
	/**
	 * Callback for the load started by submitAchievements that moves one incremental achievement
	 * up to a target step count.
	 */
	class SubmitAchievement implements ResultCallback<Achievements.LoadAchievementsResult> {
		private int mNewScore;
		private String mAchievementId;
		private GoogleApiClient mGoogleApiClient = null;
		
		SubmitAchievement(int newScore, String achievementId, GoogleApiClient googleApiClient) {
			mNewScore = newScore;
			mAchievementId = achievementId;
			mGoogleApiClient = googleApiClient;
		}
		
		@Override
		public void onResult(Achievements.LoadAchievementsResult arg0) {
			// Scans every loaded achievement and changes only the one whose id matches and whose
			// type is incremental.
			Iterator<Achievement> aIterator = arg0.getAchievements().iterator();
			
			while(aIterator.hasNext()) {
				Achievement ach = aIterator.next();
				if(ach.getAchievementId().equals(mAchievementId)
						&& ach.getType() == Achievement.TYPE_INCREMENTAL ) {
					
					int currentScore = ach.getCurrentSteps();
			        // For example, 3 current steps and a new score of 10 give an increment of 7;
			        // an equal score does nothing, and a lower score is only logged.
			        if (currentScore < mNewScore) {
			          // increment by the missing steps so the achievement reaches the new score
			          Games.Achievements.increment(mGoogleApiClient, mAchievementId,
			            mNewScore - currentScore);
			        }
			        else if (currentScore > mNewScore){
			          Log.d(TAG,"Achievements score is illegal");
			        }
				}
			
			}
			
			// Closes the loaded achievement buffer once the scan is done.
			arg0.getAchievements().close();
		}
	}
	
	public boolean submitAchievements(String achievementName, int score) {
		if (isSignedIn(true, true)) {
			String achievement = mAchievement.getString(achievementName);
			if (achievement != null && !achievement.isEmpty() ) {

	
					// The false argument loads without forcing a server reload; SubmitAchievement
					// then increments asynchronously, and this method returns false whatever the
					// outcome.
					Games.Achievements.load( mGoogleApiClient, false).setResultCallback(
							new SubmitAchievement(score, achievement, mGoogleApiClient));
				
			}
			else {
				Log.d(TAG,achievementName + " achievementName is not define");
			}			
		}
		else {
			Log.d(TAG,"Google service is not connected");
		}
		
		return false;
	}
	
	/**
	 * Show request that onConnected replays once a connection completes.
	 */
	public enum OnConnectOperation  {
		NONE,
		SHOW_LEADERBOARD,
		SHOW_ACHIEVEMENTS
	}
}
