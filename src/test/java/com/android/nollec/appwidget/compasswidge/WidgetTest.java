/*
 * Robolectric tests for the two home-screen widgets. A tap on the compass widget must start the
 * compass activity. The height widget must show relative or absolute height in metres or feet.
 * Widgets are created on the shadow home screen, and their views are attached to an activity
 * window so that the sensor listener registers. The height and unit dialogs of CompassActivity
 * then drive the widget through the provider's broadcasts, and a rebuild replays the last
 * RemoteViews.
 */
package com.android.nollec.appwidget.compasswidge;

import static com.android.nollec.compass.Host.addSensors;
import static com.android.nollec.compass.Host.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;

import com.android.nollec.compass.CompassActivity;
import com.android.nollec.compass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager homeScreen = shadowOf(AppWidgetManager.getInstance(app));

	private static String metres(float height) {
		// Formats the same way as the view, with the metre suffix the assertions expect.
		return String.format("%1$5.1f", height) + "m";
	}

	private static float altitude(float press) {
		return SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, press);
	}

	/** The height widget's view, shown on a window as the home screen shows it. */
	private TempWidgetView heightWidget(int id) {
		TempWidgetView view = (TempWidgetView) homeScreen.getViewFor(id);
		// Attaching to a window runs onAttachedToWindow. Without it the view never registers for
		// pressure, and send would not reach it.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		return view;
	}

	private TempWidgetView heightWidget() {
		return heightWidget(homeScreen.createWidget(TempWidgetProvider.class, R.layout.tempwidege));
	}

	/** The home screen rebuilds the widget from its last views, as on rotation. */
	private String rebuiltHeightWidget(int id) {
		// The rebuilt view is a new instance with no reading yet, so it is attached and fed 1000
		// hPa again before its text is read.
		homeScreen.reconstructWidgetViewAsIfPhoneWasRotated(id);
		TempWidgetView view = heightWidget(id);
		send(Sensor.TYPE_PRESSURE, 1000f, 0, 0);
		return view.getHeightStr();
	}

	@Test
	public void compassWidgetTapOpensCompassScreen() {
		int id = homeScreen.createWidget(CompassWidgetProvider.class, R.layout.compasswidege);
		homeScreen.getViewFor(id).findViewById(R.id.compassWidget).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("nollec/CompassActivity", started.getAction());
		assertEquals(CompassActivity.class.getName(),
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
	}

	@Test
	public void heightWidgetShowsHeightAndFollowsCompassScreen() {
		addSensors(Sensor.TYPE_PRESSURE);
		// "height type" 1 selects relative mode, with base height 100 m at 1005 hPa.
		app.getSharedPreferences(CompassActivity.PREFS_NAME, 0).edit().putInt("height type", 1)
				.putFloat("relative height", 100).putFloat("relative press", 1005).commit();
		int id = homeScreen.createWidget(TempWidgetProvider.class, R.layout.tempwidege);
		TempWidgetView widget = heightWidget(id);
		assertEquals("--", widget.getHeightStr());
		CompassActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
		send(Sensor.TYPE_PRESSURE, 1000f, 0, 0);
		assertEquals(metres(100 + altitude(1000) - altitude(1005)), widget.getHeightStr());

		activity.showDialog(CompassActivity.DIALOG_HEIGHT_SETTING);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText("200");
		dialog.findViewById(R.id.ok).performClick();
		// Runs the work queued on the main looper after OK, so that the widget update lands before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		// OK takes the current 1000 hPa as the new base pressure, so the height is exactly the
		// entered 200 m.
		assertEquals(metres(200), widget.getHeightStr());

		activity.showDialog(CompassActivity.DIALOG_UNINT_SETTING);
		AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(units).clickOnItem(1);
		units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("656.0ft", widget.getHeightStr());
		// The rebuilt widget must show the same unit and base, which proves they travel in the
		// RemoteViews and not only in the old view.
		assertEquals("656.0ft", rebuiltHeightWidget(id));

		activity.showDialog(CompassActivity.DIALOG_HEIGHT_SETTING);
		((EditText) dialog.findViewById(R.id.editText)).setText("300");
		dialog.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 300 ft is stored as 300 × 0.3048 = 91.44 m and shown as 91.44 × 3.28 ≈ 299.92, so the
		// text is "299.9ft".
		assertEquals(String.format("%1$5.1f", 3.28f * 0.3048f * 300) + "ft", rebuiltHeightWidget(id));
	}

	@Test
	public void heightWidgetShowsAbsoluteHeightInFeet() {
		addSensors(Sensor.TYPE_PRESSURE);
		// No "height type" is set, so the base values are ignored and the height is absolute even
		// though they are stored.
		app.getSharedPreferences(CompassActivity.PREFS_NAME, 0).edit().putInt("unit type", 1)
				.putFloat("relative height", 100).putFloat("relative press", 1005).commit();
		TempWidgetView widget = heightWidget();
		send(Sensor.TYPE_PRESSURE, 1000f, 0, 0);
		assertEquals(String.format("%1$5.1f", 3.28f * altitude(1000)) + "ft", widget.getHeightStr());
	}
}
