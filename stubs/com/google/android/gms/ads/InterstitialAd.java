/*
 * Stand-in for Google's mobile ads SDK, which no registry serves: only the members this app calls.
 * Initialising does nothing and a load reports to the listener that no ad was loaded.
 */
package com.google.android.gms.ads;

public class InterstitialAd {

    /**
     * No ad is loaded; with no listener set there is nobody to tell.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
