/*
 * Hosts a Google map of reports. It forwards the fragment lifecycle to the embedded MapView,
 * places one marker per located report and lets the user recenter on their own position or on a
 * typed address. Once location permission is granted, onMapReady picks the most accurate
 * last-known fix, subscribes to updates and centres the camera there, which in turn may trigger
 * loadData. Loaded reports come back through renderReports, which builds marker icons on
 * background tasks and frames the camera around them. A "search in this area" control appears
 * after user-driven camera moves and reloads data around the camera target.
 */
package com.dallador.zlepseme_cesko.reports_map;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReport;
import com.dallador.zlepseme_cesko.report.ReportListManager;
import com.dallador.zlepseme_cesko.reports_map.view.ReportsFilterView;
import com.dallador.zlepseme_cesko.service.AddressLocationDecoderTask;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class ReportsMapFragment extends BaseReportsMapFragment implements OnMapReadyCallback, LocationListener, View.OnClickListener{

    /**
     * Key of the nested bundle holding the MapView's own saved state, kept apart from the
     * fragment's entries so the map gets back only what it wrote.
     */
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    private MapView mMapView = null;
    /**
     * Stays null until onMapReady runs, so every map-dependent path below checks it or runs only
     * after the map exists.
     */
    private GoogleMap gmap;

    private ImageView mMapTypeButton = null;
    private ImageView mMapCenterButton = null;
    private LinearLayout mLocationLL = null;
    private EditText mLocationET = null;

    /**
     * While true, camera moves do not reveal the "search in area" control. This keeps framing that
     * the code starts itself from looking like a user pan.
     */
    protected boolean skipRegionChangeCheck = true;
    /**
     * Incremented on each renderReports pass. Marker tasks compare it with the value they
     * captured, so icons from an older pass are not added after a newer clear().
     */
    private int renderGeneration = 0;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_reports_map, container, false);
        prepareView(savedInstanceState);
        return view;
    }

    public ReportsMapFragment() {}


    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }

        mMapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void prepareView(Bundle savedInstanceState) {
        super.prepareView(savedInstanceState);
        setFilterView((ReportsFilterView) view.findViewById(R.id.reportsFilterView));

        this.mMapView = (MapView) view.findViewById(R.id.map);

        this.mMapCenterButton  = (ImageView) view.findViewById(R.id.buttonMapLocationUpdate);
        this.mMapTypeButton    = (ImageView) view.findViewById(R.id.buttonMapView);

        this.mLocationLL = (LinearLayout) view.findViewById(R.id.locationInputFrame);
        this.mLocationET = (EditText)view.findViewById(R.id.locationInput);
        UtilText.setTextToView(view,R.string.reports_maps_search_in_region,R.id.tvMapSearchInRegion);
        mLocationET.setHint(LocaleHelper.getString(R.string.report_search_field_hint));

        this.mMapCenterButton.setOnClickListener(this);
        this.mMapTypeButton.setOnClickListener(this);

        mLocationET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLocationLL.getLayoutParams();
                // Focused shows the frame with a zero bottom margin. Unfocused pulls it up by its
                // own height, so a 120 px frame gets a margin of -120 and slides out of view.
                int y = hasFocus ? 0 : - mLocationLL.getHeight();
                if(!hasFocus && gmap != null){
                    // While the search field is focused, any tap on the map dismisses the search.
                    // The listener is removed again once focus is lost.
                    gmap.setOnMapClickListener(null);
                }else if(gmap != null){
                    gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            focusSearch(false);
                        }
                    });
                }
                lp.setMargins(lp.leftMargin,lp.topMargin,lp.rightMargin,y);
                mLocationLL.setLayoutParams(lp);
            }
        });

        mLocationET.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to the down half of Enter, so one key press starts a single
                // geocoding request. Returning false lets the EditText handle the key as well.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                    focusSearch(false);
                    centerToAddress(mLocationET.getText().toString());
                }
                return false;
            }
        });

        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: it opens the search when the field is unfocused and closes it
                // when focused.
                focusSearch(!mLocationET.hasFocus());
            }
        });


        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }

        // The MapView must receive onCreate before getMapAsync and before the lifecycle forwarding
        // in onStart and onResume takes effect.
        mMapView.onCreate(mapViewBundle);
        mMapView.getMapAsync(this);

        view.findViewById(R.id.searchInAreaLl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location is built from the current camera centre instead of the user's
                // position, so "search in area" reloads around wherever the user has panned. The
                // false flag is passed through to loadData.
                Location location = new Location("");
                location.setLatitude(gmap.getCameraPosition().target.latitude);
                location.setLongitude(gmap.getCameraPosition().target.longitude);
                loadData(location,false,getActivity());
            }
        });
        view.findViewById(R.id.searchInAreaLl).setVisibility(View.GONE);

        final int tintColor = AccountConfigManager.sharedManager().getMapReportTintColor();
        TextView tvMapSearchInRegion = (TextView) view.findViewById(R.id.tvMapSearchInRegion);
        tvMapSearchInRegion.setTextColor(tintColor);

        UtilRes.setImageTint(mMapTypeButton,tintColor);
        UtilRes.setImageTint(mMapCenterButton,tintColor);
        UtilRes.setImageTint((ImageView) view.findViewById(R.id.btnSearch),tintColor);

        int confirmColor = AccountConfigManager.sharedManager().getConfirmColor();
        UtilRes.setBackgroundDrawableTint(view.findViewById(R.id.tv_add_new_report),confirmColor);
        UtilRes.setImageTint((ImageView) view.findViewById(R.id.add_new_report_arrow),confirmColor);
        UtilRes.setBackgroundDrawableTint(view.findViewById(R.id.add_new_report_circle),confirmColor);

        // Filter controls are shown only when the report manager has a city. Both buttons share
        // one listener that reads the action id from the clicked view's tag.
        if(ReportListManager.getInstance().hasCity()){
            mFilterView.setVisibility(View.VISIBLE);
            mFilterView.prepareTexts();
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rightNavigationItemActionFor((Integer)v.getTag(),getContext());
                }
            };
            mFilterView.categoryButton.setOnClickListener(clickListener);
            mFilterView.stateButton.setOnClickListener(clickListener);
        }
    }

    /**
     * When true, hides the add-report button and sends a synthetic touch down/up to the field,
     * which focuses it the way a real tap would, then puts the cursor at the end. When false,
     * hides the soft keyboard and clears focus, and the focus listener then hides the frame.
     */
    private void focusSearch(boolean b) {
        mAddNewReport.setVisibility(b ? View.GONE : View.VISIBLE );
        if(b) {
            mLocationET.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0,0));
            mLocationET.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            mLocationET.setSelection(mLocationET.getText().length());
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLocationET.getWindowToken(), 0);
            mLocationET.clearFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // The centre button uses the most recent fix stored by userLocationChanged, which may
        // still be null; centerToLocation ignores a null location.
        if(mMapCenterButton != null && v.equals(mMapCenterButton)){
            centerToLocation(ReportListManager.getInstance().userLocation);
        } else if(mMapTypeButton != null && v.equals(mMapTypeButton)){
            if(gmap != null){
                // Toggles only between normal and terrain, so any other map type switches to
                // normal on the next tap.
                if(gmap.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
                    gmap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else {
                    gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        }
    }

    private void centerToAddress(String location) {
        // Geocodes the typed text on a background task, and only a successful result moves the
        // camera.
        new AddressLocationDecoderTask(getActivity() ) {

            @Override
            public void onSuccess(Location location) {
                super.onSuccess(location);
                centerToLocation(location);
            }

        }.execute(location);
    }

    /**
     * Records the location as the last load point, jumps to it at zoom 15 without animation and
     * clears existing markers. It reloads data only when no city account id is set. The "search in
     * area" control is hidden in every case, even when the map or location is missing.
     */
    private void centerToLocation(Location location) {
        if(gmap != null && location != null){
            ReportListManager.getInstance().lastLoadLocation = location;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraPosition.Builder builder = CameraPosition.builder();
            builder.target(latLng);
            builder.zoom(15);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
            gmap.moveCamera(cameraUpdate);
            gmap.clear();
            if(ReportListManager.getInstance().mCityAccountId == null){
                loadData(location,true,getActivity());
            }
        }
        view.findViewById(R.id.searchInAreaLl).setVisibility(View.GONE);
    }

    private void userLocationChanged(Location location){
        ReportListManager.getInstance().userLocation = location;
    }

    @Override
    public void renderReports(final ArrayList<BaseIssue> reports,boolean isFirstLoad) {
        super.renderReports(reports, isFirstLoad);
        if(gmap != null){
            gmap.clear();
            final int generation = ++renderGeneration;
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            LatLng latLng;
            if(ReportListManager.getInstance().lastLoadLocation != null){
                latLng = new LatLng(ReportListManager.getInstance().lastLoadLocation.getLatitude(), ReportListManager.getInstance().lastLoadLocation.getLongitude());
                boundsBuilder.include(latLng);
            }

            for(int i=0; i<reports.size(); i++){
                final BaseIssue report = reports.get(i);
                if(report.getGpsLat() != null && report.getGpsLng() != null){
                    // The marker tag stores the report's position in this list. The marker click
                    // handler later uses it as an index into the report manager's list.
                    final int reportIndex = i;

                    latLng = new LatLng(report.getGpsLat(), report.getGpsLng());

                    boundsBuilder.include(latLng);
                    new AsyncTask<BaseIssue, Void, Void>() {
                        BitmapDescriptor icon;
                        BaseIssue report;

                        @Override
                        protected Void doInBackground(BaseIssue... params) {
                            report = params[0];
                            // Only saved reports can carry a custom icon path. Glide fetches it
                            // synchronously on this background thread at 71x93 and skips the
                            // memory cache.
                            if(params[0] instanceof  SavedReport){
                                Bitmap finalBitmap = null;
                                if(((SavedReport)params[0]).mapIconPath != null){
                                    try {

                                        FutureTarget<Bitmap> futureTarget =
                                            Glide.with(ApplicationMobileRadio.appContext)
                                                .load(((SavedReport)report).mapIconPath)
                                                .asBitmap()
                                                .skipMemoryCache( true )
                                                .diskCacheStrategy( DiskCacheStrategy.RESULT )
                                                .into( 71, 93 );
                                        Bitmap bitmap = futureTarget.get();
                                        finalBitmap  = resizeBitmap(bitmap,71,93);
                                        if(finalBitmap != null){
                                            icon = BitmapDescriptorFactory.fromBitmap(finalBitmap);
                                        }

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (ExecutionException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // Any report without a loaded custom icon, including a failed or
                            // interrupted load, falls back to the generic pin at the same 71x93
                            // size.
                            if(icon == null){
                                icon = BitmapDescriptorFactory.fromBitmap(resizeMapIcons(R.drawable.pin_other ,71, 93));
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // A newer renderReports call has already cleared the map, so adding
                            // this marker would mix old results into the new set.
                            if(generation != renderGeneration){
                                return;
                            }
                            gmap.addMarker(new MarkerOptions().position(new LatLng(report.getGpsLat(), report.getGpsLng())).icon(icon)).setTag(reportIndex);
                        }
                    }.execute(report);
                }
            }


            // Suppresses the "search in area" control while the first-load framing starts. The
            // flag is reset to false a few lines below.
            skipRegionChangeCheck = isFirstLoad;
            if(isFirstLoad){
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // The padding is 10% of the screen width, so a 1080 px wide screen leaves 108 px
                // around the framed points.
                int padding = (int) (width * 0.10);

                try{

                    // build() throws IllegalStateException when nothing was included, which
                    // happens when there is no last load location and no report has coordinates.
                    // In that case the camera stays where it is.
                    LatLngBounds bounds = boundsBuilder.build();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    gmap.animateCamera(cu);

                }catch (IllegalStateException ex){
                    ex.printStackTrace();
                }


            }
            skipRegionChangeCheck = false;
            view.findViewById(R.id.searchInAreaLl).setVisibility(View.GONE);
        }
    }

    private Bitmap resizeMapIcons(int imageResId,int width, int height){
        // Background icon tasks may finish after the fragment is detached, when getResources()
        // would throw. In that case the application context's resources are used.
        Bitmap imageBitmap = BitmapFactory.decodeResource(isAdded()? getResources() : ApplicationMobileRadio.appContext.getResources(), imageResId);
        return  resizeBitmap(imageBitmap, width, height);
    }

    private Bitmap resizeBitmap(Bitmap imageBitmap,int width, int height){
        // Scales to the exact target size without filtering and does not keep the aspect ratio, so
        // every pin is 71x93.
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.gmap       = googleMap;
        final LocationListener self = this;
        gmap.getUiSettings().setMyLocationButtonEnabled(false);

        Util.requestPermissions(getActivity(), null, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                gmap.setMyLocationEnabled(true);
                try{
                    gmap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                        @Override
                        public void onCameraMoveStarted(int reason) {
                            if(!skipRegionChangeCheck){
                                view.findViewById(R.id.searchInAreaLl).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }catch(Throwable e){
                    if(e.getLocalizedMessage() != null){
                        Log.e("Map onPermissionGranted",e.getLocalizedMessage());
                    }
                }

                try{
                    gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            // The tag is the report index set in renderReports. It is checked
                            // against the manager's list size before lookup, so a stale index
                            // shows nothing. Returning false keeps the map's default marker
                            // behaviour.
                            int index = (int)marker.getTag();

                            if(ReportListManager.getInstance().reports != null && ReportListManager.getInstance().reports.size() > index){
                                showReportDetail(ReportListManager.getInstance().reports.get(index));
                            }

                            return false;
                        }
                    });
                }catch(Throwable e){
                    if(e.getLocalizedMessage() != null){
                        Log.e("Map onPermissionGranted",e.getLocalizedMessage());
                    }
                }

                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                Location bestLocation = null;
                String provider = null;
                // Among the enabled providers with a cached fix, keeps the one whose accuracy
                // radius is smallest. For example, 8 m from GPS beats 40 m from the network.
                for (String _provider : locationManager.getProviders(true)) {
                    Location l = locationManager.getLastKnownLocation(_provider);
                    if (l == null) {
                        continue;
                    }
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                        provider = _provider;
                    }
                }

                if(bestLocation != null && provider != null){
                    // Subscribes only to the chosen provider, every 3000 ms with no minimum
                    // distance. If no provider has a cached fix, there is no subscription and the
                    // camera is not centred.
                    locationManager.requestLocationUpdates(provider, 3000, 0, self );
                    userLocationChanged(bestLocation);
                    centerToLocation(bestLocation);
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        }, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION);

    }

    @Override
    public void onLocationChanged(Location location) {
        userLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d("ReportMap","Gps status changed: "+s);
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d("ReportMap","Gps is turned on!!");
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d("ReportMap","Gps is turned off!!");
    }
}
