/*
 * Sends one Google Analytics app-view hit that carries campaign parameters taken from the data URI
 * of the activity's launching intent. The private constructor does all the work. It gets a
 * tracker, then returns quietly after printing a progress marker if the intent or its data is
 * missing. getTracker creates one tracker lazily and caches it on the instance.
 */
package com.privotec.publishingsdk.googleanalytics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;

public class Referrals  extends AppLifeCycleDelegate {
    /**
     * Cached tracker, created by the first getTracker call and reused afterwards.
     */
    Tracker mTrackers;

    private Referrals(Activity activity, String trackingId){
        System.out.println("GAL 1");
        Tracker tracker = getTracker(activity, trackingId);
        if(tracker == null){
            System.out.println("GAL 2");
            return;
        }
        System.out.println("GAL 3");
        Intent intent = activity.getIntent();
        if(intent == null){
            System.out.println("GAL 4");
            return;
        }
        System.out.println("GAL 5");
        Uri intentUri = intent.getData();
        if(intentUri == null){
            System.out.println("GAL 6");
            return;
        }
        HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
        // The URI's campaign query parameters become the hit's campaign fields.
        builder.setCampaignParamsFromUrl(intentUri.toString());
        System.out.println("GAL 7: " + intentUri.toString());
        tracker.send(builder.build());
    }
    /**
     * Once a tracker is cached, later calls return it even if they pass a different trackingId.
     */
    synchronized Tracker getTracker( Activity activity, String trackingId) {
        if (mTrackers == null) {
            Application applicaton = activity.getApplication();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(applicaton);
            mTrackers =  analytics.newTracker(trackingId);
        }
        return mTrackers;
    }
}
