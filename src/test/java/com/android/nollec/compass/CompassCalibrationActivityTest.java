/*
 * Robolectric tests for the calibration prompt shown at start and for CompassCalibrationActivity.
 * The activity uses the AKM settings file at a fixed path, so each test saves that file and the
 * missing parent folders first, then puts them back afterwards. The magnetic accuracy that drives
 * calibration is reported by calling every registered listener directly. Timing runs on the main
 * looper's fake clock: accuracy reports count only after the first second, and a report of 2 or
 * more held for one second marks success.
 */
package com.android.nollec.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The calibration prompt at start and the calibration screen, with the device's AKM file. */
@RunWith(RobolectricTestRunner.class)
public class CompassCalibrationActivityTest {
	/**
	 * Robolectric runs on the JVM, so this absolute path is on the machine running the tests.
	 */
	private static final File AKMD = new File("/data/misc/akmd/akmd_set.txt");
	private final List<File> createdDirs = new ArrayList<>();
	private byte[] akmdBefore;

	@Before
	public void keepAkmd() throws Exception {
		// Saves the file's bytes, or null if it is absent, so that restoreAkmd can put back
		// exactly what was there.
		akmdBefore = AKMD.exists() ? Files.readAllBytes(AKMD.toPath()) : null;
		// Records each missing ancestor, deepest first, so the later deletes remove children
		// before their parents.
		for (File dir = AKMD.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			createdDirs.add(dir);
		}
		// Without a magnetic sensor, calibration would have no sensor to register a listener on.
		Host.addSensors(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@After
	public void restoreAkmd() throws Exception {
		if (akmdBefore != null) {
			Files.write(AKMD.toPath(), akmdBefore);
		} else {
			// The file did not exist before the test, so any copy the test made is removed.
			AKMD.delete();
		}
		for (File dir : createdDirs) {
			dir.delete();
		}
	}

	private static void writeAkmd(String text) throws Exception {
		AKMD.getParentFile().mkdirs();
		Files.write(AKMD.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}

	private static void idle(long millis) {
		// Advances the looper's fake clock and runs every post that falls due within the given
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.alertdialog_custom_title)).getText().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the posts that the click queued.
		idle(0);
	}

	private static void reportAccuracy(int accuracy) {
		Sensor magnetic = ((android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		for (SensorEventListener listener : Host.sensors().getListeners()) {
			// Mimics the sensor manager by giving the accuracy change to every registered
			// listener.
			listener.onAccuracyChanged(magnetic, accuracy);
		}
	}

	private static boolean calibrated() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(CompassActivity.PREFS_NAME, 0)
				.getBoolean("calibration", false);
	}

	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
	}

	/** The calibration screen after OK on its start prompt. */
	private static ActivityController<CompassCalibrationActivity> calibrating() {
		ActivityController<CompassCalibrationActivity> controller =
				Robolectric.buildActivity(CompassCalibrationActivity.class).setup();
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		return controller;
	}

	@Test
	public void promptAtStartOpensCalibrationOrCloses() {
		CompassActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
		assertEquals(activity.getString(R.string.start_calibration), title(latest()));
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(CompassCalibrationActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
		press(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(latest().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noPromptOnlyWhenCalibratedAndFilePresent() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(CompassActivity.PREFS_NAME, 0)
				.edit().putBoolean("calibration", true).commit();
		Robolectric.buildActivity(CompassActivity.class).setup();
		// Calibrated but without the file, the prompt still shows.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		writeAkmd("gain=1\n");
		Robolectric.buildActivity(CompassActivity.class).setup();
		// With the file present as well, the second start shows no further dialog, so the count
		// stays at 1.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void calibrationSucceedsStoresFlagAndVibrates() throws Exception {
		writeAkmd("gain=-12.5,3\nname=abc\n");
		ActivityController<CompassCalibrationActivity> controller =
				Robolectric.buildActivity(CompassCalibrationActivity.class).setup();
		assertEquals(controller.get().getString(R.string.start_calibration), title(latest()));
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		// OK resets each gain value to 0 and keeps how many there are ("-12.5,3" becomes "0,0").
		// Other lines are left as they were.
		assertEquals("gain=0,0\nname=abc\n", new String(Files.readAllBytes(AKMD.toPath()), StandardCharsets.US_ASCII));
		assertEquals(1, Host.sensors().getListeners().size());

		// Waits past the first second before reporting accuracy 2, then holds it for a second,
		// which leads to success.
		idle(1000);
		reportAccuracy(2);
		idle(1000);
		assertTrue(calibrated());
		assertEquals(controller.get().getString(R.string.success), title(latest()));
		Vibrator vibrator = (Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration pattern on success, played once, since -1 means no repeat.
		assertArrayEquals(new long[] {100, 400, 400, 200}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void accuracyCountsFromOneSecondAndFromTwoOnly() {
		calibrating();
		// Calibration starts without creating the file when it is missing.
		assertFalse(AKMD.exists());
		// Accuracy 3 at time 0 falls inside the first second and is ignored. Accuracy 1 is below
		// 2, so two seconds pass without success. Only a later report of 2, held for one second,
		// succeeds.
		reportAccuracy(3);
		idle(999);
		reportAccuracy(1);
		idle(2000);
		assertFalse(calibrated());
		reportAccuracy(2);
		idle(1000);
		assertTrue(calibrated());
	}

	@Test
	public void emptyAkmdFileIsLeftAlone() throws Exception {
		writeAkmd("");
		calibrating();
		// An empty file is left at zero length.
		assertEquals(0, AKMD.length());
	}

	@Test
	public void backAsksBeforeSuccessAndClosesAfter() {
		CompassCalibrationActivity activity = calibrating().get();
		// Before success, Back asks for confirmation: No keeps the activity running and Yes
		// finishes it.
		back(activity);
		assertEquals(activity.getString(R.string.is_exit), title(latest()));
		press(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		back(activity);
		press(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		activity = calibrating().get();
		idle(1000);
		reportAccuracy(3);
		idle(1000);
		back(activity);
		// Accuracy 3 also counts as success, and after success Back finishes at once.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuRestartsCalibrationOrExits() throws Exception {
		CompassCalibrationActivity activity = calibrating().get();
		idle(1000);
		writeAkmd("gain=7\n");
		// Menu.FIRST restarts calibration: the listener goes at once, and after a second the file
		// is zeroed and the listener comes back. Menu.FIRST + 1 exits.
		activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		assertTrue(Host.sensors().getListeners().isEmpty());
		idle(1000);
		assertEquals("gain=0\n", new String(Files.readAllBytes(AKMD.toPath()), StandardCharsets.US_ASCII));
		assertEquals(1, Host.sensors().getListeners().size());
		activity.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsCalibrationAndResumeRearmsIt() {
		ActivityController<CompassCalibrationActivity> controller = calibrating();
		// Left and back within the first second: the pending delay passes while paused.
		idle(500);
		controller.pause();
		idle(1000);
		controller.resume();
		assertEquals(1, Host.sensors().getListeners().size());
		idle(1000);
		controller.pause();
		// Pausing always unregisters the listener.
		assertTrue(Host.sensors().getListeners().isEmpty());
		controller.resume();
		assertEquals(1, Host.sensors().getListeners().size());
		// Right after resume, the one-second wait starts again, so a report of 2 at that moment
		// does not count even after two seconds. The repeated report, held for a second, does.
		reportAccuracy(2);
		idle(2000);
		assertFalse(calibrated());
		reportAccuracy(2);
		idle(1000);
		assertTrue(calibrated());
	}
}
