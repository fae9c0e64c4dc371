/*
 * Stand-in for the Audience Network SDK, which no registry serves: only the members this app
 * calls. Initialising does nothing, a load reports to the listener that no ad was loaded, and
 * showing or destroying does nothing.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (adListener != null) {
            adListener.onError(this, AdError.NO_FILL);
        }
    }

    public void show() {
    }
}
