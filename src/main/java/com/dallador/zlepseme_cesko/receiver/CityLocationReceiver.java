/*
 * Watches address updates from LocationService and, once the user has stayed in the same city for
 * several consecutive updates, asks the server for that city's id and adds a city notification.
 * The last city and a count of unchanged updates persist in shared preferences, along with
 * postcodes already notified. Postcodes to skip live only in a static in-memory set that is
 * cleared on app start. The server's answer arrives in CityIdCallback, which stores the postcode,
 * skips the user's current city and cities the server does not know, and adds the notification.
 */
package com.dallador.zlepseme_cesko.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.util.Log;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerNotificationArray;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.CityDetail;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class CityLocationReceiver extends BroadcastReceiver {
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    public static final long LOCATION_UPDATE_INTERVAL_MS = 1000 * 60 * 5;
    /**
     * Count of same-city updates that triggers a city lookup; see the trace in onReceive.
     */
    public static final int LOCATION_UNCHANGED_COUNT = 3;

    private static final String PREFERENCE_KEY_LAST_CITY = ApplicationMobileRadio.APP_PACKAGE + ".location.lastCity";
    private static final String PREFERENCE_KEY_UNCHANGED_COUNT = ApplicationMobileRadio.APP_PACKAGE + ".location.lastUnchangedCount";
    /**
     * Prefixes: a postcode or a server id is appended to form one key per city.
     */
    private static final String PREFERENCE_KEY_CITY_PREFIX = ApplicationMobileRadio.APP_PACKAGE + ".notification.city.";
    private static final String PREFERENCE_KEY_CITY_ID_PREFIX = ApplicationMobileRadio.APP_PACKAGE + ".notification.cityId.";

    /**
     * Static and in memory only. It is shared by every receiver instance, cleared on
     * ACTION_APP_START and lost when the process ends, so skipped postcodes are tried again in a
     * later run.
     */
    private static final Collection<String> CITY_SKIP_SET = new HashSet<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null){
            return;
        }
        String action = intent.getAction();
        // The app start signal only resets the skip set; no address is processed for it.
        if (ApplicationMobileRadio.ACTION_APP_START.equals(action)){
            CITY_SKIP_SET.clear();
            return;
        }


        Address address = intent.getParcelableExtra(LocationService.EXTRA_ADDRESS);
        if (address == null){
            return;
        }

        SharedPreferences preferences = ApplicationMobileRadio.getSharedPreferences(context);

        String city = LocationService.getCity(address);

        int unchangedCount = 0;

        String lastCity = getLastCity(preferences);

        // Trace for one city: the first update stores the city with count 0, and the next three
        // raise the stored count to 1, 2 and 3. Reaching 3 sends the lookup and resets the count
        // to 0, so a lookup goes out on the fourth consecutive update and on every third update
        // after that. A null city never matches, so it is handled by the else branch.
        if (lastCity != null && lastCity.equals(city)){

            unchangedCount = getUnchangedCount(preferences);
            if (unchangedCount > LOCATION_UNCHANGED_COUNT){
				/* don't perform anything, wait till location changes */
            } else {
                if (++unchangedCount == LOCATION_UNCHANGED_COUNT){
                    String postcode = address.getPostalCode();

                    Log.d(getClass().getSimpleName(), "Obtained postal code: " + postcode);
                    // Returning here skips saving the count, so it stays at 2 and the next
                    // same-city update tries again.
                    if (postcode == null){
                        return;
                    }
                    // The request goes out only for a postcode that is neither already notified
                    // nor marked to skip, and the count resets in either case.
                    if (!notifiedCity(preferences, postcode) && !CITY_SKIP_SET.contains(postcode)){

                        // The lookup is asynchronous, and its result is handled in CityIdCallback
                        // after onReceive has returned.
                        ManagerUser.getInstance().getCityId(city, address.getSubAdminArea(), address.getSubLocality(), postcode, new CityIdCallback(context, address));
                    }
                    /* start counting again */
                    unchangedCount = 0;
                }
                setUnchangedCount(preferences, unchangedCount);
            }

        } else {
            // A different or null city becomes the new last city, and its unchanged count is reset
            // to 0.
            setLastCity(preferences, city);
        }

        Log.d(getClass().getSimpleName(), "City: " + city + ", unchanged count: " + unchangedCount);
    }

    protected static void createNotification(Context context, String cityId, String cityName){
        if (context == null){
            Log.w("CityLocationReceiver", "Couldn't create notification for user: No context present");
        }
    }

    protected static String getLastCity(SharedPreferences preferences){
        if (preferences == null){
            return null;
        }
        return preferences.getString(PREFERENCE_KEY_LAST_CITY, null);
    }

    protected static void setLastCity(SharedPreferences preferences, String city, int count){
        if (preferences == null){
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();

        // A null city removes the key, so getLastCity then returns null and no later city matches
        // it.
        if (city == null){
            editor.remove(PREFERENCE_KEY_LAST_CITY);
        } else {
            editor.putString(PREFERENCE_KEY_LAST_CITY, city);
        }
        editor.apply();

        setUnchangedCount(preferences, count);
    }

    protected static void setLastCity(SharedPreferences preferences, String city){
        setLastCity(preferences, city, 0);
    }

    protected static int getUnchangedCount(SharedPreferences preferences){
        if (preferences == null){
            return 0;
        }
        return preferences.getInt(PREFERENCE_KEY_UNCHANGED_COUNT, 0);
    }

    protected static void setUnchangedCount(SharedPreferences preferences, int unchangedCount){
        if (preferences == null){
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();

        // Zero or less removes the key; reading falls back to 0, so a removed key and a stored 0
        // read the same.
        if (unchangedCount > 0){
            editor.putInt(PREFERENCE_KEY_UNCHANGED_COUNT, unchangedCount);
        } else {
            editor.remove(PREFERENCE_KEY_UNCHANGED_COUNT);
        }
        editor.apply();
    }

    protected static boolean notifiedCity(SharedPreferences preferences, String postcode){
        // Only checks that the key exists; the stored server id is not read here.
        return preferences != null && postcode != null && preferences.contains(PREFERENCE_KEY_CITY_PREFIX + postcode);
    }

    protected static void addNotifiedCity(SharedPreferences preferences, String postcode, int serverId){
        if (preferences == null || postcode == null){
            return;
        }
        // Stores the server id under the postcode key, which makes notifiedCity true for that
        // postcode from then on.
        preferences.edit().putInt(PREFERENCE_KEY_CITY_PREFIX + postcode, serverId).apply();
    }

    protected static String notifiedCityId(SharedPreferences preferences, int serverId){
        if (preferences == null){
            return null;
        }
        // Looks up the string id stored for a server id by addNotifiedCityId; null when absent.
        return preferences.getString(PREFERENCE_KEY_CITY_ID_PREFIX + serverId, null);
    }

    protected static void addNotifiedCityId(SharedPreferences preferences, int providerId, String id){
        if (preferences == null || id == null){
            return;
        }
        preferences.edit().putString(PREFERENCE_KEY_CITY_ID_PREFIX + providerId, id).apply();
    }

    /**
     * Inner class so it can reach the outer receiver's static skip set and preference helpers. It
     * handles the result of the city id lookup started in onReceive.
     */
    protected class CityIdCallback implements Callback<JSONObject> {

        private Context mContext;
        private Address mAddress;

        public CityIdCallback(Context context, Address address) {
            mContext = context;
            mAddress = address;
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if (mAddress == null){
                Log.w(getClass().getSimpleName(), "No adress provided");
                return;
            }
            if (response == null){
                return;
            }
            String postcode = mAddress.getPostalCode();

            switch (response.code()){
                // Success needs a context and a JSON body; without either, nothing is stored or
                // shown.
                case HttpURLConnection.HTTP_OK:{

                    Context context = mContext;
                    if (context  == null){
                        return;
                    }

                    JSONObject object = response.body();
                    if (object == null){
                        return;
                    }
                    String city = LocationService.getCity(mAddress);

                    if (object.has("providerId")){
                        // Read through UtilJson.getInt with 0 passed as the default.
                        int id = UtilJson.getInt(object, "providerId", 0);
                        Log.d(getClass().getSimpleName(), "Obtained city id from api (" + city + "): " + id);

                        SharedPreferences preferences = ApplicationMobileRadio.getSharedPreferences(context);

                        // Without a postcode, the current-city check and the storing are skipped,
                        // but the notification is still added.
                        if (postcode != null){
                            CityDetail obtainedCity = ManagerDetail.getInstance().getCity();
                            // If the server's id equals the id of the city held by ManagerDetail,
                            // the postcode is only marked to skip for this run, and nothing is
                            // stored or shown.
                            if (obtainedCity != null && obtainedCity.getId() == id){
                                /* the city we got is current city, we don't want notification from that
                                 * we won't show notification
                                */
                                CITY_SKIP_SET.add(postcode);
                                return;
                            }
                            // Once stored, notifiedCity is true for this postcode, so onReceive
                            // sends no more lookups for it, even after a restart.
                            addNotifiedCity(preferences, postcode, id);
                        }

                        createNotification(context, "" + id, city);
                        // The numeric id is passed on as a string.
                        ManagerNotificationArray.getInstance().addCityNotification(city, context.getResources(), id + "", null);
                    } else {
                        Log.e(getClass().getSimpleName(), "Response did not contain provider id!");
                    }
                    break;
                }
                case HttpURLConnection.HTTP_NOT_FOUND:{
                    /* we won't search for this city */
                    if (postcode != null){
                        CITY_SKIP_SET.add(postcode);
                    }
                    return;
                }
                default:{
                    // Any other status code is wrapped in a ResponseException and handed to
                    // onFailure, so it is only logged, the same as a network failure.
                    onFailure(call, new ResponseException(response));
                    break;
                }
            }

        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Nothing is stored or marked to skip on failure, so the same postcode is looked up
            // again the next time the count reaches 3.
            Log.w(getClass().getSimpleName(), "Failed to get provider based on city name: " + t);
        }
    }
}
