/*
 * Robolectric tests for CompassActivity and its CompassSurfaceView. The tests seed the shared
 * preferences and start the activity, then check the view's private fields through Host's
 * reflection helpers. They also feed readings through the shadow sensor manager. They cover
 * settings loaded at start, the drawing loop on a bitmap surface, needle animation, pressure
 * averaging and height formatting. They cover the menu too, along with the height and unit dialogs
 * and the broadcasts those dialogs send to the widgets.
 */
package com.android.nollec.compass;

import static com.android.nollec.compass.Host.addSensors;
import static com.android.nollec.compass.Host.awaitFrames;
import static com.android.nollec.compass.Host.call;
import static com.android.nollec.compass.Host.get;
import static com.android.nollec.compass.Host.send;
import static com.android.nollec.compass.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.nollec.compass.ShadowBitmapSurfaceView.BitmapSurfaceHolder;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {
	private static float altitude(float press) {
		return SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, press);
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. This is the same file the activity and the widget tests read.
		return RuntimeEnvironment.getApplication().getSharedPreferences(CompassActivity.PREFS_NAME, 0);
	}

	private static CompassActivity start() {
		return Robolectric.buildActivity(CompassActivity.class).setup().get();
	}

	private static Dialog heightDialog(CompassActivity activity) {
		activity.showDialog(CompassActivity.DIALOG_HEIGHT_SETTING);
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	private static String lastBroadcast() {
		java.util.List<android.content.Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Gives the action of the most recent broadcast, or null when nothing has been sent.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void startLoadsSavedSettingsIntoView() throws Exception {
		// Each preference key maps to one view field: "height type" 1 sets isSetBaseDate, "unit
		// type" 1 sets unitType, and the two relative values become baseHeight and basePress.
		prefs().edit().putInt("height type", 1).putInt("unit type", 1)
				.putFloat("relative height", 50).putFloat("relative press", 1000).commit();
		CompassSurfaceView view = start().compassview;
		assertEquals(true, get(view, "isSetBaseDate"));
		assertEquals(50f, get(view, "baseHeight"));
		assertEquals(1000f, get(view, "basePress"));
		assertEquals(1, get(view, "unitType"));
	}

	@Test
	public void liveDisplayFollowsSensors() throws Exception {
		// The sensors must exist before setup, because the activity looks them up when it starts.
		addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_TEMPERATURE,
				Sensor.TYPE_PRESSURE);
		ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
		CompassSurfaceView view = controller.get().compassview;
		BitmapSurfaceHolder holder = (BitmapSurfaceHolder) view.getHolder();
		send(Sensor.TYPE_PRESSURE, 1000f, 0, 0);
		// Gravity entirely on z means the phone is lying flat.
		send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
		// Phone flat, magnetic north along its x axis: its top points west.
		send(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0, -40f);
		holder.createSurface();
		// Waits for twelve frames from the view's loop thread so that its strings reflect the
		// readings above.
		awaitFrames(holder, 12);
		assertEquals("90", get(view, "degresStr"));
		assertEquals("E", call(view, "getDriectStr", (float) get(view, "curdegress")));
		assertEquals("1000.0", get(view, "pressureStr"));
		assertEquals(String.format("%1$5.1f", altitude(1000f)), get(view, "heightStr"));

		// The surface goes invalid for a pass of the loop, as on rotation, and comes back.
		holder.valid = false;
		// Polls every 10 ms, for at most about 10 s, until the loop has met the invalid surface at
		// least once.
		for (int i = 0; holder.refused == 0 && i < 1000; i++) {
			Thread.sleep(10);
		}
		holder.valid = true;
		// Two more frames prove that the loop drew again once the surface became valid.
		awaitFrames(holder, 2);
		controller.pause();
	}

	@Test
	public void needleTurnsTheShortWayAndLettersFollowSectors() throws Exception {
		CompassSurfaceView view = start().compassview;
		set(view, "curdegress", 350f);
		// From 350 to 10 the short way is +20 through north, so the direction is 1. One step moves
		// a tenth of that, to 352, and ten steps in all land on 370, which wraps to 10.
		view.newdegress = 10f;
		call(view, "setAnimationinfo");
		assertEquals(1, get(view, "direction"));
		call(view, "dealCurdegress");
		assertEquals(352f, (float) get(view, "curdegress"), 0.001f);
		for (int i = 0; i < 9; i++) {
			call(view, "dealCurdegress");
		}
		assertEquals(10f, (float) get(view, "curdegress"), 0.001f);

		// From 10 to 340 the short way is −30, so the direction is −1, and one step of 30/10 = 3
		// gives 7.
		view.newdegress = 340f;
		call(view, "setAnimationinfo");
		assertEquals(-1, get(view, "direction"));
		call(view, "dealCurdegress");
		assertEquals(7f, (float) get(view, "curdegress"), 0.001f);

		float[] degrees = {20, 45, 100, 135, 200, 225, 280, 320, 340};
		// Expected letters as the view spells them, including "ES" and "WN". Both 20 and 340 fall
		// in the north sector.
		String[] letters = {"N", "NE", "E", "ES", "S", "SW", "W", "WN", "N"};
		for (int i = 0; i < degrees.length; i++) {
			assertEquals(letters[i], call(view, "getDriectStr", degrees[i]));
		}
	}

	@Test
	public void pressureShowsFirstReadingThenAveragesTen() throws Exception {
		addSensors(Sensor.TYPE_PRESSURE);
		CompassSurfaceView view = start().compassview;
		// The first reading is shown directly. The nine that follow only fill a batch, so the
		// value stays at 1000.
		send(Sensor.TYPE_PRESSURE, 1000f, 0, 0);
		assertEquals(1000f, view.getNewPress(), 0.001f);
		for (int i = 0; i < 9; i++) {
			send(Sensor.TYPE_PRESSURE, i % 2 == 0 ? 1010f : 1016f, 0, 0);
		}
		assertEquals(1000f, view.getNewPress(), 0.001f);
		send(Sensor.TYPE_PRESSURE, 1016f, 0, 0);
		// The tenth reading completes the batch: (5 × 1010 + 5 × 1016) / 10 = 1013.
		assertEquals(1013f, view.getNewPress(), 0.001f);
	}

	@Test
	public void heightIsAbsoluteOrRelativeInMetresOrFeet() throws Exception {
		CompassSurfaceView view = start().compassview;
		set(view, "newPressure", 1000f);
		call(view, "getHeightFromPress");
		call(view, "changeDateToStr");
		assertEquals(String.format("%1$5.1f", altitude(1000f)), get(view, "heightStr"));

		view.setBaseHeight(100f);
		view.setBasePress(1005f);
		view.setBaseDate(true);
		call(view, "getHeightFromPress");
		call(view, "changeDateToStr");
		float relative = 100f + altitude(1000f) - altitude(1005f);
		assertEquals(String.format("%1$5.1f", relative), get(view, "heightStr"));

		view.setUnitType(1);
		call(view, "changeDateToStr");
		assertEquals(String.format("%1$5.1f", 3.28f * relative), get(view, "heightStr"));

		set(view, "newPressure", 0f);
		view.setBaseDate(false);
		call(view, "getHeightFromPress");
		call(view, "changeDateToStr");
		assertEquals("--", get(view, "heightStr"));
	}

	@Test
	public void menuOpensCalibrationHeightAndUnit() {
		CompassActivity activity = start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Menu items 1, 2 and 3 are compass calibration, height calibration and units.
		assertEquals(activity.getString(R.string.compass_calibration), menu.findItem(1).getTitle());
		assertEquals(activity.getString(R.string.height_calibration), menu.findItem(2).getTitle());
		assertEquals(activity.getString(R.string.unit_setting), menu.findItem(3).getTitle());

		activity.onOptionsItemSelected(menu.findItem(1));
		assertEquals(CompassCalibrationActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menu.findItem(2));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.editText).isShown());
		activity.onOptionsItemSelected(menu.findItem(3));
		// The unit list has two entries, metres and feet.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
	}

	@Test
	public void heightDialogResetAndOkSaveRelativeBase() throws Exception {
		addSensors(Sensor.TYPE_PRESSURE);
		CompassActivity activity = start();
		send(Sensor.TYPE_PRESSURE, 1000f, 0, 0);
		Dialog dialog = heightDialog(activity);
		EditText edit = dialog.findViewById(R.id.editText);
		// With no saved base and metres as the unit, the field starts at "0.0".
		assertEquals("0.0", edit.getText().toString());
		assertEquals("m", ((TextView) dialog.findViewById(R.id.unit)).getText().toString());

		// A locale with a decimal comma: Reset's number still reads back on OK.
		Locale.setDefault(Locale.GERMANY);
		click(dialog, R.id.reset);
		assertEquals(String.format(Locale.US, "%1$5.1f", altitude(1000f)), edit.getText().toString());
		click(dialog, R.id.ok);
		// OK stores exactly the number shown in the field.
		assertEquals(Float.parseFloat(edit.getText().toString().trim()),
				prefs().getFloat("relative height", 0), 0.001f);
		edit.setText("120.5");
		click(dialog, R.id.ok);
		assertFalse(dialog.isShowing());
		assertEquals(1, prefs().getInt("height type", 0));
		assertEquals(120.5f, prefs().getFloat("relative height", 0), 0.001f);
		// The feet value is saved next to the metre value: 3.28 × 120.5 = 395.24.
		assertEquals(3.28f * 120.5f, prefs().getFloat("relative inch height", 0), 0.001f);
		// The base pressure saved is the current reading of 1000 hPa.
		assertEquals(1000f, prefs().getFloat("relative press", 0), 0.001f);
		assertEquals(true, get(activity.compassview, "isSetBaseDate"));
		assertEquals(120.5f, get(activity.compassview, "baseHeight"));
		assertEquals("com.android.nollec.appwidget.action.HEIGHT_SETTING_CHANGED", lastBroadcast());
	}

	@Test
	public void heightDialogInFeetKeepsBaseOnEmptyInputAndCancelKeepsAll() {
		prefs().edit().putInt("unit type", 1).putInt("height type", 1)
				.putFloat("relative height", 30.48f).putFloat("relative inch height", 100f).commit();
		Dialog dialog = heightDialog(start());
		EditText edit = dialog.findViewById(R.id.editText);
		// In feet, the field shows the saved "relative inch height" (100) and not the metre value.
		assertEquals("100.0", edit.getText().toString());
		assertEquals("ft", ((TextView) dialog.findViewById(R.id.unit)).getText().toString());
		// "-" does not parse as a number, so OK leaves both saved heights unchanged.
		edit.setText("-");
		click(dialog, R.id.ok);
		assertEquals(30.48f, prefs().getFloat("relative height", 0), 0.001f);
		assertEquals(100f, prefs().getFloat("relative inch height", 0), 0.001f);

		edit.setText("50");
		click(dialog, R.id.ok);
		// 50 ft × 0.3048 = 15.24 m.
		assertEquals(15.24f, prefs().getFloat("relative height", 0), 0.001f);
		assertEquals(50f, prefs().getFloat("relative inch height", 0), 0.001f);

		edit.setText("55");
		// Cancel closes the dialog and drops the typed 55.
		click(dialog, R.id.cancel);
		assertFalse(dialog.isShowing());
		assertEquals(50f, prefs().getFloat("relative inch height", 0), 0.001f);
	}

	@Test
	public void inputFilterAllowsFourIntegerDigitsAndOneDecimal() {
		EditText edit = heightDialog(start()).findViewById(R.id.editText);
		// The input filter allows at most four digits before the point, not counting a leading
		// minus, and one digit after it. The appended 5 and 6 are refused.
		edit.setText("123");
		edit.append("4");
		edit.append("5");
		assertEquals("1234", edit.getText().toString());
		edit.setText("-123");
		edit.append("4");
		edit.append("5");
		assertEquals("-1234", edit.getText().toString());
		edit.append(".");
		edit.append("5");
		edit.append("6");
		assertEquals("-1234.5", edit.getText().toString());
	}

	@Test
	public void unitDialogSavesOnOkOnly() throws Exception {
		CompassActivity activity = start();
		activity.showDialog(CompassActivity.DIALOG_UNINT_SETTING);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1);
		// Cancel discards the picked item: nothing is saved, the view keeps unit 0, and no
		// broadcast is sent.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs().getInt("unit type", 0));
		assertEquals(0, get(activity.compassview, "unitType"));
		assertNull(lastBroadcast());

		activity.showDialog(CompassActivity.DIALOG_UNINT_SETTING);
		// Activity.showDialog reuses the dialog it created the first time for the same id, so the
		// old reference is still the one on screen.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, prefs().getInt("unit type", 0));
		assertEquals(1, get(activity.compassview, "unitType"));
		assertEquals("com.android.nollec.appwidget.action.HEIGHT_UNIT_CHANGED", lastBroadcast());
	}
}
