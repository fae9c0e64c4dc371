package it.seldalin.poweroffdisplaywidget.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import it.seldalin.poweroffdisplaywidget.MyAdminReceiver;
import it.seldalin.poweroffdisplaywidget.MyWidgetIntentReceiver;
import it.seldalin.poweroffdisplaywidget.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared across the app. Several methods read and write the POWER_OFF_PREFS
 * SharedPreferences file: a wrapping counter, the last click date, a daily click count and generic
 * int keys. Other methods post the ongoing notification, create a home-screen shortcut for the
 * turn-off action, remove device admin, check whether a package is installed, and lock
 * orientation. sendContValue combines getLastClickDate, setLastClickDate and the int helpers to
 * count clicks per local calendar day.
 */
public abstract class PowerOffUtility {

    private static final String TAG_LOG = PowerOffUtility.class.getName();
    private static final String REACHED_THRESHOLD_ACTION = "reachedThreshold";
    @Deprecated
    public static final String CONTATORE_KEY = "contatore";

    /**
     * Reads the counter (default 1) and adds one while it is below 200; at 200 it wraps to 1. For
     * example, 199 becomes 200, then 1. From the -100 set by setNegativeContPreferences it climbs
     * one per call and takes 300 calls to reach 200.
     */
    public static void incrContPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);
        int value = preferences.getInt(CONTATORE_KEY, 1);
        if (value < 200) {

            value++;
        } else {
            value = 1;
        }


        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(CONTATORE_KEY, value);

        // apply() updates the in-memory values at once and writes to disk asynchronously.
        edit.apply();
    }

    public static int getContPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);
        return preferences.getInt(CONTATORE_KEY, 1);
    }

    public static void setNegativeContPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(CONTATORE_KEY, -100);

        edit.apply();
    }

    @SuppressWarnings("deprecation")
    public static void showNotification(Context context) {

        Intent notificationIntent = new Intent();
        notificationIntent.setAction("it.seldalin.poweroffdisplaywidget.intent.action.POWER_OFF_NOTIFICATION");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras. This intent is used only in the pre-O branch.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = context.getString(R.string.notification_channel_text);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(Constants.CHANNEL_ID, name, importance);
            // Register the channel with the system; you can't change the importance or other notification behaviors after this

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(mChannel);
            Notification n = buildNotificationForChannel(context);


            notificationManager.notify(1, n);

        } else {

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);


            // Below O, NotificationCompat ignores the channel id.
            NotificationCompat.Builder b = new NotificationCompat.Builder(context, Constants.CHANNEL_ID)

                    .setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent);

            Notification n;
            // setShowWhen is applied only on JELLY_BEAN_MR1 and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                n = b.setShowWhen(false).build();
            } else {
                n = b.build();
            }

            notificationManager.notify(0, n);
        }

    }

    /**
     * Returns null below Android O, so callers must run it only under that check, as
     * showNotification does. The intent names MyWidgetIntentReceiver explicitly, so the tap
     * reaches that receiver.
     */
    public static Notification buildNotificationForChannel(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent notificationIntent = new Intent();
            notificationIntent.setAction("it.seldalin.poweroffdisplaywidget.intent.action.POWER_OFF_NOTIFICATION");

            notificationIntent.setClass(context, MyWidgetIntentReceiver.class);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setShowWhen(false)
                    .setContentTitle(context.getString(R.string.notification_action));

            return builder.build();
        }


        return null;
    }

    /**
     * Builds a turn-off intent (NEW_TASK plus CLEAR_TASK, with the current time in milliseconds as
     * "param"). Up to API 25 it broadcasts the launcher's INSTALL_SHORTCUT request. From 26 it
     * asks ShortcutManager to pin a shortcut, and does nothing when pinning is unsupported. Both
     * paths label the shortcut "OFF" and use the launcher icon when myIcon is null.
     */
    public static void createShortcutListener(Context context, Bitmap myIcon) {

        Intent intent = new Intent();
        intent.setAction(Constants.TURN_OFF_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("param", new Date().getTime());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            Intent shortCutIntent = new Intent();
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "OFF");
            if (myIcon != null) {
                shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, myIcon);
            } else {
                shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context.getApplicationContext(),
                                R.mipmap.ic_launcher));
            }

            shortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            //sends broadcast to be added
            context.getApplicationContext().sendBroadcast(shortCutIntent);


            // The toast appears after the broadcast is sent, whether or not a launcher acts on it.
            Toast.makeText(context, "OK", Toast.LENGTH_SHORT).show();
        } else {

            ShortcutManager shortManager = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                shortManager = context.getSystemService(ShortcutManager.class);


            Icon icon;
            if (myIcon != null) {
                icon = Icon.createWithBitmap(myIcon);
            } else {
                icon = Icon.createWithResource(context, R.mipmap.ic_launcher);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // The id is "shortcut_" plus the current milliseconds, so each call requests a new
                // shortcut rather than updating an earlier one.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context, "shortcut_" + (new Date()).getTime())
                                .setShortLabel("OFF")
                                .setIcon(icon)
                                .setIntent(intent)
                                .build();
                if (shortManager != null && shortManager.isRequestPinShortcutSupported()) {
                    shortManager.requestPinShortcut(pinShortcutInfo,
                            null);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeAdmin(Context context) {
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mDeviceAdmin = new ComponentName(context, MyAdminReceiver.class);
        // Check if the app is currently a device admin
        if (mDPM.isAdminActive(mDeviceAdmin)) {
            mDPM.removeActiveAdmin(mDeviceAdmin);
            Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.admin_removed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The yyyyMMdd format lets callers compare calendar days by string equality. The default of 1
     * ms formats as the epoch day in the device time zone, which in UTC is 19700101.
     */
    public static String getLastClickDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);
        long tempDate = preferences.getLong(Constants.LAST_CLICK_DATE_KEY, 1);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return dateFormat.format(new Date(tempDate));
    }

    public static void setLastClickDate(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE).
                edit();

        editor.putLong(Constants.LAST_CLICK_DATE_KEY, Calendar.getInstance().getTimeInMillis());

        editor.apply();
    }

    /**
     * Stores any int key in the same preferences file; apply() writes it asynchronously.
     */
    public static void setIntPreference(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE).
                edit();

        editor.putInt(key, value);

        editor.apply();
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Returns true only if the package lookup succeeds; a NameNotFoundException means the package
     * is not installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses the same rotation mapping as DisplayUtils.lockOrientation but casts to Activity, so it
     * accepts any Activity; other Contexts only log the error.
     */
    public static void lockOrientation(final Context context) {
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay();
            if (display.getRotation() == Surface.ROTATION_0) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (display.getRotation() == Surface.ROTATION_270) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (display.getRotation() == Surface.ROTATION_90) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (display.getRotation() == Surface.ROTATION_180) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        } catch (Throwable t) {
            Log.e(TAG_LOG, "Error: ", t);
        }
    }

    /**
     * Counts clicks per local day. On the first call of a new day, the dates differ, so it stores
     * now as the last click date and the count restarts at 1. Each later call that day adds one,
     * for example 1, then 2, then 3. The count is written back in either case.
     */
    public static void sendContValue(Context context) {

        String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String lastDate = PowerOffUtility.getLastClickDate(context);

        int key;

        if (todayDate.equals(lastDate)) {
            key = getIntPreference(context, Constants.DAILY_CLICK_CONT_KEY, 0);
            key = key + 1;
            if (key == 10 || key == 20 ||key == 30) {

                if (key == 30 && !PowerOffUtility.isPackageInstalled("it.sampledev.turnoffscreenproplay", context)) {

                }
            }
        } else {
            //reset last click date preference
            PowerOffUtility.setLastClickDate(context);
            key = 1;
        }

        PowerOffUtility.setIntPreference(context, Constants.DAILY_CLICK_CONT_KEY, key);
    }
}
