/*
 * Lets the user pick the look of a newly placed home-screen widget and confirms that widget to the
 * launcher. onCreate reads the widget id from the launching intent and sets a cancelled result
 * first. selectWidget maps the tapped button to a MyColor, turns down premium styles unless the
 * pro package is installed, and stores the choice in shared preferences under a key built from the
 * widget id. Device-admin rights are then required: if they are already active, the widget is
 * updated and the activity closes at once; otherwise the admin request runs and onActivityResult
 * finishes the same steps. A banner ad may be loaded for non-pro users, and it is destroyed with
 * the activity.
 */
package it.seldalin.poweroffdisplaywidget.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import it.seldalin.poweroffdisplaywidget.MyAdminReceiver;
import it.seldalin.poweroffdisplaywidget.MyWidgetProvider;
import it.seldalin.poweroffdisplaywidget.R;
import it.seldalin.poweroffdisplaywidget.analytics.Track;
import it.seldalin.poweroffdisplaywidget.util.Constants;
import it.seldalin.poweroffdisplaywidget.util.MyColor;
import it.seldalin.poweroffdisplaywidget.util.PowerOffUtility;

public class ChooseColorActivity extends Activity {

    private static final String CLASS_SIMPLE_LABEL = ChooseColorActivity.class.getSimpleName();
    public static final String CONFIGURATION_CATEGORY = "configuration";
    private static final String CHOOSE_COLOR_ACTION = "chooseColor";
    /**
     * Filled from the launching intent in onCreate. The later steps read the id again through
     * getWidgetId(getIntent()), which yields the same value for the same intent.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Request code for the device-admin prompt; onActivityResult acts only when this value comes
     * back.
     */
    private static final int ADMIN_INTENT = 15;//intent flag for admin activity result
    /**
     * Set in onCreate together with mComponentName, and used by selectWidget to test whether the
     * admin receiver is active before the widget is updated.
     */
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mComponentName;
    /**
     * Stays null when the banner is not loaded, which is why onDestroy checks it before
     * destroying.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this order matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_color_layout);
        // With a cancelled result in place, leaving the screen by Back or by the early finish
        // below tells the launcher the configuration was abandoned; only launchWidget replaces it
        // with RESULT_OK.
        setResult(RESULT_CANCELED);

        // The banner loads only when the pro package is absent and Track.isNetworkAvailable returns
        // exactly 1.
        if (!PowerOffUtility.isPackageInstalled("com.example.turnoffscreenproplay", this) && Track.isNetworkAvailable(this) == 1) {
            loadBannerAd();
        }

        View horizontal_line = findViewById(R.id.horizontal_line);
        TextView free_widget = findViewById(R.id.textViewProWidget);
        // These two views are made visible on every launch, whether or not the pro package is
        // installed.
        horizontal_line.setVisibility(View.VISIBLE);
        free_widget.setVisibility(View.VISIBLE);

        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Names the admin receiver both for the isAdminActive check and for the extra of the admin
        // request.
        mComponentName = new ComponentName(this, MyAdminReceiver.class);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id nothing can be saved or updated, so the activity closes; finish is
        // the last call in onCreate, so nothing else runs after it here.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Click handler for the style buttons: each listed view id selects exactly one MyColor, for
     * example button_red_small gives RED_SMALL. The switch has no default, so a view whose id is
     * not listed leaves color null and the method returns without doing anything.
     */
    public void selectWidget(View view) {
        MyColor color = null;
        switch (view.getId()) {
            case R.id.button_blue:
                color = MyColor.BLUE;
                break;
            case R.id.button_blue_off:
                color = MyColor.BLUE_OFF;
                break;
            case R.id.button_blue_off_transparent:
                color = MyColor.BLUE_OFF_TRANSPARENT;
                break;
            case R.id.button_blue_small:
                color = MyColor.BLUE_SMALL;
                break;
            case R.id.button_blue_cat:
                color = MyColor.BLUE_CAT;
                break;
            case R.id.button_blue_cat_small:
                color = MyColor.BLUE_CAT_SMALL;
                break;
            case R.id.button_blue_dog:
                color = MyColor.BLUE_DOG;
                break;
            case R.id.button_blue_dog_small:
                color = MyColor.BLUE_DOG_SMALL;
                break;
            case R.id.button_blue_fish:
                color = MyColor.BLUE_FISH;
                break;
            case R.id.button_blue_fish_small:
                color = MyColor.BLUE_FISH_SMALL;
                break;
            case R.id.button_aqua:
                color = MyColor.AQUA;
                break;
            case R.id.button_aqua_off:
                color = MyColor.AQUA_OFF;
                break;
            case R.id.button_aqua_off_transparent:
                color = MyColor.AQUA_OFF_TRANSPARENT;
                break;
            case R.id.button_aqua_small:
                color = MyColor.AQUA_SMALL;
                break;
            case R.id.button_green:
                color = MyColor.GREEN;
                break;
            case R.id.button_green_off:
                color = MyColor.GREEN_OFF;
                break;
            case R.id.button_green_off_transparent:
                color = MyColor.GREEN_OFF_TRANSPARENT;
                break;
            case R.id.button_green_small:
                color = MyColor.GREEN_SMALL;
                break;
            case R.id.button_green_small_transparent:
                color = MyColor.GREEN_SMALL_TRANSPARENT;
                break;
            case R.id.button_yellow:
                color = MyColor.YELLOW;
                break;
            case R.id.button_yellow_off:
                color = MyColor.YELLOW_OFF;
                break;
            case R.id.button_yellow_small:
                color = MyColor.YELLOW_SMALL;
                break;
            case R.id.button_yellow_small_transparent:
                color = MyColor.YELLOW_SMALL_TRANSPARENT;
                break;
            case R.id.button_yellow_transparent:
                color = MyColor.YELLOW_TRANSPARENT;
                break;
            case R.id.button_fuchsia:
                color = MyColor.FUCHSIA;
                break;
            case R.id.button_fuchsia_off:
                color = MyColor.FUCHSIA_OFF;
                break;
            case R.id.button_fuchsia_small:
                color = MyColor.FUCHSIA_SMALL;
                break;
            case R.id.button_fuchsia_transparent:
                color = MyColor.FUCHSIA_TRANSPARENT;
                break;
            case R.id.button_red:
                color = MyColor.RED;
                break;
            case R.id.button_red_off:
                color = MyColor.RED_OFF;
                break;
            case R.id.button_red_small:
                color = MyColor.RED_SMALL;
                break;
            case R.id.button_red_small_transparent:
                color = MyColor.RED_SMALL_TRANSPARENT;
                break;
            case R.id.button_white:
                color = MyColor.WHITE;
                break;
            case R.id.button_white_off:
                color = MyColor.WHITE_OFF;
                break;
            case R.id.button_white_small:
                color = MyColor.WHITE_SMALL;
                break;
            case R.id.button_orange:
                color = MyColor.ORANGE;
                break;
            case R.id.button_orange_off:
                color = MyColor.ORANGE_OFF;
                break;
            case R.id.button_orange_small:
                color = MyColor.ORANGE_SMALL;
                break;
            case R.id.button_orange_transparent:
                color = MyColor.ORANGE_TRANSPARENT;
                break;
            case R.id.button_gray:
                color = MyColor.GRAY;
                break;
            case R.id.button_gray_off:
                color = MyColor.GRAY_OFF;
                break;
            case R.id.button_gray_small:
                color = MyColor.GRAY_SMALL;
                break;
        }
        if (color == null) return;
        // A premium style is refused with a toast while the pro package is missing; nothing is
        // saved and the screen stays open so another style can be chosen. Non-premium styles pass
        // regardless of the pro package.
        if (color.isPremium() && !PowerOffUtility.isPackageInstalled("com.example.turnoffscreenproplay", this)) {
            Toast.makeText(this, R.string.pro_version_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The choice is stored before the admin check, so it is already in preferences even if the
        // admin request is later denied; launchWidget only runs once admin is active.
        savePreferencesData(color);
        // If admin rights are missing, the flow pauses here and resumes in onActivityResult under
        // ADMIN_INTENT; otherwise the widget is updated and the activity closes right away.
        if (!mDevicePolicyManager.isAdminActive(mComponentName)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.admin));
            startActivityForResult(intent, ADMIN_INTENT);
        } else {
            launchWidget();
            finish();
        }
    }

    /**
     * Retrieve the widget id
     */
    private int getWidgetId(Intent intent) {
        Bundle extras = intent.getExtras();
        // A local of the same name as the field; it stays INVALID_APPWIDGET_ID when the intent has
        // no extras or no id extra.
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return mAppWidgetId;
    }

    /**
     * Receive result from Admin Activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ADMIN_INTENT: {
                // Granted: the same completion as the direct path in selectWidget.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.admin_ok), Toast.LENGTH_SHORT).show();
                    launchWidget();
                    finish();
                } else {
                    // Denied: the activity stays open with the result still cancelled, so the user
                    // can tap a style again and get a fresh admin prompt. The preference saved by
                    // selectWidget is kept.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.admin_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Writes one string per widget. The key is Constants.REFRESH_RATE_PATTERN formatted with the
     * widget id, and the value is color.toString(). Choosing again for the same widget overwrites
     * the earlier entry, and apply writes to disk asynchronously.
     */
    public void savePreferencesData(MyColor color) {
        SharedPreferences myPrefs = this.getSharedPreferences(Constants.POWER_OFF_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(String.format(Constants.REFRESH_RATE_PATTERN, this.getWidgetId(getIntent())), color.toString());
        editor.apply();
    }

    public void launchWidget() {
        // Sends an update broadcast straight to MyWidgetProvider for just this widget, with
        // EXTRA_APPWIDGET_IDS holding a one-element array.
        Intent myintent = new Intent(this, MyWidgetProvider.class);
        myintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        myintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{this.getWidgetId(getIntent())});
        myintent.setData(Uri.withAppendedPath(Uri.parse("poweroffdisplaywidget://widget/id/"), String.valueOf(getWidgetId(getIntent()))));
        sendBroadcast(myintent);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.getWidgetId(getIntent()));
        // Set the results
        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // RESULT_OK with the widget id is what makes the launcher keep the widget. Both callers
        // finish the activity right after, so the result is delivered.
        setResult(RESULT_OK, resultValue);
    }

    /**
     * The ad container is shown only from onAdLoaded. On an error nothing changes, so the
     * container keeps whatever visibility the layout gives it.
     */
    private void loadBannerAd() {
        // Instantiate an AdView view
        adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        final LinearLayout layout = findViewById(R.id.choose_widget_banner_layout);

        // Add the ad view to your activity layout
        layout.addView(adView);

        // Set an ad listener to get notified on different ad events
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                //Not used
            }

            @Override
            public void onAdLoaded(Ad ad) {
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                //Not used
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                //Not used
            }
        });

        // Start loading the ad in the background
        adView.loadAd();

    }

    @Override
    protected void onDestroy() {
        // Releases the banner, if one was created, before the activity is torn down.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }
}
