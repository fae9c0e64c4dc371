/*
 * Static helpers that set and read the Robolectric device state the tests depend on. They make
 * MyAdminReceiver the active device admin through the DevicePolicyManager shadow, and install a
 * package named PRO_PACKAGE through the PackageManager shadow. They also report whether the
 * keyguard is locked and write a one-colour PNG into the cache directory. Every helper goes
 * through app(), so all of them act on the application Robolectric built for the running test.
 */
package it.seldalin.poweroffdisplaywidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests set on the device: the device admin, the pro package, and how a lock shows.
 */
public final class Fixtures {

    /**
     * The app treats the presence of this package name as the pro version; SettingsActivityTest
     * expects the store link to carry this same id.
     */
    public static final String PRO_PACKAGE = "com.example.turnoffscreenproplay";

    private Fixtures() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void activateAdmin() {
        // The ComponentName here matches the one isAdminActive builds, so isAdminActive reads back
        // exactly what this call sets.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), MyAdminReceiver.class));
    }

    public static boolean isAdminActive() {
        return ((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(new ComponentName(app(), MyAdminReceiver.class));
    }

    public static void installPro() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = PRO_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(pro);
    }

    /**
     * Tests use the keyguard state to tell whether a power-off actually locked the screen.
     */
    public static boolean isLocked() {
        return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * A real PNG file of one colour; needs native graphics.
     */
    public static String imageFile(int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file name is fixed, so each call overwrites the image written by the previous call.
        File file = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
