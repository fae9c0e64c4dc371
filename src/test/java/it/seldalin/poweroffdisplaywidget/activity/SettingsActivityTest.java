package it.seldalin.poweroffdisplaywidget.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.seldalin.poweroffdisplaywidget.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static PreferenceFragment prefs(SettingsActivity activity) {
        return (SettingsActivity.PrefsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void opensWithToolbarPreferencesAndBuyProWhileProIsAbsent() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        PreferenceFragment prefs = prefs(activity);
        assertNotNull(prefs.findPreference("shareKey"));
        // Online without the pro package the banner is requested; the failed load hides it.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        Preference buyPro = prefs.findPreference("buy_pro_version");
        buyPro.getOnPreferenceClickListener().onPreferenceClick(buyPro);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.turnoffscreenproplay", store.getDataString());
    }

    @Test
    public void buyProGoesWhenTheProPackageIsInstalled() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.example.turnoffscreenproplay";
        shadowOf(controller.get().getPackageManager()).installPackage(pro);

        controller.pause().resume();

        assertNull(prefs(controller.get()).findPreference("buy_pro_version"));
    }
}
