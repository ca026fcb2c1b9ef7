/*
 * Tests the runtime-config download against a MockWebServer on port 8080. Each test queues two
 * replies, a gld.json naming version 7 and a bundle path, and then the bundle bytes. It then
 * starts the PSDK and resumes the app so the config work runs. Because that work is asynchronous,
 * each test polls with waitFor and then checks the requests made, the installed files, the status
 * and the error. The server is started before each test and shut down after it, so queued replies
 * never carry over.
 */
package com.privotec.publishingsdk.runtimeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Gld.json and its bundle from psdk.json's runtimeConfig domain (http://localhost:8080). */
public class RuntimeConfigTest extends PsdkTestBase {
	private static final String LEVEL = "{\"level\":1}";
	private final MockWebServer server = new MockWebServer();

	@Before
	public void startServer() throws Exception {
		// The port is fixed, not random, because the PSDK's configured domain names this port.
		server.start(8080);
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	private RuntimeConfig resumeWithBundle(byte[] bundle) {
		// MockWebServer answers in the order replies were queued: the first reply goes to the
		// gld.json request, the second to the fetch of the gldBundleLocation path. Both are queued
		// before startPsdk, so no request finds an empty queue.
		server.enqueue(new MockResponse().setBody("{\"gldVersion\":\"7\",\"gldBundleLocation\":\"/rtc/bundle.zip\"}"));
		server.enqueue(new MockResponse().setBody(new Buffer().write(bundle)));
		ServiceManager sm = startPsdk();
		sm.getAppLifeCycleMgr().onResume(); // the first resume is a restart: the runtime config runs
		return sm.getRuntimeConfig();
	}

	private static byte[] zip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources writes the archive's central directory before
		// toByteArray reads the bytes.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("levels/level1.json"));
			zip.write(LEVEL.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	public void gldBundleIsDownloadedAndInstalled() throws Exception {
		RuntimeConfig rtc = resumeWithBundle(zip());
		waitFor("installed gld", () -> "7".equals(rtc.getGldVersion()));
		assertEquals(RuntimeConfigStatus.Done, rtc.getStatus());
		PublishingSDKAppInfo info = new PublishingSDKAppInfo(activity);
		// takeRequest returns requests in arrival order: first the gld.json path built from the
		// app id and version, then the bundle.
		assertEquals(String.format("/rtc/config/google/%s/%s/gld.json", info.getAppId(), info.getAppVer()),
				server.takeRequest().getPath());
		assertEquals("/rtc/bundle.zip", server.takeRequest().getPath());
		// relativeToAbsolute maps a bundle-relative path to its installed file, and gives null for
		// a path the bundle lacks.
		assertEquals(LEVEL, read(new File(rtc.relativeToAbsolute("levels/level1.json"))));
		assertNull(rtc.relativeToAbsolute("levels/missing.json"));
	}

	@Test
	public void upToDateBundleReportsItsVersion() throws Exception {
		PublishingSDKAppInfo info = new PublishingSDKAppInfo(activity);
		// This version.txt already holds "7", the gldVersion the server will report, so the
		// installed bundle counts as current.
		File version = new File(info.getCacheDir() + "/ttpsdk/gld/" + info.getAppVer() + "/version.txt");
		version.getParentFile().mkdirs();
		Files.write(version.toPath(), "7".getBytes(StandardCharsets.UTF_8));
		RuntimeConfig rtc = resumeWithBundle(zip());
		waitFor("up to date", () -> rtc.getStatus() == RuntimeConfigStatus.Done);
		assertEquals("7", rtc.getGldVersion());
		// A count of one shows the queued bundle reply was never fetched.
		assertEquals(1, server.getRequestCount()); // gld.json only
	}

	@Test
	public void brokenBundleEndsInError() throws Exception {
		// The local header is 30 bytes plus the 18-byte entry name, 48 in all, so a 50-byte cut
		// keeps only 2 bytes of the entry's compressed data.
		RuntimeConfig rtc = resumeWithBundle(Arrays.copyOf(zip(), 50)); // cut inside the entry's data
		waitFor("unzip error", () -> rtc.getPSDKLastError() == PublishingSDKErrors.PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR);
		assertEquals(RuntimeConfigStatus.Error, rtc.getStatus());
		// No bundle was installed, so no version is reported.
		assertNull(rtc.getGldVersion());
	}
}
