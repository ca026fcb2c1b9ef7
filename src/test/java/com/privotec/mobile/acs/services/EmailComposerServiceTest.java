/*
 * Drives the mail service against a launched game and checks the intents it starts and the files
 * it writes. The test makes three sendMail calls and one gallery save. nextMail polls the main
 * looper and reads the activity field, so the test must set that field before the first call. The
 * calls run in a fixed order. The first attaches a real JPEG. The second first turns off
 * Robolectric's lenient image decoding, so a text file fails to decode. The third passes an empty
 * path, so a screenshot is taken instead.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.GameApp;
import com.privotec.mpandroid.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The game's mail opens a chooser for ACTION_SEND with a file or a screenshot attached; screenshots go to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class EmailComposerServiceTest {
	/**
	 * Set by the test right after launch; nextMail reads the activity starts recorded on it.
	 */
	private MainActivity activity;

	/** Waits (up to 10 s) for the mail thread to start the chooser on the main looper; returns the mail intent in it. */
	private Intent nextMail() throws InterruptedException {
		Intent chooser = null;
		// Each pass sleeps first, so the mail thread has time to post. It then runs what was
		// posted and takes the next started activity. getNextStartedActivity consumes it, so each
		// nextMail sees only one new mail.
		for (int i = 0; i < 200 && chooser == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			chooser = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull("no chooser started", chooser);
		// The chooser's own toString is the failure message, so a wrong activity start shows what
		// was actually started.
		assertEquals(chooser.toString(), Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels wrapped inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	/**
	 * Reads only the first two bytes and expects 0xFF then 0xD8, the JPEG start-of-image marker. A
	 * file shorter than that reads -1 and gives false.
	 */
	private static boolean isJpeg(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return in.read() == 0xFF && in.read() == 0xD8;
		}
	}

	@Test
	public void mailCarriesTheAttachmentOrAScreenshotAndTheGallerySaveIsScanned() throws Exception {
		// Storage is reported mounted before launch, so the external files directory and the
		// public Pictures directory can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = GameApp.launch();
		activity = controller.get();
		EmailComposerService service = DI.getRootInjector().getInstance(EmailComposerService.class);

		// An 8x8 bitmap compressed as JPEG makes a real picture for the first mail to attach.
		File page = new File(activity.getExternalFilesDir(null), "page.jpg");
		try (OutputStream out = new FileOutputStream(page)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		service.sendMail("mum@example.com", "My diary", "<b>Look</b>", page.getAbsolutePath(), 0, 0, 100, 100, false);
		Intent mail = nextMail();
		assertArrayEquals(new String[] { "mum@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("My diary", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body "<b>Look</b>" comes back as plain "Look": the tags are dropped, and trim
		// absorbs any surrounding whitespace.
		assertEquals("Look", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		// The attachment is the file URI of the given path itself.
		assertEquals(Uri.fromFile(page), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// a file that is no picture decodes to nothing, as on a device, and is attached as it is
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File notes = new File(activity.getExternalFilesDir(null), "notes.txt");
		Files.write(notes.toPath(), "Dear diary".getBytes(StandardCharsets.UTF_8));
		service.sendMail("mum@example.com", "My diary", "Look", notes.getAbsolutePath(), 0, 0, 100, 100, false);
		assertEquals(Uri.fromFile(notes), nextMail().getParcelableExtra(Intent.EXTRA_STREAM));
		// Sending must leave the attached text file's contents as they were.
		assertEquals("Dear diary", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));

		// no file: the engine view's screenshot is attached
		service.sendMail("mum@example.com", "My diary", "Look", "", 0, 0, 50, 50, true);
		// The screenshot's URI is a file URI, so its path names the written file directly.
		Uri shot = nextMail().getParcelableExtra(Intent.EXTRA_STREAM);
		File shotFile = new File(shot.getPath());
		// The screenshot is written under the fixed name AppScreenShot.jpg and must start with the
		// JPEG marker.
		assertEquals("AppScreenShot.jpg", shotFile.getName());
		assertTrue(isJpeg(shotFile));

		// a screenshot saved to the photo gallery is a JPEG in Pictures, handed to the media scanner
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Clears the scanner's recorded paths, so only this save can be found below.
		ShadowMediaScannerConnection.reset();
		service.saveToPhotoGallery(0, 0, 100, 100);
		File saved = null;
		// Polls up to 200 times every 50 ms without idling the looper. The inner loop keeps the
		// last scanned path.
		for (int i = 0; i < 200 && saved == null; i++) {
			Thread.sleep(50);
			for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
				saved = new File(path);
			}
		}
		assertNotNull("nothing scanned", saved);
		assertEquals(pictures, saved.getParentFile());
		// The saved name must be eight digits, a dash, six digits and ".jpg".
		assertTrue(saved.getName().matches("\\d{8}-\\d{6}\\.jpg"));
		assertTrue(isJpeg(saved));
		GameApp.close(controller);
	}
}
