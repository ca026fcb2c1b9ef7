package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.privotec.mpandroid.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** J14: runtime permission checks and requests, as AudioRecorder asks for RECORD_AUDIO. */
public class PermissionsManagerTest extends AppTestBase {

	@Test
	public void missingPermissionIsRequestedAndThenGranted() {
		MainActivity activity = startApp();
		PermissionsManager permissions = PermissionsManager.getInstance();
		assertFalse(permissions.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO, activity));

		permissions.requestAllPermissions(activity, permissions.asArray(Manifest.permission.RECORD_AUDIO), 2);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
		assertFalse(permissions.hasGranted(new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(permissions.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO, activity));
		assertTrue(permissions.hasSelfPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }));
		assertFalse(permissions.hasSelfPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }));
	}
}
