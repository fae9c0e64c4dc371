package it.seldalin.poweroffdisplaywidget.activity;

import android.app.Activity;
import android.os.Bundle;

import it.seldalin.poweroffdisplaywidget.MyWidgetIntentReceiver;

/**
 * Started by the pinned shortcut (Constants.TURN_OFF_ACTION): locks the screen without redrawing
 * the widgets and finishes, showing nothing.
 */
public class TurnOffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyWidgetIntentReceiver.executeTurnOffDisplay(this, false);
        finish();
    }
}
