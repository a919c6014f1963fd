/* Stand-in for Google Play services' LocationSettingsStatusCodes (a host library). */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    /** Location is off; the user can turn it on. */
    public static final int RESOLUTION_REQUIRED = 6;
}
