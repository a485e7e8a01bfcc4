/*
 * Hosts a Google map inside a recycler row and centres it on the device's position. The
 * constructor starts the map view and asks for the map asynchronously; until onMapReady stores it,
 * map stays null, and clearMap and setMapLocation do nothing. Once location permission is granted,
 * getCurrentLocation seeds the map from the most accurate last known fix and subscribes this
 * holder to updates. Later fixes then flow through onLocationChanged into setMapLocation, which
 * reverse-geocodes the fix, reports the address to the listener and redraws a single marker.
 * removeLocationUpdates ends that subscription.
 */
package com.dallador.zlepseme_cesko.report;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recycler view holder of map fragment.
 */
class MapViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback, LocationListener {

    private int viewType;
    private MapView mapView;
    private Context mContext;
    public GoogleMap map;
    public int topMargin;
    /**
     * Should be attached before the map becomes ready, because mapIsReady is sent only once, from
     * onMapReady.
     */
    private MapViewHolderListener mListener;

    MapViewHolder(Context context, View itemView, int viewType, int topMargin) {
        super(itemView);
        this.viewType = viewType;
        this.mContext = context;
        this.topMargin = topMargin;

        mapView = itemView.findViewById(R.id.mapView);
        if (mapView != null) {
            // The map view is created with no saved state, and getMapAsync later calls onMapReady
            // on this holder.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
        }
    }

    /**
     * Clear all markers on the map.
     */
    public void clearMap() {
        if (map == null) {
            return;
        }
        map.clear();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // A listener attached after this point never hears that the map is ready.
        if (mListener != null) {
            mListener.mapIsReady();
        }
    }

    public void getCurrentLocation() {
        // Inside the anonymous permission listener, "this" refers to that listener, so the holder
        // is captured here to be registered as the location listener.
        MapViewHolder holder = MapViewHolder.this;
        Util.requestPermissions(mContext, null, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                map.setMyLocationEnabled(true);

                Location myLocation = null;
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                List<String> providers = locationManager.getProviders(true);
                String bestProvider = null;

                // pick the most accurate last known location among enabled providers
                for (String provider : providers) {
                    Location loc = locationManager.getLastKnownLocation(provider);

                    if (loc == null) {
                        continue;
                    }

                    // A smaller accuracy value means a tighter radius, so a fix reported at 12 m
                    // replaces one at 40 m.
                    if (myLocation == null || loc.getAccuracy() < myLocation.getAccuracy()) {
                        bestProvider = provider;
                        myLocation = loc;
                    }
                }

                // If no enabled provider has a cached fix, no updates are requested and the map is
                // left unchanged.
                if (myLocation != null) {
                    // Updates come from the provider that gave the best fix, at most every 3000 ms
                    // with no minimum distance, and arrive in onLocationChanged.
                    locationManager.requestLocationUpdates(bestProvider, 3000, 0, holder);
                    setMapLocation(myLocation);
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Stops the updates that getCurrentLocation asked for.
     */
    public void removeLocationUpdates() {
        ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * @param location Selected location.
     */
    public void setMapLocation(Location location) {
        if (map == null) {
            return;
        }

        if (location == null) {
            return;
        }

        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Only one match is requested. If the list is empty, get(0) throws and the catch below
            // swallows it, so the listener gets no address, but the camera and marker still
            // update.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            //get current address
            StringBuilder str = new StringBuilder();
            // A space follows every address line, so the lines "Street 1" and "City" give "Street
            // 1 City ".
            for (int index = 0; index <= addresses.get(0).getMaxAddressLineIndex(); index++) {
                str.append(addresses.get(0).getAddressLine(index)).append(" ");
            }

            if (mListener != null) {
                mListener.getCurrentAddress(str.toString(), location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // The camera jumps to zoom level 18, and clearing first leaves the new marker as the only
        // one on the map.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 18));
        map.clear();
        map.addMarker(new MarkerOptions().position(myLatLng));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every update re-geocodes the position and redraws the marker.
        setMapLocation(location);
        Log.e("Location", location + "");
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d("ReportMap", "Gps status changed: " + s);
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d("ReportMap", "Gps is turned on!!");
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d("ReportMap", "Gps is turned off!!");
    }

    public void setListener(MapViewHolderListener listener) {
        this.mListener = listener;
    }

    interface MapViewHolderListener {
        void mapIsReady();

        /**
         * When current address and location is loaded.
         *
         * @param address  Current address.
         * @param location Current location.
         */
        void getCurrentAddress(String address, Location location);
    }
}
