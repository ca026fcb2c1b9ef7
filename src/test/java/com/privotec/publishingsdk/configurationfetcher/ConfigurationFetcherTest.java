/*
 * Checks the remote configuration fetch against a local HTTPS MockWebServer: each test enqueues
 * one response, starts the PSDK through PsdkTestBase and triggers the fetch with onResume. Setup
 * replaces the process-wide default HttpsURLConnection socket factory with one that trusts the
 * server's freshly generated certificate, and teardown puts the saved factory back so later tests
 * in the same JVM use the normal one. The tests cover three things: fetched values overriding
 * psdk.json, the cache file written after a fetch and read back when the server fails, and
 * multi-byte text surviving the read.
 */
package com.privotec.publishingsdk.configurationfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Remote configuration over HTTPS (localhost:8443, psdk.json's serverDomain) and external configuration flags. */
public class ConfigurationFetcherTest extends PsdkTestBase {
	/**
	 * JUnit builds a new test instance for each test method, so every test gets a fresh server
	 * with an empty response queue.
	 */
	private final MockWebServer server = new MockWebServer();
	/**
	 * Captured at construction, before startHttpsServer replaces it, so stopHttpsServer can
	 * restore the original.
	 */
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Before
	public void startHttpsServer() throws Exception {
		// The subject alternative name must be localhost, or hostname verification fails when the
		// PSDK connects to localhost.
		HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		// The second argument is false so the server speaks HTTPS directly instead of acting as a
		// tunnelling proxy.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
		// Connections that use the default factory will trust the generated certificate and
		// nothing else.
		HttpsURLConnection.setDefaultSSLSocketFactory(
				new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
		// The port is fixed to match the address the PSDK takes from psdk.json; if 8443 is already
		// taken, start throws and the test fails.
		server.start(8443);
	}

	@After
	public void stopHttpsServer() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		server.shutdown();
	}

	@Test
	public void fetchedValuesOverridePsdkJsonAndAreCached() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"externalConfiguration\":{\"rateMePopupEnabled\":false}}"));
		ServiceManager sm = startPsdk();
		ExternalConfigurationService ext = sm.getExtConfiguration();
		assertTrue(ext.isRateMePopupEnabled()); // psdk.json
		sm.getAppLifeCycleMgr().onResume();

		RecordedRequest request = server.takeRequest(30, TimeUnit.SECONDS);
		// The path carries the store name and the app's package name, followed by a query string.
		assertTrue(request.getPath(), request.getPath().startsWith("/remote-config/v3/google/" + activity.getPackageName() + "?"));
		assertTrue(request.getPath(), request.getPath().contains("type=externalConfiguration"));
		// The fetched value is applied asynchronously, so waitFor pumps the main looper until the
		// flag flips.
		waitFor("fetched rateMe flag", () -> !ext.isRateMePopupEnabled());
		assertTrue(ext.isBuyMePopupEnabled()); // not fetched: psdk.json's value

		File cache = new File(cacheDir(), "ttpsdk/configuration.json");
		// length() is 0 while the file does not exist, so this single check covers both creation
		// and content.
		waitFor("cached configuration", () -> cache.length() > 0); // saved 5 s after the fetch
		assertTrue(read(cache).contains("rateMePopupEnabled"));
	}

	@Test
	public void cachedConfigurationIsUsedWhenTheServerFails() throws Exception {
		File cache = new File(cacheDir(), "ttpsdk/configuration.json");
		cache.getParentFile().mkdirs();
		// In the cache the externalConfiguration value is a JSON string holding escaped JSON, not
		// an object as in the server's response.
		Files.write(cache.toPath(), "{\"externalConfiguration\":\"{\\\"buyMePopupEnabled\\\":false}\"}".getBytes(StandardCharsets.UTF_8));
		// A 500 makes the fetch fail, which leaves the cache file as the only source of
		// buyMePopupEnabled=false.
		server.enqueue(new MockResponse().setResponseCode(500));
		CountDownLatch loaded = new CountDownLatch(1);
		// The delegate is static; PsdkTestBase's teardown sets it back to null.
		ServiceManager.setConfigurationDelegate(loaded::countDown);

		ServiceManager sm = startPsdk();
		sm.getAppLifeCycleMgr().onResume();
		// Only waits for the request to arrive; the returned request is not needed.
		server.takeRequest(30, TimeUnit.SECONDS);
		assertTrue(loaded.await(30, TimeUnit.SECONDS));
		assertFalse(sm.getExtConfiguration().isBuyMePopupEnabled());
		// Flags absent from the cache keep their psdk.json values.
		assertTrue(sm.getExtConfiguration().isRateMePopupEnabled());
	}

	@Test
	public void fetchedTextKeepsCharactersSplitBetweenReads() throws Exception {
		// The body starts with 13 ASCII bytes, so each 2-byte é begins at an odd offset. A read
		// ending at any even byte count, for example 8192, stops after the first byte of a
		// character.
		String text = new String(new char[6000]).replace('\0', '\u00e9'); // two bytes each, from an odd offset
		server.enqueue(new MockResponse().setBody("{\"greeting\":\"" + text + "\"}"));
		ServiceManager sm = startPsdk();
		sm.getAppLifeCycleMgr().onResume();
		waitFor("fetched greeting", () -> sm.getConfigurationFetcher().getString("greeting") != null);
		// If each read were decoded on its own, a split character would not come back as é and the
		// strings would differ.
		assertEquals(text, sm.getConfigurationFetcher().getString("greeting"));
	}
}
