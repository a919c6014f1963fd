/*
 * Stand-in for Google Maps' MapView (a host library): draws its GoogleMap plainly (no tiles): the
 * markers at their positions around the camera (Web Mercator), the open info window, and with
 * my-location on, the device's last known position and a button that centres on it. A tap goes to
 * the map's listeners as on the real map. The map is ready at once.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final String KEY_LAT = "map_camera_lat";
    private static final String KEY_LNG = "map_camera_lng";
    private static final String KEY_ZOOM = "map_camera_zoom";

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, new GoogleMap(context), attrs);
    }

    MapView(Context context, GoogleMap map) {
        this(context, map, null);
    }

    private MapView(Context context, GoogleMap map, AttributeSet attrs) {
        super(context, attrs);
        this.map = map;
        map.view = this;
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(14 * density);
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // The callback runs at once, inside this call, unlike Google Maps, which calls it on the
        // main thread only once the map is ready.
        callback.onMapReady(map);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.target = new LatLng(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LNG));
            map.zoom = savedInstanceState.getFloat(KEY_ZOOM);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble(KEY_LAT, map.target.latitude);
        outState.putDouble(KEY_LNG, map.target.longitude);
        outState.putFloat(KEY_ZOOM, map.zoom);
    }

    /* The stand-in holds no tiles or services, so the other lifecycle calls have nothing to do. */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    private double worldSize() {
        return 256 * density * Math.pow(2, map.zoom);
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180) / 360 * worldSize();
    }

    private double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private float screenX(LatLng p) {
        return (float) (getWidth() / 2.0 + worldX(p) - worldX(map.target));
    }

    private float screenY(LatLng p) {
        return (float) (getHeight() / 2.0 + worldY(p) - worldY(map.target));
    }

    private LatLng toLatLng(float x, float y) {
        double wx = (x - getWidth() / 2.0 + worldX(map.target)) / worldSize();
        double wy = (y - getHeight() / 2.0 + worldY(map.target)) / worldSize();
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    private Location myLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private RectF markerBounds(Marker marker) {
        float width = 28 * density;
        float height = 28 * density;
        Drawable icon = marker.icon == null ? null : getContext().getDrawable(marker.icon.resourceId);
        if (icon != null && icon.getIntrinsicWidth() > 0) {
            width = icon.getIntrinsicWidth();
            height = icon.getIntrinsicHeight();
        }
        float left = screenX(marker.position) - marker.getAnchorU() * width;
        float top = screenY(marker.position) - marker.getAnchorV() * height;
        return new RectF(left, top, left + width, top + height);
    }

    private RectF myLocationButton() {
        float size = 40 * density;
        float margin = 12 * density;
        return new RectF(getWidth() - margin - size, margin, getWidth() - margin, margin + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#E6EEE2"));
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            if (!marker.visible || marker.position == null) {
                continue;
            }
            RectF bounds = markerBounds(marker);
            Drawable icon = marker.icon == null ? null : getContext().getDrawable(marker.icon.resourceId);
            if (icon != null) {
                icon.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                icon.draw(canvas);
            } else {
                // A marker without an icon is drawn here as a plain red dot, where Google Maps
                // would show its default pin image.
                paint.setColor(Color.parseColor("#D32F2F"));
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 3, paint);
            }
            if (marker.isInfoWindowShown()) {
                drawInfoWindow(canvas, marker, bounds);
            }
        }
        if (map.myLocationEnabled) {
            Location location = myLocation();
            if (location != null) {
                LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                paint.setColor(Color.WHITE);
                canvas.drawCircle(screenX(here), screenY(here), 9 * density, paint);
                paint.setColor(Color.parseColor("#1E88E5"));
                canvas.drawCircle(screenX(here), screenY(here), 6 * density, paint);
            }
            RectF button = myLocationButton();
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(button, 4 * density, 4 * density, paint);
            paint.setColor(Color.parseColor("#616161"));
            canvas.drawCircle(button.centerX(), button.centerY(), 6 * density, paint);
        }
    }

    private void drawInfoWindow(Canvas canvas, Marker marker, RectF bounds) {
        String title = marker.title == null ? "" : marker.title;
        String snippet = marker.snippet == null ? "" : marker.snippet;
        float pad = 8 * density;
        float line = paint.getTextSize() + 4 * density;
        float width = Math.max(paint.measureText(title), paint.measureText(snippet)) + 2 * pad;
        float height = (snippet.isEmpty() ? line : 2 * line) + 2 * pad;
        RectF box = new RectF(bounds.centerX() - width / 2, bounds.top - height - 4 * density,
                bounds.centerX() + width / 2, bounds.top - 4 * density);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
        paint.setColor(Color.parseColor("#212121"));
        canvas.drawText(title, box.left + pad, box.top + pad + paint.getTextSize(), paint);
        paint.setColor(Color.parseColor("#757575"));
        canvas.drawText(snippet, box.left + pad, box.top + pad + line + paint.getTextSize(), paint);
    }

    /**
     * Only taps are handled here, so dragging or pinching neither pans nor zooms the camera,
     * unlike Google Maps, where these gestures move the camera by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
                onTap(event.getX(), event.getY());
            }
        }
        return true;
    }

    /** As on the real map: the my-location button, else a marker, else the map itself. */
    private void onTap(float x, float y) {
        if (map.myLocationEnabled && myLocationButton().contains(x, y)) {
            if (map.onMyLocationButtonClickListener == null || !map.onMyLocationButtonClickListener.onMyLocationButtonClick()) {
                Location location = myLocation();
                if (location != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), map.zoom));
                }
            }
            return;
        }
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            if (marker.visible && marker.position != null && markerBounds(marker).contains(x, y)) {
                if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.position, map.zoom));
                }
                return;
            }
        }
        map.shownInfoWindow[0] = null;
        map.redraw();
        if (map.onMapClickListener != null) {
            map.onMapClickListener.onMapClick(toLatLng(x, y));
        }
    }
}
