/*
 * Shows the app's settings screen: a toolbar, optional ads and a PrefsFragment that holds the
 * preferences. Ads are requested only when Track.isNetworkAvailable returns 1 and the pro package
 * is missing. The banner hides itself if it fails to load, and the interstitial is shown as soon
 * as it arrives. The fragment handles sharing, uninstalling, a buy-pro entry, a notification
 * toggle on older releases, and two shortcut flows that first secure device-admin rights. The
 * custom-shortcut flow asks for storage read permission, lets the user pick an image, turns its
 * content URI into a file path through MediaStore and passes that path to ShortcutDialogFragment.
 * The activity and the fragment each carry a copy of the gallery steps, because the permission
 * answer lands in the activity while a direct launch from the fragment reports back to the
 * fragment.
 */
package it.seldalin.poweroffdisplaywidget.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import it.seldalin.poweroffdisplaywidget.MyAdminReceiver;
import it.seldalin.poweroffdisplaywidget.R;
import it.seldalin.poweroffdisplaywidget.analytics.Track;
import it.seldalin.poweroffdisplaywidget.fragment.ShortcutDialogFragment;
import it.seldalin.poweroffdisplaywidget.util.Constants;
import it.seldalin.poweroffdisplaywidget.util.PowerOffUtility;

public class SettingsActivity extends AppCompatActivity {

    private static final String CLASS_LABEL = SettingsActivity.class.getName();
    private static final String CLASS_SIMPLE_LABEL = SettingsActivity.class.getSimpleName();

    // Request IDS
    private static final int REQUEST_IMAGE_GALLERY = 3;
    /**
     * Codes 3, 6, 8 and 16 are used across the activity and its fragment. Each must stay distinct,
     * because both onActivityResult methods and onRequestPermissionsResult switch on them.
     */
    private static final int REQUEST_PERMISSION = 6;
    private static final int ADMIN_INTENT_CUSTOM_SHORTCUT = 8;
    private static final int ADMIN_INTENT = 16;//intent flag for admin activity result

    private static final String BUY_PRO_ACTION = "buyPro";
    private static final String ON_CREATE_ACTION = "onCreate";
    private static final String NAVIGATION_CATEGORY = "navigation";
    /**
     * Banner view from the layout; it is hidden whenever no ad is requested or a request fails.
     */
    private AdView mAdView;
    /**
     * Created by loadInterstitialAd; its listener shows it as soon as it loads.
     */
    private InterstitialAd interstitialAd;
    private boolean mShowBannerFlag;
    private com.google.android.gms.ads.InterstitialAd mAdmobInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar mToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);

        // Initialize the Audience Network SDK
        AudienceNetworkAds.initialize(this);

        // Both ad SDKs are initialised before any view asks for an ad below.
        MobileAds.initialize(this);
        mAdView = findViewById(R.id.adView);

        // Settings ads
        if (Track.isNetworkAvailable(this) != 1) { //Not connected
            // Any value other than 1 counts as offline, so the banner is hidden and no ad of
            // either kind is requested.
            mAdView.setVisibility(View.GONE);
        } else { //Connected
            if (!PowerOffUtility.isPackageInstalled("com.example.turnoffscreenproplay", this)) {
                // Non-pro users who are online get both the interstitial and the banner request.
                loadInterstitialAd(this);
                AdRequest adRequest = new AdRequest.Builder().build();
                // The listener is set before loadAd so that a failed request hides the banner
                // instead of leaving an empty slot.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        mAdView.setVisibility(View.GONE);
                    }
                });
                mAdView.loadAd(adRequest);

            } else {
                // With the pro package installed, the banner is hidden and no ad is requested.
                mAdView.setVisibility(View.GONE);
            }
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace swaps out any fragment already in content_frame, including one the framework
        // restored after recreation, for a new PrefsFragment.
        fragmentTransaction.replace(R.id.content_frame, new PrefsFragment());
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the image pick that follows a permission grant, since that path starts the
        // picker from the activity. A picker started by the fragment reports to the fragment's own
        // onActivityResult. Other codes and cancelled picks are ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_GALLERY) {
            Uri imageUri = data.getData();
            // Remember to check if this executed on main or worker thread
            // to avoid blocking UI thread
            String realPath = getRealPathFromUri(this, imageUri);
            // A null or empty path, as getRealPathFromUri returns when the provider has no such
            // column or no row, ends in a toast instead of the dialog.
            if (TextUtils.isEmpty(realPath)) {
                Toast.makeText(this, getString(R.string.toast_error_loading_image), Toast.LENGTH_SHORT).show();
            } else {
                // Show the shortcut dialog for the chosen image
                Bundle arguments = new Bundle();
                arguments.putString("path", realPath);
                DialogFragment createShortcutDialog = ShortcutDialogFragment.newInstance(arguments);
                // Back and outside taps do not dismiss the dialog.
                createShortcutDialog.setCancelable(false);
                createShortcutDialog.show(getFragmentManager().beginTransaction(), "dialog");
            }
        }
    }

    /**
     * Offers a chooser built on ACTION_GET_CONTENT for images, with an ACTION_PICK entry over the
     * external image store added as an extra initial choice. The result returns to this activity
     * under REQUEST_IMAGE_GALLERY.
     */
    private void launchGallery() {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.select_image));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        startActivityForResult(chooserIntent, REQUEST_IMAGE_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Only the first entry is read, because exactly one permission is requested with
                // this code; an interrupted request answers none.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted: go straight on to the picker, as launchCustomShortcut would have
                    // done had the permission already been held.
                    launchGallery();
                } else {
                    // Denied: only a toast is shown; tapping the custom shortcut again asks again.
                    Toast.makeText(this, "READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Codes this activity did not issue go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Get the real path from uri
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        // Returns the MediaStore DATA column of the first row for the URI. It returns null when
        // the query gives no cursor, the column is missing or there are no rows. The finally block
        // closes the cursor on every return path, including the early ones.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This fragment will show preferences
     */
    public static class PrefsFragment extends PreferenceFragment {

        /**
         * Kept after the first resume, so that the same Preference object can be put back after it
         * has been removed from the screen, when findPreference can no longer find it.
         */
        private Preference buyProVersion;

        @Override
        public void onResume() {
            super.onResume();
            // Show the "buy pro" preference only while the pro version is not installed
            boolean packageInstalled = PowerOffUtility.isPackageInstalled("com.example.turnoffscreenproplay", getActivity());
            // Dynamic preference creation
            if (buyProVersion == null) {
                // Looked up once from the XML and given a click listener that opens the pro
                // listing in the store app.
                buyProVersion = findPreference("buy_pro_version");
                buyProVersion
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=com.example.turnoffscreenproplay"));
                                startActivity(intent);
                                return true;
                            }
                        });
            }

            // Matches the entry to the pro package state on every resume. Example: pro installed
            // on the first resume removes it; if pro is later uninstalled, the next resume finds
            // no preference and adds the cached one back. If the state already matches, nothing
            // changes.
            Preference button = findPreference("buy_pro_version");
            if (button != null) {
                if (packageInstalled) {
                    getPreferenceScreen().removePreference(button);
                }
            } else {
                if (!packageInstalled) {
                    getPreferenceScreen().addPreference(buyProVersion);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must define every key looked up below, because each lookup is used without a
            // null check.
            addPreferencesFromResource(R.xml.preference_screen);

            Preference shareKey = findPreference("shareKey");
            shareKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String shareText = getResources().getString(R.string.share_text);
                    String shareSubject = getResources().getString(R.string.app_name);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(
                            R.string.share_via)));
                    // The listener returns false, so the click is not reported as handled even
                    // though the chooser has been started.
                    return false;
                }
            });

            Preference uninstallKey = findPreference("uninstall");
            uninstallKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Device admin is removed first, because Android does not let an app be
                    // uninstalled while it is an active device administrator. The app details
                    // screen then lets the user uninstall.
                    PowerOffUtility.removeAdmin(getActivity());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                    return false;
                }
            });

            // Shortcuts
            Preference sleepShortcut = findPreference("addShortcut");
            sleepShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sleep shortcut: if the admin receiver is not active, ask for it under
                    // ADMIN_INTENT, and onActivityResult creates the shortcut once granted;
                    // otherwise create it now.
                    DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getActivity()
                            .getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName mComponentName = new ComponentName(getActivity(),
                            MyAdminReceiver.class);
                    //request device admin
                    if (!mDevicePolicyManager.isAdminActive(mComponentName)) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.admin));
                        startActivityForResult(intent, ADMIN_INTENT);
                    } else { // no admin required, go ahead
                        PowerOffUtility.createShortcutListener(getActivity(), null);
                    }
                    return true;
                }
            });

            Preference customShortcut = findPreference("addCustomShortcut");
            customShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Custom shortcut: the same admin gate, but under
                    // ADMIN_INTENT_CUSTOM_SHORTCUT, so that a grant continues to
                    // launchCustomShortcut instead of the plain shortcut.
                    DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getActivity()
                            .getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName mComponentName = new ComponentName(getActivity(),
                            MyAdminReceiver.class);
                    //request device admin
                    if (!mDevicePolicyManager.isAdminActive(mComponentName)) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.admin));
                        startActivityForResult(intent, ADMIN_INTENT_CUSTOM_SHORTCUT);
                    } else
                        launchCustomShortcut();
                    return true;
                }
            });

            // Create / remove notification
            final CheckBoxPreference notificationPref = (CheckBoxPreference) findPreference("notificationCheckBox");
            final Preference checkboxDescription = findPreference("notificationInfo");
            PreferenceCategory utility = (PreferenceCategory) findPreference("utility");
            // Remove the notification checkbox from API 26 on, keep the description instead
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                utility.removePreference(notificationPref);
                // The info entry only opens a dialog with a Close button; no preference value
                // changes.
                checkboxDescription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        AlertDialog.Builder infoAlertDialog = new AlertDialog.Builder(getActivity());
                        infoAlertDialog.setTitle(getString(R.string.warning));
                        infoAlertDialog.setPositiveButton(R.string.close, null);
                        infoAlertDialog.setMessage(R.string.notification_warning);
                        infoAlertDialog.create().show();
                        return true;
                    }
                });
            } else {
                // Below API 26 the info entry goes and the checkbox stays.
                utility.removePreference(checkboxDescription);
                notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Save the notification preference
                        SharedPreferences mySharedPreferences = getActivity().getSharedPreferences(Constants.POWER_OFF_PREFS,
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        // newValue is the checkbox's new boolean state. It is mirrored into the
                        // app's own preference file under NOTIFICATION_KEY before the notification
                        // is shown or cleared.
                        boolean notificationCheckbox = (boolean) newValue;
                        editor.putBoolean(Constants.NOTIFICATION_KEY, notificationCheckbox);
                        editor.apply();
                        if (notificationCheckbox) {
                            PowerOffUtility.showNotification(getActivity());
                        } else {
                            NotificationManager manager = (NotificationManager) getActivity().getSystemService(
                                    Context.NOTIFICATION_SERVICE);
                            // cancelAll clears every notification this app has posted, not only
                            // the one from showNotification.
                            manager.cancelAll();
                        }
                        // Returning true lets the checkbox take the new state.
                        return true;
                    }
                });
            }
            Preference help = findPreference("widget_help");
            // The help entry is display-only.
            help.setSelectable(false);
        }

        private void launchCustomShortcut() {
            // From API 23 on, ask for the storage read permission first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The request goes through the activity, so its answer arrives in
                    // SettingsActivity.onRequestPermissionsResult under REQUEST_PERMISSION, and
                    // the activity opens the picker.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION);
                } else {
                    // Load file from gallery
                    launchGallery();
                }
            } else {
                // Below API 23 the permission is granted at install time, so no request is needed.
                launchGallery();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only RESULT_OK results act: a grant of admin rights continues the matching shortcut
            // flow, and a picked image opens the shortcut dialog.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case ADMIN_INTENT_CUSTOM_SHORTCUT:
                        launchCustomShortcut();
                        break;
                    case ADMIN_INTENT:
                        PowerOffUtility.createShortcutListener(getActivity(), null);
                        break;
                    case REQUEST_IMAGE_GALLERY: {
                        // Same steps as the activity's gallery handling, for a picker that the
                        // fragment started itself because the permission was already held.
                        Uri imageUri = data.getData();
                        // Remember to check if this executed on main or worker thread
                        // to avoid blocking UI thread
                        String realPath = getRealPathFromUri(getActivity(), imageUri);
                        if (TextUtils.isEmpty(realPath)) {
                            Toast.makeText(getActivity(), getString(R.string.toast_error_loading_image), Toast.LENGTH_SHORT).show();
                        } else {
                            // Show the shortcut dialog for the chosen image
                            Bundle arguments = new Bundle();
                            arguments.putString("path", realPath);
                            DialogFragment createShortcutDialog = ShortcutDialogFragment.newInstance(arguments);
                            createShortcutDialog.setCancelable(false);
                            createShortcutDialog.show(getFragmentManager().beginTransaction(), "dialog");
                        }
                    }
                }
            } else if (requestCode == ADMIN_INTENT_CUSTOM_SHORTCUT || requestCode == ADMIN_INTENT) {
                // Failures are reported only for the admin requests; a cancelled image pick closes
                // silently.
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.admin_failed), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Same chooser as the activity's copy, but started from the fragment, so the result comes
         * back to the fragment under REQUEST_IMAGE_GALLERY.
         */
        private void launchGallery() {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("image/*");

            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.select_image));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
            startActivityForResult(chooserIntent, REQUEST_IMAGE_GALLERY);
        }
    }

    /**
     * Facebook interstitial Ad
     */
    private void loadInterstitialAd(Context context) {
        // Each call creates a new interstitial and replaces the field. The listener shows it as
        // soon as it loads, so the ad appears shortly after onCreate whenever one arrives.
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            // Errors are ignored and no retry is made.
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        interstitialAd.loadAd();

    }

    /*
    * Load an Admob Interstitial.
    */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdmobInterstitial.loadAd(adRequest);
    }
}
