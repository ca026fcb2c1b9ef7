/*
 * Starts the app, asks the progress dialog service to show its spinner, and measures the wait
 * until a dialog is showing. The spinner must not appear at once. It must appear after at least
 * 1000 ms from the call, and hiding must dismiss it and clear the service's shown flag.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The busy spinner shows after config.json's busyIndicatorDelay (1 s) and hides again. */
public class ProgressDialogServiceTest extends AppTestBase {

	@Test
	public void spinnerShowsAfterTheDelayAndHides() throws Exception {
		startApp();
		ProgressDialogService spinner = service(ProgressDialogService.class);
		long start = System.nanoTime();
		spinner.showProgressDialog(false);
		// Idling straight after the call runs anything posted without delay; still no dialog shows
		// that the spinner waits.
		ShadowLooper.idleMainLooper();
		assertNull(ShadowDialog.getLatestDialog());
		waitFor("the spinner", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Measured with System.nanoTime from before showProgressDialog, so the delay counts real
		// elapsed time.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(1000));
		assertTrue(spinner.isProgressDialogShown());

		// The dialog is kept before hiding, so the test can check that the same dialog stops
		// showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		spinner.hideProgressDialog();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(spinner.isProgressDialogShown());
	}
}
