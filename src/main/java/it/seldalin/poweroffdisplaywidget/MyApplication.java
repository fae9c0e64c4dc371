/*
 * Initializes tracking at startup, and on every configuration change broadcasts a widget update so
 * every placed widget is redrawn.
 */
package it.seldalin.poweroffdisplaywidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;

import it.seldalin.poweroffdisplaywidget.analytics.Track;

public class MyApplication extends Application {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {        
		super.onConfigurationChanged(newConfig);
		Intent refreshIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, MyWidgetProvider.class);
		// Passing all current ids makes the provider's onUpdate start the color service once for
		// each widget.
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class)));
		sendBroadcast(refreshIntent);
	}	
		
	@Override
	public void onCreate() {
		super.onCreate();
		Track.get(this);
	}	
}
