package com.privotec.mobile.acs.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

/**
 * <P>
 * A singleton that is responsible for manage android RuntimePermissions for
 * different Android versions.
 * </P>
 * 
 * <P>
 * RuntimePermissions require attention for {@link Build.VERSION_CODES#M}.
 * </P>
 * <P>
 * On {@link android.os.Build.VERSION_CODES#M} or upper permissions are
 * requested at runtime; on older versions only the declared permissions
 * are checked.
 * </P>
 */
@Singleton
public class PermissionsManager {

	/**
	 * Runtime permission
	 * Required to access precise location (GPS) data.
	 */
	public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

	/**
	 * Runtime permission
	 * Required to access approximate location (network) data.
	 */
	public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

	/**
	 * Runtime permission
	 * Allows an APP to add voicemails into the system.
	 */
	public static final String ADD_VOICEMAIL = "com.android.voicemail.permission.ADD_VOICEMAIL";

	/**
	 * Runtime permission
	 * Allows an APP to access data from body sensors.
	 */
	public static final String BODY_SENSORS = "android.permission.BODY_SENSORS";

	/**
	 * Runtime permission
	 * Allows an APP to initiate a call without going through the Dialer user interface
	 * for the user to confirm the call being placed.
	 */
	public static final String CALL_PHONE = "android.permission.CALL_PHONE";

	/**
	 * Runtime permission
	 * Allows an APP to read the user's calendar data.
	 */
	public static final String READ_CALENDAR = "android.permission.READ_CALENDAR";

	/**
	 * Runtime permission
	 * Allows an APP to write the user's calendar data.
	 */
	public static final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";

	/**
	 * Runtime permission
	 * Allows an APP to access the device's camera.
	 */
	public static final String CAMERA = "android.permission.CAMERA";

	/**
	 * Runtime permission
	 * Allows an APP to read the user's contacts data.
	 */
	public static final String READ_CONTACTS = "android.permission.READ_CONTACTS";

	/**
	 * Runtime permission
	 * Allows an APP to write the user's contacts data.
	 */
	public static final String WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";

	/**
	 * Runtime permission
	 * Allows an application to read the user's call log.
	 */
	public static final String READ_CALL_LOG = "android.permission.READ_CALL_LOG";

	/**
	 * Runtime permission
	 * Allows an application to write (but not read) the user's call log data.
	 */
	public static final String WRITE_CALL_LOG = "android.permission.WRITE_CALL_LOG";

	/**
	 * Runtime permission
	 * Allows an application to see outgoing calls being dialed.
	 */
	public static final String PROCESS_OUTGOING_CALLS = "android.permission.PROCESS_OUTGOING_CALLS";

	/**
	 * Runtime permission
	 * Allows read only access to the phone state.
	 */
	public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

	/**
	 * Runtime permission
	 * Allow an application to record audio
	 */
	public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

	/**
	 * Runtime permission
	 * Allow an application to read SMS messages
	 */
	public static final String READ_SMS = "android.permission.READ_SMS";

	/**
	 * Runtime permission
	 * Allow an application to receive SMS messages
	 */
	public static final String RECEIVE_SMS = "android.permission.RECEIVE_SMS";

	/**
	 * Runtime permission
	 * Allow an application to send SMS messages
	 */
	public static final String SEND_SMS = "android.permission.SEND_SMS";

	/**
	 * Runtime permission
	 * Allows an application to write to external storage.
	 */
	public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * Runtime permission
	 * Allows an application to use SIP service.
	 */
	public static final String USE_SIP = "android.permission.USE_SIP";

	/**
	 * Runtime permission
	 * Allows an app to receive cell broadcast messages.
	 */
	public static final String READ_CELL_BROADCASTS = "android.permission.READ_CELL_BROADCASTS";

	/**
	 * Recieve MMS Messages
	 */
	public static final String RECEIVE_MMS = "android.permission.RECEIVE_MMS";

	/**
	 * Recieve wap push messaes
	 */
	public static final String RECEIVE_WAP_PUSH = "android.permission.RECEIVE_WAP_PUSH";

	/**
	 * Required to be able to access the history
	 * in bookmarks - Need to add to manifest:
	 * < uses-permission android:name="com.android.browser.permission.READ_HISTORY_BOOKMARKS" >< /uses-permission>
	 * < uses-permission android:name="com.android.browser.permission.WRITE_HISTORY_BOOKMARKS"></uses-permission>
	 */
	public static final String READ_HISTORY_BOOKMARKS = "com.android.browser.permission.READ_HISTORY_BOOKMARKS";
	/**
	 * Required to be able to access the history
	 * in bookmarks - Need to add to manifest:
	 * < uses-permission android:name="com.android.browser.permission.READ_HISTORY_BOOKMARKS" >< /uses-permission>
	 * < uses-permission android:name="com.android.browser.permission.WRITE_HISTORY_BOOKMARKS"></uses-permission>
	 */
	public static final String WRITE_HISTORY_BOOKMARKS = "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS";


	/**
	 * Input to require user fingerprint
	 */
	public static final String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";

	/**
	 * Permission result for camera
	 */
	public static final int CAMERA_REQUEST_CODE = 1;

	/**
	 * Permission result for record
	 */
	public static final int RECORD_REQUEST_CODE = CAMERA_REQUEST_CODE + 1;

	/**
	 * Permission result for external storage
	 */
	public static final int WRITE_EXTERNAL_STORAGE_CODE = RECORD_REQUEST_CODE + 1;

	/**
	 * Built when the class is first loaded. The constructor pulls UtilsService from
	 * DI.getRootInjector(), so that injector has to be set up before anything touches this class.
	 */
	private static PermissionsManager ourInstance = new PermissionsManager();

	/**
	 * The constructor also fills this field itself, so the instance returned by getInstance() has
	 * it even though the injector does not build that instance.
	 */
	@Inject
	private UtilsService mUtilsService;

	private static final String AMOS = "M";


	/**
	 * Gets the instance
	 */
	public static PermissionsManager getInstance() {
        return ourInstance;
    }

	/**
	 * Default constructor
	 */
	private PermissionsManager() {
		this.mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
	}

	/**
	 * Converts given values to array
	 * @param requestedPermissions Permissions as string format
	 * @return Converted array of permission. You can send it to requestPermissions method.
	 * @throws IllegalArgumentException If given requestPermissions is null or empty
	 */
	public String[] asArray(String... requestedPermissions) {
		/** Check requested permissions */
		if (requestedPermissions == null ||
				requestedPermissions.length == 0) {
			throw new IllegalArgumentException("There is no given permission");
		}

		/** Create an array which store given permissions */
		final int size = requestedPermissions.length;
		// Copies into a new array, so later changes to the varargs array passed by the caller do
		// not reach the result.
		final String[] dest = new String[size];
		for(int i = 0; i < size; ++i) dest[i] = requestedPermissions[i];

		/** Return permission array */
		return dest;
	}

	/**
	 * @param permissionResult PERMISSION_GRANTED or PERMISSION_DENIED
	 * @return true if result is granted, false otherwise
	 */
	public boolean hasGranted(int permissionResult) {
		return permissionResult == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @param firstPermissionResult permission results as passed to onRequestPermissionsResult,
	 *                            each PERMISSION_GRANTED or PERMISSION_DENIED
	 * @return true if results are granted, false otherwise
	 */
	public boolean hasGranted(int[] firstPermissionResult) {
		// Starts false for an empty array. Android passes empty results when a permission request
		// is interrupted, so that case counts as not granted. Otherwise one denied entry is
		// enough, e.g. {GRANTED, DENIED} gives false.
		boolean granted = firstPermissionResult.length > 0;

		for(int permission : firstPermissionResult) {
			if(!hasGranted(permission)) {
				granted = false;
				break;
			}
		}

		return granted;
	}


	/**
	 * Below M this asks UtilsService instead of the system. When the permission is missing, that
	 * path also shows a missing-permission message. The activity must be non-null only on that
	 * path.
	 */
	public boolean hasSelfPermission(final Context context, final String permission, final Activity activity) {
		boolean granted = true;

		if(this.isAMOSAndUp()) {
			granted = this.permissionHasGranted(context, permission);
		} else {  /** Check just permission to support old releases*/
			granted = this.permissionHasGrantedPreAMOS(context, permission, activity);
		}


		return granted;
	}

	/**
	 * Below M nothing is checked and true is returned. On M and up it stops at the first
	 * permission not granted, permissions must be non-null, and an empty array gives true.
	 */
	public boolean hasSelfPermissions(final Context context, final String[] permissions) {
		boolean granted = true;

		if(this.isAMOSAndUp()) {
			for(final String permission : permissions) {
				granted = this.permissionHasGranted(context, permission);
				if(!granted) break;
			}
		}

		return granted;

	}

	/**
	 * Requests all permissions for AMOS and upper.
	 *
	 * @param activity The activity which owns the permissions
	 * @param permissions Permissions array. You can generate this array by-using asArray method
	 * @param requestCode Requested code
	 */
	public void requestAllPermissions(Activity activity, String[] permissions, int requestCode) {
		/** Control parameters */
		if(activity == null || permissions == null) {
			// Throws on null input even below M, where nothing would be requested.
			throw new IllegalArgumentException("requestAllPermissions: activity or permissions is null.");
		}

		/** ensures that android is above M */
		if(this.isAMOSAndUp()) {
			// Below M nothing is requested and no onRequestPermissionsResult callback arrives, so
			// callers must not wait for one there.
			this.internalRequestPermissions(activity, permissions, requestCode);
		}

	}

	@TargetApi(Build.VERSION_CODES.M)
	private void internalRequestPermissions(Activity activity, String[] permissions, int requestCode) {
		/**Control parameters*/
		if(activity == null) {
			throw new IllegalArgumentException("internalRequestPermissions:Given activity is null.");
		}
		// Does not block. The answer arrives later in the activity's onRequestPermissionsResult
		// with the same requestCode.
		activity.requestPermissions(permissions, requestCode);
	}



	@TargetApi(Build.VERSION_CODES.M)
	private boolean permissionHasGranted(Context context, String permission) {
		return this.hasGranted(context.checkSelfPermission(permission));
	}

	private boolean permissionHasGrantedPreAMOS(Context context, final String permission, Activity activity) {
		/**Control parameters*/
		if(activity == null) {
			throw new IllegalArgumentException("permissionHasGrantedPreAMOS:Given activity is null.");
		}

		boolean granted = true;
		if(!this.mUtilsService.hasPermission(permission)) {
			Log.e("Service: " + permission, "permission not granted");
			// Posted through runOnUiThread, so the message is shown on the UI thread whichever
			// thread called this. The method returns false without waiting for it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mUtilsService.showMissingPermissions("missing permission: " + permission);
				}
			});
			granted = false;
		}

		return granted;
	}

	private boolean isAMOSAndUp() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

}
