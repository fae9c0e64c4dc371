package it.seldalin.poweroffdisplaywidget.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * App-wide tracker, created once from the application context. It also tells whether the device
 * is online, which the screens check before loading ads.
 */
public final class Track {

    private static Track instance;

    private final Context context;

    private Track(Context context) {
        this.context = context;
    }

    public static synchronized Track get(Context context) {
        if (instance == null) {
            instance = new Track(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns 1 when the active network is connected, 0 otherwise.
     */
    @SuppressWarnings("deprecation")
    public static int isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() ? 1 : 0;
    }
}
