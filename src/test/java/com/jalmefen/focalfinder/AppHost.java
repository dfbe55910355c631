/*
 * Prepares the Robolectric environment the app needs and then starts the app. Storage points at a
 * fixed folder, and a fresh media store stub answers the media authority. MainActivity is then
 * built, set up and given the user's answer to its permission request. showSurface lays the window
 * out and plays the surface callbacks so the preview can start. launch calls it last, and tests
 * that build an activity themselves call it directly.
 */
package com.jalmefen.focalfinder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import host.MediaStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

/**
 * Does the host's part for the app under Robolectric, as a device would: external storage and
 * the media store, the user's answer to the permission request, and the surface of the preview.
 */
final class AppHost {

	/** One folder for every run: FileProvider keeps its roots in a static map. */
	static final File STORAGE = new File("target/storage").getAbsoluteFile();
	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Replaced by each launch, so after several launches in one test it holds only the rows of the
	 * latest; SaveTest reads the saved picture's row from it.
	 */
	static MediaStoreStub mediaStore;

	private AppHost() {
	}

	/** Launches MainActivity; the user allows or refuses the permissions it asks for. */
	static ActivityController<MainActivity> launch(boolean allow) {
		// Both the storage root and the public folders resolve to STORAGE, so a picture saved
		// under DCIM lands in target/storage/DCIM.
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
		mediaStore = new MediaStoreStub();
		ShadowContentResolver.registerProviderInternal("media", mediaStore);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		if (allow) {
			// Granted before the answer is delivered, so permission checks the activity makes
			// while handling it find the permissions held; on refusal nothing is granted.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		}
		int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// One answer per entry of PERMISSIONS, in the same order, under request code 0.
		activity.onRequestPermissionsResult(0, PERMISSIONS, new int[] {answer, answer});
		showSurface(activity);
		return controller;
	}

	/** Lays the window out, then creates and sizes the preview's surface as the window system does. */
	static void showSurface(MainActivity activity) {
		// Runs layout and posted work first, so the surface view exists with a laid-out size; its
		// width and height read below would be 0 before layout.
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView surface = activity.findViewById(R.id.surface);
		// After refused permissions the activity never shows the main layout, so there is no
		// surface to create.
		if (surface == null) {
			return;
		}
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		// Runs what the surface callbacks posted, so the caller gets an activity whose preview has
		// already started.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
