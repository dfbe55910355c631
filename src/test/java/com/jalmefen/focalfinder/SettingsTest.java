/*
 * Checks Settings: values entered there are clamped and stored, and the main screen that Back
 * starts applies the range, stored length, aspect and grid. openSettings asserts that the main
 * activity finishes and builds Settings from the intent it sent. The AspectView geometry is also
 * checked directly on a bare view.
 */
package com.jalmefen.focalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static Settings openSettings(MainActivity activity, boolean fromMenu) {
		if (fromMenu) {
			shadowOf(activity).clickMenuItem(R.id.menu_settings);
		} else {
			activity.findViewById(R.id.settings).performClick();
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Opening the settings finishes the main screen, which Settings later starts again.
		assertTrue(activity.isFinishing());
		// Robolectric only records started intents, so Settings is built here from the captured
		// one.
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	/** Types a focal length into its preference's dialog and presses OK, as a user does. */
	private static void typeFocalLength(Settings settings, String text) {
		EditTextPreference preference = (EditTextPreference) settings.findPreference("focalLengthV2");
		// Opens the preference's edit dialog against the settings' screen.
		preference.performClick(settings.getPreferenceScreen());
		preference.getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted click so the value is stored before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets a list to one of its entries, as the list's dialog does when a user picks it. */
	private static void choose(Settings settings, String key, int entry) {
		((ListPreference) settings.findPreference(key)).setValueIndex(entry);
	}

	private static int storedFocalLength() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("focalLengthV2", 0);
	}

	@Test
	public void chosenSettingsApplyOnTheMainScreenThatBackOpens() {
		Settings settings = openSettings(AppHost.launch(true).get(), false);
		typeFocalLength(settings, "3");
		// Values are clamped into range: 3 is raised to 5 and 250 lowered to 100.
		assertEquals(5, storedFocalLength());
		typeFocalLength(settings, "250");
		assertEquals(100, storedFocalLength());
		// A cleared field is no number and changes nothing.
		typeFocalLength(settings, "");
		assertEquals(100, storedFocalLength());
		// Index 2 of the range list, index 2 of the aspect list (4:3 here) and index 1 of the grid
		// list (thirds lines); their effects are checked below.
		choose(settings, "focalRange", 2);
		choose(settings, "aspect", 2);
		choose(settings, "grid", 1);

		settings.onBackPressed();
		// Back starts MainActivity; it is built from that intent without AppHost, so its surface
		// is shown separately.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AppHost.showSurface(activity);
		// The chosen range gives a seek bar up to 1200, and the stored 100 mm shows as the
		// full-frame length.
		assertEquals(1200, ((SeekBar) activity.findViewById(R.id.focalLength)).getMax());
		assertEquals("100 mm full frame", ((TextView) activity.findViewById(R.id.focalText)).getText().toString());
		AspectView overlay = activity.findViewById(R.id.formatCrop);
		// 4:3 on a 640x360 screen: 480 px wide from x = 80, with rule-of-thirds lines at 240 and 400.
		assertEquals(480, overlay.getUsableWidth());
		Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		// x = 40 lies in the shaded left bar outside the 4:3 area, x = 240 is on a thirds line,
		// and x = 300 is inside and clear.
		assertEquals(170, Color.alpha(bitmap.getPixel(40, 180)));
		assertEquals(190, Color.alpha(bitmap.getPixel(240, 100)));
		assertEquals(0, Color.alpha(bitmap.getPixel(300, 100)));
	}

	@Test
	public void thirdPartyLicencesShowInAWebView() {
		Settings settings = openSettings(AppHost.launch(true).get(), true);
		settings.findPreference("thirdParty").performClick(settings.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView licences = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		assertTrue(shadowOf(licences).getLastLoadData().data.contains("metadata-extractor"));
	}

	@Test
	public void aspectModesSetTheUsableWidthAndOffsets() {
		AspectView view = new AspectView(RuntimeEnvironment.getApplication(), null);
		view.setSize(2000, 1000);
		// Per mode: usable width, left offset, right offset. At 1.5 on 2000x1000 the width is 1000
		// * 1.5 = 1500, centred from (2000 - 1500) / 2 = 250 to 1750. At 3 it is 3000, wider than
		// the view, running from -500 to 2500. Off uses the full 2000.
		int[][] expected = {{2000, 0, 2000}, {1500, 250, 1750}, {3000, -500, 2500}};
		float[] modes = {AspectView.MODE_OFF, 1.5f, 3f};
		for (int i = 0; i < modes.length; i++) {
			view.setMode(modes[i]);
			assertEquals(expected[i][0], view.getUsableWidth());
			assertEquals(expected[i][1], view.getOffsetLeft());
			assertEquals(expected[i][2], view.getOffsetRight());
		}
	}
}
