/*
 * Stand-in for Google's mobile ads SDK, which no registry serves: only the members this app calls.
 * Initialising does nothing and a load reports to the listener that no ad was loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
