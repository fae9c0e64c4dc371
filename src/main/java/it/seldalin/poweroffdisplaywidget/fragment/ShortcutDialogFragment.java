/*
 * Shows a non-cancelable dialog that previews the image file named by the "path" argument as
 * square, circle and heart icons, and on confirm creates a home-screen shortcut with the chosen
 * icon. onCreateDialog locks the screen orientation, inflates the layout, may load a banner ad,
 * and calls loadImages to fill the three bitmap fields and the radio previews. onStart then
 * replaces the positive button's click handling: it reads the checked radio button and passes the
 * matching bitmap to PowerOffUtility.createShortcutListener. Both buttons close through dismiss(),
 * which releases the orientation lock taken in onCreateDialog.
 */
package it.seldalin.poweroffdisplaywidget.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import it.seldalin.poweroffdisplaywidget.R;
import it.seldalin.poweroffdisplaywidget.analytics.Track;
import it.seldalin.poweroffdisplaywidget.util.DisplayUtils;
import it.seldalin.poweroffdisplaywidget.util.ImageUtils;
import it.seldalin.poweroffdisplaywidget.util.PowerOffUtility;

public class ShortcutDialogFragment
        extends DialogFragment {

    private static final String TAG_LOG = "ShortcutDialogFragment";
    private static final String CLASS_SIMPLE_LABEL = ShortcutDialogFragment.class.getSimpleName();
    private RadioGroup radioGroupPreview;
    private RadioButton radioCirclePreview;
    private RadioButton radioSquarePreview;
    private RadioButton radioHeartPreview;
    /**
     * The bitmaps are written only by loadImages and read when the user confirms. A bitmap stays
     * null if its step in loadImages fails.
     */
    private Bitmap squareBitmap = null;
    private Bitmap circleBitmap = null;


    private Bitmap heartBitmap = null;


    /**
     * Set only when loadBannerAd runs, so it can be null; onDestroy checks for that before
     * releasing it.
     */
    private AdView adView;


    /**
     * The arguments must hold a "path" string, because onCreateDialog reads it without a fallback.
     */
    public static ShortcutDialogFragment newInstance(Bundle arguments) {
        ShortcutDialogFragment f = new ShortcutDialogFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The orientation lock is held until dismiss() unlocks it, so a rotation does not recreate
        // the dialog while it is open.
        DisplayUtils.lockOrientation(getActivity());
        // Inflates with the target fragment's activity when one is set, otherwise with this
        // fragment's own activity.
        LayoutInflater inflater = getTargetFragment() != null ?
                LayoutInflater.from(getTargetFragment().getActivity()) :
                LayoutInflater.from(getActivity());
        // A null root is fine here because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.custom_shortcut_layout, null);

        String path = getArguments().getString("path");

        // The banner loads only when the pro package is absent and Track.isNetworkAvailable
        // returns exactly 1.
        if (!PowerOffUtility.isPackageInstalled("com.example.turnoffscreenproplay", getActivity()) &&
                Track.isNetworkAvailable(getActivity()) == 1) {
            //show banner ad
            loadBannerAd(view);
        }
        // These lookups must run before loadImages, which sets compound drawables on these
        // buttons.
        radioSquarePreview = view.findViewById(R.id.radioSquarePreview);
        radioCirclePreview = view.findViewById(R.id.radioCirclePreview);
        radioHeartPreview = view.findViewById(R.id.radioHeartPreview);
        radioGroupPreview = view.findViewById(R.id.radioGroupPreview);
        // Circle is the default, so the confirm handler always finds a checked button unless this
        // line is changed.
        radioGroupPreview.check(radioCirclePreview.getId());

        loadImages(path);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.create_custom_shortcut_confirm,
                        new DialogInterface.OnClickListener() {
                            // This empty listener still has a job: it makes the dialog create the
                            // positive button, so that getButton in onStart can return it and
                            // attach the real handler.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setNegativeButton(getActivity().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls the overridden dismiss(), so cancelling also unlocks the
                                // orientation.
                                dismiss();
                            }
                        }).create();

        return alertDialog;
    }

    /**
     * Decodes the file with 256x256 arguments, builds a 128x128 square, crops the circle from that
     * square, and masks the square with the heart resource. If a step throws, the later bitmaps
     * stay null. For example, if decoding fails, none of the three is set, and the shortcut later
     * falls back to the launcher icon in createShortcutListener.
     */
    private void loadImages(String path) {
        Drawable squareDrawable;
        Drawable circleDrawable;
        Drawable heartDrawable;

        try {
            Bitmap resBitmap = ImageUtils.decodeFile(path, 256, 256);
            squareBitmap = ImageUtils.buildSquareImage(resBitmap, 128, 128);
            circleBitmap = ImageUtils.getCroppedBitmap(squareBitmap);

            //heart:
            Drawable myHeartDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.heart_mask, null);
            // The cast expects heart_mask to be a bitmap drawable; any other type throws, and the
            // catch below absorbs it.
            Bitmap myHeartBitmap = ((BitmapDrawable) myHeartDrawable).getBitmap();
            heartBitmap = ImageUtils.getMaskedBitmap(squareBitmap, myHeartBitmap);

        } catch (Exception e) {
            // Concatenating with "" yields a non-null String even when getMessage() returns null.
            Log.e(TAG_LOG, "" + e.getMessage());
        }
        // The drawables are built even after a failure, so every radio button gets a drawable
        // whether or not its bitmap loaded.
        circleDrawable = new BitmapDrawable(getResources(), circleBitmap);
        squareDrawable = new BitmapDrawable(getResources(), squareBitmap);
        heartDrawable = new BitmapDrawable(getResources(), heartBitmap);

        // The preview sits to the right of each radio label (the third argument is the right
        // drawable).
        radioSquarePreview.setCompoundDrawablesWithIntrinsicBounds(null, null, squareDrawable, null);
        radioCirclePreview.setCompoundDrawablesWithIntrinsicBounds(null, null, circleDrawable, null);
        radioHeartPreview.setCompoundDrawablesWithIntrinsicBounds(null, null, heartDrawable, null);
    }

    @Override
    public void onStart() {
        // DialogFragment shows its dialog in super.onStart(), and the AlertDialog buttons exist
        // only after that, so getButton must come after this call.
        super.onStart();
        //overriding onclick here so that the dialog doesn't close
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the pro package the handler shows a toast and does not dismiss, so
                    // the dialog stays open.
                    if (!PowerOffUtility.isPackageInstalled("com.example.turnoffscreenproplay", getActivity())) {
                        Toast.makeText(getActivity(), R.string.pro_version_needed_custom_shortcut, Toast.LENGTH_LONG).show();
                    } else {
                        // A checked id outside these three cases creates no shortcut, but the
                        // dialog still closes.
                        switch (radioGroupPreview.getCheckedRadioButtonId()) {

                            case R.id.radioCirclePreview:
                                PowerOffUtility.createShortcutListener(getActivity(), circleBitmap);
                                break;

                            case R.id.radioSquarePreview:
                                PowerOffUtility.createShortcutListener(getActivity(), squareBitmap);
                                break;
                            case R.id.radioHeartPreview:
                                PowerOffUtility.createShortcutListener(getActivity(), heartBitmap);
                                break;
                        }

                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Adds an ad view to the banner container. The container becomes visible only in onAdLoaded;
     * errors are ignored, so after a failed load the container keeps whatever visibility the
     * layout gives it.
     */
    private void loadBannerAd(View initialLayout) {
        // Create a banner's ad view with a placement ID
        adView = new AdView(getActivity(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        final LinearLayout adContainer = initialLayout.findViewById(R.id.choose_shortcut_banner_layout);

        // Add the ad view to the layout
        adContainer.addView(adView);

        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                //we make the adContainer visible
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        // The listener is attached before loadAd so that the load callbacks reach it.
        adView.setAdListener(adListener);
        // Request an ad
        adView.loadAd();

    }

    /**
     * Releases the ad view before the fragment is torn down; it is null when no banner was
     * requested.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Unlocks after the dialog is dismissed, pairing with the lock taken in onCreateDialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        DisplayUtils.unlockOrientation(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }
}
