/*
 * Tests the dialog that turns an image file into a custom shortcut icon. Before each test a
 * SettingsActivity hosts the fragment, created with a "path" argument naming a 400x300 red image.
 * The main looper is idled so that the dialog exists before it is fetched by tag. Helpers read the
 * preview bitmap beside each radio button, list the pinned shortcuts and press the positive
 * button. The tests cover the three previews, confirming with and without the pro version, and
 * cancelling.
 */
package it.seldalin.poweroffdisplaywidget.fragment;

import static it.seldalin.poweroffdisplaywidget.Fixtures.app;
import static it.seldalin.poweroffdisplaywidget.Fixtures.imageFile;
import static it.seldalin.poweroffdisplaywidget.Fixtures.installPro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import it.seldalin.poweroffdisplaywidget.R;
import it.seldalin.poweroffdisplaywidget.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutDialogFragmentTest {

    /**
     * Rebuilt by showDialog before every test, so no test sees another test's dialog.
     */
    private AlertDialog dialog;

    @Before
    public void showDialog() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Bundle arguments = new Bundle();
        arguments.putString("path", imageFile(400, 300, Color.RED));
        ShortcutDialogFragment.newInstance(arguments).show(activity.getFragmentManager(), "dialog");
        // Fragment transactions commit asynchronously, so without idling the lookup below could
        // find no fragment or no dialog yet.
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ((ShortcutDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private Bitmap preview(int radioId) {
        // Compound drawables come in the order left, top, right, bottom, so index 2 is the preview
        // drawn on the right; the cast expects a BitmapDrawable.
        return ((BitmapDrawable) ((RadioButton) dialog.findViewById(radioId)).getCompoundDrawables()[2]).getBitmap();
    }

    private static List<ShortcutInfo> pinned() {
        return app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    private void confirm() {
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets any work posted by the click run before the test asserts on toasts, pins or
        // visibility.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void previewsTheImageAsSquareCircleAndHeart() {
        for (int radioId : new int[]{R.id.radioSquarePreview, R.id.radioCirclePreview, R.id.radioHeartPreview}) {
            // Every preview is 128 pixels wide whatever the 400x300 source, and its centre (64,64)
            // keeps the source's red.
            assertEquals(128, preview(radioId).getWidth());
            assertEquals(Color.RED, preview(radioId).getPixel(64, 64));
        }
        // Pixel (1,1) stays red only in the square, and the circle leaves it transparent; the
        // heart is transparent at the top middle (64,1).
        assertEquals(Color.RED, preview(R.id.radioSquarePreview).getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, preview(R.id.radioCirclePreview).getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, preview(R.id.radioHeartPreview).getPixel(64, 1));
    }

    @Test
    public void confirmWithoutProToastsAndPinsNothing() {
        confirm();

        // Without installPro, confirming shows the pro-needed toast, pins nothing and leaves the
        // dialog open.
        assertEquals(app().getString(R.string.pro_version_needed_custom_shortcut), ShadowToast.getTextOfLatestToast());
        assertTrue(pinned().isEmpty());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void confirmWithProPinsTheChosenIcon() {
        // Pro is installed before the heart is chosen, so confirming goes past the check that
        // fails in the test above.
        installPro();
        ((RadioButton) dialog.findViewById(R.id.radioHeartPreview)).setChecked(true);

        confirm();

        // The pinned icon is loaded back as a bitmap and compared pixel by pixel with the heart
        // preview, which proves that the chosen shape was pinned.
        Bitmap icon = ((BitmapDrawable) pinned().get(0).getIcon().loadDrawable(app())).getBitmap();
        assertTrue(icon.sameAs(preview(R.id.radioHeartPreview)));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelDismisses() {
        // Cancelling must close the dialog without pinning anything, whatever radio button is
        // selected.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertTrue(pinned().isEmpty());
    }
}
