/*
 * Stand-in for Google Maps' GoogleMap (a host library): keeps its markers, camera, my-location
 * flag and listeners; MapView draws it and passes taps on to the listeners.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    final List<Marker> markers = new ArrayList<>();
    final Marker[] shownInfoWindow = new Marker[1];
    LatLng target = new LatLng(0, 0);
    float zoom = 2f;
    boolean myLocationEnabled;
    OnMapClickListener onMapClickListener;
    OnMarkerClickListener onMarkerClickListener;
    OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    View view;

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * Options without a position are accepted here, while Google Maps throws
     * IllegalArgumentException for them.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shownInfoWindow, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        markers.clear();
        shownInfoWindow[0] = null;
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        redraw();
    }

    /** Moves the camera at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Shows the device's position and a button that centres on it; needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        redraw();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }
}
