/*
 * Stand-in for Google's mobile ads SDK, which no registry serves: only the members this app calls.
 * Initialising does nothing and a load reports to the listener that no ad was loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
