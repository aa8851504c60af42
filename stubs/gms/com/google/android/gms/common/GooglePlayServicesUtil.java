/*
 * STAND-IN for Google Play services (not served by the registry here): only the members that the
 * app calls. A map is a renderer, so nothing is drawn; the values are kept and computed.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** The stand-in is always there. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS and the context is unused, unlike the library, which checks the device.
        return (ConnectionResult.SUCCESS);
    }
}
