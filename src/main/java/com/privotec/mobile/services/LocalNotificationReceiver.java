/*
 * Handles broadcast local notifications. When the main activity is in the foreground, onReceive
 * hands the intent straight to it. Otherwise sendNotification posts a system notification that
 * opens MainActivity. A counter and a message list kept in the injected LocalNotificationService
 * persist across broadcasts. Because every notification is posted with the same id, each new one
 * replaces the last, and once more than one has been issued it becomes an inbox-style summary of
 * all collected messages.
 */
package com.privotec.mobile.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.LocalNotificationCallback;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.MainActivity;

@SuppressLint("DefaultLocale")
public class LocalNotificationReceiver extends BroadcastReceiver {

	/**
	 * Static and set from outside; while it is null, every broadcast ends up as a system
	 * notification.
	 */
	private static BaseActivity mMainActivity = null;
	/**
	 * Resolved from the root injector for each receiver instance; the counter and message list it
	 * holds live in the service, not in this receiver.
	 */
	private LocalNotificationService LocalNotificationServiceInstance = DI.getRootInjector().getInstance(LocalNotificationService.class);
	public static void setMainActivity(BaseActivity mainActivity)
	{
		mMainActivity = mainActivity;
	}

	private void sendNotification(Context context, int id, String uid, String message, String soundFile, String extraParams)
	{

		Intent uiIntent = new Intent(context, MainActivity.class);
		uiIntent.putExtra("notification_id", uid);
		uiIntent.putExtra("notification_message", message);
		uiIntent.putExtra("extra_params", extraParams);
		uiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent
		// whose extras are replaced by the latest message.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, uiIntent, PendingIntent.FLAG_UPDATE_CURRENT);	

		int iconId = 0;
		try
		{
			// getIdentifier returns 0 when no drawable named "notification" exists, which triggers
			// the fallback to the application icon. If that lookup throws, iconId stays 0.
			iconId = context.getResources().getIdentifier("notification", "drawable", context.getPackageName());
			if (iconId == 0)
			{
				PackageManager pm = context.getPackageManager();
				String appName = context.getPackageName();

				iconId = pm.getApplicationInfo(appName, 0).icon;
			}
		}
		catch (final PackageManager.NameNotFoundException e) 
		{
			System.out.println("Could not find icon for " + context.getPackageName());
			e.printStackTrace();
		}

		String soundResPath = "";

		RepositoryService repositoryService = DI.getRootInjector().getInstance(RepositoryService.class);
		if(repositoryService != null){
			String soundFilePath = repositoryService.resolveFilename(soundFile);
			soundResPath = "file://" + soundFilePath;
		}
		else{
			uiIntent.putExtra("notification_message", "Not reached sound ! " );
		}

		int stringId = context.getApplicationInfo().labelRes;
		String appName = context.getString(stringId);  

		// The counter is incremented before the check below, so the first notification sees 1 and
		// uses the plain layout, while the second sees 2 and switches to the summary.
		LocalNotificationServiceInstance.incrementNotificationsIssuedCounter();

		NotificationCompat.InboxStyle inboxStyleSummary = new NotificationCompat.InboxStyle().setBigContentTitle(appName);
		Notification uiNotif;

		LocalNotificationServiceInstance.getNotificationMessages().add(message);

		if(LocalNotificationServiceInstance.getNotificationsIssuedCounter() > 1){

			// This class only appends to the message list, so the summary shows every message
			// added since the list was last emptied elsewhere.
			for(int i = 0; i < LocalNotificationServiceInstance.getNotificationMessages().size(); i++){

				inboxStyleSummary = inboxStyleSummary.addLine(LocalNotificationServiceInstance.getNotificationMessages().get(i));	
			}

			uiNotif = new NotificationCompat.Builder(context)
			.setContentTitle(appName)
			.setContentIntent(pIntent)
			.setSmallIcon(iconId)
			.setStyle(inboxStyleSummary)
			.setSound(Uri.parse(soundResPath))
			.setGroupSummary(true)
			.build();
		}
		else{
			uiNotif = new NotificationCompat.Builder(context)
			.setContentTitle(appName)
			.setContentText(message)
			.setContentIntent(pIntent)
			.setSmallIcon(iconId)
			.setSound(Uri.parse(soundResPath))
			.build();
		}

		LocalNotificationServiceInstance.setmNotificationManager((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));

		uiNotif.flags|=Notification.FLAG_AUTO_CANCEL; // automatically remove notification when clicked

		// The fixed id 0 makes each notification replace the previous one, which is why the
		// summary repeats the earlier messages.
		LocalNotificationServiceInstance.getNotificationManager().notify(0,uiNotif);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			// If the intent has no extras, bundle is null and the resulting exception is caught
			// below, so nothing is shown.
			Bundle bundle = intent.getExtras();

			String uid = bundle.getString("notification_id");
			String message = bundle.getString("notification_message");
			String extraParams = bundle.getString("extra_params");
			String soundFile = bundle.getString("notification_sound");
			int id = bundle.getInt("notification_id_numeric");

			// If activity is running send intent instead of notification
			if (mMainActivity != null && mMainActivity.isForeground()) {		
				mMainActivity.handleNotification(intent, LocalNotificationCallback.stateActive);
			} else {				
				sendNotification(context, id, uid, message, soundFile, extraParams);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		/*
		 * Logic :
		 *  - If app in Foreground then don't notify, and call a function in the MainActivity to handle it.
		 *  - If app in background show the notification.
		 */

	}

}
