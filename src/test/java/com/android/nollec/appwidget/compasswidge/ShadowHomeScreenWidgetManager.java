/*
 * Test shadow for AppWidgetManager that applies an update sent by provider name to each widget id
 * of that provider, as a home screen would.
 */
package com.android.nollec.appwidget.compasswidge;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's part of AppWidgetManager: Robolectric's applies updates by widget
 * id only. Updating by component name applies the views to every widget of that provider.
 */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreenWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Looks up every widget id bound to the provider and sends the same views to all of them,
		// so widgets already on screen pick up broadcasts from the activity.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
