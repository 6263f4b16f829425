/*
 * Draws the current height as text over the widget image, worked out from the pressure sensor. The
 * provider's RemoteViews calls the four setters to pass in the base pressure, base height,
 * relative-mode flag and unit, and each setter asks for a redraw. The view listens to the pressure
 * sensor only between attach and detach. Each reading is stored and triggers onDraw, which formats
 * the height through getHeightStr.
 */
package com.android.nollec.appwidget.compasswidge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.android.nollec.compass.R;

/**
 * View R.id.tempWidget of the height widget. TempWidgetProvider sets the base values and the unit
 * through RemoteViews. While attached to a window it listens to the pressure sensor and draws the
 * current height over its image, worked out as CompassSurfaceView does.
 */
@RemoteViews.RemoteView
public class TempWidgetView extends ImageView {
	/**
	 * Base pressure and base height are read only while isSetBaseDate is true. The height shown is
	 * then baseHeight plus the altitude change since basePress.
	 */
	private float basePress;
	private float baseHeight;
	private boolean isSetBaseDate;
	private int unitType = 0;
	private float newPressure;
	/**
	 * Stays false until the first sensor event arrives, so a freshly attached view shows "--".
	 */
	private boolean hasPressure;
	private SensorManager mSensorManager;
	private Paint mPaint = new Paint();

	public TempWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mPaint.setAntiAlias(true);
		// Paint.setTextSize takes pixels, so the text is 24 px whatever the screen density.
		mPaint.setTextSize(24);
		mPaint.setColor(context.getResources().getColor(R.color.main_text_color));
	}

	@RemotableViewMethod
	public void setBasePress(float base) {
		basePress = base;
		invalidate();
	}

	@RemotableViewMethod
	public void setBaseHeight(float base) {
		baseHeight = base;
		invalidate();
	}

	@RemotableViewMethod
	public void setBaseDate(boolean set) {
		isSetBaseDate = set;
		invalidate();
	}

	@RemotableViewMethod
	public void setUnitType(int type) {
		unitType = type;
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mSensorManager.registerListener(mListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters before the base detach so that no reading invalidates a view that has left
		// its window.
		mSensorManager.unregisterListener(mListener);
		super.onDetachedFromWindow();
	}

	/**
	 * Relative mode adds the altitude difference from the base pressure to the base height;
	 * otherwise the height is the absolute altitude. Unit 1 shows feet, any other metres.
	 */
	String getHeightStr() {
		if (!hasPressure) {
			return "--";
		}
		float currHeight = SensorManager.getAltitude(
				SensorManager.PRESSURE_STANDARD_ATMOSPHERE, newPressure);
		if (isSetBaseDate) {
			currHeight += baseHeight - SensorManager.getAltitude(
					SensorManager.PRESSURE_STANDARD_ATMOSPHERE, basePress);
		}
		if (unitType == 1) {
			// 3.28 turns metres into feet, so a relative height of 200 m shows as "656.0ft". The
			// %5.1f format pads to width five, so 12.3 becomes " 12.3".
			return String.format("%1$5.1f", 3.28f * currHeight) + getContext().getString(R.string.foot);
		}
		return String.format("%1$5.1f", currHeight) + getContext().getString(R.string.meter);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The text starts 8 px from the left, and its baseline sits 8 px below the vertical middle
		// of the view.
		canvas.drawText(getHeightStr(), 8, getHeight() / 2 + 8, mPaint);
	}

	private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Android's pressure sensor reports hPa in values[0], which is the unit
			// SensorManager.getAltitude expects.
			newPressure = event.values[0];
			hasPressure = true;
			invalidate();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
