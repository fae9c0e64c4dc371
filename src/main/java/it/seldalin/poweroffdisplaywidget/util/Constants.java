/*
 * Shared string keys and labels: the name of the SharedPreferences file, the notification channel
 * id, an intent action, event category and action labels, and preference keys. The private
 * constructor prevents instantiation.
 */
package it.seldalin.poweroffdisplaywidget.util;

public final class Constants {

    public static final String POWER_OFF_PREFS = "powerOffPrefs";
    public static final String CHANNEL_ID = "channel_turn_off_free";

    public static final String TURN_OFF_ACTION = "it.sampledev.poweroffdisplaywidget.intent.action.TURN_OFF_ACTIVITY";
    /**
     * This is a format pattern: one %d slot takes an integer.
     */
    public static final String REFRESH_RATE_PATTERN = "RefreshRate:%d";
    public static final String DEV_HASH = "YOUR_DEV_HASH";


    public static final String AD_CATEGORY = "advertisement";
    public static final String BANNER_ACTION = "bannerShown";
    public static final String INTERSTITIAL_ACTION = "interstitialShown";
    public static final String DAILY_CLICK_CONT_KEY = "dailyClickContKey";
    public static final String TURN_OFF_CATEGORY = "turnOffDisplay";

    public static final String SETTINGS_CONT_KEY = "settingsContKey";

    public static final String NOTIFICATION_KEY = "notificationKey";
    public static final String LAST_CLICK_DATE_KEY = "lastClickDateKey";

    private Constants() {
    }
}
