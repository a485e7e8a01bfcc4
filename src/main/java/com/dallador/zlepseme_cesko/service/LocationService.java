/*
 * Obtains the device's position once, reverse-geocodes it and reports each stage through
 * broadcasts whose action names carry a caller-chosen prefix. Callers use getLocation, which
 * requests location permissions and then starts the service. onHandleIntent checks that a GPS or
 * network provider is on and connects the shared static GoogleApiClient with a blocking call.
 * onConnected then asks the fused provider for the last known location plus one fresh update. The
 * first result reaching onLocationChanged is broadcast and fed back into onHandleIntent with
 * EXTRA_LOCATION for the address lookup, after which updates are removed, the client is
 * disconnected and the service stops.
 */
package com.dallador.zlepseme_cesko.service;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
                    PermissionListener {
    public static final String ACTION_LOCATION_UPDATED = "LOCATION_UPDATED";
    public static final String ACTION_LOCATION_OBTAINING = "LOCATION_OBTAINING";
    public static final String ACTION_LOCATION_UNAVAILABLE = "LOCATION_UNAVAILABLE";
    public static final String ACTION_LOCATION_DISABLED = "LOCATION_DISABLED";
    /**
     * Intent extras carrying the caller's prefixes. A local prefix also switches every broadcast
     * to LocalBroadcastManager.
     */
    public static final String EXTRA_LOCAL_BROADCAST_PREFIX = LocationService.class.getName() + ".EXTRA_LOCAL_BROADCAST_PREFIX";
    public static final String EXTRA_BROADCAST_PREFIX = LocationService.class.getName() + ".EXTRA_ADDRESS";
    public static final String EXTRA_LOCATION = LocationService.class.getName() + ".EXTRA_LOCATION";
    public static final String EXTRA_ADDRESS = LocationService.class.getName() + ".EXTRA_ADDRESS";

    /**
     * Set when the user denies permission in getLocation. Nothing in this class resets it, so
     * later getLocation calls return false without asking again for the life of the process.
     */
    private static boolean permissionDeny = false;
    /**
     * Static, so the client and callback outlive a single service instance; onCreate builds the
     * client only once.
     */
    private static GoogleApiClient mGoogleApiClient = null;
    private static FusedLocationProviderClient mFusedLocationClient = null;
    private static LocationCallback mLocationCallback;

    private String mLocalBroadcastPrefix = null;
    private String mBroadcastPrefix = null;
    /**
     * Connection retries left. With 3, a failing connect is tried four times in total before the
     * toast and stopSelf.
     */
    private int mRepeatCount = 3;

    public LocationService() {
        super("LocationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getClass().getSimpleName(), "Creating ...");

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API).build();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Prefixes are re-read on every intent, including the address intent fed back by
        // onLocationChanged, which carries the same prefixes via getServiceIntent.
        if (intent != null) {
            mLocalBroadcastPrefix = intent.getStringExtra(EXTRA_LOCAL_BROADCAST_PREFIX);
            mBroadcastPrefix = intent.getStringExtra(EXTRA_BROADCAST_PREFIX);
        }

        if (!locationProviderEnabled(this)) {
            Log.w(getClass().getSimpleName(), "Location service not enabled (settings > location), stopping ...");

            broadcast(ACTION_LOCATION_DISABLED, null, null);
            stopSelf();

            return;
        }

        // An intent with EXTRA_LOCATION is the second pass. The fix is already known, so only the
        // address is looked up, the fix is broadcast again with it, and the client is
        // disconnected. If the extra yields no location, nothing is broadcast.
        if (intent != null && intent.hasExtra(EXTRA_LOCATION)) {
            Location location = extractLocation(intent);
            if (location != null) {
                getAddressAsync(new AsyncAddressListener() {
                    @Override
                    public void onAddress(Address address) {
                        LocationService.this.broadcast(ACTION_LOCATION_UPDATED, location, address);

                        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                            mGoogleApiClient.disconnect();
                        }
                    }
                }, location);
            }

            return;
        }

        // No dialog is shown here; permissions were requested in getLocation before the service
        // started. This calls onPermissionGranted directly and treats any exception as a denial.
        try {
            Log.d(getClass().getSimpleName(), "Permission request to obtain location started");
            onPermissionGranted();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Permission request to obtain location failed: " + e);
            onPermissionDenied(null);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getSimpleName(), "Destroying ...");

        super.onDestroy();
    }

    /**
     * The address is attached only together with a location; a null location sends a bare action.
     */
    protected void broadcast(String action, boolean local, Location location, Address address) {
        Intent intent = new Intent(action);
        if (location != null) {
            intent.putExtra(EXTRA_LOCATION, location);
            if (address != null) {
                intent.putExtra(EXTRA_ADDRESS, address);
            }
        }
        broadcast(intent, local);
    }

    /**
     * Chooses local delivery exactly when a local prefix was given, matching the choice made in
     * getBroadcastAction.
     */
    protected void broadcast(String action, Location location, Address address) {
        broadcast(getBroadcastAction(action), (mLocalBroadcastPrefix != null), location, address);
    }

    protected void broadcast(Intent intent, boolean local) {
        if (intent == null) {
            return;
        }

        if (local) {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Returns whether a fix was broadcast, and callers go on to the address step only on true. A
     * null location becomes a LOCATION_UNAVAILABLE broadcast.
     */
    protected boolean broadcastLocation(Location location) {
        if (location != null) { // success
            Log.d(getClass().getSimpleName(),
                    "Received new location: (lat=" + location.getLatitude() + ", lng=" + location.getLongitude() + ")");

            broadcast(ACTION_LOCATION_UPDATED, location, null);

            return true;
        }

        broadcast(ACTION_LOCATION_UNAVAILABLE, null, null);

        return false;
    }

    @Override
    public void onPermissionGranted() {
        // Connects only when the client is idle; otherwise it just logs. blockingConnect is usable
        // because onHandleIntent runs on the IntentService worker thread.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            Log.d(getClass().getSimpleName(), "Location obtaining perm. granted, connecting to google api ...");

            ConnectionResult connRes = mGoogleApiClient.blockingConnect();
            if ( connRes.isSuccess()  ) {
                onConnected(null);
            }
            else {
                onConnectionFailed(connRes);
            }
        } else {
            if (mGoogleApiClient != null) {
                Log.d(getClass().getSimpleName(), "Location obtaining perm. granted, but cannot connect to google api (connecting=" + mGoogleApiClient.isConnecting() + ", connected=" + mGoogleApiClient.isConnected() + ")");
            }
        }
    }

    @Override
    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        Log.d(getClass().getSimpleName(), "Permission for getting location obtaining denied, stopping position obtaining ...");

        // Reports unavailability on the current prefix before stopping, so listeners are not left
        // waiting.
        broadcast(ACTION_LOCATION_UNAVAILABLE, null, null);

        stopSelf();
    }

    private interface AsyncAddressListener {
        void onAddress(Address address);
    }

    /**
     * The Runnable is run directly. The lookup and the listener call therefore happen on the
     * calling thread before this method returns.
     */
    private void getAddressAsync(final AsyncAddressListener listener, final Location location) {
        (new Runnable() {
            @Override
            public void run() {
                Address address = getAddressClean(location);

                // The listener always gets a non-null Address; a failed or empty lookup yields an
                // empty one in the default locale.
                if (address == null) {
                    address = new Address(Locale.getDefault());
                }

                listener.onAddress(address);
            }
        }).run();
    }

    /**
     * Turns an IOException from the geocoder into a null result, as it does for a null location.
     */
    public Address getAddressClean(final Location location) {
        Address address = null;

        try {
            address = getAddress(location);
            Log.d(getClass().getSimpleName(), "Decoded address: " + buildAddress(address));
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), "Failed to decode address from location: " + e);
        }

        return address;
    }

    public Address getAddress(final Location location) throws IOException {
        if (location == null) {
            return null;
        }

        // Uses the resources' configured locale, so the address text follows the app's language
        // setting.
        Geocoder geoCoder = new Geocoder(this, getResources().getConfiguration().locale);

        List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

        if (addresses == null || addresses.isEmpty()) {
            return null;
        }

        return addresses.get(0);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Tells listeners a fix is being obtained before either source below reports.
        broadcast(ACTION_LOCATION_OBTAINING, null, null);

        Log.d(getClass().getSimpleName(), "Location obtainer connected, starting LocationRequest ...");

        // Times are in milliseconds: a single update, at a 5 s interval, with the request expiring
        // after 5 s.
        final LocationRequest locationRequest = LocationRequest.create()
                .setInterval(5000)
                .setNumUpdates(1)
                .setExpirationDuration(5000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // Registers ApiLocationReceiver for the action used by getPendingIntent. The receiver
            // is not exported, so only this app's broadcasts reach it.
            ContextCompat.registerReceiver(getApplicationContext(), new ApiLocationReceiver(), new IntentFilter("API_LOCATION_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult.getLastLocation() != null) {
                        onLocationChanged(locationResult.getLastLocation());
                    }
                }
            };

            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            // Whichever of the last known location and the requested update reaches
            // onLocationChanged first stops the service. A null last location is broadcast as
            // LOCATION_UNAVAILABLE at once.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        onLocationChanged(location);
                    } else {
                        broadcastLocation(null);
                    }
                }
            });

            // Update callbacks are delivered on the main looper, not on the worker thread that
            // runs this method.
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());

        } catch (SecurityException e) {
            // A missing location permission surfaces here as SecurityException. Neither catch
            // broadcasts anything or stops the service.
            Log.w(getClass().getSimpleName(), "Location obtainer failed to start LocationRequest (missing permission): " + e);
        } catch (Throwable t) {
            Log.w(getClass().getSimpleName(), "Location obtainer failed to start LocationRequest: " + t);
        }
    }

    /**
     * Handles a single location broadcast on "API_LOCATION_CHANGED" and unregisters itself after
     * that delivery; failures to unregister are only logged.
     */
    protected class ApiLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores deliveries once the client has been disconnected, for example after
            // onLocationChanged has already stopped the service.
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                return;
            }

            Location location = extractLocation(intent);

            onLocationChanged(location);

            // On a valid fix, the address pass runs as a new service start; from API 26 on it uses
            // startForegroundService.
            if (broadcastLocation(location)) {

                if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.startForegroundService(context, getAddressIntent(location));
                } else {
                    context.startService(getAddressIntent(location)); // non-blocking
                }
            }

            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                Log.w(LocationService.this.getClass().getSimpleName(), "Failed to unregister internal api location receiver: " + e);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Every failed attempt broadcasts LOCATION_UNAVAILABLE, so listeners may see it before a
        // later retry succeeds. onPermissionGranted calls back here on failure, so with
        // mRepeatCount 3 the counter runs 2, 1, 0 and the fourth failure shows the toast.
        broadcast(ACTION_LOCATION_UNAVAILABLE, null, null);

        Log.w(getClass().getSimpleName(), "Failed to connect to google api (Retry count=" + mRepeatCount + "): " + connectionResult);

        if (mRepeatCount > 0) {
            mRepeatCount--;

            onPermissionGranted();
        } else {
            Toast.makeText(this, "Failed to get accurate position", Toast.LENGTH_SHORT).show();

            stopSelf();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(getClass().getSimpleName(), "Google api connection ended");
    }

    @Override
    public void onLocationChanged(Location location) {
        // On a valid fix the address is looked up on a new thread by re-entering onHandleIntent
        // with the address intent, whose EXTRA_LOCATION selects the reverse-geocoding branch. This
        // method does not wait for that thread.
        if (broadcastLocation(location)) {
            final Intent addressIntent = getAddressIntent(location);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onHandleIntent(addressIntent);
                }
            }).start();
        }
				// Stops further fused-provider updates, which are needed only until the first
				// result.
				if (mLocationCallback != null) {
					mFusedLocationClient.removeLocationUpdates(mLocationCallback);
				}
        // Also removes registrations made through FusedLocationApi with this listener and with the
        // pending intent. The pending intent matches only if getPendingIntent builds the same
        // request code and intent.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPendingIntent());
            mGoogleApiClient.disconnect();
        }

        // The service stops after the first result, whether it is null or not.
        stopSelf();
    }

    /**
     * The local prefix wins when both prefixes are set.
     */
    public String getBroadcastAction(String action) {
        if (mLocalBroadcastPrefix != null) {
            return LocationService.getBroadcastAction(mLocalBroadcastPrefix, action);
        }

        return LocationService.getBroadcastAction(mBroadcastPrefix, action);
    }

    public Intent getAddressIntent(Location location) {
        return getServiceIntent(this, location, mBroadcastPrefix, mLocalBroadcastPrefix);
    }

    protected PendingIntent getPendingIntent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // since android 12 the mutability of the intent has to be defined; mutable, because the location extra is filled in

            // Request code 120 and the package-bound action are the same in both branches, so both
            // builds refer to one PendingIntent.
            return PendingIntent.getBroadcast(getApplicationContext(), 120, new Intent("API_LOCATION_CHANGED").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        }

        return PendingIntent.getBroadcast(getApplicationContext(), 120, new Intent("API_LOCATION_CHANGED").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A null context yields null, and each extra is put only when non-null. An intent without
     * EXTRA_LOCATION starts a fresh fix; one with it runs only the address lookup.
     */
    protected static Intent getServiceIntent(final Context context, final Location location, final String broadcastPrefix, final String localBroadcastPrefix) {
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, LocationService.class);
        if (location != null) {
            intent.putExtra(EXTRA_LOCATION, location);
        }
        if (broadcastPrefix != null) {
            intent.putExtra(EXTRA_BROADCAST_PREFIX, broadcastPrefix);
        }
        if (localBroadcastPrefix != null) {
            intent.putExtra(EXTRA_LOCAL_BROADCAST_PREFIX, localBroadcastPrefix);
        }

        return intent;
    }

    public static boolean getLocation(final Context context, final String broadcastPrefix, final String localBroadcastPrefix) {
        return getLocation(context, broadcastPrefix, localBroadcastPrefix, null);
    }

    /**
     * Returns true once the permission request is issued, not when a location arrives. It returns
     * false for a null context or after an earlier denial, and results come only as broadcasts.
     */
    public static boolean getLocation(final Context context, final String broadcastPrefix, final String localBroadcastPrefix, final Location location) {
        final Intent serviceIntent = getServiceIntent(context, location, broadcastPrefix, localBroadcastPrefix);
        if (serviceIntent == null || permissionDeny ) {
            return false;
        }

        Util.requestPermissions(context, null, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                try{
                    // Failures to start the service, such as starts refused while the app is in
                    // the background, are recorded to Crashlytics and otherwise ignored, so no
                    // broadcast follows.
                    context.startService(serviceIntent);
                }
                catch(IllegalStateException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                catch(RuntimeException e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }


            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                permissionDeny = true;
                Log.w("LocationService", "Permissions for getting current location were denied");

                // Mirrors broadcast(): a local prefix selects local delivery, sent synchronously
                // so receivers run before this returns.
                if (localBroadcastPrefix == null) {
                    Intent intent = new Intent(LocationService.getBroadcastAction(broadcastPrefix, ACTION_LOCATION_UNAVAILABLE));
                    context.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(LocationService.getBroadcastAction(localBroadcastPrefix, ACTION_LOCATION_UNAVAILABLE));
                    LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
                }
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        return true;
    }

    public static void cancelLocation(Context context) {
        if (context != null) {
            context.stopService(new Intent(context, LocationService.class));
        }
    }

    /**
     * An explicit EXTRA_LOCATION takes precedence; otherwise a fused-provider LocationResult in
     * the intent supplies its last location.
     */
    public static Location extractLocation(Intent intent) {
        if (intent == null) {
            return null;
        }

        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        if (location != null) {
            return location;
        }

        LocationResult result = LocationResult.extractResult(intent);
        if (result != null) {
            return result.getLastLocation();
        }

        return null;
    }

    /**
     * Prefix and name are joined with no separator. Prefix "MAP_" with LOCATION_UPDATED gives
     * "com.dallador.zlepseme_cesko.service.MAP_LOCATION_UPDATED", while a null or empty prefix
     * gives "com.dallador.zlepseme_cesko.service.LOCATION_UPDATED".
     */
    public static String getBroadcastAction(String broadcastPrefix, String name) {
        if (broadcastPrefix == null || broadcastPrefix.isEmpty()) {
            return LocationService.class.getPackage().getName() + "." + name;
        }

        return LocationService.class.getPackage().getName() + "." + broadcastPrefix + name;
    }

    public static LocationManager getLocationManager(Context context) {
        if (context == null) {
            return null;
        }

        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean locationProviderEnabled(LocationManager locManager, String provider) {
        return locManager != null && provider != null && locManager.isProviderEnabled(provider);
    }

    public static boolean locationProviderEnabled(Context context, String provider) {
        return context != null &&  locationProviderEnabled(getLocationManager(context), provider);
    }

    /**
     * True if either the GPS or the network provider is on; a null context gives false.
     */
    public static boolean locationProviderEnabled(Context context) {
        LocationManager locManager = getLocationManager(context);

        return locationProviderEnabled(locManager, LocationManager.GPS_PROVIDER) ||
                locationProviderEnabled(locManager, LocationManager.NETWORK_PROVIDER);
    }

    public static String getAddressLine(Address address, int line) {
        if (address == null || line < 0 || line > address.getMaxAddressLineIndex()) {
            return null;
        }

        return address.getAddressLine(line);
    }

    public static String getCity(Address address) {
        if (address == null) {
            return null;
        }

        // Falls back from locality to sub-admin area to sub-locality, and returns null if all
        // three are missing.
        String city = address.getLocality();
        if (city == null) {
            city = address.getSubAdminArea();
        }
        if (city == null) {
            city = address.getSubLocality();
        }

        return city;
    }

    public static String buildAddress(Address address) {
        if (address == null) {
            return null;
        }

        // Empty parts are skipped: city "A", no address line and country "C" give "A, C", and all
        // parts empty give "".
        List<String> strings = new ArrayList<>();

        String city = getCity(address);
        if (!TextUtils.isEmpty(city)) {
            strings.add(city);
        }

        String addressLine = getAddressLine(address, 0);
        if (!TextUtils.isEmpty(addressLine)) {
            strings.add(addressLine);
        }

        String country = address.getCountryName();
        if (!TextUtils.isEmpty(country)) {
            strings.add(country);
        }

        return TextUtils.join(", ", strings);
    }

    /**
     * Blocking warning for when location is off. It cannot be cancelled, so the user must pick a
     * button, and the positive one opens the system location settings.
     */
    public static class LocationDisabledDialog extends WarningDialog {
        public LocationDisabledDialog() {
            super();

            setTitle(LocaleHelper.getString(R.string.location_manager_disabled_title));
            setMessage(LocaleHelper.getString(R.string.location_manager_disabled_message));
            setPositiveButton(LocaleHelper.getString(R.string.location_manager_disabled_button_settings_title));
            setNegativeButton(LocaleHelper.getString(R.string.location_manager_disabled_button_no_action_title));
            setCancelable(false);
        }

        @Override
        protected void onClickPositive(DialogInterface dialog) {
            super.onClickPositive(dialog);

            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }
}
