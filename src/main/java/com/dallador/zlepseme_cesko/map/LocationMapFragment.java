/*
 * Map fragment that keeps a list of MarkerOptions as the record of what should be drawn, and
 * rebuilds the map from it whenever the list or the centering settings change and a map is held.
 * The fragment registers itself as the map-ready callback. In onMapReady it stores the GoogleMap,
 * applies the map type, redraws, and then forwards the map to the callback the caller passed
 * through getMapAsync. Marker options, the centering flag and the map type survive recreation
 * through the saved-state bundle. The map view is wrapped in a layout that reports every touch to
 * an optional listener without consuming it.
 */
package com.dallador.zlepseme_cesko.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Caller's callback, replaced on every getMapAsync call. onCreate passes null, so a listener
     * set before onCreate is dropped and must be set afterwards.
     */
    private OnMapReadyCallback mMapReadyListener = null;
    private GoogleMap mMap = null;

    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * Source of truth for the markers. mMarkerArray holds the Marker handles created from it on
     * the last redraw.
     */
    private final ArrayList<MarkerOptions> mMarkerOptionsArray = new ArrayList<>();
    private final List<Marker> mMarkerArray = new ArrayList<>();
    /**
     * Degrees added on each side of the marker bounding box when centering.
     */
    private float mCenterPadding = 0.00015f;
    /**
     * Latitude and longitude added to both corners of the fitted bounds, which shifts the camera
     * target.
     */
    private LatLng mCenterOffset = null;
    private boolean mCenterMarkers = false;
    private boolean mSkipZoom = false;
    private View mView = null;
    private View.OnTouchListener mTouchListener = null;

    public interface IAddressAvaiableListener {
        void onAddressAvaiable(Address address);
    }
    private IAddressAvaiableListener addressListener = null;

    public LocationMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registers this fragment so that onMapReady fires once the map exists. Markers restored
        // below are drawn only then, because mMap is still null and updateMap skips.
        getMapAsync(null);

        if (savedInstanceState == null) {
            return;
        }

        Bundle markerData = savedInstanceState.getBundle("markerData");
        if (markerData == null) {
            return;
        }

        // The restored type is applied in onMapReady, not now.
        mMapType = markerData.getInt("mapType", mMapType);
        setCenterMarkers(markerData.getBoolean("centerMarkers", mCenterMarkers));
        setMarkerArray(markerData.<MarkerOptions>getParcelableArrayList("markerArray"));

    }

    /**
     * Needs the coarse location permission, otherwise it does nothing. On every location update it
     * replaces all markers with one at the device position and redraws. It then passes the first
     * reverse-geocoded address, if there is one, to addressListener.
     */
    @Deprecated
    private void setUpMapIfNeeded() {

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

                ArrayList<MarkerOptions> markerOptionsArray = new ArrayList<>();
                markerOptionsArray.add(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude())).title("It's Me!"));

                setMarkerArray(markerOptionsArray);
                updateMap(mMap);

                Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                try {
                    List<Address> listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (listAddresses.size() > 0 && addressListener != null) {
                        addressListener.onAddressAvaiable(listAddresses.get(0));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Wraps the map view so that touch events can be forwarded to the touch listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TouchableWrapper touchableWrapper = new TouchableWrapper(getContext());

        // The map view is kept in mView and returned by getView, so getView yields the inner map
        // view rather than the wrapper.
        mView = super.onCreateView(inflater, touchableWrapper, savedInstanceState);
        touchableWrapper.addView(mView);

        return touchableWrapper;
    }

    @Override
    public void onDestroy() {

        // clear empties the options and clears the map that is still held, before the references
        // are dropped.
        clear();
        mMap = null;
        mMapReadyListener = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        Bundle markerData = new Bundle();

        markerData.putParcelableArrayList("markerArray", mMarkerOptionsArray);
        markerData.putBoolean("centerMarkers", centerMarkers());

        // The map type is saved only once a map exists. Otherwise onCreate keeps the field
        // default.
        GoogleMap map = getMapCurrent();
        if (map != null) {
            markerData.putInt("mapType", map.getMapType());
        }

        outState.putBundle("markerData", markerData);

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns bounds enclosing all markers, enlarged by the given padding.
     */
    public static LatLngBounds centerMarkers(Collection<MarkerOptions> markerArray, float padding) {

        if ((markerArray == null) || markerArray.isEmpty()) {
            return null;
        }

        // RectF uses longitude as x and latitude as y. union keeps left and top as the minimums
        // and right and bottom as the maximums. Coordinates are narrowed to float.
        RectF rect = null;

        for (MarkerOptions markerOptions : markerArray) {

            LatLng coordinate = markerOptions.getPosition();

            if (rect == null) {
                rect = new RectF(
                        (float)coordinate.longitude, (float)coordinate.latitude,
                        (float)coordinate.longitude, (float)coordinate.latitude);
            } else {
                rect.union((float)coordinate.longitude, (float)coordinate.latitude);
            }

        }

        if (rect == null) {
            return null;
        }

        // A negative inset grows each side by padding. For example, markers at (50.0, 14.0) and
        // (50.1, 14.2) with padding 0.00015 give southwest (49.99985, 13.99985) and northeast
        // (50.10015, 14.20015).
        rect.inset(-padding, -padding);

        // top holds the smallest latitude, so (top, left) is the southwest corner and (bottom,
        // right) the northeast corner.
        return new LatLngBounds(
                new LatLng(rect.top, rect.left),
                new LatLng(rect.bottom, rect.right));
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // A new map instance replaces the old one after the old one is cleared. A repeated
        // callback for the same map only reapplies the type, redraws and forwards.
        if (!googleMap.equals(mMap)) {
            if (mMap != null) {
                mMap.clear();
            }
            mMap = googleMap;
        }

        mMap.setMapType(mMapType);

        updateMap(mMap);

        if (mMapReadyListener != null) {
            mMapReadyListener.onMapReady(googleMap);
        }

    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        mMapReadyListener = callback;
        super.getMapAsync(this);
    }

    protected void updateMap(GoogleMap map) {
        if (map == null) {
            return;
        }

        // Every redraw discards all markers and handles and recreates them from
        // mMarkerOptionsArray, so Marker objects held elsewhere go stale. An empty list leaves a
        // cleared map with no camera move.
        mMarkerArray.clear();
        map.clear();

        if (!mMarkerOptionsArray.isEmpty()) {
            for (MarkerOptions markerOptions : mMarkerOptionsArray) {
                mMarkerArray.add(map.addMarker(markerOptions));
            }
            // Unless skipped, the camera jumps to the first marker at zoom 15, then animates a
            // zoom-in and a zoom back to 15 over 2000 ms.
            if (!getSkipZoom()) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(mMarkerOptionsArray.get(0).getPosition(), 15));
                map.animateCamera(CameraUpdateFactory.zoomIn());
                map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            }
        }
        // Centering runs after the zoom step and fits all markers when the flag is set.
        if (centerMarkers()) {
            centerMap(map, mMarkerOptionsArray);
        }
    }

    /**
     * Animates the camera to the given bounds, shifted by the center offset if one is set.
     */
    protected void centerMap(GoogleMap map, LatLngBounds bounds) {

        // Example: an offset of (0.01, 0) moves both corners 0.01 degrees north, so the markers
        // end up below the centre of the view.
        if ((bounds != null) && (mCenterOffset != null)) {

            LatLng northeast = new LatLng(
                    bounds.northeast.latitude + mCenterOffset.latitude,
                    bounds.northeast.longitude + mCenterOffset.longitude);
            LatLng southwest = new LatLng(
                    bounds.southwest.latitude + mCenterOffset.latitude,
                    bounds.southwest.longitude + mCenterOffset.longitude);

            bounds = new LatLngBounds(southwest, northeast);

        }

        if (map == null) {
            return;
        }

        View viewMap = getView();

        // Needs the map view before fitting. The size comes from the full display in pixels with
        // zero padding, not from the view.
        if ((bounds != null) && (viewMap != null)) {

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels, 0);
            map.animateCamera(cameraUpdate);

        }


    }

    protected void centerMap(GoogleMap map, Collection<MarkerOptions> markerOptionsArray) {
        centerMap(map, centerMarkers(markerOptionsArray, mCenterPadding));
    }

    public List<Marker> getMarkerArray() {
        return Collections.unmodifiableList(mMarkerArray);
    }

    public void setMarkerArray(Collection<MarkerOptions> markerOptionsArray) {

        // Replaces the whole list. With null, the list ends up empty but addMarkerArray returns
        // before redrawing, so drawn markers stay until the next updateMap.
        mMarkerOptionsArray.clear();
        addMarkerArray(markerOptionsArray);
    }

    public void addMarkerArray(Collection<MarkerOptions> markerOptionsArray) {
        if (markerOptionsArray == null) {
            return;
        }
        mMarkerOptionsArray.addAll(markerOptionsArray);
        // Each addition redraws everything from the list, camera moves included, when a map is
        // held.
        updateMap(getMapCurrent());
    }

    public void addMarker(MarkerOptions markerOption) {
        if (markerOption == null) {
            return;
        }
        mMarkerOptionsArray.add(markerOption);
        updateMap(getMapCurrent());
    }

    public void clear() {
        mMarkerOptionsArray.clear();
        updateMap(getMapCurrent());
    }

    /**
     * The padding and offset setters redraw at once. setCenterMarkers and setSkipZoom take effect
     * only on the next redraw.
     */
    public void setCenterPadding(float centerPadding) {

        mCenterPadding = centerPadding;

        updateMap(getMapCurrent());
    }

    public void setCenterOffset(LatLng centerOffset) {

        mCenterOffset = centerOffset;
        updateMap(getMapCurrent());
    }

    public boolean centerMarkers() {
        return mCenterMarkers;
    }

    public LatLng getCenterOffset() {
        return mCenterOffset;
    }

    public float getCenterPadding() {
        return mCenterPadding;
    }

    public GoogleMap getMapCurrent() {
        return mMap;
    }

    public OnMapReadyCallback getMapReadyListener() {
        return mMapReadyListener;
    }

    public boolean getSkipZoom() {
        return mSkipZoom;
    }

    public View.OnTouchListener getTouchListener() {
        return mTouchListener;
    }

    /**
     * Returns the map view captured in onCreateView, which centerMap checks before animating.
     */
    @Override
    public View getView() {
        return mView;
    }

    public void setAddressAvaiableListener(IAddressAvaiableListener addressListener) {
        this.addressListener = addressListener;
    }

    public void setCenterMarkers(boolean centerMarkers) {
        this.mCenterMarkers = centerMarkers;
    }

    public void setMapReadyListener(OnMapReadyCallback mapReadyListener) {
        this.mMapReadyListener = mapReadyListener;
    }

    public void setSkipZoom(boolean skipZoom) {
        this.mSkipZoom = skipZoom;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.mTouchListener = touchListener;
    }

    /**
     * Lets touches reach the map normally, then reports them to mTouchListener.
     */
    protected class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(@NonNull Context context) {
            super(context);
        }

        public TouchableWrapper(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public TouchableWrapper(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public TouchableWrapper(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Dispatch runs first so map gestures still work. The listener's return value is
            // ignored, so it can observe events but cannot consume them.
            boolean handled = super.dispatchTouchEvent(event);

            if (mTouchListener != null) {
                mTouchListener.onTouch(this, event);
            }

            return handled;
        }
    }

}
