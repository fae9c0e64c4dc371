/*
 * Empty device-admin receiver whose component the screen-lock path checks for active admin rights.
 */
package it.seldalin.poweroffdisplaywidget;

import android.app.admin.DeviceAdminReceiver;

public class MyAdminReceiver extends DeviceAdminReceiver {
}
