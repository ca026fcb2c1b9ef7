/*
 * Facade that picks one SocialGameBase backend when it is constructed and forwards every
 * SocialGameService call to it unchanged. Because the store string is fixed to "google",
 * construction creates a GoogleServiceBridge and initializes it with the delegate, leaderboard
 * map, achievement map and activity. If no branch matched, calls would fall through to the no-op
 * base, which returns false or empty values.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.Map;

public class SocialGameServiceImpl implements SocialGameService
{
    /**
     * Starting with a no-op instance keeps this field non-null, so the forwarding methods never
     * dereference null, even when no store branch assigns a backend.
     */
    private SocialGameBase mSocialGame = new SocialGameBase();

    public SocialGameServiceImpl(SocialGameDelegate delegate,
                                 Map<String, Object> leaderboard,
                                 Map<String, Object> achievements, Activity context)
    {
        // With "google" as the value, the null check passes, the "amazon" test fails and the
        // Google branch runs.
        String store = "google";

        if (store != null)
        {
            if (store.contains("amazon"))
            {
                // No Amazon implementation; the no-op base stays in place
            }
            else if (store.contains("google"))
            {
                mSocialGame = new GoogleServiceBridge();
                // The backend is initialized here, before any forwarded call can reach it; the
                // default base is never passed to init.
                mSocialGame.init(delegate, leaderboard, achievements, context);
            }
        }
    }

    @Override
    public boolean showLeaderboards(String id) {return mSocialGame.showLeaderboards(id);}

    @Override
    public boolean submitScore(String leaderboard, int score) {return mSocialGame.submitScore(leaderboard, score);}

    @Override
    public String getUserName() {return mSocialGame.getUserName();}

    @Override
    public boolean showAchievements() {return mSocialGame.showAchievements();}

    @Override
    public boolean unlockAchievement(String id) {return mSocialGame.unlockAchievement(id);}

    @Override
    public boolean revealAchievement(String id) {return mSocialGame.revealAchievement(id);}

    @Override
    public boolean submitAchievements(String achievement, int progress) {return mSocialGame.submitAchievements(achievement, progress);}

    @Override
    public void connect() {mSocialGame.connect();}

    @Override
    public void fullConnect() {mSocialGame.fullConnect();}

    @Override
    public void disConnect() {mSocialGame.disConnect();}

    /**
     * The host activity's result is passed to the active backend exactly as received.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {mSocialGame.onActivityResult(requestCode, resultCode, data);}

}
