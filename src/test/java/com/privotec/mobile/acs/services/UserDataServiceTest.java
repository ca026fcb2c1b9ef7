/*
 * Saves two user-data entries and checks that they reach userData.json in the private directory.
 * It then tears the activity down, calls newProcess and starts again, and expects the new service
 * instance to return both values.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** User data is saved to userData.json and read back when the service starts. */
public class UserDataServiceTest extends AppTestBase {

	@Test
	public void savedUserDataIsReloadedOnTheNextStart() throws Exception {
		startApp();
		UserDataService userData = service(UserDataService.class);
		userData.put("show_mute_alert", "0");
		// The third argument scopes the key; reading it back below passes the same "profile"
		// argument.
		userData.put("pet", "cat", "profile");
		userData.save();
		File file = new File(service(ApplicationService.class).getPrivateDir("privateDir"), "userData.json");
		// The saved JSON must hold the key and value as the pair "show_mute_alert":"0".
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"show_mute_alert\":\"0\""));

		// A full pause, stop and destroy before newProcess, so the next startApp builds a fresh
		// service that reads the saved data.
		controller.pause().stop().destroy();
		newProcess();
		startApp();
		UserDataService reloaded = service(UserDataService.class);
		assertEquals("0", reloaded.get("show_mute_alert"));
		assertEquals("cat", reloaded.get("pet", "profile"));
	}
}
