/*
 * Handles broadcasts for the widget. After boot it may show the notification again. On either of
 * the two power-off actions it does one of two things: if the admin component isn't active, it
 * sends the user to the device-admin settings; otherwise it calls PowerOffUtility.sendContValue
 * and then locks the screen. executeTurnOffDisplay is public and static so other code can lock the
 * screen with or without redrawing the widgets. The redraw builds a new button layout and pushes
 * it to every instance through MyWidgetProvider.
 */
package it.seldalin.poweroffdisplaywidget;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import it.seldalin.poweroffdisplaywidget.analytics.Track;
import it.seldalin.poweroffdisplaywidget.util.Constants;
import it.seldalin.poweroffdisplaywidget.util.PowerOffUtility;

public class MyWidgetIntentReceiver extends BroadcastReceiver {
	
	private static final String TAG_LOG =  MyWidgetIntentReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Track.get(context);
		
		final String action = intent.getAction();		
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			
			SharedPreferences prefs = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);
			// On O and later the notification is shown after every boot whatever the stored flag
			// says; before O it is shown only when the preference is set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				PowerOffUtility.showNotification(context);	
			} else {
				boolean existsPreference = prefs.getBoolean(Constants.NOTIFICATION_KEY, false);
				if (existsPreference) {
					PowerOffUtility.showNotification(context);			
				}
			}
		}
				
		// Boot broadcasts also fall through to here and return, so only the two power-off actions
		// reach the admin check and the lock.
		if (!action.equals("it.seldalin.poweroffdisplaywidget.intent.action.POWER_OFF")
				&& !action.equals("it.seldalin.poweroffdisplaywidget.intent.action.POWER_OFF_NOTIFICATION")) {
			return;
		}
		
		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminComponentWidget = new ComponentName(context, MyAdminReceiver.class);
		// lockNow needs active device-admin rights for MyAdminReceiver, so without them the user
		// is taken to the system admin settings instead of locking.
		if (!mDevicePolicyManager.isAdminActive(adminComponentWidget)) {
    		try {
		        Intent intent2 = new Intent();
		        // NEW_TASK is needed because a receiver's context is not an activity and cannot
		        // start one into an existing task.
		        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        // Explicit component of the stock Settings admin screen; if startActivity throws,
		        // the catch shows the other toast instead of the select_widget one.
		        intent2.setComponent(new ComponentName("com.android.settings","com.android.settings.DeviceAdminSettings"));
		        context.startActivity(intent2);
		        Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.select_widget), Toast.LENGTH_LONG).show();
    		} catch (Exception ex) {
    			Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.make_admin), Toast.LENGTH_LONG).show();
    		}
		} else {
	
			PowerOffUtility.sendContValue(context);
	
			turnOffDisplay(context);
		}

	}
	
	private void turnOffDisplay(Context context) {
        executeTurnOffDisplay(context, true);							
	}
	
	public static void executeTurnOffDisplay(Context context, boolean refresh) {
		DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {
			mDevicePolicyManager.lockNow();
							
		   // Before Lollipop a background thread calls lockNow 40 more times at 10 ms intervals,
		   // about 0.4 s in all. An interrupt is only logged and skips the increment, so the loop
		   // still runs until the count reaches 40.
		   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			   // repeat the lock a few times on older devices
			   new Thread(new Runnable() {
				     int cont = 0;
					 public void run() {
						   while(cont<40) {
							try {
								Thread.sleep(10); 	// 0.01 seconds					
								cont++;
								mDevicePolicyManager.lockNow();
							} catch (InterruptedException e) {
								Log.e(TAG_LOG, "Error: ", e);
							}
					     }
				    }
			   }).start();
		  }
		} catch (Throwable e) {
			// Any failure from lockNow or from starting the thread is only logged, and the widget
			// refresh below still runs.
			Log.e(TAG_LOG, "Error: ", e);
		}
		// Refresh the widget
		if (refresh) {
			// Builds a new layout that carries only the click intent, then applies it to every
			// instance of the provider at once.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			remoteViews.setOnClickPendingIntent(R.id.widget_button, MyWidgetProvider.buildButtonPendingIntent(context));
			MyWidgetProvider.pushWidgetUpdate(context.getApplicationContext(),remoteViews);
		}
	}
}
