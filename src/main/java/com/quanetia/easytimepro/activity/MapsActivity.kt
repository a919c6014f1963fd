/*
 * Hosts a MapView that has to be driven by hand: each activity lifecycle callback is passed on to
 * it, and its saved state is kept in a nested bundle under MAP_VIEW_BUNDLE_KEY. Once the map is
 * ready, the my-location layer is switched on. The fused provider's last known location, when
 * there is one, gets a marker and a camera at zoom 16.
 */
package com.quanetia.easytimepro.activity

import android.os.Bundle
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.base.BaseActivity
import com.quanetia.easytimepro.utils.LogUtil

/**
 * The map on the whole screen, opened from the dashboard's map and title: it shows the device's
 * position and centres on its last fix with a marker there.
 */
class MapsActivity : BaseActivity(), OnMapReadyCallback {

    private lateinit var mapView: MapView

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_maps)
        initBaseBackView()
        changeTitle(getString(R.string.maps_title))
        mapView = findViewById(R.id.mapView)
        // Only the map's own sub-bundle is passed, matching what onSaveInstanceState stores; on a
        // first start there is no bundle and the map gets null.
        mapView.onCreate(bundle?.getBundle(MAP_VIEW_BUNDLE_KEY))
        mapView.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        try {
            // This throws SecurityException when location permission is not granted; the map then
            // still opens, without the my-location layer.
            googleMap.isMyLocationEnabled = true
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        // lastLocation can succeed with null when no fix is cached; the map then keeps its default
        // camera and gets no marker.
        LocationServices.getFusedLocationProviderClient(this).lastLocation
            .addOnFailureListener { LogUtil.d(TAG, "lastLocation " + it.message) }
            .addOnSuccessListener { location ->
                if (location != null) {
                    val latLng = LatLng(location.latitude, location.longitude)
                    googleMap.addMarker(MarkerOptions().position(latLng).title(getString(R.string.you_are_here))).showInfoWindow()
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
                }
            }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        // Pause, stop and destroy reach the map before the activity's own teardown, mirroring the
        // start order.
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mapViewBundle = Bundle()
        // The sub-bundle is put into outState before the map fills it; this works because outState
        // holds a reference to the same Bundle object.
        outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle)
        mapView.onSaveInstanceState(mapViewBundle)
    }

    companion object {
        private const val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey"
    }
}
