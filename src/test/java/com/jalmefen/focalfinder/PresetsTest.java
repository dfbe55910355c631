/*
 * Checks the presets dialog and the Database behind it. Ticking a preset draws its frame on the
 * overlay at a size that follows the zoom. The negative button deletes ticked presets, and the
 * neutral button opens a form that refuses a missing caption, aspect or length. frameEdge probes
 * the overlay pixel where a frame's top edge should lie, and click presses a dialog button and
 * lets the resulting work run.
 */
package com.jalmefen.focalfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

	/**
	 * Built-in captions in the order the dialog lists them; tests pick items by their index here.
	 */
	private static final String[] BUILT_IN = {
		"100mm @ APS-C (3:2, 150 mm)", "100mm @ Full-Frame (3:2, 100 mm)", "250mm @ APS-C (3:2, 375 mm)",
		"50mm @ APS-C (3:2, 75 mm)", "50mm @ Full-Frame (3:2, 50 mm)", "85mm @ Full-Frame (3:2, 85 mm)"};

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Items become strings so they compare with assertArrayEquals.
	 */
	private static String[] items(AlertDialog dialog) {
		CharSequence[] items = shadowOf(dialog).getItems();
		String[] result = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = items[i].toString();
		}
		return result;
	}

	/** Dialog buttons hand their clicks on through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alpha of the overlay's pixel on the top edge of a preset's frame at the current length. */
	private static int frameEdge(MainActivity activity, int current, int length) {
		AspectView overlay = activity.findViewById(R.id.formatCrop);
		Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		// The frame's height is the overlay's scaled by current / length. At 28 mm a 50 mm frame
		// is 0.56 of it, so on a 360 px high overlay it is 201 px, and its top edge lies at 180 -
		// 100 = 80.
		int height = (int) (overlay.getHeight() * (current / (float) length));
		return Color.alpha(bitmap.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2 - height / 2));
	}

	@Test
	public void tickedPresetsShowTheirFramesAndAreKeptAndDeleted() {
		MainActivity activity = AppHost.launch(true).get();
		activity.findViewById(R.id.presets).performClick();
		AlertDialog presets = dialog();
		assertArrayEquals(BUILT_IN, items(presets));
		// No preset is ticked yet, so nothing is drawn there.
		assertEquals(0, frameEdge(activity, 28, 50));

		// Item 4 is 50mm @ Full-Frame; OK keeps it ticked and stores it as active.
		shadowOf(presets).clickOnItem(4);
		click(presets, DialogInterface.BUTTON_POSITIVE);
		assertTrue(frameEdge(activity, 28, 50) > 0);
		// The frames follow the zoom: 45 mm at progress 200.
		((SeekBar) activity.findViewById(R.id.focalLength)).setProgress(200);
		// At 45 mm the 50 mm frame has grown, so the old edge is clear and the new one is drawn.
		assertEquals(0, frameEdge(activity, 28, 50));
		assertTrue(frameEdge(activity, 45, 50) > 0);
		assertTrue(new Database(activity).getPresetsActive()[4]);

		activity.findViewById(R.id.presets).performClick();
		shadowOf(dialog()).clickOnItem(0);
		// The negative button deletes every ticked preset: the newly ticked item 0 and the still
		// ticked item 4, leaving four.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertArrayEquals(new String[] {BUILT_IN[1], BUILT_IN[2], BUILT_IN[3], BUILT_IN[5]}, items(dialog()));
	}

	@Test
	public void anOwnPresetNeedsACaptionAndAnAspect() {
		MainActivity activity = AppHost.launch(true).get();
		activity.findViewById(R.id.presets).performClick();
		// The neutral button opens the form for an own preset.
		click(dialog(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog form = dialog();
		LinearLayout fields = (LinearLayout) ((ViewGroup) form.findViewById(android.R.id.custom)).getChildAt(0);
		// The form is read by position: a row whose second child is the length field, then the
		// caption field, then the aspect spinner.
		EditText length = (EditText) ((LinearLayout) fields.getChildAt(0)).getChildAt(1);
		EditText caption = (EditText) fields.getChildAt(1);
		Spinner aspect = (Spinner) fields.getChildAt(2);
		// The length field starts at the current focal length.
		assertEquals("28", length.getText().toString());

		click(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.errorCaption), ShadowToast.getTextOfLatestToast());
		caption.setText("Mine");
		click(form, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.errorAspect), ShadowToast.getTextOfLatestToast());
		// Refused input keeps the form open and stores nothing.
		assertSame(form, dialog());
		assertEquals(BUILT_IN.length, new Database(activity).getPresets(false).length);

		length.setText("");
		aspect.setSelection(2);
		click(form, DialogInterface.BUTTON_POSITIVE);
		// An empty length is refused, with the focal length prompt as the toast.
		assertEquals(activity.getString(R.string.focalLength), ShadowToast.getTextOfLatestToast());
		assertSame(form, dialog());
		length.setText("120");
		click(form, DialogInterface.BUTTON_POSITIVE);
		// Valid input closes the form and shows the presets dialog again, with the new preset
		// after the six built-ins and not ticked.
		assertNotSame(form, dialog());
		assertEquals("Mine (4:3, 120 mm)", items(dialog())[6]);
		assertEquals(false, new Database(activity).getPresetsActive()[6]);
	}

	@Test
	public void aNewDatabaseRecreatesTheBuiltInPresetsAndKeepsThemVisible() {
		Database database = new Database(RuntimeEnvironment.getApplication());
		// A flag set through one Database is read back by a fresh one over the same storage, and
		// the built-ins still number six.
		database.setPresetVisible(database.getPresetIds()[1], true);
		database = new Database(RuntimeEnvironment.getApplication());
		assertArrayEquals(new boolean[] {false, true, false, false, false, false}, database.getPresetsActive());
	}

	@Test
	public void aspectFactorsAreWidthByHeight() {
		assertEquals(1.5f, Database.getAspectFactor("3:2"), 0);
		// Text without the colon, or with no numbers, gives 0 rather than an exception.
		assertEquals(0f, Database.getAspectFactor("3-2"), 0);
		assertEquals(0f, Database.getAspectFactor("wide"), 0);
	}
}
