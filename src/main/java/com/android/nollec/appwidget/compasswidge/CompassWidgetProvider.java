/*
 * Keeps a home-screen widget that opens the compass screen when tapped. Each update request
 * rebuilds the widget's views, attaches the click action and pushes the views to every placed
 * instance by component name. The enable, disable and receive callbacks only log and defer to the
 * base class.
 */
package com.android.nollec.appwidget.compasswidge;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.nollec.compass.R;

import java.util.Timer;

public class CompassWidgetProvider extends AppWidgetProvider {

	private Bitmap bm = null;
	boolean stopthread = false;
	Timer timer = null;
	private static Bitmap bitmap = null;
	boolean resetdegress;
	private float degress;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.v("Compasswidge", "onUpdate,begin");
		// 给控件上的按钮注册点击事件
		linkButtons(context);
		Log.v("Compasswidge", "onUpdate,end");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.v("Compasswidge", "onReceive,intent.getExtras()" + intent.getExtras());
	}

	@Override
	public void onEnabled(Context context) {
		
		Log.v("Compasswidge", "onEnabled");
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		
		Log.v("Compasswidge", "onDisabled");
		super.onDisabled(context);
	}

	private void linkButtons(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.compasswidege);
		// 点击启动应用
		Intent intent = new Intent("nollec/CompassActivity");
		// The pending intent targets an activity by a custom action string, not by class. With
		// request code 0 and flags 0, a later call with an equal intent returns the same pending
		// intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.compassWidget, pendingIntent);
		// Updating by component name, not by the ids passed to onUpdate, gives every placed
		// instance the same views.
		AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, CompassWidgetProvider.class), remoteViews);
	}

}
