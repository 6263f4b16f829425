/*
 * Hosts the compass screen and the settings that shape its height display. On creation it loads
 * the stored height settings into fields and passes them to the compass view. It offers
 * calibration when the saved flag is false or the calibration file is missing. Menu items open
 * calibration, a base-height dialog and a metric/imperial choice. Both settings paths commit to
 * the shared preferences file before broadcasting an action that TempWidgetProvider handles, so
 * the widget reads what was just saved. The base height is stored in both meters and feet, so
 * either unit can be shown without converting again.
 */
package com.android.nollec.compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class CompassActivity extends Activity {

	/**
	 * Stored under the key "height type", and TempWidgetProvider compares against the same values.
	 */
	public static final int TYPE_ALTITUDE = 0;			//heigt from SeaLevel
	public static final int TYPE_RELATIVE_HEIGHT = 1;	//relative height
	/**
	 * Ids passed to showDialog. Each managed dialog is built once in onCreateDialog and refreshed
	 * before every showing in onPrepareDialog.
	 */
	public static final int DIALOG_HEIGHT_SETTING = 1;
	public static final int DIALOG_UNINT_SETTING = 2;
	/**
	 * Preferences file shared with TempWidgetProvider, which reads the same keys.
	 */
	public static final String PREFS_NAME = "Compass prefs name";
	
	CompassSurfaceView compassview;
	private Button button;
	private EditText editText;
	
    private final int OPTMENUID_CALIBRATION = Menu.FIRST;
    private final int OPTMENUID_HEIGHT_SETTING = Menu.FIRST + 1;
    private final int OPTMENUID_UNIT_SETTING = Menu.FIRST + 2;
    private final int OPTMENUID_ABOATT = Menu.FIRST + 3;
    
    private int compassHeightType = TYPE_ALTITUDE;
    /**
     * Base height in meters. baseInchHeight holds the same height in feet, and unitType decides
     * which one the user sees and edits.
     */
    private float baseHeight = 0;
    private float baseTepm = 0;
    /**
     * Pressure taken from the compass view when the height dialog is created or Reset is pressed,
     * and saved with the base height.
     */
    private float basePress = 0;
    private float baseInchHeight = 0;
    /**
     * 0 means meters and any other value means feet, as every check in this class tests only for
     * 0.
     */
    private int unitType = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        compassview = findViewById(R.id.compassview);
        
        
        // The fields must be loaded before setRelativeHeight pushes them to the view, and the view
        // must already be found.
        getHeightSetting();
    	setRelativeHeight();
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean calibration = prefs.getBoolean("calibration", false);
        // The saved flag counts only while this file exists; without the file the dialog is
        // offered again even if the flag is true.
        File mSetFile = new File("/data/misc/akmd/akmd_set.txt");
        if (!mSetFile.exists()) {
            calibration = false;
        }
        if (!calibration) {
        	showCalibrationDialog();
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	compassview.pause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	compassview.resume();
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// The item ids are the cases in onOptionsItemSelected.
    	menu.add(1, OPTMENUID_CALIBRATION, 0, getString(R.string.compass_calibration));
    	menu.add(2, OPTMENUID_HEIGHT_SETTING, 0, getString(R.string.height_calibration));
    	menu.add(1, OPTMENUID_UNIT_SETTING, 0, getString(R.string.unit_setting));
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returning true for every item, known or not, marks the selection as handled.
    	super.onOptionsItemSelected(item);
    	
    	switch(item.getItemId()) {
    	case OPTMENUID_CALIBRATION:
    		Intent intent = new Intent();
    		intent.setClass(this, CompassCalibrationActivity.class);
    		startActivity(intent);
    		break;
    	case OPTMENUID_HEIGHT_SETTING:
    		showDialog(DIALOG_HEIGHT_SETTING);
    		break;
    	case OPTMENUID_UNIT_SETTING:
    		showDialog(DIALOG_UNINT_SETTING);
    		break;
    	}
    	return true;
    }
    
    /**
     * Builds a new dialog on each call: OK opens the calibration activity and Cancel only
     * dismisses.
     */
    protected void showCalibrationDialog() {
    	View customTitleView = getLayoutInflater().inflate(R.layout.dialog_title, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCustomTitle(customTitleView);
    	builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				Intent intent = new Intent();
	    		intent.setClass(CompassActivity.this, CompassCalibrationActivity.class);
	    		startActivity(intent);
				
			}
		});
    	
    	builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	builder.create().show();
    	
    }
    
    /**
     * Builds a height dialog straight from the dialog layout. Here the text starts from the meter
     * value and Reset fills in meters, whatever unitType is.
     */
    protected void createSettingDialog() {
    	
    	LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.dialog, findViewById(R.id.dialog));
    	
    	basePress = compassview.getNewPress();
    	editText = layout.findViewById(R.id.editText);
    	
    	button = layout.findViewById(R.id.reset);
    	button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				basePress = compassview.getNewPress();
				// getAltitude estimates height from the sampled pressure against standard
				// sea-level pressure, not against a locally calibrated reference.
				float curHeight = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, basePress);
				editText.setText(String.format(Locale.US, "%1$5.1f", curHeight));
			}
		});
    	editText.setFilters(new InputFilter[]{lengthfilter});
    	editText.setText(Float.toString(baseHeight));
    	View customTitleView = inflater.inflate(R.layout.dialog_title, null);
    	
    	new AlertDialog.Builder(this).setTitle(R.string.height_settings).setView(layout)
    						.setCustomTitle(customTitleView)
    						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Editable editable = editText.getEditableText();
			if(editable != null) {
				String value = editable.toString();
				
				//invalid height value
				if(value.length() <= 0 || value.equals("-") || value.equals(".")) {
					return;
				}
				
				float height = Float.valueOf(value.trim());
				saveHeightSetting(TYPE_RELATIVE_HEIGHT, height);
			}
			
		}
    		
		}).setNegativeButton(getString(R.string.cancle), null)
		.show();
    	
    }
    
    /**
     * Stores the height type and, in relative mode, the entered height in both units, reading it
     * as meters when unitType is 0 and as feet otherwise. For example, 100 with unitType 0 stores
     * 100 m and 328 ft, while 100 in feet stores 30.48 m. basePress is written in either mode. The
     * view is refreshed and the widget broadcast is sent only after the commit.
     */
    private void saveHeightSetting(int height_type, float height) {	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	compassHeightType = height_type;
    	editor.putInt("height type", height_type);
    	
    	if(height_type == TYPE_RELATIVE_HEIGHT) {
    		if(unitType == 0) {
        		baseHeight = height;
        		baseInchHeight = changeToFT(baseHeight);
        		editor.putFloat("relative height", height);
        		editor.putFloat("relative inch height", baseInchHeight);
        	} else {
        		baseInchHeight = height;
        		baseHeight = changeToMeters(baseInchHeight);
        		editor.putFloat("relative inch height", baseInchHeight);
        		editor.putFloat("relative height", baseHeight);
        	}
    	}
    	
    	editor.putFloat("relative press", basePress);
    	// commit writes synchronously, so TempWidgetProvider sees the new values when the
    	// broadcast below reaches it.
    	editor.commit();
    	
    	setRelativeHeight();
    	Intent intent = new Intent("com.android.nollec.appwidget.action.HEIGHT_SETTING_CHANGED");
    	sendBroadcast(intent);
    }
    
    /**
     * With nothing saved, the screen starts in altitude mode with zero bases and meters.
     */
    private void getHeightSetting() {	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	compassHeightType = settings.getInt("height type", TYPE_ALTITUDE);
    	unitType = settings.getInt("unit type", 0);
    	baseHeight = settings.getFloat("relative height", 0);
    	basePress = settings.getFloat("relative press", 0);
    	baseInchHeight = settings.getFloat("relative inch height", 0);
    }
    
    
    /**
     * In altitude mode no base values are sent; only the flag switches relative display off.
     */
    private void setRelativeHeight() {
    	if(compassHeightType == TYPE_RELATIVE_HEIGHT) {
    		compassview.setBaseHeight(baseHeight);
        	compassview.setBasePress(basePress);
        	compassview.setBaseDate(true);
    	} else {
    		compassview.setBaseDate(false);
    	}
    	compassview.setUnitType(unitType);
    }
    
    
    /**
     * Runs before every showing of a managed dialog, while onCreateDialog runs once per id, so
     * values that can change between showings are set here. It also rebinds editText to this
     * dialog's field, which myListener reads and writes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
    	case DIALOG_HEIGHT_SETTING:
    		editText = dialog.findViewById(R.id.editText);
    		editText.setFilters(new InputFilter[]{lengthfilter});
    		// The field shows the stored height in the current unit, which is the unit
    		// saveHeightSetting assumes on OK.
    		if(unitType == 0) {
    			editText.setText(Float.toString(baseHeight));
    		} else {
    			editText.setText(Float.toString(baseInchHeight));
    		}
    		
    		TextView titleTextView = dialog.findViewById(R.id.alertdialog_custom_title);
    		titleTextView.setText(R.string.height_calibration);
    		
    		TextView unitTextView = dialog.findViewById(R.id.unit);
    		unitTextView.setText(unitType == 0 ? R.string.meter : R.string.foot);
    		
    		break;
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch(id) {
    	case DIALOG_HEIGHT_SETTING:
    		// Sampled only when the dialog is first built; later showings reuse the dialog, and
    		// only Reset samples again.
    		basePress = compassview.getNewPress();
    		
    		dialog = new Dialog(this);
    		
    		// A window feature must be requested before content is set, so this call has to stay
    		// ahead of setContentView.
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            dialog.setContentView(R.layout.dialog);
            
            dialog.setTitle(R.string.height_calibration);
            
            // One listener serves all three buttons and tells them apart by view id.
            dialog.findViewById(R.id.reset).setOnClickListener(myListener);
            dialog.findViewById(R.id.ok).setOnClickListener(myListener);
            dialog.findViewById(R.id.cancel).setOnClickListener(myListener);
    		
    		break;
    	case DIALOG_UNINT_SETTING:
    		// mode holds the pending choice, so Cancel leaves unitType alone. It is set from
    		// unitType only when this dialog is first created.
    		mode = unitType;
			
			dialog = new AlertDialog.Builder(this)
	            .setSingleChoiceItems(
	            		new String[] {getString(R.string.metric), getString(R.string.inch)},
	            		unitType,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            mode = whichButton;
	                        }
	                    })
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) {
	            		saveUnitSetting(mode);
	            	}
	            })
	            .setNegativeButton(getString(R.string.cancle), null)
	            .show();
			break;
    	}
    	
    	return dialog;
    }
    
    private int mode;

    /**
     * Judges each edit by the text already present (dest), not by the length of source. Once a
     * digit follows the period, further typing is refused. Without a period, a fifth integer digit
     * is refused, or a sixth with a leading minus. For example, dest "1234" plus "5" gives diff 4
     * + 1 - 4 = 1, so an empty slice is returned. Deletions always pass.
     */
    InputFilter lengthfilter = new InputFilter() {
    	@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			if ("".equals(source.toString())) {
				// Allow deletions
				return null;
			}
			
			
			String dValue = dest.toString();
			// split drops trailing empty strings, so "12." yields one part, and the endsWith check
			// below is what lets a digit follow the period.
			String[] splitArray = dValue.split("\\.");
			if (splitArray.length > 1) {
				String dotValue = splitArray[1];
				int diff = dotValue.length();
				if (diff > 0) {
					// Returning the desired result drops the last character. The
					// end argument
					// determines the cut.
					return source.subSequence(start, end - diff);
				}
			} else if (splitArray.length == 1) {
				// A period being typed, or one already at the end, passes unchanged
				if (".".equals(source.toString()) || dValue.endsWith(".")) {
					return null;
				}
				
				String dotValue = splitArray[0];
				
				int dlength = 4;
				// A leading minus does not count toward the four integer digits.
				if(dotValue.startsWith("-")) {
					dlength++;
				}
				
				int diff = dotValue.length() + 1 - dlength;
				
				if (diff > 0) {
					// Returning the desired result drops the last character. The
					// end argument
					// determines the cut.
					return source.subSequence(start, end - diff);
				}
			}
			
			// Accept the input as is
    		return null;
		}
	};
	
	View.OnClickListener myListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final int buttonId = v.getId();
			if (buttonId == R.id.reset) {
				basePress = compassview.getNewPress();
				float curHeight = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, basePress);
				// The value is shown in the user's unit, which is the unit saveHeightSetting
				// expects on OK, with a decimal point that Float.valueOf reads in any locale.
				if(unitType == 0) {
					// The %5.1f pattern pads to width 5 with one decimal, so 12.345 becomes "
					// 12.3", and the trim on OK removes the space before parsing.
					editText.setText(String.format(Locale.US, "%1$5.1f", curHeight));
				} else {
					editText.setText(String.format(Locale.US, "%1$5.1f", changeToFT(curHeight)));
				}
			} else if (buttonId == R.id.ok) {
				float height;
				
				Editable editable = editText.getEditableText();
				
				if(editable != null) {
					String value = editable.toString();
					
					if(value.length() > 0 && !value.equals("-") && !value.equals(".")) {
						// Float.valueOf throws NumberFormatException on other text the filter lets
						// through, such as a lone "-." string.
						height = Float.valueOf(value.trim());
					} else {
						// Empty, "-" or "." input falls back to the current base height, in the
						// user's unit, instead of leaving the dialog open.
						height = unitType == 0 ? baseHeight : baseInchHeight;
					}
				} else {
					height = unitType == 0 ? baseHeight : baseInchHeight;
				}

				saveHeightSetting(CompassActivity.TYPE_RELATIVE_HEIGHT, height);
				
				// dismissDialog keeps the managed dialog for reuse, so the next showing goes
				// through onPrepareDialog instead of onCreateDialog.
				dismissDialog(DIALOG_HEIGHT_SETTING);
			} else if (buttonId == R.id.cancel) {
				dismissDialog(DIALOG_HEIGHT_SETTING);
			}
		}
	};

	

	/**
	 * Changes only the unit. Both stored base heights already exist in both units, so nothing is
	 * converted, and the broadcast follows the commit so the widget reads the new unit.
	 */
	private void saveUnitSetting(int type) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	unitType = type;
    	editor.putInt("unit type", type);
    	editor.commit();
    	compassview.setUnitType(unitType);
    	
    	Intent intent = new Intent("com.android.nollec.appwidget.action.HEIGHT_UNIT_CHANGED");
    	sendBroadcast(intent);
    	
	}
	
	/**
	 * Uses 0.3048 m per foot; for example, 100 ft becomes 30.48 m.
	 */
	private float changeToMeters(float height) {
		return 0.3048f * height;
	}
	
	/**
	 * Uses 3.28 ft per meter, so 100 m becomes 328 ft. This is not the exact inverse of
	 * changeToMeters, so a value converted both ways can differ slightly: 30.48 m gives 99.97 ft.
	 */
	private float changeToFT(float height) {
		return 3.28f * height;
	}
}
