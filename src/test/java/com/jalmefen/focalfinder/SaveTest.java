/*
 * Checks the save path end to end. One capture click freezes the picture, and a second saves it as
 * a JPEG under DCIM/FocalFinder. The save also records the file in the media store, shows a toast
 * and starts a viewer on a FileProvider URI. The test waits in real time while idling the looper,
 * so work outside the main thread can finish.
 */
package com.jalmefen.focalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	@Test
	public void aFrozenPictureIsSavedListedAndOpened() throws Exception {
		MainActivity activity = AppHost.launch(true).get();
		activity.findViewById(R.id.capture).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		activity.findViewById(R.id.capture).performClick();
		Intent view = null;
		// Up to 200 rounds of 10 ms in real time, idling the looper each round, until the app
		// starts an activity; view stays null if it never does.
		for (int i = 0; i < 200 && view == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			view = shadowOf(activity).getNextStartedActivity();
		}

		// The first row inserted into this launch's media store stub names the saved file.
		File saved = new File(AppHost.mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(new File(AppHost.STORAGE, "DCIM/FocalFinder"), saved.getParentFile());
		// Four digits, then five dash-separated pairs of digits.
		assertTrue(saved.getName().matches("\\d{4}(-\\d\\d){5}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		Bitmap screen = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(640, screen.getWidth());
		assertEquals(360 - 60, screen.getHeight());
		assertEquals("image/jpeg", AppHost.mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(activity.getString(R.string.fileSavedTo) + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.jalmefen.focalfinder.provider/pictures/" + saved.getName(), view.getData().toString());
		assertEquals("image/jpeg", view.getType());
		// The viewer can read the content URI only through this grant.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}
}
