/*
 * Checks where GameLevelData reads its files: before the first resume from the shipped assets,
 * afterwards from a bundle that the runtime config downloads and installs. The server answers in
 * queue order. First comes the runtime config JSON naming version 2 and the bundle path, then the
 * zip built in memory, whose level1.json holds level 1 instead of the shipped 0.
 */
package com.privotec.publishingsdk.gld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.GameLevelData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.Test;

/** Game level data from assets/gld (psdk.json's localBaseDir), then from the installed bundle (localhost:8080). */
public class GameLevelDataTest extends PsdkTestBase {

	@Test
	public void dataComesFromAssetsThenFromTheInstalledBundle() throws Exception {
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
			zip.putNextEntry(new ZipEntry("level1.json"));
			zip.write("{\"level\":1}".getBytes(StandardCharsets.UTF_8));
		}
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("{\"gldVersion\":\"2\",\"gldBundleLocation\":\"/rtc/bundle.zip\"}"));
		server.enqueue(new MockResponse().setBody(new Buffer().write(bundle.toByteArray())));
		// The fixed port matches the address the PSDK connects to; the two queued responses must
		// stay in this order.
		server.start(8080);
		try {
			ServiceManager sm = startPsdk();
			GameLevelData gld = sm.getGameLevelData();
			// The raw content keeps the asset file's trailing newline, while getData parses it
			// into a map whose level value is the integer 0.
			assertEquals("{\"level\":0}\n", gld.getDataFileContent("level1.json")); // shipped in assets/gld
			assertEquals(0, gld.getData("level1.json").get("level"));
			// A file in neither the assets nor the bundle yields null.
			assertNull(gld.getData("missing.json"));

			sm.getAppLifeCycleMgr().onResume(); // restart: the runtime config installs the bundle
			// The version becomes "2" only after the bundle is installed, so the reads after this
			// see the bundle's files.
			waitFor("installed bundle", () -> "2".equals(sm.getRuntimeConfig().getGldVersion()));
			assertEquals("{\"level\":1}", gld.getDataFileContent("level1.json"));
			assertEquals(1, gld.getData("level1.json").get("level"));
		} finally {
			server.shutdown();
		}
	}
}
