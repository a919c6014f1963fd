/*
 * Stand-in for Google Maps' Marker (a host library): a marker on the map, drawn by MapView at its
 * position, its image placed by the anchor, with an info window showing title and snippet.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final Runnable redraw;
    private final Marker[] shownInfoWindow;
    public final LatLng position;
    public final String title;
    public final String snippet;
    public final BitmapDescriptor icon;
    public final boolean visible;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    /** shownInfoWindow is the map's one slot for the marker whose info window is open. */
    public Marker(MarkerOptions options, Marker[] shownInfoWindow, Runnable redraw) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.visible = options.visible;
        this.shownInfoWindow = shownInfoWindow;
        this.redraw = redraw;
    }

    /** Which point of the image sits on the position, as fractions of its width and height. */
    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        redraw.run();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void showInfoWindow() {
        shownInfoWindow[0] = this;
        redraw.run();
    }

    public boolean isInfoWindowShown() {
        return shownInfoWindow[0] == this;
    }
}
