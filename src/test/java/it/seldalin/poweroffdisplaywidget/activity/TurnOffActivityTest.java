/*
 * Checks that the shortcut added from the settings screen opens TurnOffActivity, which locks the
 * screen and finishes. The test activates the admin, triggers the "addShortcut" preference, reads
 * back the first pinned shortcut's intent and checks that it resolves to TurnOffActivity. It then
 * launches that activity with the intent and checks the lock state and that the activity is
 * finishing.
 */
package it.seldalin.poweroffdisplaywidget.activity;

import static it.seldalin.poweroffdisplaywidget.Fixtures.activateAdmin;
import static it.seldalin.poweroffdisplaywidget.Fixtures.app;
import static it.seldalin.poweroffdisplaywidget.Fixtures.isLocked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.seldalin.poweroffdisplaywidget.R;

@RunWith(RobolectricTestRunner.class)
public class TurnOffActivityTest {

    @Test
    public void pinnedShortcutLocksTheScreenAndFinishes() {
        // Done before the settings screen is built, so both the screen and the later activity run
        // with an active admin.
        activateAdmin();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference addShortcut = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.content_frame)).findPreference("addShortcut");
        // Invokes the preference's listener directly instead of clicking a view, so the shortcut
        // must be pinned by the time this call returns.
        addShortcut.getOnPreferenceClickListener().onPreferenceClick(addShortcut);

        // get(0) throws if nothing was pinned, so a click that pins nothing fails the test here.
        Intent shortcut = app().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals(TurnOffActivity.class.getName(), app().getPackageManager()
                .resolveActivity(shortcut, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        // setup() drives the activity through create, start and resume with the shortcut's own
        // intent, as a launcher would.
        TurnOffActivity activity = Robolectric.buildActivity(TurnOffActivity.class, shortcut).setup().get();

        assertTrue(isLocked());
        assertTrue(activity.isFinishing());
    }
}
