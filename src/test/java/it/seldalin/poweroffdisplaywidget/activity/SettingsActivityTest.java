/*
 * Drives SettingsActivity's preference screen by calling its click listeners and feeding back
 * activity results. It checks the toolbar and ad banner on open, the buy-pro entry and its removal
 * once the pro package appears, sharing, uninstalling, and the two home-screen shortcuts. The
 * custom shortcut runs a chain in which each step waits for the previous one: the device admin
 * request, the storage permission, the image chooser, the path lookup through the content
 * resolver, and finally a dialog tagged "dialog" that holds the path. Gallery is the content
 * provider that answers that lookup.
 */
package it.seldalin.poweroffdisplaywidget.activity;

import static it.seldalin.poweroffdisplaywidget.Fixtures.activateAdmin;
import static it.seldalin.poweroffdisplaywidget.Fixtures.app;
import static it.seldalin.poweroffdisplaywidget.Fixtures.installPro;
import static it.seldalin.poweroffdisplaywidget.Fixtures.isAdminActive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import it.seldalin.poweroffdisplaywidget.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The authority "gallery.test" is the one Gallery gets registered under. The path ends in "1",
     * so a query returns a DATA column holding Gallery.path.
     */
    private static final Uri PICKED = Uri.parse("content://gallery.test/images/1");

    /**
     * The gallery: answers the picked image's file path, which is null for an image with none. A
     * URI ending in "nocolumn" is answered with no path column, one ending in "norow" with no row.
     */
    public static class Gallery extends ContentProvider {
        /**
         * The field is static so a test can set it before the activity queries the provider. It
         * keeps its value between tests, so each test that reads it assigns it first.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Three cases by path ending. ".../nocolumn" yields a single DISPLAY_NAME column, so
            // no DATA column is found. ".../norow" yields a DATA column with no row. Anything else
            // yields one DATA row holding path, which may be null.
            MatrixCursor cursor = new MatrixCursor(new String[]{uri.getPath().endsWith("nocolumn")
                    ? MediaStore.Images.Media.DISPLAY_NAME : MediaStore.Images.Media.DATA});
            if (!uri.getPath().endsWith("norow")) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static PreferenceFragment prefs(SettingsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Calls the preference's listener directly instead of tapping the list, so the key must exist
     * on the screen and have a listener set.
     */
    private static void click(SettingsActivity activity, String key) {
        Preference preference = prefs(activity).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static Intent nextForResult(SettingsActivity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void answer(SettingsActivity activity, Intent request, int resultCode, Intent data) {
        // After the result is delivered, idling the main looper runs work the activity posted,
        // such as toasts and showing the dialog, before the test checks it.
        shadowOf(activity).receiveResult(request, resultCode, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensWithToolbarPreferencesAndBuyProWhileProIsAbsent() {
        SettingsActivity activity = open();

        // The toolbar is installed as the support action bar with the app name as its title.
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertNotNull(prefs(activity).findPreference("shareKey"));
        // Online without the pro package the banner is requested; the failed load hides it.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        click(activity, "buy_pro_version");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link's id equals Fixtures.PRO_PACKAGE.
        assertEquals("market://details?id=com.example.turnoffscreenproplay", store.getDataString());
    }

    @Test
    public void buyProGoesWhenTheProPackageIsInstalled() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The pro package appears only after the screen is built. Pausing and resuming then
        // removes the buy-pro entry, so the check runs again on resume, not only at creation.
        installPro();

        controller.pause().resume();

        assertNull(prefs(controller.get()).findPreference("buy_pro_version"));
    }

    @Test
    public void shareOpensAChooserForTheShareText() {
        SettingsActivity activity = open();

        click(activity, "shareKey");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text is share_text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app().getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void uninstallRemovesAdminThenOpensThisAppsDetails() {
        activateAdmin();
        SettingsActivity activity = open();

        click(activity, "uninstall");

        // The admin is removed before the app details screen opens, and admin_removed confirms it.
        assertFalse(isAdminActive());
        assertEquals(app().getString(R.string.admin_removed), ShadowToast.getTextOfLatestToast());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this app's own package.
        assertEquals("package:it.seldalin.poweroffdisplaywidget", details.getDataString());
    }

    @Test
    public void powerOffShortcutAsksForAdminToastsARefusalAndPinsOnGrant() {
        SettingsActivity activity = open();

        click(activity, "addShortcut");
        Intent request = nextForResult(activity);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // Refusing the admin request only shows admin_failed; no shortcut is pinned.
        answer(activity, request, Activity.RESULT_CANCELED, null);
        assertEquals(app().getString(R.string.admin_failed), ShadowToast.getTextOfLatestToast());

        click(activity, "addShortcut");
        // On the second try the admin is activated before the OK result arrives, and the grant
        // pins the power-off shortcut.
        activateAdmin();
        answer(activity, nextForResult(activity), Activity.RESULT_OK, null);
        // The pinned shortcut is the first entry, and its short label is "OFF".
        assertEquals("OFF", app().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getShortLabel());
    }

    @Test
    public void customShortcutGoesThroughAdminPermissionAndGalleryToTheDialog() {
        Robolectric.setupContentProvider(Gallery.class, PICKED.getAuthority());
        Gallery.path = "/sdcard/picked.png";
        SettingsActivity activity = open();

        click(activity, "addCustomShortcut");
        // The admin request comes first, even for the custom shortcut; only after its OK result is
        // the storage permission requested.
        activateAdmin();
        answer(activity, nextForResult(activity), Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted in the shadow before the result callback runs, so any later
        // permission check agrees with the result array passed here.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = nextForResult(activity);
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());

        // The picked URI goes through Gallery's query, and the DATA path that comes back must
        // reach the dialog's "path" argument.
        answer(activity, chooser, Activity.RESULT_OK, new Intent().setData(PICKED));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(Gallery.path, dialog.getArguments().getString("path"));
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void deniedStoragePermissionToasts() {
        // With the admin already active, the click goes straight to the permission request.
        activateAdmin();
        SettingsActivity activity = open();

        click(activity, "addCustomShortcut");
        // Only the denied result is passed, and no permission is granted in the shadow.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("READ_EXTERNAL_STORAGE Denied", ShadowToast.getTextOfLatestToast());
        // The last request is still the permission's: no gallery was opened.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextForResult(activity).getAction());
    }

    @Test
    public void imageWithoutAPathToasts() {
        Robolectric.setupContentProvider(Gallery.class, PICKED.getAuthority());
        // Path is null, and both the admin and the permission are set up front, so each click goes
        // straight to the image chooser.
        Gallery.path = null;
        activateAdmin();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsActivity activity = open();

        // Three pictures whose path cannot be read: a null path, no DATA column, and no row. Each
        // must end in the toast_error_loading_image toast and no dialog.
        for (String picked : new String[]{PICKED.toString(), "content://gallery.test/nocolumn", "content://gallery.test/norow"}) {
            // The toasts are cleared each round, so every iteration checks its own toast.
            ShadowToast.reset();
            click(activity, "addCustomShortcut");
            answer(activity, nextForResult(activity), Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));

            assertEquals(app().getString(R.string.toast_error_loading_image), ShadowToast.getTextOfLatestToast());
            assertNull(activity.getFragmentManager().findFragmentByTag("dialog"));
        }
    }

    @Test
    public void notificationInfoShowsTheWarning() {
        SettingsActivity activity = open();
        // The notification checkbox is not on the screen; only the notificationInfo entry is.
        assertNull(prefs(activity).findPreference("notificationCheckBox"));

        click(activity, "notificationInfo");

        // Clicking notificationInfo shows a dialog whose message is notification_warning.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(app().getString(R.string.notification_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }
}
