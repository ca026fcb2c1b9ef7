/*
 * Implements a publish/subscribe hub keyed by notification name. Each name maps to its own
 * Observable, which is created on the first addObserver for that name. postNotification wraps the
 * name and an optional payload in a Notification and delivers it to that name's observers. Posting
 * a name that was never observed does nothing. The map is a plain HashMap with no synchronization.
 */
package com.privotec.mobile.acs.services;

import android.util.Log;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

@Singleton
public class NotificationService {

    public NotificationService() {
		observersMap = new HashMap<String, NotificationService.Notifications>();
	}


	static class Notifications extends Observable {

		/**
		 * setChanged must come first, because without it Observable.notifyObservers skips every
		 * observer.
		 */
		void postNotification(Notification notification) {
			this.setChanged();
			this.notifyObservers(notification);
		}
    }
		
	/**
	 * Entries are never removed, even after the last observer of a name is deleted.
	 */
	private Map<String, Notifications> observersMap;
	
	public void addObserver(Observer observer, String notificationName) {
		Log.i("GREET","addObserver "+ notificationName);
		Observable observable = observersMap.get(notificationName);
		if (observable == null){
			observable = new Notifications();
			observersMap.put(notificationName, (Notifications) observable);
		}
		
		observable.addObserver(observer);
	}
	
	public void removeObserver(Observer observer, String notificationName){
		Observable observable = observersMap.get(notificationName);
		
		if (observable != null){
			observable.deleteObserver(observer);
		}
	}

	public void postNotification(String name) {
		// Delivers a Notification whose object is null.
		postNotification(name, null);
	}
	
	public void postNotification(String name, Object object) {
		Observable observable = observersMap.get(name);
		
		if (observable != null) {
			Notification notification = new Notification(name);
			notification.object = object;
			((Notifications)observable).postNotification(notification);
		}
	}
	
	static public class Notification {
		final public String name;
		public Object object = null;
		
		/**
		 * Because the constructor is private, only NotificationService creates notifications.
		 */
		private Notification(String name) {
			this.name = name;
		}
	}
}
