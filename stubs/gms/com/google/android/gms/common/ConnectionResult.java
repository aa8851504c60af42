/*
 * STAND-IN for Google Play services (not served by the registry here): only the members that the
 * app calls. A map is a renderer, so nothing is drawn; the values are kept and computed.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
