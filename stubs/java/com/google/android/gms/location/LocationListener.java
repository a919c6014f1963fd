/* Stand-in for Google Play services' LocationListener (a host library): receives single fixes. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
