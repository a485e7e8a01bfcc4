/*
 * Lets the user pick a report location on a map by tapping it, typing an address or asking for the
 * device's current position, and returns the chosen coordinates as the activity result. When the
 * map is ready, setupMap centers on the issue's stored location or asks LocationService for a fix,
 * which comes back through the local broadcast receiver. Typed addresses wait 500 ms on the
 * Handler and are decoded by one LocationDecoderTask at a time, with the newest waiting address
 * held in mTargetAddress. Every path ends in setMapLocation, which stores mLocation, can fill the
 * text field by reverse geocoding, and redraws one marker. Confirming first checks mLocation
 * against excluded locations.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.map.LocationMapFragment;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;
import com.dallador.zlepseme_cesko.service.AddressLocationDecoderTask;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherView;

import java.util.List;
import java.util.Locale;

public class ActivityReportMap extends ActivityBase implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener
{

    /************************************************************************
     * STATIC
     ***********************************************************************/
    public static final String ACTION_PREFIX_LOCATION_UPDATED = "PHOTO_REPORT_";

    /**
     * Sent synchronously just before a new location-disabled dialog is shown, and the same action
     * is handed to that dialog as its dismiss action.
     */
    public static final String ACTION_LOCATION_DISABLED_DIALOG_CLOSE = ActivityReportMap.class.getName() + ".ACTION_LOCATION_DISABLED_DIALOG_CLOSE";


    /************************************************************************
     * BROADCASTRECEIVERS
     ***********************************************************************/
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The receiver listens for both the LOCATION_UPDATED and LOCATION_DISABLED actions;
            // when the location extra is missing, setMapLocation gets null and returns without
            // changes.
            if (mMapFragment != null && intent != null) {

                // A fresh fix both moves the camera and rewrites the address field.
                setMapLocation((Location) intent.getParcelableExtra(LocationService.EXTRA_LOCATION), true, true);

            }

        }

    };


    /************************************************************************
     * LISTENERS
     ***********************************************************************/
    private final TextWatcher mLocationInputListener = new TextWatcherView<View>(null)
    {
        @Override
        public void afterTextChanged(Editable s)
        {
            // Debounce: every keystroke cancels the pending lookup and schedules it again 500 ms
            // later, so typing a whole street name quickly produces one lookup for the final text.
            mHandler.removeCallbacks(mLocationAddressUpdate);
            mHandler.postDelayed(mLocationAddressUpdate, 500l);
        }

    };

    private final Runnable mLocationAddressUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the text at run time, so the lookup uses whatever the field holds 500 ms after
            // the last edit.
            if (mLocationInput != null)
            {
                updateLocationByAddress(mLocationInput.getText().toString());
            }
        }

    };


    /************************************************************************
     * VARIABLES
     ***********************************************************************/
    private final Handler mHandler = new Handler();

    /**
     * Latest address typed while a decoder task was running. Only the newest one is kept, and
     * onSuccess or onFailure starts it.
     */
    private String mTargetAddress = null;

    // views
    private LocationMapFragment mMapFragment = null;
    /**
     * setMapLocation removes this field's watcher while writing reverse-geocoded text, so
     * programmatic text never schedules a forward lookup.
     */
    private TextView mLocationInput = null;

    // location
    private Location mLocation = null;

    /**
     * Non-null while a decoder task is running; onSuccess and onFailure reset it to null, which
     * lets updateLocationByAddress start the next task.
     */
    private LocationDecoderTask mLocationDecoderTask = null;

    /**
     * Kept current by the global layout listener in onCreate; while true, map taps only hide the
     * keyboard.
     */
    private boolean isKeyboardShowing = false;

    /************************************************************************
     * LIFECYCLE
     ***********************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_report_map);


        mLocationInput = (TextView) findViewById(R.id.locationInput);
        mLocationInput.addTextChangedListener(mLocationInputListener);


        // Each of these view ids is handled by id in onClick below.
        findViewById(R.id.current_location_iv).setOnClickListener(this);

        findViewById(R.id.navigation_left_item).setOnClickListener(this);
        findViewById(R.id.navigation_right_text_item).setOnClickListener(this);
        findViewById(R.id.bottom_btn_confirm).setOnClickListener(this);

        // Registering this activity as the ready listener leads to onMapReady and then setupMap.
        mMapFragment = (LocationMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFragment.setMapReadyListener(this);

        final LinearLayout rootView = (LinearLayout) findViewById(R.id.root_linear_layout);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!isKeyboardShowing) {
                        isKeyboardShowing = true;
                    }
                }
                else {
                    // keyboard is closed
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                    }
                }
            }
        });

        // Tints the current-location icon and the confirm button with the account's configured
        // colors.
        UtilRes.setImageTint((ImageView)findViewById(R.id.current_location_iv),  AccountConfigManager.sharedManager().getAdapterAccessoryColor());
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.bottom_btn_confirm), AccountConfigManager.sharedManager().getConfirmColor());
    }
    @Override
    protected void prepareTexts()
    {
        super.prepareTexts();

        setTextToView(R.string.report_map_select_location_title,   R.id.navigation_title);
        setTextToView(R.string.report_photodocumentation_confirm,  R.id.bottom_btn_confirm);
        setTextToView(R.string.report_photodocumentation_confirm,  R.id.navigation_right_text_item);
        setTextToView(R.string.navigation_back,                    R.id.navigation_left_item);

    }
    @Override
    protected void onDestroy()
    {
        // Unregisters the receiver that getCurrentLocation registers.
        unregisterLocalReceiver(mLocationReceiver);

        // Detaches this activity from the map's long-click callback before it is destroyed.
        GoogleMap googleMap = mMapFragment.getMapCurrent();
        if (googleMap != null) {
            googleMap.setOnMapLongClickListener(null);
        }

        super.onDestroy();

    }

    @Override
    protected void onClick(View v, int id)
    {
        super.onClick(v, id);

        if (id == R.id.current_location_iv)
        {
            getCurrentLocation();
        }
        else if (id == R.id.navigation_right_text_item || id == R.id.bottom_btn_confirm)
        {
                // The excluded-location check runs before anything is returned; on a match, an
                // alert is shown and the screen stays open.
                ExcludedReportLocation point = ReportManager.getInstance().checkExcludedMatchForLocation(mLocation);

                if (point != null)
                {
                    point.showExcludedAlert(this);

                    return;
                }

                // With no location chosen, the screen finishes without setting a result, so the
                // caller gets the default RESULT_CANCELED.
                if (mLocation != null) {

                    Intent intent = new Intent();
                    // The caller reads the chosen coordinates from these two double extras.
                    intent.putExtra("REPORT_LOCATION_LATITUDE" , mLocation.getLatitude());
                    intent.putExtra("REPORT_LOCATION_LONGITUDE" , mLocation.getLongitude());
                    setResult(RESULT_OK, intent);

                }

                finish();

        }
        else if (id == R.id.navigation_left_item)
        {

            finish();
        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    private WarningDialog showNoGpsDialog() {
        WarningDialog dialog = new LocationService.LocationDisabledDialog();

        // show can throw IllegalStateException; it is caught and printed, and the dialog object is
        // still returned.
        try {
            dialog.setDismissActions(ACTION_LOCATION_DISABLED_DIALOG_CLOSE);
            dialog.show(getSupportFragmentManager());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return dialog;
    }



    /************************************************************************
     * PUBLIC METHODS
     ***********************************************************************/
    public boolean isDeviceAbleLocation()
    {
        // until is device able to NETWORK or GPS location
        if (LocationService.locationProviderEnabled(this) == true) {

            return true;
        }


        // No provider is enabled: the close broadcast goes out first, then a new dialog is shown,
        // and false tells callers to skip the lookup.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_LOCATION_DISABLED_DIALOG_CLOSE));

        // show location disabled dialog
        showNoGpsDialog();
        return false;
    }


    /************************************************************************
     * INTERFACE onMapClickListener
     ***********************************************************************/
    @Override
    public void onMapClick(LatLng latLng)
    {
        // Short and long taps select a point the same way.
        handleMapClick(latLng);
    }

    /************************************************************************
     * INTERFACE onMapLongClickListener
     ***********************************************************************/
    @Override
    public void onMapLongClick(LatLng latLng)
    {
        handleMapClick(latLng);
    }

    /************************************************************************
     * INTERFACE OnMapReadyCallback
     ***********************************************************************/
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        setupMap();
    }

    public void setupMap()
    {
        // setupMap is a no-op until the map fragment has been found in onCreate.
        if (mMapFragment == null) {

            return;
        }

      // delete all markers and information
        mMapFragment.clear();

        // map settings
        GoogleMap googleMap = mMapFragment.getMapCurrent();
        // Clears any center offset so the camera centers exactly on the chosen point.
        mMapFragment.setCenterOffset(null);


        if (googleMap != null) {
            // Enables all gestures and attaches both tap listeners, which route to handleMapClick.
            googleMap.getUiSettings().setAllGesturesEnabled(true);
            googleMap.setOnMapLongClickListener(this);

            googleMap.setOnMapClickListener(this);
        }

        // set user location
        if(ReportManager.getInstance().issue != null && ReportManager.getInstance().issue.getLocation() != null) {// our main map marker

            // An existing issue location takes priority over the device's current position.
            Location location = ReportManager.getInstance().issue.getLocation();
            setMapLocation(location , true, true);

        } else {

            // try to locate me
            getCurrentLocation();
        }

    }

    public void setMapLocation(Location location, boolean changeLatLng, boolean setToTextView)
    {
        // Returns without touching mLocation when the map is not ready yet or the location is
        // null.
        GoogleMap googleMap = mMapFragment.getMapCurrent();

        if (googleMap == null) {

            return;
        }

        if (location == null) {

            return;
        }

        mLocation = location;
        if (setToTextView) {
            try {
                // Reverse geocodes to at most one address on the calling thread; an empty result
                // makes get(0) throw, the catch prints it, and the text field keeps its old value.
                List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                // show address
                String addressValue = "";
                // Joins every address line of the first result with a trailing space, e.g. lines
                // "A" and "B" give "A B ".
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {

                    addressValue += addresses.get(0).getAddressLine(i) + " ";
                }

                // The watcher is detached around setText so this text does not start a forward
                // lookup that would move the map again.
                mLocationInput.removeTextChangedListener(mLocationInputListener);
                mLocationInput.setText(addressValue);
                mLocationInput.addTextChangedListener(mLocationInputListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // edit map
        LatLng mark = new LatLng(location.getLatitude(),location.getLongitude());

        // move map
        if (changeLatLng) {

            // Zoom 18 is applied only when changeLatLng is true; map taps pass false so the camera
            // stays where the user is looking.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mark, 18.0f));

        }

        // add marker to map
        googleMap.clear();
        // The map was cleared on the line above, so exactly one marker remains for the chosen
        // point.
        googleMap.addMarker(new MarkerOptions().position(mark));
    }

    public void updateLocationByAddress(final String address)
    {
        // Drops any pending debounced call, since a lookup is being handled now.
        mHandler.removeCallbacks(mLocationAddressUpdate);
        // An empty address cancels the running task and forgets any waiting address before the
        // code below runs.
        if (TextUtils.isEmpty(address)) {
            if (mLocationDecoderTask != null) {

                mLocationDecoderTask.cancel(true);
                mLocationDecoderTask = null;
            }

            mTargetAddress = null;
        }

        // try to call async task to load data from service
        if (isDeviceAbleLocation()) {
            // If a task is busy, only the newest address is remembered, and onSuccess or
            // onFailure runs it afterwards.
            if (mLocationDecoderTask == null) {

                mLocationDecoderTask = new LocationDecoderTask(ActivityReportMap.this);

                // Stays the only running task until its onSuccess or onFailure clears the field.
                mLocationDecoderTask.execute(address);

            } else {

                // A busy task means this address waits; a newer address overwrites it, so
                // intermediate addresses are skipped.
                mTargetAddress = address;
            }
        }
    }

    public void getCurrentLocation()
    {
        // register broadcast for getting location
        registerLocalReciever(mLocationReceiver, LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION_UPDATED, "LOCATION_UPDATED")
                                               , LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION_UPDATED, "LOCATION_DISABLED"));

        // The receiver is registered before the request so the reply broadcast is not missed.
        if (isDeviceAbleLocation()) {

            // getLocation
            LocationService.getLocation(getApplication(), null, ACTION_PREFIX_LOCATION_UPDATED);
        }
    }


    /************************************************************************
     * PRIVATE METHODS
     ***********************************************************************/

    private void handleMapClick(LatLng latLng)
    {
        // A tap while the keyboard is open only hides it and leaves the marker where it is.
        if (isKeyboardShowing) {
            Util.hideSoftInput(mLocationInput, 0);
            return;
        }

       if (mLocation == null) {
            // Creates a Location on the first tap if none exists; later taps overwrite the
            // latitude and longitude of the same object.
            mLocation = new Location("");
       }

       mLocation.setLatitude(latLng.latitude);
       mLocation.setLongitude(latLng.longitude);

       // false keeps the camera in place; true fills the address field for the tapped point.
       setMapLocation(mLocation, false, true);
    }


    /************************************************************************
     * INNERCLASS
     ***********************************************************************/
    private class LocationDecoderTask extends AddressLocationDecoderTask {


        public LocationDecoderTask(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(Location location) {

            // Cleared before any follow-up, so updateLocationByAddress starts a new task instead
            // of storing the address again.
            mLocationDecoderTask = null;

            // The camera moves to the decoded point, but the field keeps the text the user typed.
            setMapLocation(location, true, false);

            // run another task
            String targetAddress = mTargetAddress;
            // Replays the newest address typed while this task ran, then forgets it.
            if (targetAddress != null) {
                mTargetAddress = null;
                updateLocationByAddress(targetAddress);
            }
        }

        @Override
        public void onFailure(final Throwable e) {

            // On failure the map is left as it was; only the waiting address, if any, is retried.
            mLocationDecoderTask = null;

            // run another task
            String targetAddress = mTargetAddress;
            if (targetAddress != null) {
                mTargetAddress = null;
                updateLocationByAddress(targetAddress);
            }
        }
    }
}
