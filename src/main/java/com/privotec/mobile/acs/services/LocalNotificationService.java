/*
 * Schedules and cancels local notifications as alarms that broadcast to a receiver class. The
 * numeric id for each string uid is kept in UserDataService under a shared key prefix. New ids
 * come from a counter that starts at the stored value or 1000 and is persisted as it grows.
 * setMainActivity, which loads the counter, and setLocalNotificationReceiverClass must be called
 * before scheduling or removing, because both build intents from the activity and the receiver
 * class.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;

@Singleton
public class LocalNotificationService {

	@SuppressWarnings("WeakerAccess")
	private Activity                   mMainActivity;

	private NotificationManager mNotificationManager = null;
	@SuppressWarnings("WeakerAccess")
    private int mNotificationsIssuedCounter = 0;
	private ArrayList<String> mNotificationMessages = new ArrayList<String>(); 
	private Class<?> mLocalNotificationReceiverClass;
	
	private static String mUserDataPrefix = "LocalNotification_";
	/**
	 * -1 means not loaded yet; checkNextUniqueId replaces any negative value.
	 */
	private int mNextUniqueId = -1;
	@Inject private UserDataService mUserDataService;




	public NotificationManager getNotificationManager() {
		return mNotificationManager;
	}

	public void setmNotificationManager(NotificationManager notificationManager) {
		this.mNotificationManager = notificationManager;
	}

	public int getNotificationsIssuedCounter() {
		return mNotificationsIssuedCounter;
	}

	public void incrementNotificationsIssuedCounter() {
		mNotificationsIssuedCounter++;
	}

	public ArrayList<String> getNotificationMessages() {
		return mNotificationMessages;
	}

	public void setNotificationsIssuedCounter(int newValue) {
		mNotificationsIssuedCounter = newValue;
	}
	public void setLocalNotificationReceiverClass(Class<?> localNotificationReceiverClass) {
		mLocalNotificationReceiverClass = localNotificationReceiverClass;
	}
	
	public static String getUserDataPrefix() {
		return mUserDataPrefix;
	}
	
	/**
	 * Loads the counter only once. A non-numeric stored value makes Integer.parseInt throw.
	 */
	private void checkNextUniqueId() {
	    if (mNextUniqueId < 0) {
	        String value = mUserDataService.get(mUserDataPrefix + "maxUniqueId");
	        if (value != null) {
	            mNextUniqueId = Integer.parseInt(value);
	        } else {
	            mNextUniqueId = 1000;
	        }
	    }
	}
	
	/**
	 * Only a growing value is written, and the caller saves it. For example, advancing from 1000
	 * stores "1001", the next id to hand out.
	 */
	private void setNextUniqueId(int inValue) {
	    if (inValue > mNextUniqueId) {
	        mUserDataService.put(mUserDataPrefix + "maxUniqueId", Integer.toString(inValue));
	    }
	    mNextUniqueId = inValue;
	}
	
	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;

	    checkNextUniqueId();

	}

	
	public void scheduleNotification(String uid, int when, String text, String soundFile, String extraParams) {
 	   int id;
	   // A uid already stored keeps its id, so rescheduling gives the same request code and
	   // replaces the earlier alarm through FLAG_UPDATE_CURRENT.
	   String value = mUserDataService.get(mUserDataPrefix + uid);
	   if (value == null) {
		   // For a new uid, it takes the counter value (say 1000), stores it under the uid,
		   // advances the counter to 1001 and saves both.
		   mUserDataService.put(mUserDataPrefix + uid, Integer.toString(mNextUniqueId));
		   id = mNextUniqueId;
		   setNextUniqueId(mNextUniqueId + 1);
		   mUserDataService.save();
	   } else {
		   id = Integer.parseInt(value);
	   }
	   
		Intent intent = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);
		intent.putExtra("notification_id_numeric", id);
		intent.putExtra("notification_id", uid);
		intent.putExtra("notification_message", text);
		intent.putExtra("notification_sound", soundFile);
		intent.putExtra("extra_params", extraParams);

		PendingIntent pendingIntent =  PendingIntent.getBroadcast(mMainActivity.getBaseContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) mMainActivity.getBaseContext().getSystemService(Context.ALARM_SERVICE);

		// when is in epoch seconds; multiplying by 1000L keeps the milliseconds in long, so large
		// values don't overflow int.
		am.set(AlarmManager.RTC_WAKEUP, when*1000L, pendingIntent);
	}

    public void removeNotification(String inUid) {
  	   String value = mUserDataService.get(mUserDataPrefix + inUid);
  	   // An unknown uid is ignored.
  	   if (value != null) {
	  	   mUserDataService.remove(mUserDataPrefix + inUid);
		   
		   int id = Integer.parseInt(value);
		   // Extras are not part of PendingIntent matching, so an intent with the same component
		   // and request code finds the scheduled one.
		   Intent intent = new Intent(mMainActivity.getBaseContext(), mLocalNotificationReceiverClass);
		   Context context = mMainActivity.getApplicationContext();
		   
		   PendingIntent pendingIntent;
		   // FLAG_NO_CREATE returns null when there is no match, so nothing new is registered.
		   pendingIntent =  PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
		   if (pendingIntent != null) {
			   pendingIntent.cancel();
		   }
		   String ns = Context.NOTIFICATION_SERVICE;
		   mNotificationManager = (NotificationManager) context.getSystemService(ns);
		   // Whichever uid is removed, this cancels notification id 0 and clears the cached
		   // messages.
		   mNotificationManager.cancel(0);
		   mNotificationMessages.clear();
  	   }
    }

    public void removeAllNotification() {

    	Map<String,Object> map = mUserDataService.getAll();
    	if (map != null) {
    		for (String key: map.keySet()){
    			// Only keys longer than the prefix that start with it are treated as uids; the
    			// bare prefix itself is skipped.
    			if (key.length() > mUserDataPrefix.length() && (key.substring(0, mUserDataPrefix.length()).compareTo(mUserDataPrefix) == 0)) {
    				String uid = key.substring(mUserDataPrefix.length());
    				removeNotification(uid);
    			}

    		}
    	}
    }


}
