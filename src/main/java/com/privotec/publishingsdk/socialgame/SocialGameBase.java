/*
 * No-op implementation of SocialGameService that accepts every call and does nothing. The void
 * methods have empty bodies, each boolean operation reports false, and the user name comes back
 * empty. It also serves as the base type that a concrete backend subclasses to override these
 * methods.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.Map;

public class SocialGameBase implements SocialGameService
{
    public SocialGameBase() {}

    public void init(SocialGameDelegate delegate, Map<String, Object> leaderboard, Map<String, Object> achievements, Activity context) {}

    public void connect() {}

    public void fullConnect() {}

    public void disConnect() {}

    /**
     * False from any of these boolean methods tells callers that the request was not handled.
     */
    public boolean showLeaderboards(String leaderboardName) {return false;}

    public boolean submitScore(String leaderboardName, int score) {return false;}

    public String getUserName() {return "";}

    public boolean showAchievements() {return false;}

    public boolean unlockAchievement(String achievementName) {return false;}

    public boolean revealAchievement(String achievementName) {return false;}

    public boolean submitAchievements(String achievementName, int score) {return false;}

    /**
     * Activity results are ignored here, so only a subclass that overrides this method reacts to
     * them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}


}
