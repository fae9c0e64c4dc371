/*
 * Places widgets through the AppWidgetManager shadow and checks how MyWidgetProvider and its
 * SelectColorService keep them drawn. A configuration change on MyApplication re-broadcasts
 * APPWIDGET_UPDATE for every placed id and starts the service once per id. The service draws the
 * style saved for its widget and wires the button to the POWER_OFF broadcast. A restart with a
 * null intent asks for a full update. An update posts the notification when that preference is on,
 * and deleting one widget drops only its saved style.
 */
package it.seldalin.poweroffdisplaywidget;

import static it.seldalin.poweroffdisplaywidget.Fixtures.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import it.seldalin.poweroffdisplaywidget.util.MyColor;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {

    /**
     * Once a widget is placed through this shadow, the tests find SelectColorService started for
     * the new id, so placing alone runs the provider's update.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

    /**
     * Takes the next started service, checks that it is SelectColorService and returns its widget
     * id, or -1 without one. Successive calls consume services in the order they were started,
     * which is why the configuration test matches ids[0] and then ids[1].
     */
    private static int startedServiceFor() {
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(MyWidgetProvider.SelectColorService.class.getName(), service.getComponent().getClassName());
        return service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    /**
     * Writes a style the way the app stores it: MyColor.toString() under "RefreshRate:" plus the
     * widget id in powerOffPrefs. For id 5 the key is "RefreshRate:5", and getPreferencesData(5,
     * ...) reads the style back.
     */
    private static void saveStyle(int id, MyColor color) {
        app().getSharedPreferences("powerOffPrefs", Context.MODE_PRIVATE).edit()
                .putString("RefreshRate:" + id, color.toString()).apply();
    }

    @Test
    public void configurationChangeUpdatesEveryPlacedWidget() {
        int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);
        // Drops the services started by placing the widgets, so only services started by the
        // configuration change are checked.
        shadowOf(app()).clearStartedServices();

        ((MyApplication) app()).onConfigurationChanged(new Configuration());
        ShadowLooper.idleMainLooper();

        Intent update = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(ids, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(ids[0], startedServiceFor());
        assertEquals(ids[1], startedServiceFor());
    }

    @Test
    public void serviceDrawsTheSavedStyleWithThePowerOffClick() {
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        saveStyle(id, MyColor.BLUE_CAT);
        // The service intent started when the widget was placed is reused, so the service receives
        // the id exactly as the provider sent it.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(id, start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // startCommand(0, 1) passes the captured intent to onStartCommand, as the system would.
        Robolectric.buildService(MyWidgetProvider.SelectColorService.class, start).create().startCommand(0, 1);

        ImageView button = widgets.getViewFor(id).findViewById(R.id.widget_button);
        // getCreatedFromResId shows which drawable the button holds: the saved BLUE_CAT style must
        // map to power_blue_cat.
        assertEquals(R.drawable.power_blue_cat, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The click fires the PendingIntent set on the button, and idling the looper delivers the
        // resulting broadcast.
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("it.seldalin.poweroffdisplaywidget.intent.action.POWER_OFF",
                shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void restartWithoutIntentAsksToUpdateAllWidgets() {
        int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);

        // onStartCommand is called directly with a null intent, which is what the system passes
        // when it restarts a service. With no single id to draw, the service must ask for an
        // update of all placed ids.
        Robolectric.buildService(MyWidgetProvider.SelectColorService.class, null).create().get()
                .onStartCommand(null, 0, 1);

        Intent update = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(ids, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void updateShowsTheNotificationWhenItIsOn() {
        // The notification preference is switched on before placing, so the update that placing
        // triggers posts exactly one notification.
        app().getSharedPreferences("powerOffPrefs", Context.MODE_PRIVATE).edit().putBoolean("notificationKey", true).apply();

        widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);

        assertEquals(1, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    @Test
    public void removalDropsThatWidgetsStyleOnly() {
        int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);
        saveStyle(ids[0], MyColor.RED);
        saveStyle(ids[1], MyColor.GREEN);

        // The deletion broadcast is addressed explicitly to the provider class and carries only
        // the first id.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app(), MyWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        ShadowLooper.idleMainLooper();

        // A widget with no stored style reads as NESSUNO, so the deleted widget falls back to it
        // while the other widget keeps GREEN.
        assertEquals(MyColor.NESSUNO, MyWidgetProvider.getPreferencesData(ids[0], app()));
        assertEquals(MyColor.GREEN, MyWidgetProvider.getPreferencesData(ids[1], app()));
    }
}
