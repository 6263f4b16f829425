/*
 * Runs a compass calibration screen. After the user confirms a start dialog, the handler clears
 * numeric values in the akmd settings file, registers a magnetic-field listener and, one second
 * later, arms it. The first armed accuracy report of medium or better queues a success message,
 * which stores a preference flag, shows a success dialog and vibrates. Lifecycle callbacks, the
 * listener and the handler share mCalibrationState and mDelayStart. Pausing during a run
 * unregisters the sensor, and resuming re-arms it after a fresh one-second delay.
 */
package com.android.nollec.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompassCalibrationActivity extends Activity {
	private static final String TAG = "CompassCalibrationActivity";

	/**
	 * Dialog kinds passed to dialog(): the start prompt on first resume, the success notice, and
	 * the exit confirmation shown on the back key.
	 */
	private static final int DIALOG_TYPE_ASK_TO_START = 1;
	private static final int DIALOG_TYPE_SUCCESS = 2;
	private static final int DIALOG_TYPE_exit = 3;

	/**
	 * Definition of menu identification
	 */
	final private int OPTMENUID_START_CALIBRATION = Menu.FIRST;

	final private int OPTMENUID_EXIT = Menu.FIRST + 1;

	/**
	 * calibration parameter
	 */
	final private static int CALIBRATION_DELAY = 1000;// 1 second
	/**
	 * calibration state
	 */
	final private static int CALIBRATION_IDLE = 0;
	final private static int CALIBRATION_START = 1;
	final private static int CALIBRATION_PAUSE = 2;
	final private static int CALIBRATION_SUCCESS = 3;
	final private static int CALIBRATION_WAIT=4;
	/**
	 * IDLE until a run starts. WAIT runs from START_CALIBRATION until the delay message sets
	 * START. PAUSE is set only by onPause during START or WAIT. SUCCESS is set once the success
	 * message is handled, after which the back key exits without asking.
	 */
	private int mCalibrationState = CALIBRATION_IDLE;

	/**
	 * Set on the first onResume so the start dialog appears once per instance; later resumes only
	 * continue a paused run.
	 */
	private boolean mStartCalibration;
	

	/**
	 * Define message what
	 */
	private static final int START_CALIBRATION = 101;
	/**
	 * START_CALIBRATION_DELAY arms the listener one second after registration;
	 * CALIBRATION_SUCCRESS finishes the run.
	 */
	private static final int START_CALIBRATION_DELAY = 102;
	private static final int CALIBRATION_SUCCRESS = 103;
	private static final int CALIBRATION_WAITING = 104;


	private TextView mTitle;
	private TextView mInfo1;
	private TextView mInfo2;
	private TextView mInfo3;

	/**
	 * Gate read by the accuracy callback: false while a run is waiting its first second, true once
	 * armed, and false again after success is queued.
	 */
	private boolean mDelayStart;
	
	private String mInfo;
	private String separator;
	
	private Sensor gsensor;
	private Sensor msensor;
	private SensorManager mSensorManager;

	private calibrationHandler handle;
	
	/**
	 * Set in onDestroy so the handler drops any message still queued for this activity.
	 */
	private boolean mbDestroying;
	/**
	 * Monitor sensor change event
	 */
	private final SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.v(TAG, "onAccuracyChanged, type:" + sensor.getType()
					+ " accuracy:" + accuracy+"  mDelayStart:"+mDelayStart);
			// Only magnetic-field accuracy of SENSOR_STATUS_ACCURACY_MEDIUM or higher counts.
			// It counts only once mDelayStart is set, one second after registering, so reports
			// from the first second are ignored.
			if (Sensor.TYPE_MAGNETIC_FIELD == sensor.getType() && mDelayStart
					&& accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
				Message m = new Message();
				m.what = CALIBRATION_SUCCRESS;
				// The first qualifying accuracy callback queues one success message, one second
				// later.
				handle.sendMessageDelayed(m,CALIBRATION_DELAY);
				// Cleared so that accuracy callbacks arriving before the listener is unregistered
				// queue no second success message.
				mDelayStart=false;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration);

		mTitle = findViewById(R.id.textViewTitle);
		mInfo1 = findViewById(R.id.textinfo1);
		mInfo2 = findViewById(R.id.textinfo2);
		mInfo3 = findViewById(R.id.textinfo3);

		mTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/FZDHTJW.ttf"));
		mInfo1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/FZDHTJW.ttf"));
		// A space separates the three info strings only when R.string.info is non-empty.
		if (getString(R.string.info).length() > 0) {
			separator = " ";
		} else {
			separator = "";
		}
		mInfo = getString(R.string.info_1) + separator
				+ getString(R.string.info_2) + separator + getString(R.string.info_3);
		mInfo1.setText(mInfo);
		mInfo2.setVisibility(View.INVISIBLE);
		mInfo3.setVisibility(View.INVISIBLE);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		mbDestroying = false;
		// The no-argument Handler binds to the looper of the thread running onCreate, so every
		// message below is handled on that thread.
		handle=new calibrationHandler();

	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause state=" + mCalibrationState);
		super.onPause();
		// Only a running or waiting calibration is paused. Idle or finished states keep their
		// value, so onResume does not restart them. A pending delay is dropped; onResume re-arms it.
		if (mCalibrationState == CALIBRATION_START||mCalibrationState==CALIBRATION_WAIT) {
			mCalibrationState = CALIBRATION_PAUSE;
			mDelayStart=false;
			handle.removeMessages(START_CALIBRATION_DELAY);
			unregisterListener();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume state=" + mCalibrationState);
		// Rebuilds the same text as onCreate and hides the second and third lines again on every
		// resume.
		if (getString(R.string.info).length() > 0) {
			separator = " ";
		} else {
			separator = "";
		}
		mInfo = getString(R.string.info_1) + separator
				+ getString(R.string.info_2) + separator + getString(R.string.info_3);
		mInfo1.setText(mInfo);
		mInfo2.setVisibility(View.INVISIBLE);
		mInfo3.setVisibility(View.INVISIBLE);
		if (!mStartCalibration) {
			mStartCalibration = true;
			dialog(DIALOG_TYPE_ASK_TO_START);
		} else if (CALIBRATION_PAUSE == mCalibrationState) {
			// Resuming goes straight to START rather than WAIT, but mDelayStart stays false until
			// the delayed message arrives one second later.
			mCalibrationState = CALIBRATION_START;
			registerListener();
			Message m = new Message();
			m.what = START_CALIBRATION_DELAY;
			handle.sendMessageDelayed(m, CALIBRATION_DELAY);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mbDestroying=true;
		
		mCalibrationState=CALIBRATION_IDLE;

		mDelayStart=false;
		unregisterListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Before success, the back key asks for confirmation instead of closing the screen.
			if (mCalibrationState != CALIBRATION_SUCCESS) {
				dialog(DIALOG_TYPE_exit);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, OPTMENUID_START_CALIBRATION, 0,
				getString(R.string.calibration));
		menu.add(0, OPTMENUID_EXIT, 0, getString(R.string.exit));
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case OPTMENUID_START_CALIBRATION:
			// Only a running listener is dropped here; the delayed START_CALIBRATION message
			// registers it again and restarts the one-second wait.
			if (mCalibrationState == CALIBRATION_START) {
				unregisterListener();
			}
			Message m = new Message();
			m.what = START_CALIBRATION;
			handle.sendMessageDelayed(m, CALIBRATION_DELAY);

			break;
		case OPTMENUID_EXIT:
			finish();
			break;
		default:
			break;
		}

		return true;

	}

	/**
	 * Register listener
	 */
	private void registerListener() {
		Log.v(TAG, "registerListener");
		// Only accuracy callbacks matter, since onSensorChanged does nothing; SENSOR_DELAY_NORMAL
		// is the slowest standard rate.
		msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		mSensorManager.registerListener(mListener, msensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * unregister listener
	 */
	private void unregisterListener() {
		Log.v(TAG, "unregisterListener");
		mSensorManager.unregisterListener(mListener);
		
	}

	/**
	 * Each type gets a fresh custom title view; a type matching none of the three shows nothing.
	 */
	protected void dialog(int type) {
		View customTitleView = getLayoutInflater().inflate(R.layout.dialog_title, null);
		TextView title = customTitleView.findViewById(R.id.alertdialog_custom_title);
		
		if (DIALOG_TYPE_ASK_TO_START == type) {
			title.setText(R.string.start_calibration);
			AlertDialog.Builder builder = new AlertDialog.Builder(CompassCalibrationActivity.this);
			builder.setCustomTitle(customTitleView);
			builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Message m = new Message();
					m.what = START_CALIBRATION;
					// Starts at once, unlike the menu path, which waits one second.
					handle.sendMessage(m);
				}
			});
			AlertDialog addDialog = builder.create();
			addDialog.show();
		} else if (DIALOG_TYPE_SUCCESS == type) {
			AlertDialog.Builder builder = new AlertDialog.Builder(CompassCalibrationActivity.this);
			title.setText(R.string.success);
			builder.setCustomTitle(customTitleView);
			builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			AlertDialog addDialog = builder.create();
			addDialog.show();
		} else if (DIALOG_TYPE_exit == type) {
			AlertDialog.Builder builder = new AlertDialog.Builder(CompassCalibrationActivity.this);
			title.setText(R.string.is_exit);
			builder.setCustomTitle(customTitleView);
			builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setNegativeButton(getString(R.string.cancle),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog addDialog = builder.create();
			addDialog.show();
		}
	}

	/**
	 * Replaces every numeric value after '=' in the akmd settings file with a single '0'.
	 */
	private void resetAkmd() {
		File mSetFile=new File("/data/misc/akmd/akmd_set.txt");
		FileInputStream inStream;
		ByteArrayOutputStream outStream;
		Log.v(TAG,"cleanAkmd begin ");
		// A missing file leaves everything unchanged.
		if(mSetFile.exists()){
			try {
			 inStream=new FileInputStream(mSetFile);
			 outStream=new ByteArrayOutputStream();
			 int i;
			 byte[] buffer=new byte[1024];
			 // Reads the whole file into memory in 1024-byte chunks.
			 while((i=inStream.read(buffer))!=-1){
				 outStream.write(buffer, 0, i);
			 }
			 inStream.close();
			 outStream.close();
			 String s=outStream.toString();
			 // An empty file is not rewritten, only logged.
			 if(s.length()>0){
				 char[] ss=s.toCharArray();
				 char sw[]=new char[ss.length+1];
				 int pos=0;
				 // Characters outside values are copied as they are. At '=', the inner loop copies
				 // non-numeric characters up to the newline and collapses each run of digits, '-'
				 // and '.' into one '0'. For example, "offset=-12.5\n" becomes "offset=0\n", and
				 // "a=1 2" becomes "a=0 0".
				 for(int k=0;k<ss.length;k++){
					 if('='==ss[k])
					 for(;(k<ss.length)&&(ss[k]!='\n');k++){
						 if((ss[k]>'9'||ss[k]<'0')&&ss[k]!='-'&&ss[k]!='.'){
							 sw[pos]=ss[k];
							 pos++;								 
						 }else if(pos>0&&sw[pos-1]!='0'){
							 sw[pos] = '0';
							 pos++;
						 }
					 }
					 // Copies the newline that ended a value, or any ordinary character, and the
					 // outer k++ then steps past it.
					 if(k<ss.length){
						 sw[pos]=ss[k];
						 pos++;
					 }

				 }

				 
				 // The output is never longer than the input, so pos stays inside sw; only the
				 // first pos characters are written below.
				 sw[pos]='\0';
				 
 				 // Overwrites the settings file in place with the rewritten text.
 				 FileOutputStream outStream1 = new FileOutputStream(mSetFile); 

				 outStream1.write((new String(sw,0,pos)).getBytes(),0,pos); 
				 outStream1.close();
				 
				 Log.v(TAG,"cleanAkmd end ");

			 }else{
				 Log.v(TAG,"length= "+s.length());

			 }
				
			} catch (IOException e) {
				Log.i("TAG", e.getMessage());

			}

			
		}

	}
	
	/**
	 * Runs every step of the calibration sequence in response to messages from the dialog, the
	 * menu, onResume and the sensor listener.
	 */
	private class calibrationHandler extends Handler {
		
		private Vibrator vibrator;

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after onDestroy are ignored entirely.
			if (!mbDestroying) {
				Log.v(TAG, "handleMessage msg what=" + msg.what);
				if (CALIBRATION_SUCCRESS == msg.what) {
					unregisterListener();
					SharedPreferences settings = getSharedPreferences(CompassActivity.PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// This stores the flag that calibration has succeeded, in the preferences that
					// CompassActivity reads at start.
					editor.putBoolean("calibration", true);
					editor.commit();
					dialog(DIALOG_TYPE_SUCCESS);

					vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					// Waits 100 ms, vibrates 400 ms, pauses 400 ms, then vibrates 200 ms; -1 plays
					// the pattern once without repeating.
					long[] pattern = { 100, 400, 400, 200 }; // OFF/ON/OFF/ON...
					vibrator.vibrate(pattern, -1);

					// From here on, the back key closes the screen directly.
					mCalibrationState = CALIBRATION_SUCCESS;
				} else if (START_CALIBRATION == msg.what) {
					// The settings file is reset before the listener is registered. The one-second
					// delay then lets early accuracy reports pass before mDelayStart arms success.
					resetAkmd();
					mDelayStart=false;
					registerListener();
					mCalibrationState = CALIBRATION_WAIT;
					Message m = new Message();
					m.what = START_CALIBRATION_DELAY;
					handle.sendMessageDelayed(m, CALIBRATION_DELAY);
				} else if(START_CALIBRATION_DELAY == msg.what) {
					mDelayStart=true;
					mCalibrationState = CALIBRATION_START;
				} else if (CALIBRATION_WAITING == msg.what) {
					unregisterListener();
					Message m = new Message();
					m.what = START_CALIBRATION_DELAY;					
					handle.sendMessage(m);
				}

			}
			
		}
		
	}
}
