package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;

import com.privotec.mobile.acs.services.di.DI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyValueStorageTest {

	@Test
	public void writtenValuesAreReadBackAfterFlushAndCanBeDeleted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		KeyValueStorage storage = DI.createInjector().getInstance(KeyValueStorage.class);
		storage.setMainActivity(activity);

		storage.writeKeyValue("level", "7");
		long deadline = SystemClock.uptimeMillis() + 10000;
		while (!storage.hasKey("level") && SystemClock.uptimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals("7", storage.readKeyValue("level"));
		assertEquals("Dear Diary", storage.getApplicationName());

		assertTrue(storage.deleteKeyValue("level"));
		assertFalse(storage.hasKey("level"));
		assertNull(storage.readKeyValue("level"));
	}
}
