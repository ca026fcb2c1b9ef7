/*
 * Launches the game with AnalyticsImpl shadowed, so each event that reaches the PSDK analytics is
 * kept as one string in logged instead of being sent. The test calls AnalyticsService's logging
 * methods in turn. It then compares the recorded strings, filtered to the game's own events, with
 * the expected text. Sorting the parameters makes that text independent of JSON key order.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.GameApp;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.analytics.AnalyticsImpl;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's analytics calls reach the PSDK analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsServiceTest.ShadowAnalyticsImpl.class)
public class AnalyticsServiceTest {
	/**
	 * Static so that the shadow instance Robolectric creates and the test share it, and
	 * synchronized because the PSDK also logs from its own threads.
	 */
	static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

	/** Records what reaches the PSDK analytics. */
	@Implements(AnalyticsImpl.class)
	public static class ShadowAnalyticsImpl {
		@Implementation protected void logEvent(long targets, String log, JSONObject params, boolean timed) {
			// A TreeMap orders the keys, so {Scene=Home, Dialog=Lock, Level_ID=0} is recorded as
			// {Dialog=Lock, Level_ID=0, Scene=Home}.
			Map<String, Object> sorted = new TreeMap<String, Object>();
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				String key = keys.next();
				sorted.put(key, params.opt(key));
			}
			// Each entry reads name, then the sorted params, then " timed" only for timed events,
			// e.g. TT_Page {Page Number=3} timed.
			logged.add(log + " " + sorted + (timed ? " timed" : ""));
		}
		@Implementation protected void endLogEvent(String log, Object params) { logged.add("end " + log); }
	}

	@Test
	public void gameEventsReachThePsdkAnalytics() throws Exception {
		logged.clear();
		ActivityController<MainActivity> controller = GameApp.launch();
		assertTrue(ServiceManager.instance().getAnalytics() instanceof AnalyticsImpl);
		// The launch itself must have logged the device info event with a Device Idiom parameter;
		// the whole list is the failure message.
		assertTrue(logged.toString(), logged.toString().contains(AnalyticsService.FLURRY_EVENT_DEVICE_INFO + " {Device Idiom="));
		logged.clear();
		AnalyticsService analytics = DI.getRootInjector().getInstance(AnalyticsService.class);

		analytics.logEvent("TT_Open Diary", false);
		analytics.logEventWithParam("TT_Page", "Page Number", "3", true);
		analytics.logEventWithParam2("TT_Sticker", "Name", "star", "Page Number", "3", false);
		analytics.logEventWithParamsDict("TT_Theme", Arrays.asList("Theme"), Arrays.asList("pink"), false);
		// comma-separated keys and values get the game's current level added
		analytics.logEventWithParams("TT_Scene", "Scene,Dialog", "Home,Lock", false);
		// endTimedEvent reaches endLogEvent and is recorded as "end TT_Page".
		analytics.endTimedEvent("TT_Page");
		logged.removeIf(event -> !event.startsWith("TT_") && !event.startsWith("end ")); // the PSDK's own events from its threads
		assertEquals("[TT_Open Diary {}, TT_Page {Page Number=3} timed, TT_Sticker {Name=star, Page Number=3}, "
				+ "TT_Theme {Theme=pink}, TT_Scene {Dialog=Lock, Level_ID=0, Scene=Home}, end TT_Page]", logged.toString());

		// fewer values than keys, or a comma in the last value: each key and the level keep their own value
		logged.clear();
		// Two keys but one value: Scene gets Home and Dialog gets N/A, as the assertion below
		// expects.
		analytics.logEventWithParams("TT_Scene", "Scene,Dialog", "Home", false);
		analytics.logEventWithParams("TT_Note", "Page,Text", "3,Hi, you", false);
		analytics.logEventWithParamsDict("TT_Theme", Arrays.asList("Theme", "Font"), Arrays.asList("pink"), false);
		logged.removeIf(event -> !event.startsWith("TT_"));
		// Text keeps "Hi, you" whole, and the dictionary variant also gives the unmatched Font the
		// value N/A.
		assertEquals("[TT_Scene {Dialog=N/A, Level_ID=0, Scene=Home}, TT_Note {Level_ID=0, Page=3, Text=Hi, you}, "
				+ "TT_Theme {Font=N/A, Theme=pink}]", logged.toString());
		GameApp.close(controller);
	}
}
