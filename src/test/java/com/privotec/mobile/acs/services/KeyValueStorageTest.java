/*
 * Starts MainActivity and checks the key-value storage from the root injector. A written value
 * becomes readable, and the application name is read. Deleting the key reports success and leaves
 * no trace of it.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStorageTest {

	@Test
	public void writtenValuesAreReadBackAfterFlushAndCanBeDeleted() throws Exception {
		// setup runs the activity through create, start and resume, so the injector and storage
		// exist before they are looked up.
		Robolectric.buildActivity(MainActivity.class).setup();
		KeyValueStorage storage = DI.getRootInjector().getInstance(KeyValueStorage.class);

		storage.writeKeyValue("level", "7");
		// The write may complete later, so the test polls hasKey every 100 ms until the key
		// appears or a 10 s uptime deadline passes.
		long deadline = SystemClock.uptimeMillis() + 10000;
		while (!storage.hasKey("level") && SystemClock.uptimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals("7", storage.readKeyValue("level"));
		// The application's name is read from the app and must be "Dear Diary".
		assertEquals("Dear Diary", storage.getApplicationName());

		// Deleting an existing key returns true; afterwards hasKey is false and reading gives
		// null.
		assertTrue(storage.deleteKeyValue("level"));
		assertFalse(storage.hasKey("level"));
		assertNull(storage.readKeyValue("level"));
	}
}
