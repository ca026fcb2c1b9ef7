/*
 * Checks the PermissionsManager singleton against the activity that AppTestBase.startApp returns.
 * The first test covers the runtime-permission path. A permission that was never granted is
 * reported missing, and a request reaches the activity with its code and list. hasGranted needs a
 * non-empty result array with every entry granted, and granting through the shadow application
 * turns the checks true. The second test lowers SDK_INT below Android M, where the answer depends
 * only on what the app declares.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.privotec.mpandroid.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

/** Runtime permission checks and requests, as AudioRecorder asks for RECORD_AUDIO. */
public class PermissionsManagerTest extends AppTestBase {

	@Test
	public void missingPermissionIsRequestedAndThenGranted() {
		MainActivity activity = startApp();
		PermissionsManager permissions = PermissionsManager.getInstance();
		// RECORD_AUDIO is not granted by default under Robolectric, so the check is false.
		assertFalse(permissions.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO, activity));

		// asArray wraps the single permission; request code 2 must come back unchanged in the
		// recorded request.
		permissions.requestAllPermissions(activity, permissions.asArray(Manifest.permission.RECORD_AUDIO), 2);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
		// One denied entry among the results makes the whole answer false.
		assertFalse(permissions.hasGranted(new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));
		assertFalse(permissions.hasGranted(new int[0])); // the user cancelled the request

		// Granting through the shadow application changes what the activity's permission check
		// returns.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(permissions.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO, activity));
		assertTrue(permissions.hasSelfPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }));
		// Every listed permission must be granted; CAMERA is still missing, so the pair fails.
		assertFalse(permissions.hasSelfPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }));
	}

	@Test
	public void beforeAndroidMOnlyDeclaredPermissionsAreGranted() {
		MainActivity activity = startApp();
		// SDK_INT is a static final field, so it is changed by reflection. The finally block sets
		// it back to VANILLA_ICE_CREAM, so later tests in the sandbox see that level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			// Below M, the test expects RECORD_AUDIO to count as granted and READ_CONTACTS not.
			assertTrue(PermissionsManager.getInstance().hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO, activity));
			assertFalse(PermissionsManager.getInstance().hasSelfPermission(activity, Manifest.permission.READ_CONTACTS, activity));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
	}
}
