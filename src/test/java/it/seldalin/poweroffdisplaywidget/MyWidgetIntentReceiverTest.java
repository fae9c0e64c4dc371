/*
 * Sends the receiver real broadcasts and fires the notification's PendingIntent, then checks what
 * happens. With the device admin active, the screen locks and the daily click counter rises.
 * Without it, the device admin settings open with a toast and the screen stays unlocked. Boot
 * re-posts the notification. The last test drives PowerOffUtility.sendContValue directly and
 * rewinds the stored last-click date to exercise its day rollover.
 */
package it.seldalin.poweroffdisplaywidget;

import static it.seldalin.poweroffdisplaywidget.Fixtures.activateAdmin;
import static it.seldalin.poweroffdisplaywidget.Fixtures.app;
import static it.seldalin.poweroffdisplaywidget.Fixtures.isLocked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.seldalin.poweroffdisplaywidget.util.Constants;
import it.seldalin.poweroffdisplaywidget.util.PowerOffUtility;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetIntentReceiverTest {

    /**
     * The action the widget button broadcasts; MyWidgetProviderTest checks for the same string
     * after a button click.
     */
    private static final String POWER_OFF = "it.seldalin.poweroffdisplaywidget.intent.action.POWER_OFF";

    private static void send(Intent intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // assertions read its effects.
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static Notification postedNotification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
    }

    /**
     * Shared checks for a power-off without admin: the device admin settings are the next started
     * activity, the select_widget toast is shown, and the screen stays unlocked.
     */
    private static void assertAdminSettingsOpenedWithToast() {
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.android.settings.DeviceAdminSettings", settings.getComponent().getClassName());
        assertEquals(app().getString(R.string.select_widget), ShadowToast.getTextOfLatestToast());
        assertFalse(isLocked());
    }

    @Test
    public void widgetTapWithAdminCountsAndLocks() {
        activateAdmin();

        send(new Intent(POWER_OFF));

        assertTrue(isLocked());
        // A single tap counts as exactly one click and starts no activity.
        assertEquals(1, PowerOffUtility.getIntPreference(app(), Constants.DAILY_CLICK_CONT_KEY, 0));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void widgetTapWithoutAdminOpensAdminSettings() {
        send(new Intent(POWER_OFF));

        assertAdminSettingsOpenedWithToast();
        // The counter stays at 0, so the assertions show that clicks are counted only on the admin
        // path.
        assertEquals(0, PowerOffUtility.getIntPreference(app(), Constants.DAILY_CLICK_CONT_KEY, 0));
    }

    @Test
    public void notificationTapLocksTheScreen() throws Exception {
        PowerOffUtility.showNotification(app());
        Notification notification = postedNotification();

        // The same PendingIntent is sent twice, before and after the admin is activated, so the
        // admin check happens when the intent is delivered, not when the notification is built.
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertAdminSettingsOpenedWithToast();

        activateAdmin();
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(isLocked());
    }

    @Test
    public void bootRestoresTheNotification() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The posted notification is found by its title, and boot neither locks the screen nor
        // opens any screen.
        assertEquals(app().getString(R.string.notification_action),
                postedNotification().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(isLocked());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void dailyClickCountAddsOneOnTheSameDayAndRestartsOnANewDay() {
        PowerOffUtility.sendContValue(app());
        PowerOffUtility.sendContValue(app());
        // Two calls on the same day add up: 0 → 1 → 2.
        assertEquals(2, PowerOffUtility.getIntPreference(app(), Constants.DAILY_CLICK_CONT_KEY, 0));

        // Subtracting 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms always lands on an earlier calendar
        // day, so the next call resets the count to 1 instead of making it 3.
        app().getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE).edit()
                .putLong(Constants.LAST_CLICK_DATE_KEY, System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000).apply();
        PowerOffUtility.sendContValue(app());
        assertEquals(1, PowerOffUtility.getIntPreference(app(), Constants.DAILY_CLICK_CONT_KEY, 0));
    }
}
