package com.privotec.mobile.acs.core.error;

import static org.junit.Assert.assertTrue;

import com.privotec.mobile.acs.services.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Coded log messages go to the log under their enum's scope, with the message code. */
public class ErrorCodeTest extends AppTestBase {

	@Test
	public void startupTraceIsLoggedWithItsCode() {
		startApp(); // UserDataService traces its folder through ErrorCode.Trace
		boolean found = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrivoTec::Mobile::Core")) {
			// Only the prefix is fixed; the folder path after the slash depends on where the test
			// runs.
			found |= item.msg.startsWith("[00011] UserDataService:parentDir : /");
		}
		assertTrue(found);
	}
}
