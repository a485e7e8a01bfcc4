/*
 * Emergency-phone screen with an optional small map of the user's position and a header showing
 * the resolved street address and GPS coordinates. The right navigation item toggles the map
 * through showMap(), which asks LocationService for a fix. Results arrive through the local
 * broadcast receiver, which redraws the marker, reverse-geocodes the position and refreshes the
 * header through updateAddress(). The map fragment's address listener feeds the same header
 * fields. The phone rows are filled once in onCreate from a per-app table of resource ids and
 * colors.
 */
package com.dallador.zlepseme_cesko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.dialog.DialDialog;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.map.LocationMapFragment;
import com.dallador.zlepseme_cesko.map.marker.SingleMarkerViewContentFactory;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityEmergency extends ActivityCity implements View.OnClickListener, OnMapReadyCallback {
    /**
     * The prefix is used both when registering the receiver and when requesting a fix in
     * updateLocation(), so LocationService answers on the actions this screen listens for.
     */
    public static final String ACTION_PREFIX_LOCATION_UPDATED = "EMERGENCY_";
    public static final String ACTION_LOCATION_DISABLED_DIALOG_CLOSE = ActivityEmergency.class.getName() + ".ACTION_LOCATION_DISABLED_DIALOG_CLOSE";
    /**
     * Holds the same object as mMapFragment, taken through getMapFragment() in onCreate.
     */
    private LocationMapFragment fragment;
    private TextView tvHeader, gps;
    /**
     * Formatted coordinates from convertGps(), written to the gps view by updateAddress().
     */
    private String gpsText;

    private LocationMapFragment mMapFragment = null;
    private View mMapFrame = null;

    /**
     * Last fix and address received by the receiver; mAddress decides whether a later fix without
     * an address may still move the marker.
     */
    private Location mLocation = null;
    private Address mAddress = null;
    /**
     * Ignores broadcasts while the map frame is hidden or after onDestroy has cleared the
     * fragment, so hidden or destroyed screens do no geocoding.
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mapShowing()) {
                return;
            }
            LocationMapFragment mapFragment = getMapFragment();
            if (mapFragment == null || intent == null) {
                return;
            }
            // The stored location is replaced before the null check, so an intent without a
            // location leaves mLocation null.
            mLocation = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
            if (mLocation == null) {
                return;
            }
            Address address = intent.getParcelableExtra(LocationService.EXTRA_ADDRESS);
            // The marker is redrawn when this fix carries an address, or when no address has been
            // stored yet. Once an address is held, a fix without one keeps the old marker.
            if (address != null || mAddress == null) {
                MarkerOptions options = new MarkerOptions().position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                mapFragment.setCenterOffset(SingleMarkerViewContentFactory.calculateLatLngOffset(mapFragment));
                mapFragment.clear();
                // Markers are centered only when no address came with the fix.
                mapFragment.setCenterMarkers(address == null);
                mapFragment.addMarker(options);
                mAddress = address;
            }

            List<Address> addresses;
            // The coordinate text is set before geocoding so that the catch branch can still show
            // it.
            gpsText = convertGps(mLocation.getLatitude(), mLocation.getLongitude());
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                addresses = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);

                // An empty or null result makes get(0) throw. The catch below still shows the new
                // GPS text and keeps the previous header address.
                int maxLines = addresses.get(0).getMaxAddressLineIndex();

                String address2 = "";
                for (int i = 0; i <= maxLines; i++) {

                    address2 += addresses.get(0).getAddressLine(i) + " ";
                }
                // Address lines are joined with a trailing space each, e.g. two lines give "line0
                // line1 ".
                currentAddress = address2;
                updateAddress();

            } catch (Exception e) {
                e.printStackTrace();
                updateAddress();
            }
        }
    };
    /**
     * Joined address lines shown in tvHeader, set by both the receiver and the fragment's address
     * listener.
     */
    private String currentAddress;
    /**
     * Becomes true the first time the map is shown and is kept across recreation. Until then
     * updateAddress() leaves the header untouched.
     */
    private boolean polohaClicked = false;

    /**
     * The create flag gates all setup, so a call with create false only runs the parent's work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean create) {
        super.onCreate(savedInstanceState, create);
        if (!create) {
            return;
        }
        // Both the LOCATION_UPDATED and LOCATION_DISABLED actions go to the same receiver.
        // Registration here is undone in onDestroy.
        registerLocalReciever(this, mLocationReceiver, LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION_UPDATED, "LOCATION_UPDATED"), LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION_UPDATED, "LOCATION_DISABLED"));

        mMapFragment = (LocationMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFrame = findViewById(R.id.mapFrame);

        // The emergency button only appears in one app variant and is wired to the Play Store
        // branch of onClick.
        if (!ApplicationMobileRadio.isZcApp()) {
            View zachraankaBtn = findViewById(R.id.buttonEmergency);
            zachraankaBtn.setVisibility(View.GONE);
        } else {
            registerViewClick(findViewById(R.id.buttonEmergency));
        }

        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.navigation_right_text_item));
        if (mMapFragment != null) {
            mMapFragment.setMapReadyListener(this);
        }
        boolean showMap = false;
        // Restores the keys written in onSaveInstanceState, so the map visibility and header state
        // survive recreation.
        if (savedInstanceState != null) {
            showMap = savedInstanceState.getBoolean("showMap", false);
            polohaClicked = savedInstanceState.getBoolean("polohaClicked", polohaClicked);
        }
        tvHeader = (TextView) findViewById(R.id.tvHeader);
        gps = (TextView) findViewById(R.id.gps);

        this.fragment = getMapFragment();

        // The fragment fills the header the same way as the receiver, but takes the coordinates
        // from the Address itself.
        this.fragment.setAddressAvaiableListener(new LocationMapFragment.IAddressAvaiableListener() {
            @Override
            public void onAddressAvaiable(Address address) {

                int maxLines = address.getMaxAddressLineIndex();

                String address2 = "";
                for (int i = 0; i <= maxLines; i++) {
                    address2 += address.getAddressLine(i) + " ";
                }
                currentAddress = address2;
                gpsText = convertGps(address.getLatitude(), address.getLongitude());
                updateAddress();
            }
        });

        // Reapplies the restored visibility; a restored visible map also requests a fresh
        // location.
        showMap(showMap, true);
        this.phoneNumbersConfiguration();
        setAccountConfigurationColor();
    }

    /**
     * Pairs each of the five row view-id triples with a data row by index. Columns are parsed as
     * drawable id, title string id, number string id and a color for Color.parseColor. Rows beyond
     * the data list are hidden.
     */
    private ArrayList<List<String>> phoneNumbersConfiguration() {
        final List<List<Integer>> ids = Arrays.asList(
                Arrays.asList(R.id.phone1, R.id.phoneNumber1, R.id.phoneDescription1),
                Arrays.asList(R.id.phone2, R.id.phoneNumber2, R.id.phoneDescription2),
                Arrays.asList(R.id.phone3, R.id.phoneNumber3, R.id.phoneDescription3),
                Arrays.asList(R.id.phone4, R.id.phoneNumber4, R.id.phoneDescription4),
                Arrays.asList(R.id.phone5, R.id.phoneNumber5, R.id.phoneDescription5)
        );
        final ArrayList<List<String>> data = new ArrayList<>();
        // 0 - icon
        // 1 - title
        // 2 - number
        // 3 - color

        if (ApplicationMobileRadio.isEnApp()) {
            // This branch fills four rows, so the fifth row container is hidden below.
            data.add(Arrays.asList("2131558507", "2131755477", "2131755470", "#f8971e"));
            data.add(Arrays.asList("2131558507", "2131755476", "2131755469", "#f8971e"));
            data.add(Arrays.asList("2131558505", "2131755481", "2131755474", "#20a7da"));
            data.add(Arrays.asList("2131558506", "2131755479", "2131755472", "#15b679"));
        } else {
            data.add(Arrays.asList("2131558507", "2131755477", "2131755470", "#f8971e"));
            data.add(Arrays.asList("2131558508", "2131755478", "2131755471", "#f12c47"));
            data.add(Arrays.asList("2131558506", "2131755475", "2131755468", "#15b679"));
            data.add(Arrays.asList("2131558505", "2131755480", "2131755473", "#20a7da"));
            data.add(Arrays.asList("2131558505", "2131755481", "2131755474", "#20a7da"));
        }

        for (int i = 0; i < ids.size(); i++) {
            List<Integer> item = ids.get(i);
            // Tapping a row's container opens a dial dialog with the row's title and number, both
            // looked up through LocaleHelper.
            if (i < data.size()) {
                final int titleRes = Integer.parseInt(data.get(i).get(1));
                final int numberRes = Integer.parseInt(data.get(i).get(2));
                findViewById(item.get(0)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createDialDialog(titleRes, LocaleHelper.getString(numberRes)).show(getSupportFragmentManager());
                    }
                });
                TextView number = (TextView) findViewById(item.get(1));
                // The icon is drawn to the left of the number text, with no drawables on the other
                // sides.
                number.setCompoundDrawablesWithIntrinsicBounds(Integer.parseInt(data.get(i).get(0)), 0, 0, 0);
                number.setText(LocaleHelper.getString(numberRes));
                number.setTextColor(Color.parseColor(data.get(i).get(3)));
                ((TextView) findViewById(item.get(2))).setText(LocaleHelper.getString(titleRes));
            } else {
                View itemContainer = findViewById(item.get(0));
                itemContainer.setVisibility(View.GONE);
            }
        }
        return data;
    }

    /**
     * Builds hemisphere-prefixed degree-minute-second text from Location.convert's "D:M:S" output
     * on the absolute value. For example latitude -50.5 gives "S 50°30'0\"", and the longitude
     * follows after a space with an E or W prefix.
     */
    private String convertGps(double latitude, double longitude) {
        StringBuilder mDegreesMinutesSeconds = new StringBuilder();

        if (latitude < 0) {
            mDegreesMinutesSeconds.append("S ");
        } else {
            mDegreesMinutesSeconds.append("N ");
        }
        String latitudeDegrees = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        String[] latitudeSplit = latitudeDegrees.split(":");
        mDegreesMinutesSeconds.append(latitudeSplit[0]);
        mDegreesMinutesSeconds.append("°");
        mDegreesMinutesSeconds.append(latitudeSplit[1]);
        mDegreesMinutesSeconds.append("'");
        mDegreesMinutesSeconds.append(latitudeSplit[2]);
        mDegreesMinutesSeconds.append("\"");

        mDegreesMinutesSeconds.append(" ");

        if (longitude < 0) {
            mDegreesMinutesSeconds.append("W ");
        } else {
            mDegreesMinutesSeconds.append("E ");
        }

        String longitudeDegrees = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
        String[] longitudeSplit = longitudeDegrees.split(":");
        mDegreesMinutesSeconds.append(longitudeSplit[0]);
        mDegreesMinutesSeconds.append("°");
        mDegreesMinutesSeconds.append(longitudeSplit[1]);
        mDegreesMinutesSeconds.append("'");
        mDegreesMinutesSeconds.append(longitudeSplit[2]);
        mDegreesMinutesSeconds.append("\"");

        return mDegreesMinutesSeconds.toString();
    }

    /**
     * Writes the header only after the map has been shown once; the gps text is always written,
     * even if it is still null.
     */
    private void updateAddress() {
        if (polohaClicked) {
            tvHeader.setText(currentAddress);
        }
        gps.setText(gpsText);
    }

    /**
     * Unregistering first stops broadcasts, and clearing the fragment makes any late receiver call
     * return early.
     */
    @Override
    protected void onDestroy() {
        unregisterLocalReceiver(this, mLocationReceiver);
        mMapFragment = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ImageView background = getCityBackground();
        if (background != null) {
            background.postInvalidate();
        }
    }

    /**
     * Any Throwable from launching is logged and dropped, so a failing activity launch from the
     * map does not end this screen.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            Log.w(getClass().getSimpleName(), "Google maps startActivityForResult() crash: " + e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the live frame visibility rather than a flag, matching what mapShowing() reports.
        outState.putBoolean("showMap", mapShowing());
        outState.putBoolean("polohaClicked", polohaClicked);
    }

    @Override
    public boolean setContentView() {
        // The layout is inflated before the parent's setup, which may look up views in it.
        setContentView(R.layout.activity_emergency);
        return super.setContentView();
    }

    @Override
    public void onClick(View v, int id) {
        // The back item finishes and then still falls through to super.onClick. The map toggle
        // returns without it.
        switch (id) {
            case R.id.buttonEmergency: {
                try {
                    // Opens the store app by market URI. If no activity can handle it, the
                    // fallback opens the web store page in a browser.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.medicalit.zachranka"));
                    startActivity(marketIntent);
                } catch (Throwable e) {
                    Log.w(getClass().getSimpleName(), "Failed to open google play store app: " + e);
                    openDeviceBrowserFor(this, "https://play.google.com/store/apps/details?id=com.medicalit.zachranka&hl=cs", true);
                }
                break;
            }
            case R.id.navigation_left_item:
                finish();
                break;
            case R.id.navigation_right_text_item:
                // Toggles the map. If showing it fails because location is off or no request
                // started, the map is hidden again. For example, with the map hidden and location
                // disabled, showMap(true, true) returns false and the frame closes.
                if (!showMap(!mapShowing(), true)) {
                    showMap(false);
                }
                return;
        }
        super.onClick(v, id);
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.menu_item_emergency_phones, R.id.navigation_title);
        setTextToView(R.string.my_location, R.id.navigation_right_text_item);
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
    }

    private void setAccountConfigurationColor() {
        int color = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        UtilRes.setImageTint((ImageView) findViewById(R.id.arrow_phone1), color);
        UtilRes.setImageTint((ImageView) findViewById(R.id.arrow_phone2), color);
        UtilRes.setImageTint((ImageView) findViewById(R.id.arrow_phone3), color);
        UtilRes.setImageTint((ImageView) findViewById(R.id.arrow_phone4), color);
        UtilRes.setImageTint((ImageView) findViewById(R.id.arrow_phone5), color);
    }

    /**
     * Left empty, so the emergency entry does nothing while this screen is open.
     */
    @Override
    public void openEmergency() {

    }

    /**
     * The screen finishes before the parent opens the info screen, keeping it out of the back
     * stack.
     */
    @Override
    public void openInfo() {
        finish();
        super.openInfo();
    }

    @Override
    public void openPhotoReport() {
        finish();
        super.openPhotoReport();
    }

    public LocationMapFragment getMapFragment() {
        return mMapFragment;
    }

    public View getMapFrame() {
        return mMapFrame;
    }

    /**
     * All gestures are turned off, so the map only displays the marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Counts as showing only when the frame exists and is exactly VISIBLE.
     */
    public boolean mapShowing() {
        View mapFrame = getMapFrame();
        return mapFrame != null && mapFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true when hiding or when no update is wanted. Otherwise it returns the result of
     * updateLocation().
     */
    public boolean showMap(boolean showMap, boolean updateLocation) {
        showMap(showMap);
        return !showMap || !updateLocation || updateLocation();
    }

    /**
     * Marks the header toggle selected to match the map's state.
     */
    public void showMap(boolean showMap) {
        View view = getButtonHeaderRightText();
        if (view != null) {
            view.setSelected(showMap);
        }
        Util.showView(getMapFrame(), showMap);
        // Showing the map unlocks the header address. Hiding it clears the header text, but
        // polohaClicked stays true.
        if (showMap) {
            polohaClicked = true;
            updateAddress();
            gps.setVisibility(View.VISIBLE);
        } else {
            tvHeader.setText(null);
            gps.setVisibility(View.GONE);
        }
    }

    /**
     * If a provider is enabled, the request goes to LocationService with this screen's action
     * prefix. Otherwise a disabled-location warning is shown and false is returned.
     */
    public boolean updateLocation() {
        if (LocationService.locationProviderEnabled(this)) {
            return LocationService.getLocation(getApplication(), null, ACTION_PREFIX_LOCATION_UPDATED);
        }
        // Sent synchronously before the new dialog exists. The action matches the new dialog's
        // dismiss action, so it is aimed at a dialog shown earlier the same way.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_LOCATION_DISABLED_DIALOG_CLOSE));
        try {
            WarningDialog dialog = new LocationService.LocationDisabledDialog();
            dialog.setDismissActions(ACTION_LOCATION_DISABLED_DIALOG_CLOSE);
            dialog.show(getSupportFragmentManager());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The base builder sets the number, a confirmation message formatted with that number, and the
     * call and cancel buttons. Both titled overloads build on it.
     */
    protected DialDialog createDialDialog(String phone) {
        DialDialog dialDialog = new DialDialog()
                .setPhoneNumber(phone);
        dialDialog.setMessage(String.format(LocaleHelper.getString(R.string.emergency_call_confirm_message), phone))
                .setPositiveButton(LocaleHelper.getString(R.string.emergency_call_confirm_possitive))
                .setNegativeButton(LocaleHelper.getString(R.string.dialog_cancel));
        return dialDialog;
    }

    /**
     * Resolves the title string id through LocaleHelper before setting it.
     */
    protected DialDialog createDialDialog(int title, String phone) {
        DialDialog dialDialog = createDialDialog(phone);
        dialDialog.setTitle(LocaleHelper.getString(title));
        return dialDialog;
    }

    /**
     * Uses the title text as given, with no lookup.
     */
    protected DialDialog createDialDialog(String title, String phone) {
        DialDialog dialDialog = createDialDialog(phone);
        dialDialog.setTitle(title);
        return dialDialog;
    }
}
