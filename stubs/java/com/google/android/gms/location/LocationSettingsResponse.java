/* Stand-in for Google Play services' LocationSettingsResponse (a host library): the settings suffice. */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
