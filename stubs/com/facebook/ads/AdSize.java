/*
 * Stand-in for the Audience Network SDK, which no registry serves: only the members this app
 * calls. Initialising does nothing, a load reports to the listener that no ad was loaded, and
 * showing or destroying does nothing.
 */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
