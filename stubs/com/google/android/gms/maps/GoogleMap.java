// Stand-in for the Maps SDK (play-services-maps), written for this project: the members the app
// calls. It draws no tiles: it keeps the markers, the camera and the listeners, projects between
// the view's points and places (Web Mercator, 256 dp world at zoom 0) and hands taps, long presses
// and drags on its MapView to the listeners.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnMarkerClickListener markerClickListener;
    OnCameraMoveStartedListener cameraMoveStartedListener;
    OnMyLocationChangeListener myLocationChangeListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The camera jumps at once in this stub, where the library animates it.
     */
    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The duration is ignored and onFinish runs before this returns, as the camera has already
     * jumped. The library animates over the duration and reports finish or cancel afterwards.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (callback != null) {
            callback.onFinish();
        }
    }

    void move(CameraUpdate update, int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        float density = density();
        camera = update.move.apply(camera, view.getWidth() / density, view.getHeight() / density);
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored in this stub: nothing is drawn and no permission is checked. The library shows
     * the device's location and throws a SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** The place under a point of the view, in px. */
    LatLng fromScreen(float x, float y) {
        float density = density();
        double scale = 256 * Math.pow(2, camera.zoom);
        double worldX = mercatorX(camera.target) * scale + (x - view.getWidth() / 2f) / density;
        double worldY = mercatorY(camera.target) * scale + (y - view.getHeight() / 2f) / density;
        double lng = worldX / scale * 360d - 180d;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / scale))));
        return new LatLng(lat, lng);
    }

    /** The point of the view, in px, that shows a place. */
    PointF toScreen(LatLng point) {
        float density = density();
        double scale = 256 * Math.pow(2, camera.zoom);
        float x = (float) ((mercatorX(point) - mercatorX(camera.target)) * scale) * density + view.getWidth() / 2f;
        float y = (float) ((mercatorY(point) - mercatorY(camera.target)) * scale) * density + view.getHeight() / 2f;
        return new PointF(x, y);
    }

    static double mercatorX(LatLng point) {
        return (point.longitude + 180d) / 360d;
    }

    static double mercatorY(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static float clampZoom(float zoom) {
        return Math.max(2f, Math.min(21f, zoom));
    }

    static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /** The camera that shows the bounds whole on an area of the given size in dp. */
    static CameraPosition fit(LatLngBounds bounds, float widthDp, float heightDp) {
        double dx = Math.max(mercatorX(bounds.northeast) - mercatorX(bounds.southwest), 1e-9) * 256;
        double dy = Math.max(mercatorY(bounds.southwest) - mercatorY(bounds.northeast), 1e-9) * 256;
        double zoom = Math.min(Math.log(Math.max(widthDp, 1) / dx), Math.log(Math.max(heightDp, 1) / dy)) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), clampZoom((float) zoom));
    }
}
