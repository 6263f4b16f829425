/*
 * Static helpers for the tests. They give access to the shadow of the application's SensorManager,
 * and they add sensors and deliver readings to its listeners. They also read, write and call
 * private members of views by reflection, and poll a bitmap surface holder until the view's loop
 * thread has posted enough frames.
 */
package com.android.nollec.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadow.api.Shadow;

/** Test helpers: Robolectric's sensors, and a look at the views' private state. */
public final class Host {
	private Host() {
	}

	public static ShadowSensorManager sensors() {
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Returns the Robolectric shadow attached to this manager, which holds its sensors and
		// listeners.
		return Shadow.extract(manager);
	}

	/** Adds the phone's sensors of these types. */
	public static void addSensors(int... types) {
		for (int type : types) {
			// Each type gets a new shadow sensor. Tests add sensors before starting activities, so
			// the activities find them by type.
			sensors().addSensor(ShadowSensor.newInstance(type));
		}
	}

	public static void send(int type, float... values) {
		// Looks up the added sensor of this type so that the event carries it.
		Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
		sensors().sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	public static Object get(Object target, String name) throws Exception {
		// getDeclaredField sees only fields declared on the object's own class, not on its
		// superclasses.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static Object call(Object target, String name, Object... args) throws Exception {
		// Picks the first declared method whose name and parameter count match. Types are not
		// checked, so boxed arguments such as a Float are unboxed by invoke for float parameters.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits until the view's loop thread has posted this many more frames. */
	public static void awaitFrames(ShadowBitmapSurfaceView.BitmapSurfaceHolder holder, int count)
			throws InterruptedException {
		// The target counts from the frames already posted, so earlier frames do not satisfy the
		// wait. The loop polls every 10 ms for at most 10 s.
		int target = holder.frames + count;
		long deadline = System.currentTimeMillis() + 10000;
		while (holder.frames < target && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		if (holder.frames < target) {
			throw new AssertionError("no frame drawn");
		}
	}
}
