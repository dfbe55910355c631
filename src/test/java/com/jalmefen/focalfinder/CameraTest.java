/*
 * Checks how the main screen uses the camera: the focal length found on the first run, the error
 * path, zoom-driven sizes, distorted frames when zooming out, freezing a capture, and display
 * rotation. Which picture the camera sees is chosen before launch through the camera.picture
 * system property, which is cleared after each test. The helpers read the stored focal length, the
 * latest showing dialog and the shadow of the activity's camera.
 */
package com.jalmefen.focalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/**
	 * The property is JVM-wide, so it is cleared here or the next test's camera would keep seeing
	 * this test's picture instead of the default.
	 */
	@After
	public void usualPicture() {
		System.clearProperty("camera.picture");
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static int storedFocalLength() {
		return PreferenceManager.getDefaultSharedPreferences(context()).getInt("focalLengthV2", 0);
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one was dismissed, which lets tests assert
		// that a start stayed silent.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private static ShadowCamera camera(MainActivity activity) {
		// Reads MainActivity's private field camera by reflection; renaming that field breaks
		// every test that uses this.
		return Shadow.extract(ReflectionHelpers.<Camera>getField(activity, "camera"));
	}

	private static void idle(int millis) {
		// Advances the main looper's clock and runs what falls due, such as preview frames posted
		// with a delay or the posted picture callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void pictureFile(byte[] data) throws Exception {
		File file = File.createTempFile("picture", ".jpg");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		// The camera reads this property when it opens and when it takes a picture, so it must be
		// set before launch.
		System.setProperty("camera.picture", file.getPath());
	}

	/** A JPEG with no Exif data. */
	private static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Compressing a plain bitmap writes no Exif block and so no focal length tag; only the
		// size matters, as it becomes the preview size.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}

	@Test
	public void firstRunReadsTheFocalLengthFromTheExifOfAPicture() {
		MainActivity activity = AppHost.launch(true).get();
		assertTrue(camera(activity).isPreviewing());
		// 28 comes from the default picture on the first run, is stored, and is then shown as the
		// full-frame value.
		assertEquals(28, storedFocalLength());
		assertEquals(context().getString(R.string.deviceRecognized) + " 28 mm", dialogMessage());
		assertEquals("28 mm " + context().getString(R.string.fullFormat),
				((TextView) activity.findViewById(R.id.focalText)).getText().toString());
		// Later starts take no picture.
		ShadowDialog.reset();
		// The dialog record was reset first, so a null message shows the second launch opened no
		// dialog, the stored length being kept.
		AppHost.launch(true);
		assertNull(dialogMessage());
	}

	@Test
	public void aPictureWithoutTheTagStoresTheLensDefaultSilently() throws Exception {
		pictureFile(jpeg(64, 48));
		AppHost.launch(true);
		// The lens's 4.0 mm x 6.25.
		assertEquals(25, storedFocalLength());
		assertNull(dialogMessage());
	}

	@Test
	public void bytesThatAreNoPictureShowTheNotRecognizedDialog() throws Exception {
		pictureFile("no picture".getBytes());
		AppHost.launch(true);
		// Undecodable bytes give the same 25 mm lens value, but this time the dialog names it and
		// points to the settings.
		assertEquals(25, storedFocalLength());
		assertEquals(context().getString(R.string.deviceNotRecognized) + " 25 mm\n"
				+ context().getString(R.string.focalLengthSettings), dialogMessage());
	}

	@Test
	public void aCameraThatCannotOpenShowsTheErrorAndFinishes() {
		// No file exists there, so opening the camera throws.
		System.setProperty("camera.picture", "target/missing.jpg");
		MainActivity activity = AppHost.launch(true).get();
		// Only the prefix is checked, since the toast may carry more text after it.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context().getString(R.string.cameraError)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void zoomSetsTheFocalLengthsAndTheViewSizes() {
		MainActivity activity = AppHost.launch(true).get();
		SeekBar bar = activity.findViewById(R.id.focalLength);
		bar.setProgress(200);
		// (200 / 800) ^ 1.5 * 8 + 0.6 = 1.6; 28 mm * 1.6 = 45 mm, 45 / 1.5 = 30 mm APS-C.
		assertEquals("45 mm full frame", ((TextView) activity.findViewById(R.id.focalText)).getText().toString());
		assertEquals("30 mm APS-C", ((TextView) activity.findViewById(R.id.focalApsc)).getText().toString());
		// The 640x480 preview fills the 360 px high screen: 480x360, scaled by 1.6.
		View surface = activity.findViewById(R.id.surface);
		assertEquals(768, surface.getLayoutParams().width);
		assertEquals(576, surface.getLayoutParams().height);
	}

	@Test
	public void aPreviewWiderThanTheScreenFillsItsWidth() throws Exception {
		// With an 800x360 preview fitted to the 640 px screen width, the height is 360 * 640 / 800
		// = 288.
		pictureFile(jpeg(800, 360));
		View surface = AppHost.launch(true).get().findViewById(R.id.surface);
		assertEquals(640, surface.getLayoutParams().width);
		assertEquals(288, surface.getLayoutParams().height);
	}

	@Test
	public void zoomingOutPastTheLensShowsDistortedPreviewFrames() {
		MainActivity activity = AppHost.launch(true).get();
		((SeekBar) activity.findViewById(R.id.focalLength)).setProgress(0);
		// Gives the posted preview frames time to reach the app and become the distortion image.
		idle(100);
		ImageView distortion = activity.findViewById(R.id.distortion);
		assertEquals(View.VISIBLE, distortion.getVisibility());
		Bitmap frame = ((BitmapDrawable) distortion.getDrawable()).getBitmap();
		// The 640x480 frame decoded at 1/8; its corners are pulled from outside and left clear.
		assertEquals(80, frame.getWidth());
		assertEquals(Color.TRANSPARENT, frame.getPixel(0, 0));
		// (40, 30) is the centre of the 80x60 frame, which stays opaque.
		assertEquals(255, Color.alpha(frame.getPixel(40, 30)));
	}

	@Test
	public void captureFreezesThePictureAndBackReturnsToThePreview() {
		MainActivity activity = AppHost.launch(true).get();
		ImageButton capture = activity.findViewById(R.id.capture);
		ImageView captured = activity.findViewById(R.id.captured);
		capture.performClick();
		// The picture callback is posted on the main looper, so the frozen picture appears only
		// after idling.
		idle(100);
		assertEquals(View.VISIBLE, captured.getVisibility());
		// 640 is the width of the default picture, the full size the camera hands back.
		assertEquals(640, ((BitmapDrawable) captured.getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.ic_save_white_48dp, shadowOf(capture.getDrawable()).getCreatedFromResId());
		// Back while a picture is frozen returns to the live preview instead of leaving the
		// activity.
		activity.onBackPressed();
		assertTrue(camera(activity).isPreviewing());
		assertEquals(View.GONE, captured.getVisibility());
		assertEquals(R.drawable.ic_camera_alt_white_48dp, shadowOf(capture.getDrawable()).getCreatedFromResId());
		assertFalse(activity.isFinishing());
	}

	private static void rotateDisplay(int rotation) {
		WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
		// Changes only the rotation the default display reports; the configuration is left as it
		// is.
		shadowOf(windowManager.getDefaultDisplay()).setRotation(rotation);
	}

	private static void turn(ActivityController<MainActivity> controller, String qualifiers, int rotation) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		rotateDisplay(rotation);
		// Qualifiers are set first, so the configuration change delivers the new orientation
		// together with the matching rotation.
		controller.configurationChange();
	}

	/** The threads of MainActivity's that are alive now and were not among those given. */
	private static List<Thread> activityThreads(Set<Thread> before) {
		List<Thread> threads = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Nested and anonymous classes of MainActivity are named MainActivity$..., so this
			// keeps thread subclasses declared inside it and drops threads that existed before.
			if (!before.contains(thread) && thread.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void orientationTurnsThePreviewAndTheZoomSurvivesRecreation() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> controller = AppHost.launch(true);
		List<Thread> polling = activityThreads(before);
		// One launch starts exactly one polling thread.
		assertEquals(1, polling.size());
		// The display's rotation agrees with each configuration, as the orientation thread polls it.
		turn(controller, "+port", Surface.ROTATION_270);
		// Portrait at rotation 270 turns the preview by 180; landscape at rotation 0 gives 0.
		assertEquals(180, camera(controller.get()).getDisplayOrientation());
		turn(controller, "+land", Surface.ROTATION_0);
		assertEquals(0, camera(controller.get()).getDisplayOrientation());
		// The thread alone, once a second: reverse landscape turns the preview.
		rotateDisplay(Surface.ROTATION_270);
		// Real time, not looper time: the thread runs on its own, so the test sleeps past its next
		// once-a-second poll.
		Thread.sleep(1500);
		assertEquals(180, camera(controller.get()).getDisplayOrientation());

		((SeekBar) controller.get().findViewById(R.id.focalLength)).setProgress(300);
		// A progress of 300 must come back through the saved state of the recreated activity.
		controller.recreate();
		assertEquals(300, ((SeekBar) controller.get().findViewById(R.id.focalLength)).getProgress());
		// The destroyed activity's thread ends at its next poll.
		polling.get(0).join(2000);
		assertFalse(polling.get(0).isAlive());
	}
}
