/*
 * Opens ChooseColorActivity with a widget id in its intent, presses style buttons and checks the
 * configuration contract. A chosen style is saved under that id, and an APPWIDGET_UPDATE is
 * broadcast for that id alone. The activity then finishes with RESULT_OK carrying the id. The
 * device admin is requested first when it is missing, and premium styles need the pro package.
 * Without an id the activity cancels at once. The ad banner is requested only when the device is
 * online and the pro package is absent.
 */
package it.seldalin.poweroffdisplaywidget.activity;

import static it.seldalin.poweroffdisplaywidget.Fixtures.PRO_PACKAGE;
import static it.seldalin.poweroffdisplaywidget.Fixtures.activateAdmin;
import static it.seldalin.poweroffdisplaywidget.Fixtures.app;
import static it.seldalin.poweroffdisplaywidget.Fixtures.installPro;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.seldalin.poweroffdisplaywidget.MyWidgetProvider;
import it.seldalin.poweroffdisplaywidget.R;
import it.seldalin.poweroffdisplaywidget.util.MyColor;

@RunWith(RobolectricTestRunner.class)
public class ChooseColorActivityTest {

    /**
     * No widget is placed for this id; the activity works only from the intent extra.
     */
    private static final int ID = 7;

    private static ChooseColorActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners are ready before the test presses anything.
        return Robolectric.buildActivity(ChooseColorActivity.class, intent).setup().get();
    }

    private static ChooseColorActivity openForWidget() {
        return open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
    }

    /**
     * Shared checks for a saved style: the first broadcast is an update for ID alone, and the
     * activity finishes with RESULT_OK and returns ID in its result intent, as a widget
     * configuration screen must.
     */
    private static void assertWidgetUpdatedWithResultOk(ChooseColorActivity activity) {
        Intent update = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[]{ID}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeStyleWithAdminIsSavedUpdatedAndReturned() {
        activateAdmin();
        ChooseColorActivity activity = openForWidget();

        // With the admin already active, one press saves RED and finishes at once, with no admin
        // request.
        activity.findViewById(R.id.button_red).performClick();

        assertEquals(MyColor.RED, MyWidgetProvider.getPreferencesData(ID, app()));
        assertWidgetUpdatedWithResultOk(activity);
    }

    @Test
    public void withoutAdminTheRequestComesFirstAndARefusalStays() {
        ChooseColorActivity activity = openForWidget();

        activity.findViewById(R.id.button_green).performClick();
        // Without an admin, the press does not save anything; it first starts the
        // ACTION_ADD_DEVICE_ADMIN request for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // A refusal shows admin_failed, leaves the result at RESULT_CANCELED and keeps the
        // activity open so the user can choose again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app().getString(R.string.admin_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_green).performClick();
        // The admin is made active before the OK result arrives, as after a real grant; the
        // activity then shows admin_ok and completes the pending save and finish.
        activateAdmin();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(app().getString(R.string.admin_ok), ShadowToast.getTextOfLatestToast());
        assertWidgetUpdatedWithResultOk(activity);
    }

    @Test
    public void premiumStyleNeedsThePro() {
        activateAdmin();
        ChooseColorActivity activity = openForWidget();

        activity.findViewById(R.id.button_blue_cat).performClick();
        // Without the pro package, BLUE_CAT only shows the pro_version_needed toast: the id still
        // reads NESSUNO and the activity stays open.
        assertEquals(app().getString(R.string.pro_version_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(MyColor.NESSUNO, MyWidgetProvider.getPreferencesData(ID, app()));
        assertFalse(activity.isFinishing());

        // The pro package is installed while the same activity stays open, and the next press
        // saves, so the pro check happens at click time.
        installPro();
        activity.findViewById(R.id.button_blue_cat).performClick();
        assertEquals(MyColor.BLUE_CAT, MyWidgetProvider.getPreferencesData(ID, app()));
    }

    @Test
    public void withoutAWidgetIdItFinishesCancelled() {
        // An intent with no widget id finishes during setup with RESULT_CANCELED.
        ChooseColorActivity activity = open(new Intent());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void bannerIsRequestedOnlyOnlineWithoutThePro() {
        ViewGroup banner = openForWidget().findViewById(R.id.choose_widget_banner_layout);
        // One child means the banner view was added; it stays GONE because no ad loads in the
        // test.
        assertEquals(1, banner.getChildCount());
        // No ad loads, so the container stays hidden.
        assertEquals(View.GONE, banner.getVisibility());

        installPro();
        assertEquals(0, ((ViewGroup) openForWidget().findViewById(R.id.choose_widget_banner_layout)).getChildCount());
        // The pro package is removed again, so the last case differs from the first only by the
        // missing network.
        shadowOf(app().getPackageManager()).removePackage(PRO_PACKAGE);
        // With no active network, Track.isNetworkAvailable returns 0, and no banner view is added.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, ((ViewGroup) openForWidget().findViewById(R.id.choose_widget_banner_layout)).getChildCount());
    }
}
