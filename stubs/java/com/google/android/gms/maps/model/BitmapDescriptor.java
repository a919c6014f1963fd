/* Stand-in for Google Maps' BitmapDescriptor (a host library): a marker's image, as a drawable resource. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
