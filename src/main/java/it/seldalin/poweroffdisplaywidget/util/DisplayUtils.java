/*
 * Locks the requested screen orientation to match the display's current rotation, and later clears
 * the lock. The Context passed in must be an AppCompatActivity. Any other Context throws on the
 * cast, and the error is caught and only logged, so the call has no effect. Callers pair
 * lockOrientation with a later unlockOrientation.
 */
package it.seldalin.poweroffdisplaywidget.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayUtils {

    private static final String TAG_LOG = DisplayUtils.class.getName();

    /**
     * Throwing here stops reflective instantiation as well as ordinary instantiation.
     */
    private DisplayUtils() {
        throw new AssertionError("Never call this!!!");
    }

    /**
     * Maps rotation to a fixed orientation: 0 becomes portrait, 90 landscape, 180 reverse portrait
     * and 270 reverse landscape. Any other value falls back to NOSENSOR.
     */
    public static void lockOrientation(final Context context) {
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display.getRotation() == Surface.ROTATION_0) {
                ((AppCompatActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (display.getRotation() == Surface.ROTATION_270) {
                ((AppCompatActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (display.getRotation() == Surface.ROTATION_90) {
                ((AppCompatActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (display.getRotation() == Surface.ROTATION_180) {
                ((AppCompatActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                ((AppCompatActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
        } catch (Throwable t) {
            Log.e(TAG_LOG, "Error: ", t);
        }
    }

    /**
     * UNSPECIFIED hands the orientation back to the system.
     */
    public static void unlockOrientation(final Context context) {
        //unlock orientation
        try{
            ((AppCompatActivity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Throwable t){
            Log.e(TAG_LOG, "Error: ", t);
        }

    }

}
