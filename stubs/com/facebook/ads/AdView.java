/*
 * Stand-in for the Audience Network SDK, which no registry serves: only the members this app
 * calls. Initialising does nothing, a load reports to the listener that no ad was loaded, and
 * showing or destroying does nothing.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {

    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (adListener != null) {
            adListener.onError(this, AdError.NO_FILL);
        }
    }

    public void destroy() {
    }
}
