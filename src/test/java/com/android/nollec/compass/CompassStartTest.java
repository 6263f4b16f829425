/*
 * Starts the app the way the launcher does and saves one frame from its surface view. The activity
 * is resolved from the package's launch intent and built with that intent. The surface view's
 * bitmap holder is created, and the test waits for the loop thread to post a frame. That frame is
 * written as a PNG, and the title of the dialog on screen is printed. Native graphics mode makes
 * the bitmap hold real pixels.
 */
package com.android.nollec.compass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.android.nollec.compass.ShadowBitmapSurfaceView.BitmapSurfaceHolder;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the launcher intent opens its activity, whose view draws a frame on the display
 * stand-in. The frame goes to target/compass-screen.png and the dialog's title is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassStartTest {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The entry class comes from resolving the launch intent, so the test follows whatever
		// activity the manifest names.
		Class<? extends Activity> entry = Class.forName(
				launch.resolveActivity(app.getPackageManager()).getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, launch).setup();

		BitmapSurfaceHolder holder = (BitmapSurfaceHolder)
				((CompassSurfaceView) controller.get().findViewById(R.id.compassview)).getHolder();
		// Creating the surface lets the view's loop thread start drawing.
		holder.createSurface();
		Host.awaitFrames(holder, 1);
		synchronized (holder) {
			// The path is relative to the working directory, and FileOutputStream fails if the
			// target folder does not exist.
			try (FileOutputStream out = new FileOutputStream("target/compass-screen.png")) {
				holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = dialog.findViewById(R.id.alertdialog_custom_title);
		System.out.println("Dialog on screen: " + title.getText());
		// Takes the activity through pause, stop and destroy before the test ends.
		controller.pause().stop().destroy();
	}
}
