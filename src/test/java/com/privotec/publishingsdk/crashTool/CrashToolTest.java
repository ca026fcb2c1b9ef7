/*
 * Checks that starting the PSDK registers HockeySDK's crash handler and that CrashTool breadcrumbs
 * become the crash description HockeySDK reads from its listener. Private HockeySDK fields are
 * read by reflection: the listener held by the installed ExceptionHandler and CrashManager's
 * static identifier. After onCrashesSent, the breadcrumb file in the cache directory is deleted
 * and the description is empty.
 */
package com.privotec.publishingsdk.crashTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.core.PsdkTestBase;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.File;
import java.lang.reflect.Field;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;
import org.junit.Test;

/** HockeyApp (real HockeySDK 5.2.0) registered with psdk.json's hockeyAppKey; breadcrumbs in the crash description. */
public class CrashToolTest extends PsdkTestBase {

	@Test
	public void breadcrumbsFormTheCrashDescriptionAndAreClearedAfterSending() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null); // an earlier start in this JVM may have installed HockeySDK's handler
		try {
			CrashTool crashTool = startPsdk().getCrashMonitoringToolService();
			// Registration happens asynchronously, so the test pumps the looper until the handler
			// appears.
			waitFor("HockeySDK's handler", () -> Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); // CrashManager.register
			// CrashManager keeps the key it was registered with in a static field.
			assertEquals("0123456789abcdef0123456789abcdef", hockeyIdentifier());
			crashTool.addBreadCrumb("level 3 started");
			crashTool.addBreadCrumb("shop opened");

			Field field = ExceptionHandler.class.getDeclaredField("mCrashManagerListener");
			field.setAccessible(true);
			CrashManagerListener listener = (CrashManagerListener) field.get(Thread.getDefaultUncaughtExceptionHandler());
			// The breadcrumbs appear in the order they were added, each followed by a newline.
			assertEquals("level 3 started\nshop opened\n", listener.getDescription()); // HockeySDK asks it for the crash description

			listener.onCrashesSent(); // HockeySDK's callback after the upload
			File breadcrumbs = new File(cacheDir(), "ttpsdk/crashTool/breadCrumbs.data");
			assertFalse(breadcrumbs.exists());
			assertEquals("", listener.getDescription());
		} finally {
			// Restores whatever handler was installed before the test, whether or not the
			// assertions passed.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	private static String hockeyIdentifier() throws Exception {
		Field identifier = net.hockeyapp.android.CrashManager.class.getDeclaredField("identifier");
		identifier.setAccessible(true);
		// The field is static, so get is called with a null target.
		return (String) identifier.get(null);
	}
}
