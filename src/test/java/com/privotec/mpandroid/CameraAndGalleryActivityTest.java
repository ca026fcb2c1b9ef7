/*
 * Tests the system-app paths of CameraService, in which CameraActivity and GalleryActivity each
 * start an external app for result and handle what it returns. Shadows count the game's
 * picture-taken notifications, log picks and cancels, and make the media scanner return a fixed
 * content uri while keeping the scanned file. Through that file the test writes the photo that the
 * camera app would have written. The gallery cases insert or write real JPEGs, then hand the
 * picked uri back and check the reports sent to the game.
 */
package com.privotec.mpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityTest;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityTest.ShadowImagePickerWrapperJni;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaStore;

/** A photo from the camera app and a pick from the gallery, started through CameraService as the game does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraAndGalleryActivityTest.ShadowActionUtilsWrapperJni.class, ShadowImagePickerWrapperJni.class,
		CameraAndGalleryActivityTest.ShadowMediaScanner.class})
public class CameraAndGalleryActivityTest {

	// Counts the camera-taken notifications that would otherwise go to the game; setUp resets the
	// count.
	@Implements(ActionUtilsWrapperJni.class)
	public static class ShadowActionUtilsWrapperJni {
		static int picturesTaken;
		@Implementation protected void notifyCameraTookPicture() { picturesTaken++; }
	}

	/** The system media scanner: indexes the file and gives its content uri, through which the camera app writes to it. */
	@Implements(MediaStore.class)
	public static class ShadowMediaScanner extends ShadowMediaStore {
		/**
		 * Keeps the file that was last scanned, so the test can write the camera app's photo into
		 * it.
		 */
		static File scanned;
		@Implementation protected static Uri scanFile(ContentResolver resolver, File file) {
			scanned = file;
			// Always returns the content uri with id 1, whatever file is scanned.
			return MediaStore.Files.getContentUri("external", 1);
		}
	}

	private MainActivity main;
	private CameraService cameraService;

	@Before
	public void startGame() {
		ShadowActionUtilsWrapperJni.picturesTaken = 0;
		ShadowImagePickerWrapperJni.calls.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		cameraService = DI.getRootInjector().getInstance(CameraService.class);
	}

	@Test
	public void cameraSupportAndTakePictureSavesTheScaledPhoto() throws Exception {
		PackageManager packageManager = main.getPackageManager();
		// With both camera features off, no camera is supported.
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		assertFalse(cameraService.isCameraSupported());
		shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true); // only a front camera
		// A front camera alone is enough for the camera to count as supported.
		assertTrue(cameraService.isCameraSupported());

		cameraService.takePicture();
		// Builds the CameraActivity that takePicture made MainActivity start.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the camera app writes its photo to the output uri, which the media store keeps in the file it scanned
		assertEquals(MediaStore.Files.getContentUri("external", 1), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Writes a 2048x1536 JPEG into the scanned file, as the camera app would through that uri.
		Files.write(ShadowMediaScanner.scanned.toPath(), ImagePickerActivityTest.jpeg(2048, 1536));
		// The capture returns RESULT_OK with no data, so the activity has to rely on the output
		// file.
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);

		// The processed photo is saved as camera.jpg in the external files directory.
		Bitmap saved = BitmapFactory.decodeFile(new File(camera.getExternalFilesDir(null), "camera.jpg").getPath());
		// The saved photo is 1024x768, half of each side of the 2048x1536 input.
		assertEquals(1024, saved.getWidth());
		assertEquals(768, saved.getHeight());
		assertEquals(1, ShadowActionUtilsWrapperJni.picturesTaken);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void galleryPickHandsTheTransformedPixelsAndCancelIsReported() throws Exception {
		// a 1600x900 photo in the device's media store
		ContentResolver resolver = main.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting the row makes the shadow provider give the image a file path in its DATA
		// column.
		Uri picked = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Queries the DATA column to learn where the image's bytes must be written.
		Cursor row = resolver.query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		row.moveToFirst();
		File photo = new File(row.getString(0));
		row.close();
		// The parent directory may not exist yet, and writing the file needs it.
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), ImagePickerActivityTest.jpeg(1600, 900));

		// Asks for a pick to be delivered at 200x150.
		cameraService.pickFromGallery(200, 150);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Hands back the content uri of the inserted image as the picked result.
		shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(gallery.isFinishing());
		// A successful gallery pick also sends the picture-taken notification.
		assertEquals(1, ShadowActionUtilsWrapperJni.picturesTaken);

		cameraService.pickFromGallery(200, 150);
		gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// A cancelled pick gives no data.
		shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The first pick is reported at 200x150 (30000 pixels), and the cancel follows it.
		assertEquals("[picked 200x150, 30000 pixels, cancelled]", ShadowImagePickerWrapperJni.calls.toString());
	}

	@Test
	public void galleryPickOfAFileIsTransformedAndOneThatCannotBeReadIsCancelled() throws Exception {
		// a gallery app that hands a file uri, which no provider answers; the second file is gone by then
		File photo = new File(main.getFilesDir(), "photo.jpg"), gone = new File(main.getFilesDir(), "gone.jpg");
		Files.write(photo.toPath(), ImagePickerActivityTest.jpeg(1600, 900));
		// Each file goes through a fresh GalleryActivity, and both activities finish.
		for (File file : new File[] {photo, gone}) {
			cameraService.pickFromGallery(200, 150);
			GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(file)));
			assertTrue(gallery.isFinishing());
		}
		// The readable file gives one pick at 200x150, and the unreadable one is reported as a
		// cancel.
		assertEquals("[picked 200x150, 30000 pixels, cancelled]", ShadowImagePickerWrapperJni.calls.toString());
	}
}
