/*
 * Shows a rotating compass dial with heading, altitude and pressure text on a SurfaceView, fed by
 * accelerometer, magnetic, temperature and pressure sensors. Each sensor callback copies its
 * reading into a shared array and calls dealSensorDate, which sets the target heading, the
 * per-frame animation step and the averaged pressure. A LoopThread, started by resume and stopped
 * by pause, steps the shown heading toward the target, derives altitude, formats the strings and
 * draws a frame while a surface exists. Callers start sensors and drawing with resume and stop
 * them with pause; the base setters change how altitude is computed.
 */
package com.android.nollec.compass;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CompassSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Latest raw values from the accelerometer, magnetic, temperature and pressure sensors,
	 * written by mListener and read by dealSensorDate; only index 0 is used for temperature and
	 * pressure.
	 */
	private float[] mGData = new float[3];
	private float[] mMData = new float[3];
	private float[] mTData = new float[3];
	private float[] mPData = new float[3];
	private float[] mOrientation = new float[3];
	/**
	 * Sixteen elements so getRotationMatrix fills mR and mI as 4x4 matrices.
	 */
	private float[] mR = new float[16];
	private float[] mI = new float[16];
	/**
	 * Degrees the shown heading moves per frame, one tenth of the shortest angular distance to the
	 * target.
	 */
	private float step;
	/**
	 * Target heading from the sensors, in the range 0 to 360; curdegress below is the heading
	 * actually drawn, which trails it.
	 */
	protected float newdegress;
	private boolean resetdegress;
	private float curdegress;
	private float newTemperature;
	private float newPressure;
	private float baseTemperature;
	private float basePress;
	private float baseHeight;
	private boolean isSetBaseDate;
	/**
	 * Running sum of pressure over the current averaging window; pressNumber counts the events in
	 * it, and -1 means the next event is shown at once.
	 */
	private float totlePress;
	private float currHeight;
	private float dheight;

	static final int refleshTime = 100;
	private SensorManager mSensorManager;
	private Sensor gsensor;
	private Sensor msensor;
	private Sensor tsensor;
	private Sensor psensor;
	private String mReceivePause;
	private String mReceiveResume;

	private Drawable mCompossbg;
	private Drawable mComposs;
	private int mCompossBgHeight;
	private int mCompossBgWidth;
	private int mCompossWidth;
	private int mCompossHeight;

	private boolean mViewIsRunning;
	private boolean mAttached;
	private boolean mChanged;

	private Handler mProgressRefresher;

	private Handler Compasshandler = null;
	private SurfaceHolder CompassSurfaceHolder;
	private Bitmap bitmap = null;
	private Bitmap bgbitmap = null;
	private String degresStr = "--";
	private String temperatureStr = "--";
	private String pressureStr = "--";
	private String heightStr = "--";
	private int offset_x;
	private int offset_y;

	static final String TAG = "CompassSurfaceView";

	private String mHeightFormatStr = "%1$5.1f";
	private String mPressFormatStr = "%1$5.1f";
	private String mTempFormatStr = "%1$5.1f";
	private String mDegressFormatStr = "%1$d";

	private LoopThread CompassSurfacethread = null;
	private int TextColor = 0xff000000;
	private String temperatureName;
	private String pressureName;
	private String heightName;
	private boolean tempShow = false;// 用来标志是否接收到温度信息。
	private int pressNumber = -1;

	/**
	 * 1 selects feet and Fahrenheit in dealHeight and dealtemp; any other value keeps metres and
	 * Celsius.
	 */
	private int unitType = 0;
	private String meterUnitString = "m";
	private String PascalString = "hPa";
	private String footUnitString = "ft";
	private String degreesCelsiusString = "℃";
	private String FahrenheitString = "℉";// 2109
	private boolean msurfaceCreated;
	/**
	 * Rotation sense for dealCurdegress: 1 raises curdegress, -1 lowers it.
	 */
	private int direction;

	/**
	 * Constructor used when inflating the view from XML.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public CompassSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CompassSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 销毁
		msurfaceCreated = false;
		// The thread reference survives a destroyed surface; while the surface is gone the loop
		// only sleeps, because msurfaceCreated is false.
		if (CompassSurfacethread != null) {
			if (!CompassSurfacethread.isAlive()) {
				CompassSurfacethread.setruning(false);
			}
		}
		System.gc();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		msurfaceCreated = true;
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		Log.v(TAG, "init");
		Resources rs = context.getResources();
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.NollecCompass, defStyle, 0);
		// Only the compass drawable falls back to a resource.
		mCompossbg = a.getDrawable(R.styleable.NollecCompass_compassBackground);
		mComposs = a.getDrawable(R.styleable.NollecCompass_compass);
		if (mComposs == null) {
			mComposs = rs.getDrawable(R.drawable.compass);
		}
		offset_x = a.getInt(R.styleable.NollecCompass_compassOffsetX, 0);
		offset_y = a.getInt(R.styleable.NollecCompass_compassOffsetY, 0);
		// Intrinsic sizes are cached here because draw centres the dial using the difference
		// between background and compass sizes.
		if (mComposs != null) {
			bitmap = drawableToBitmap(mComposs);
			mCompossWidth = mComposs.getIntrinsicWidth();
			mCompossHeight = mComposs.getIntrinsicHeight();
		}
		if (mCompossbg != null) {
			bgbitmap = drawableToBitmap(mCompossbg);
			mCompossBgWidth = mCompossbg.getIntrinsicWidth();
			mCompossBgHeight = mCompossbg.getIntrinsicHeight();
		}
		// The height format attribute is read but not applied.
		a.getString(R.styleable.NollecCompass_heightFormat);
		String tmpString = a.getString(R.styleable.NollecCompass_pressureFormat);
		if (null != tmpString && tmpString.length() > 0) {
			mPressFormatStr = tmpString;
		}
		tmpString = a.getString(R.styleable.NollecCompass_temperatureFormat);
		if (null != tmpString && tmpString.length() > 0) {
			mTempFormatStr = tmpString;
		}
		tmpString = a.getString(R.styleable.NollecCompass_degreeFormat);
		if (null != tmpString && tmpString.length() > 0) {
			mDegressFormatStr = tmpString;
		}

		// Retrieve resume receiver string
		tmpString = a.getString(R.styleable.NollecCompass_receiverResume);
		if (null != tmpString && tmpString.length() > 0) {
			mReceiveResume = tmpString;
		}

		// Retrieve pause receiver string
		tmpString = a.getString(R.styleable.NollecCompass_receiverPause);
		if (null != tmpString && tmpString.length() > 0) {
			mReceivePause = tmpString;
		}
		TextColor = rs.getColor(R.color.main_text_color);
		temperatureName = rs.getString(R.string.com_temperature_name);
		pressureName = rs.getString(R.string.com_pressure_name);
		heightName = rs.getString(R.string.com_height_name);
		mProgressRefresher = new Handler();

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Registering as callback is what lets msurfaceCreated track the surface, which gates the
		// drawing loop.
		CompassSurfaceHolder = this.getHolder();
		CompassSurfaceHolder.addCallback(this);
	}

	public void setcomposscenter(int x_pos, int y_pos) {
		offset_x = x_pos;
		offset_y = y_pos;
	}

	/**
	 * Renders a drawable at its intrinsic size into a new bitmap, using RGB_565 only when the
	 * drawable reports itself opaque and ARGB_8888 otherwise to keep transparency.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Resets the pressure average so the first event after registration shows its reading
	 * directly; pressure uses the faster UI delay while the other sensors use the normal delay.
	 */
	private void registerListener() {
		Log.v(TAG, "registerListener");
		gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		tsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		psensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (gsensor == null || msensor == null || tsensor == null
				|| psensor == null) {
			Log.e("CompassView", "sensor error");
		}
		pressNumber = -1;
		totlePress = 0;
		mSensorManager.registerListener(mListener, gsensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(mListener, msensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(mListener, tsensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(mListener, psensor,
				SensorManager.SENSOR_DELAY_UI);
	}

	private void unregisterListener() {
		Log.v(TAG, "unregisterListener");
		mSensorManager.unregisterListener(mListener);
		pressNumber = -1;
		totlePress = 0;
	}

	/**
	 * Picks the shorter way round the dial and a step of a tenth of that arc. Example: cur 350 and
	 * new 10 give cur minus new of 340, over 180, so direction is 1; new minus cur is -340, below
	 * -180, so abstep is 20 and step is 2.
	 */
	private void setAnimationinfo() {
		if (newdegress > curdegress) {// newdegress is bigger
			if (newdegress - curdegress > 180)
				direction = -1;// nix
			else
				direction = 1;// shun
		} else {
			if (curdegress - newdegress > 180)
				direction = 1;// shun
			else
				direction = -1;// nix
		}
		float abstep;
		if (newdegress - curdegress > 180)
			abstep = (360 - (newdegress - curdegress));
		else if (newdegress - curdegress < -180)
			abstep = 360 + (newdegress - curdegress);
		else
			abstep = Math.abs(newdegress - curdegress);

		step = abstep / 10;
	}

	/**
	 * Runs on every sensor event, so the heading, step and pressure window advance per event of
	 * any sensor type, not per pressure reading.
	 */
	private void dealSensorDate() {
		SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X,
				SensorManager.AXIS_Z, mR);
		SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
		SensorManager.getOrientation(mR, mOrientation);
		// radians to degrees
		float degress = 360 - mOrientation[0] * 57.29578f;
		if (degress > 360)
			degress = degress - 360;
		newdegress = degress;
		setAnimationinfo();

		totlePress += mPData[0];
		pressNumber++;
		// After the first immediate reading, ten events are summed before averaging. Example:
		// event one sets newPressure to p1 and clears the sum; events two to eleven sum p2 to p11
		// and at count 10 newPressure becomes their mean.
		if (pressNumber >= 10) {
			newPressure = totlePress / pressNumber;
			pressNumber = 0;
			totlePress = 0;
		} else {
			if (pressNumber == 0) {
				newPressure = mPData[0];
				pressNumber = 0;
				totlePress = 0;
			}
		}
		newTemperature = mTData[0];
		// The temperature reading is scaled by ten before display and before the getter returns
		// it.
		newTemperature = newTemperature * 10;
	}

	/**
	 * Maps a heading to a sector label; 30 and 330 both give N because the first test includes
	 * them, and 45 gives NE.
	 */
	private String getDriectStr(float degress) {
		String mDriectStr = "N";

		if (degress <= 30 || degress >= 330) {
			mDriectStr = "N";
		} else if (degress <= 60) {
			mDriectStr = "NE";
		} else if (degress <= 120) {
			mDriectStr = "E";
		} else if (degress <= 150) {
			mDriectStr = "ES";
		} else if (degress <= 210) {
			mDriectStr = "S";
		} else if (degress <= 240) {
			mDriectStr = "SW";
		} else if (degress <= 300) {
			mDriectStr = "W";
		} else if (degress <= 330) {
			mDriectStr = "WN";
		}
		return mDriectStr;
	}

	private void changeDateToStr() {
		if (tempShow) {
			temperatureStr = String.format(mTempFormatStr,
					dealtemp(newTemperature));
		} else {
			temperatureStr = "--";
		}
		pressureStr = String.format(mPressFormatStr, newPressure);
		degresStr = String.format(mDegressFormatStr, (int) curdegress);
		// Without any pressure event newPressure is 0, and the standard altitude formula gives
		// about 44330 m, so the display shows dashes until readings arrive.
		if (Math.abs(currHeight) > 10000) {// 大于1W米，显示 --
			heightStr = "--";
		} else {
			heightStr = String.format(mHeightFormatStr, dealHeight(currHeight));
		}
	}

	public void setBaseHeight(float base) {
		baseHeight = base;
	}

	public void setBasePress(float base) {
		basePress = base;
	}

	public void setBaseTemp(float base) {
		baseTemperature = base;
	}

	public void setBaseDate(boolean set) {
		isSetBaseDate = set;
	}

	public float getcurrHeight() {
		return currHeight;
	}

	public float getNewPress() {
		return newPressure;
	}

	public float getNewTemp() {
		return newTemperature;
	}

	public boolean getTempShow() {
		return tempShow;
	}

	/**
	 * With base data set, altitude is baseHeight plus the altitude difference between the current
	 * pressure and basePress; otherwise baseHeight is cleared and altitude comes from the standard
	 * atmosphere alone.
	 */
	private void getHeightFromPress() {
		float tmpbase = 0;
		if (isSetBaseDate) {
			tmpbase = SensorManager.getAltitude(
					SensorManager.PRESSURE_STANDARD_ATMOSPHERE, basePress);
		} else {
			baseHeight = 0;
		}
		dheight = SensorManager.getAltitude(
				SensorManager.PRESSURE_STANDARD_ATMOSPHERE, newPressure);
		currHeight = baseHeight + dheight - tmpbase;
	}

	/**
	 * Steps curdegress toward newdegress and wraps it into 0 to 360. Example with step 2 from 350
	 * toward 10: 352 up to 360, then 362 wraps to 2, then 4, 6, 8, and at a gap of 2 it snaps to
	 * 10.
	 */
	private void dealCurdegress() {
		if (direction == 1) {
			if ((Math.abs(newdegress - curdegress)) > step) {
				curdegress = (curdegress + step);
			} else
				curdegress = newdegress;
			if (curdegress > 360) {
				curdegress = curdegress - 360;
			}

		} else if (direction == -1) {
			if ((Math.abs(newdegress - curdegress)) > step) {
				curdegress = (curdegress - step);
			} else
				curdegress = newdegress;
			if (curdegress < 0) {
				curdegress = curdegress + 360;
			}
		} else
			curdegress = newdegress;
	}

	/**
	 * Drawing loop run on its own thread; it reads fields written by the sensor callbacks and by
	 * the public setters.
	 */
	class LoopThread extends Thread {
		boolean isRunning = false;
		private boolean keepRunning;
		private boolean resetdegress;

		@Override
		public void run() {
			Canvas c;
			while (isRunning) {
				// mViewIsRunning is true only between resume() and pause(). The loop polls every 50
				// ms while the view is paused or has no surface.
				if (needdraw() && msurfaceCreated) {
					if (!mViewIsRunning)// compass is paused
					{
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					c = null;
					// State updates and drawing happen under the holder lock, so one frame uses
					// one consistent set of values. lockCanvas gives null while the surface is
					// invalid, and that pass draws nothing.
					synchronized (CompassSurfaceHolder) {
						c = CompassSurfaceHolder.lockCanvas(null);
						dealCurdegress();
						getHeightFromPress();
						changeDateToStr();
						if (c != null)
							draw(c);
						
					}
					if (c != null)
						CompassSurfaceHolder.unlockCanvasAndPost(c);// 更新屏幕显示内容

					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// setruning(false) ends the loop after the current pass, because isRunning is
				// reloaded from keepRunning here.
				isRunning = keepRunning;
			}
		}

		/**
		 * Sets both flags so a loop already inside a pass stops at its end and a fresh thread
		 * enters the loop on start.
		 */
		public void setruning(boolean flag) {
			Log.v(TAG, "!!!!!,+running=" + flag);
			keepRunning = flag;
			isRunning = flag;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// Background is drawn untransformed, then padding and the centring offset place the
		// compass, which rotates about its own centre. Example: background width 300, compass 200,
		// offset 0 gives an x shift of 50.
		if (msurfaceCreated || mViewIsRunning) {
			canvas.drawColor(0xff000000);
			int saveCount = canvas.getSaveCount();
			canvas.save();
			mCompossbg.draw(canvas);

			canvas.translate(this.getPaddingLeft(), this.getPaddingTop());
			canvas.translate((mCompossBgWidth - mCompossWidth) / 2 + offset_x,
					(mCompossBgHeight - mCompossHeight) / 2 + offset_y);
			canvas.rotate(curdegress, mCompossWidth / 2, mCompossHeight / 2);
			mComposs.draw(canvas);
			resetdegress = false;

			// Restoring to the saved count drops the rotation so the text below is drawn upright
			// at fixed pixel positions.
			canvas.restoreToCount(saveCount);
			canvas.save();
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(25);
			mPaint.setTextAlign(Paint.Align.RIGHT);
			mPaint.setColor(TextColor);
			// The typeface is created from the asset on every frame.
			mPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/UNIDREAMLED.ttf"));
			canvas.drawText(degresStr, 162, 54, mPaint);

			mPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(getDriectStr(curdegress), 174, 54, mPaint);

			mPaint.setTextAlign(Paint.Align.RIGHT);
			mPaint.setTextSize(32);
			canvas.drawText(heightStr, 103, 415, mPaint);
			canvas.drawText(pressureStr, 257, 415, mPaint);

			mPaint.setTextSize(18);
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(heightName, 90, 445, mPaint);
			canvas.drawText(pressureName, 240, 445, mPaint);
			mPaint.setTextSize(16);
			mPaint.setTextAlign(Paint.Align.LEFT);
			mPaint.setFakeBoldText(true);// 加粗
			if (unitType == 0) {
				canvas.drawText(meterUnitString, 105, 415, mPaint);
			} else {
				canvas.drawText(footUnitString, 105, 415, mPaint);
			}
			canvas.drawText(PascalString, 259, 415, mPaint);

			canvas.restore();
		}
	}

	/**
	 * Sets mViewIsRunning before starting the thread so the first pass draws instead of sleeping;
	 * the thread object is created only when pause has cleared it.
	 */
	public void resume() {
		// Start animating the composs
		if (!mViewIsRunning) {
			mViewIsRunning = true;
			resetdegress = true;
			registerListener();
			if (null == CompassSurfacethread) {
				CompassSurfacethread = new LoopThread();
			}
			// If start throws because the thread has already run, the code falls back to setting
			// the flag and calling resume on it.
			if (!CompassSurfacethread.isAlive()) {
				try {
					CompassSurfacethread.setruning(true);
					CompassSurfacethread.start();
				} catch (IllegalThreadStateException e) {
					CompassSurfacethread.setruning(true);
					CompassSurfacethread.resume();
				}
			}
		}
	}

	/**
	 * Clearing the reference means the next resume builds a new LoopThread, since a finished
	 * Thread cannot be started again.
	 */
	public void pause() {
		// Stop listening and stop the drawing thread
		if (mViewIsRunning) {
			unregisterListener();
			mViewIsRunning = false;
			if (null != CompassSurfacethread) {
				if (CompassSurfacethread.isAlive()) {
					CompassSurfacethread.setruning(false);
				}
				CompassSurfacethread = null;
			}
		}
	}

	private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only the four registered sensor types are handled; any other type returns before the
			// copy, so sensorData is never null at the loop.
			int sensor = event.sensor.getType();
			float[] sensorData = null;
			if (sensor == Sensor.TYPE_ACCELEROMETER) {
				sensorData = mGData;
			} else if (sensor == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorData = mMData;
			} else if (sensor == Sensor.TYPE_TEMPERATURE) {
				sensorData = mTData;
				// tempShow stays true once any temperature event arrives; changeDateToStr shows
				// dashes until then.
				tempShow = true;
			} else if (sensor == Sensor.TYPE_PRESSURE) {
				sensorData = mPData;
			} else {
				return;
			}
			// Copies three values for every type, which assumes each event carries at least three
			// entries.
			for (int i = 0; i < 3; i++) {
				sensorData[i] = event.values[i];
			}

			dealSensorDate();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Returns true in every case, so the loop is gated only by surface and running state.
	 */
	public boolean needdraw() {
		return true;
	}

	public void drawAnimationin(Canvas canvas) {
	}
	
	/**
	 * Example: 100 m gives 328 ft.
	 */
	private float changeToFT(float m)
	{
		return 3.28f * m;
	}
	
	private float dealHeight(float height)
	{
		if(unitType == 1)
		{
			return changeToFT(height);
		}
		else
		{
			return height;
		}
	}
	
	/**
	 * Converts a Celsius temperature to Fahrenheit.
	 */
	private float changeToFahrenheit(float celsius)
	{
		// Example: 20 gives 9 times 20 over 5 plus 32, which is 68.
		return 9.0f * celsius / 5.0f + 32;
	}
	
	private float dealtemp(float temperture)
	{
		if(unitType == 1)
		{
			return changeToFahrenheit(temperture);
		}
		else
		{
			return temperture;
		}
	}
	
	/**
	 * Besides the unit, this swaps the background for the fixed blackground1 resource and
	 * refreshes its cached size, replacing any background given in XML.
	 */
	public void setUnitType(int type)
	{
		unitType = type;
		mCompossbg = getContext().getResources().getDrawable(R.drawable.blackground1);
		if (mCompossbg != null) {
			bgbitmap = drawableToBitmap(mCompossbg);
			mCompossBgWidth = mCompossbg.getIntrinsicWidth();
			mCompossBgHeight = mCompossbg.getIntrinsicHeight();
		}
	}
}
