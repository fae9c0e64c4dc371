/*
 * Runs the power-button home-screen widget. Each update starts SelectColorService once per widget
 * id. The service draws that widget's button from the MyColor stored in shared preferences under a
 * per-id key, and wires the click to the power-off broadcast that MyWidgetIntentReceiver handles.
 * Deleting a widget removes its key. On O and later the service runs in the foreground behind a
 * notification channel it creates itself. The static helpers build the click PendingIntent and
 * push a layout to all instances, and the lock path in MyWidgetIntentReceiver reuses both.
 */
package it.seldalin.poweroffdisplaywidget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import it.seldalin.poweroffdisplaywidget.util.Constants;
import it.seldalin.poweroffdisplaywidget.util.MyColor;
import it.seldalin.poweroffdisplaywidget.util.PowerOffUtility;

public class MyWidgetProvider extends AppWidgetProvider {
	
    private static final String REMOVE_WIDGET_ACTION = "removeWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    
        /*
         * Every time you get an update, by default, you will receive the ids of all
         * instances of your app widgets, created by your AppWidgetProvider, that are
         * currently active.
         */

		SharedPreferences prefs = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);	
		// The notification is shown again on each update only if the user enabled it; unlike the
		// boot handling, this check ignores the SDK level.
		boolean existsPreference = prefs.getBoolean(Constants.NOTIFICATION_KEY, false);
		if (existsPreference) {
           PowerOffUtility.showNotification(context);
		}
    	        
        // One service start per id, and each start reaches onStartCommand with that single id; an
        // empty array starts nothing.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            
            Intent intent = new Intent(context, SelectColorService.class);
            
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            
            // From O, starting from the background needs startForegroundService, and the service
            // must then call startForeground, which its onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Use this method to send intent to your foreground service.                               
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }        
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only the color entry of each removed id is dropped; other widgets' entries and the
        // notification flag stay.
        for (int i = 0; i < appWidgetIds.length; i++) {
            deletePreferences(appWidgetIds[i], context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }
        
    public static PendingIntent buildButtonPendingIntent(Context context) {
        Intent intent = new Intent();
        // This action string must match the one MyWidgetIntentReceiver checks, or clicks are
        // ignored.
        intent.setAction("it.seldalin.poweroffdisplaywidget.intent.action.POWER_OFF");
        // From O, implicit broadcasts don't reach receivers declared in the manifest, so the
        // intent names the receiver class explicitly; older versions rely on the action alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
        	intent.setClass(context, MyWidgetIntentReceiver.class);
        } 
        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent; it
        // carries no widget id because a click only locks the screen.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void pushWidgetUpdate(Context context, RemoteViews views) {
        // Updates every instance of this provider with the same views, unlike the service, which
        // updates a single id.
        ComponentName myWidget = new ComponentName(context, MyWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, views);
    }
    
    // SELECT COLOR SERVICE *********************************************
   
    public static class SelectColorService extends Service {
                                
        @Override
        public void onCreate() {
            super.onCreate();
            // Runs once per service instance on O and later; creating a channel whose id already
            // exists doesn't duplicate it, so repeating this is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
              String channelDescription = getString(R.string.notification_channel_text);
              
              NotificationChannel notificationChannel = new NotificationChannel(Constants.CHANNEL_ID, channelDescription, NotificationManager.IMPORTANCE_DEFAULT);
              NotificationManager manager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
              manager.createNotificationChannel(notificationChannel);

              // startForeground must follow startForegroundService promptly or the system raises
              // an error; 1 is the id of the notification shown meanwhile.
              startForeground(1, PowerOffUtility.buildNotificationForChannel(this));
            }
          }
        
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
        	
        	// A null intent means the system recreated this sticky service after killing it; with
        	// no id to draw, it broadcasts a full update so onUpdate starts the service again for
        	// every widget id.
        	if (intent==null) {
                Intent refreshIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, MyWidgetProvider.class);
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class)));
                sendBroadcast(refreshIntent);
        		return Service.START_STICKY;
        	}
        	        	
            // If the extra is missing, the id stays INVALID_APPWIDGET_ID and is used as-is for
            // both the preference lookup and the update below.
            int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            
                        
            Bundle extras = intent.getExtras();
            
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);            
            }
            
        	RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
            // The click intent is set again on each redraw because a new RemoteViews replaces the
            // widget's previous views.
            remoteViews.setOnClickPendingIntent(R.id.widget_button, buildButtonPendingIntent(this));
            // With no stored entry, the default name NESSUNO is passed to MyColor.toMyColor; any
            // value without a case below, NESSUNO included, reaches default and sets no image, so
            // the layout's own drawable stays.
            MyColor color = getPreferencesData(appWidgetId, this);
            // Each case maps one MyColor constant to the drawable of the same name; a constant
            // added to MyColor without a case here keeps the default image.
            switch (color) {
                case YELLOW: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_yellow);
                    break;
                case RED: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_red);
                    break;
            	case GREEN: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_green);
                    break;
                case BLUE: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue);
                    break;
            	case ORANGE: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_orange);
                    break;
                case GRAY: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_gray);
                    break;
            	case AQUA: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_aqua);
                    break;
            	case FUCHSIA: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_fuchsia);
                    break;
            	case WHITE: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_white);
                    break;
            	// From here the cases cover the _OFF constants, then the transparent and small
            	// ones, then the BLUE animal ones, each still a one-to-one mapping.
            	case YELLOW_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_yellow_off);
                    break;
                case RED_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_red_off);
                    break;
            	case GREEN_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_green_off);
                    break;
                case BLUE_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_off);
                    break;
            	case ORANGE_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_orange_off);
                    break;
                case GRAY_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_gray_off);
                    break;
            	case AQUA_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_aqua_off);
                    break;
            	case FUCHSIA_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_fuchsia_off);
                    break;
            	case WHITE_OFF: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_white_off);
                    break;
            	case YELLOW_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_yellow_transparent);
                    break;
            	case YELLOW_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_yellow_small);
                    break;
            	case GREEN_OFF_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_green_off_transparent);
                    break;
                case GREEN_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_green_small);
                    break;
                case ORANGE_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_orange_transparent);
                    break;
            	case ORANGE_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_orange_small);
                    break;
            	case AQUA_OFF_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_aqua_off_transparent);
                    break;
            	case FUCHSIA_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_fuchsia_transparent);
                    break;
            	case BLUE_OFF_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_off_transparent);
                    break;
                case BLUE_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_small);
                    break;
                case RED_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_red_small);
                    break;
                case GRAY_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_gray_small);
                    break;
            	case AQUA_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_aqua_small);
                    break;
            	case FUCHSIA_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_fuchsia_small);
                    break;
            	case WHITE_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_white_small);
                    break;
            	case YELLOW_SMALL_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_yellow_small_transparent);
                    break;
            	case RED_SMALL_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_red_small_transparent);
                    break;
            	case GREEN_SMALL_TRANSPARENT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_green_small_transparent);
                    break;
                case BLUE_CAT: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_cat);
                    break;
                case BLUE_DOG: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_dog);
                    break;
                case BLUE_FISH: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_fish);
                    break;
                case BLUE_CAT_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_cat_small);
                    break;
                case BLUE_DOG_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_dog_small);
                    break;
                case BLUE_FISH_SMALL: 
                    remoteViews.setImageViewResource(R.id.widget_button, R.drawable.power_blue_fish_small);
                    break;
                default:
            	    break;
            }

            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // Updates only this id, so each widget can show its own color while all of them share
            // the same click intent.
            manager.updateAppWidget(appWidgetId, remoteViews);
            
            // START_STICKY asks the system to recreate the service after it is killed, which
            // delivers the null intent handled at the top.
            return Service.START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // return a binder to the service if you need it.
            return null;
        }
    }
    
    // PREFERENCES *********************************************
    
    public static MyColor getPreferencesData(int appWidgetId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);        
        // The key is REFRESH_RATE_PATTERN formatted with the widget id, giving one entry per
        // widget; deletePreferences formats it the same way, so both touch the same entry.
        return MyColor.toMyColor(prefs.getString(String.format(Constants.REFRESH_RATE_PATTERN, appWidgetId), MyColor.NESSUNO.toString()));        
    }        
    
    public void deletePreferences(int appWidgetId, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE).edit();        
        editor.remove(String.format(Constants.REFRESH_RATE_PATTERN, appWidgetId));
        // apply writes in the background, so onDeleted returns without waiting for the disk.
        editor.apply();
    }

}
