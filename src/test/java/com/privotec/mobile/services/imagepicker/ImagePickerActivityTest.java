/*
 * Exercises the in-app picker activities that CameraService starts, with the camera and the game's
 * JNI callbacks shadowed. ShadowPhotoCamera makes every picture an 800x600 JPEG, and
 * ShadowImagePickerWrapperJni logs each pick or cancel, together with the overlay's scale,
 * translation and rotation, in static fields that setUp clears. Each picker is built from the
 * intent that MainActivity recorded, then driven through its buttons, which buttons() finds in
 * layout order, and through synthetic touch events. Other test classes reuse the jpeg helper and
 * the JNI shadow.
 */
package com.privotec.mobile.services.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mpandroid.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The in-app picker (camera preview, take, back, switch camera; overlay moved, pinched and rotated). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ImagePickerActivityTest.ShadowImagePickerWrapperJni.class, ImagePickerActivityTest.ShadowPhotoCamera.class})
public class ImagePickerActivityTest {

	/** The game's side of the picker callbacks. */
	@Implements(ImagePickerWrapperJni.class)
	public static class ShadowImagePickerWrapperJni {
		/**
		 * Static so the test and other test classes can read what the shadow recorded; setUp
		 * clears it.
		 */
		public static final List<String> calls = new ArrayList<>();
		public static float[] overlay; // scale, translation x and y, rotation

		@Implementation protected void notifyPickingCancelled() { calls.add("cancelled"); }
		/**
		 * Records only the size and the pixel count: 200x150 gives 30000 pixels.
		 */
		@Implementation protected void notifySuccessfulPick(int[] pixels, int width, int height, float scale,
				float x, float y, float rotation, boolean growHorizontally) {
			calls.add("picked " + width + "x" + height + ", " + pixels.length + " pixels");
			overlay = new float[] {scale, x, y, rotation};
		}
	}

	/** The camera hardware: a picture is an 800x600 JPEG (Robolectric's camera hands an empty one). */
	@Implements(Camera.class)
	public static class ShadowPhotoCamera extends ShadowCamera {
		/**
		 * Only the JPEG callback is invoked; the shutter and raw callbacks never run.
		 */
		@Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The camera parameter is null, as the callback is not handed a camera.
			jpeg.onPictureTaken(jpeg(800, 600), null);
		}
	}

	// Encodes a blank bitmap of the given size as a JPEG at quality 90.
	public static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private MainActivity main;
	private CameraService cameraService;
	// Event time grows across every touch call, so events keep their order between gestures.
	private long time;

	@Before
	public void startGame() {
		ShadowImagePickerWrapperJni.calls.clear();
		// Camera infos are held statically by ShadowCamera, so those of a previous test are
		// removed.
		ShadowCamera.clearCameraInfo();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		cameraService = DI.getRootInjector().getInstance(CameraService.class);
	}

	@Test
	public void pickerTakesSwitchesAndCancels() {
		// Camera 0 faces back and camera 1 faces front.
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT);
		ImagePickerActivity picker = (ImagePickerActivity) startPicker(null, false);
		// Robolectric creates no surface, so the callback is invoked by hand to start the preview.
		picker.mPreview.surfaceCreated(picker.mPreview.getHolder()); // the window shows the preview surface
		Camera back = picker.mCamera;
		assertTrue(shadowOf(back).isPreviewing());
		// The fourth button switches camera: it releases the open one and opens the next.
		buttons().get(3).performClick(); // switch
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(picker.mCamera).isPreviewing());
		// Robolectric's legacy bitmaps refuse the front camera's mirroring scale, so take on the back camera
		buttons().get(3).performClick(); // switch, wrapping round to the first camera
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// The third button takes a picture, reports the pick and finishes the picker.
		buttons().get(2).performClick(); // take
		assertTrue(picker.isFinishing());

		// A second picker is backed out of, which reports a cancel.
		startPicker(null, false).onBackPressed();
		// The pick is reported at the 200x150 size passed to pickImage, not at the 800x600 size of
		// the picture.
		assertEquals("[picked 200x150, 30000 pixels, cancelled]", ShadowImagePickerWrapperJni.calls.toString());
		// Without manipulation the overlay keeps scale 1, no translation and no rotation.
		assertArrayEquals(new float[] {1, 0, 0, 0}, ShadowImagePickerWrapperJni.overlay, 0);
	}

	@Test
	public void overlayIsMovedPinchedAndRotated() {
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
		// Passing true selects ImagePickerActivityWithOverlayManip and gives it a 100x100 overlay.
		ImagePickerActivityBase picker = startPicker(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), true);
		View preview = picker.mPreview;
		float cx = 400, cy = 300;
		// one finger drags the overlay 50 px to the right
		touch(preview, MotionEvent.ACTION_DOWN, cx, cy);
		// The move ends 50 px to the right of the down point, and no other moves happen in
		// between.
		for (float dx : new float[] {10, 30, 50}) touch(preview, MotionEvent.ACTION_MOVE, cx + dx, cy);
		touch(preview, MotionEvent.ACTION_UP, cx + 50, cy);
		// two fingers spread from 200 to 600 px apart about the same centre
		touch(preview, MotionEvent.ACTION_DOWN, cx - 100, cy);
		// The second finger goes down 200 px from the first, centred on (cx, cy).
		touch(preview, pointerDown(), cx - 100, cy, cx + 100, cy);
		// The fingers then move to 400 and 600 px apart, still centred on (cx, cy).
		for (float d : new float[] {200, 300}) touch(preview, MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		touch(preview, pointerUp(), cx - 300, cy, cx + 300, cy);
		touch(preview, MotionEvent.ACTION_UP, cx - 300, cy);
		// two fingers turn a quarter turn about the same centre
		touch(preview, MotionEvent.ACTION_DOWN, cx - 100, cy);
		touch(preview, pointerDown(), cx - 100, cy, cx + 100, cy);
		// The line between the fingers turns from horizontal to vertical, which is a quarter turn.
		touch(preview, MotionEvent.ACTION_MOVE, cx, cy - 100, cx, cy + 100);
		touch(preview, pointerUp(), cx, cy - 100, cx, cy + 100);
		touch(preview, MotionEvent.ACTION_UP, cx, cy - 100);

		buttons().get(2).performClick(); // take
		assertEquals("[picked 200x150, 30000 pixels]", ShadowImagePickerWrapperJni.calls.toString());
		float[] overlay = ShadowImagePickerWrapperJni.overlay;
		// The reported scale after the spread is 1.5.
		assertEquals(1.5f, overlay[0], 1e-3);
		assertTrue(picker.mBaseOverlayScale.x > 0);
		// The 50 px drag is reported divided by the overlay's base scale x, which must be positive
		// for the division to be meaningful.
		assertEquals(50 / picker.mBaseOverlayScale.x, overlay[1], 1e-3);
		// No vertical drag was made, so the y translation is 0.
		assertEquals(0, overlay[2], 1e-3);
		// The quarter turn is reported as 90 degrees.
		assertEquals(90, overlay[3], 1e-3);
	}

	// Registers a camera with the given id and facing with ShadowCamera, so the picker can open
	// it.
	private static void addCamera(int id, int facing) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private ImagePickerActivityBase startPicker(Bitmap overlay, boolean manipulation) {
		// The last two numbers, 200 and 150, are the size at which picks are reported.
		cameraService.pickImage(overlay, manipulation, false, false, 128, false, true, 200, 150);
		Class<? extends ImagePickerActivityBase> type = manipulation ? ImagePickerActivityWithOverlayManip.class : ImagePickerActivity.class;
		// Builds the picker from the intent that the service made MainActivity start, gives it
		// window focus, and returns it.
		return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().windowFocusChanged(true).get();
	}

	/** The picker's buttons in layout order: back, gallery, take, switch camera. */
	private static List<Button> buttons() {
		List<Button> buttons = new ArrayList<>();
		for (int i = 0; i < ImagePickerActivityBase.relativeLayout.getChildCount(); i++) {
			View child = ImagePickerActivityBase.relativeLayout.getChildAt(i);
			if (child instanceof Button) buttons.add((Button) child);
		}
		return buttons;
	}

	// Puts pointer index 1 into the action's index bits: ACTION_POINTER_DOWN 5 | 1 << 8 gives 261.
	private static int pointerDown() { return MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT); }
	private static int pointerUp() { return MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT); }

	/** Sends a touch event with one pointer per (x, y) pair; gestures are a second apart, events 10 ms. */
	private void touch(View view, int action, float... xy) {
		// Each ACTION_DOWN advances the time 1000 ms and every other event 10 ms, so separate
		// gestures cannot be read as one.
		time += action == MotionEvent.ACTION_DOWN ? 1000 : 10;
		// Takes one pointer per x, y pair; an odd last value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow their index, so the id stays the same across a gesture's events.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The down time is always 0, and the remaining fields are neutral values for a finger on a
		// touchscreen.
		MotionEvent event = MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool after the synchronous dispatch.
		event.recycle();
	}
}
