/*
 * Drives a second widget that shows height data kept in the compass app's shared preferences.
 * Periodic updates and two broadcasts from CompassActivity each read the same four stored values.
 * They pass them to the tempWidget view through setter calls named by string: base pressure and
 * height only in relative mode, a flag turning relative display on or off, and the unit type.
 * Periodic updates target the ids they are given, while the broadcast paths reach every instance
 * by component name. Nothing is cached between calls, so the preferences must be committed before
 * a broadcast is sent, as CompassActivity does.
 */
package com.android.nollec.appwidget.compasswidge;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.android.nollec.compass.CompassActivity;
import com.android.nollec.compass.R;

public class TempWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		//update a whole module
		SharedPreferences settings = context.getSharedPreferences(CompassActivity.PREFS_NAME, Context.MODE_PRIVATE);
    	// Keys and defaults match CompassActivity, so before anything is saved the widget gets
    	// altitude mode, zero bases and unit type 0.
    	int compassHeightType = settings.getInt("height type", CompassActivity.TYPE_ALTITUDE);
    	float baseHeight = settings.getFloat("relative height", 0);
    	float basePress = settings.getFloat("relative press", 0);
    	int unitType = settings.getInt("unit type", 0);
		
		// 更新 AppWidget
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tempwidege);
		// Base values are sent only in relative mode. Otherwise the view just switches relative
		// display off.
		if(compassHeightType == CompassActivity.TYPE_RELATIVE_HEIGHT) {
			// RemoteViews calls these methods by name on the tempWidget view, so its class must
			// have setBasePress, setBaseHeight, setBaseDate and setUnitType with float, boolean or
			// int parameters as used here.
			remoteViews.setFloat(R.id.tempWidget, "setBasePress", basePress);
	    	remoteViews.setFloat(R.id.tempWidget, "setBaseHeight", baseHeight);
	    	remoteViews.setBoolean(R.id.tempWidget, "setBaseDate", true);
		} else {
			// In altitude mode the stored base values are not sent, even when an earlier relative
			// setting left them non-zero.
			remoteViews.setBoolean(R.id.tempWidget, "setBaseDate", false);

		}
    	// The unit type is sent in both modes, unlike the base values.
    	remoteViews.setInt(R.id.tempWidget, "setUnitType", unitType);
		
		// setImageViewResource on the same id means the tempWidget view is also an ImageView type.
		remoteViews.setImageViewResource(R.id.tempWidget, R.drawable.widget_temp);
		// updateAppWidget
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		//receive broadcast message 
		super.onReceive(context, intent);
		
		String action = intent.getAction();
		// CompassActivity sends this after it saves a base height, and the one below after it saves
		// the unit. The broadcasts carry no widget ids, so every instance is updated through the
		// component name, with all of the widget's values, as the update replaces its views.
		if ("com.android.nollec.appwidget.action.HEIGHT_SETTING_CHANGED".equals(action)) {
			SharedPreferences settings = context.getSharedPreferences(CompassActivity.PREFS_NAME, Context.MODE_PRIVATE);
	    	int compassHeightType = settings.getInt("height type", CompassActivity.TYPE_ALTITUDE);
	    	float baseHeight = settings.getFloat("relative height", 0);
	    	float basePress = settings.getFloat("relative press", 0);
	    	int unitType = settings.getInt("unit type", 0);
	    	
	    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tempwidege);
			if(compassHeightType == CompassActivity.TYPE_RELATIVE_HEIGHT) {
				remoteViews.setFloat(R.id.tempWidget, "setBasePress", basePress);
		    	remoteViews.setFloat(R.id.tempWidget, "setBaseHeight", baseHeight);
		    	remoteViews.setBoolean(R.id.tempWidget, "setBaseDate", true);
			} else {
				remoteViews.setBoolean(R.id.tempWidget, "setBaseDate", false);

			}
			remoteViews.setInt(R.id.tempWidget, "setUnitType", unitType);
			remoteViews.setImageViewResource(R.id.tempWidget, R.drawable.widget_temp);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, TempWidgetProvider.class);
			appWidgetManager.updateAppWidget(cn, remoteViews);
			
		} else if("com.android.nollec.appwidget.action.HEIGHT_UNIT_CHANGED".equals(action)) {
			// Reads the same keys with the same defaults as the height branch; only the read order
			// differs.
			SharedPreferences settings = context.getSharedPreferences(CompassActivity.PREFS_NAME, Context.MODE_PRIVATE);
	    	int unitType = settings.getInt("unit type", 0);
	    	int compassHeightType = settings.getInt("height type", CompassActivity.TYPE_ALTITUDE);
	    	float baseHeight = settings.getFloat("relative height", 0);
	    	float basePress = settings.getFloat("relative press", 0);
	    	
	    	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tempwidege);
			if(compassHeightType == CompassActivity.TYPE_RELATIVE_HEIGHT) {
				remoteViews.setFloat(R.id.tempWidget, "setBasePress", basePress);
		    	remoteViews.setFloat(R.id.tempWidget, "setBaseHeight", baseHeight);
		    	remoteViews.setBoolean(R.id.tempWidget, "setBaseDate", true);
			} else {
				remoteViews.setBoolean(R.id.tempWidget, "setBaseDate", false);
			}
			remoteViews.setInt(R.id.tempWidget, "setUnitType", unitType);
			remoteViews.setImageViewResource(R.id.tempWidget, R.drawable.widget_temp);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, TempWidgetProvider.class);
			appWidgetManager.updateAppWidget(cn, remoteViews);
		}
		
	}


}
