/*
 * Checks what the permission answer does at start: granted shows the main controls, refused
 * finishes with a toast and no main layout, and leaving before any answer only saves state.
 */
package com.jalmefen.focalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void allowedPermissionsOpenTheMainScreen() {
		MainActivity activity = AppHost.launch(true).get();
		for (int id : new int[] {R.id.surface, R.id.formatCrop, R.id.focalLength, R.id.settings, R.id.presets, R.id.capture}) {
			assertNotNull(activity.findViewById(id));
		}
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusedPermissionsFinishWithAToast() {
		MainActivity activity = AppHost.launch(false).get();
		assertNull(activity.findViewById(R.id.surface));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permissionsRequired),
				ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingWhileThePermissionsAreAskedForSavesTheState() {
		// Built without AppHost, so no permission answer ever arrives and the activity stays
		// waiting on its request.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Saving state mid-request must not fail, and the main screen must still be absent
		// afterwards.
		controller.pause().stop().saveInstanceState(new Bundle());
		assertNull(controller.get().findViewById(R.id.surface));
	}
}
