/*
 * Launches the game and checks three services taken from the root injector. Used memory must be
 * positive. The notification bus must deliver only the names an observer subscribed to, and
 * nothing after removal. The current language must be "en".
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.I18nService;
import com.privotec.mpandroid.GameApp;
import com.privotec.mpandroid.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Memory usage, the observer bus between services and the game language. */
@RunWith(RobolectricTestRunner.class)
public class GameUtilityServicesTest {

	@Test
	public void memoryObserversAndLanguage() throws Exception {
		ActivityController<MainActivity> controller = GameApp.launch();

		assertTrue(MemoryUsageService.getUsedMemory() > 0);

		NotificationService bus = DI.getRootInjector().getInstance(NotificationService.class);
		final List<String> seen = new ArrayList<String>();
		// The bus passes a NotificationService.Notification as the observer's argument; each
		// delivery is recorded as name=object.
		Observer observer = (observable, arg) -> {
			NotificationService.Notification n = (NotificationService.Notification) arg;
			seen.add(n.name + "=" + n.object);
		};
		bus.addObserver(observer, "pageSaved");
		// Trace: "pageSaved" with 3 is recorded. "themeChanged" is skipped, since nothing
		// subscribed to it. "pageSaved" without an object records null. After removal, the post
		// with 4 reaches no one, which gives the list asserted below.
		bus.postNotification("pageSaved", 3);
		bus.postNotification("themeChanged", "pink");
		bus.postNotification("pageSaved");
		bus.removeObserver(observer, "pageSaved");
		bus.postNotification("pageSaved", 4);
		assertEquals("[pageSaved=3, pageSaved=null]", seen.toString());

		// With the test's default locale settings the game runs in English.
		assertEquals("en", DI.getRootInjector().getInstance(I18nService.class).currentLanguage());
		GameApp.close(controller);
	}
}
