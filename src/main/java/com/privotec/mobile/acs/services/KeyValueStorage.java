package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unused")
@Singleton
public class KeyValueStorage implements Runnable {

	Activity mMainActivity;
	SharedPreferences mPrefs;
	List<Pair<String, String> > mKeyValues;
	
	/**
	 * Function handles pending key/values that should be saved on persistent storage.
	 */
	@Override
	public void run() {
		while(true) {
			try {
				Thread.sleep(1000);
				while(!mKeyValues.isEmpty()) {
					Pair<String, String> curPair;
					synchronized(mKeyValues) {
						Iterator<Pair<String, String> > iter = mKeyValues.iterator();
						curPair = iter.next();
						iter.remove();
					}
					mPrefs.edit().putString(curPair.first, curPair.second).commit();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
		mPrefs = mMainActivity.getSharedPreferences(mMainActivity.getPackageName(), Context.MODE_PRIVATE);
		mKeyValues = new ArrayList<Pair<String,String> >();
		Thread thread = new Thread(this);
		thread.start();
	}

	/** Function writeKeyValue.
	*
	*  Function enqueues the key-value pair for writing to persistent storage
	*/
	public boolean writeKeyValue(String key, String value) {
		synchronized(mKeyValues) {
			mKeyValues.add(new Pair<String,String>(key, value));
			return true;
		}
	}

	public boolean hasKey(String key) {
		return mPrefs.contains(key);
	}
	
	
	/** Function readKeyValue.
	 *
	 * 	Function returns the value for a given key.  If no such key is found; null is returned.
	 */
	public String readKeyValue(String key) {
		return mPrefs.getString(key, null);
	}
	
	
	/**Function deleteKeyValue.
	 *
	 * Function deletes a key/value pair from the persistent storage.
	 */
	public boolean deleteKeyValue(String key) {
		return mPrefs.edit().remove(key).commit();
	}
	
	
	/** Function getApplicationName.
	 *
	 * Function returns the application name
	 */
	public String getApplicationName() {
		return mMainActivity.getString(mMainActivity.getApplicationInfo().labelRes);
	}

}
