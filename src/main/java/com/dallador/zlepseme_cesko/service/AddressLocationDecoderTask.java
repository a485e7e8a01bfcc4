/*
 * Turns a free-text street address into a Location on a background thread. doInBackground hands
 * the first parameter to the static getLocationFromAddress and stores any thrown error in a field.
 * onPostExecute then runs on the main thread and calls exactly one of the hooks onSuccess or
 * onFailure, chosen by that field. Subclasses override the hooks.
 */
package com.dallador.zlepseme_cesko.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class AddressLocationDecoderTask extends AsyncTask<String, Void, Location> {

    private Context mContext = null;
    private Throwable error = null;

    public AddressLocationDecoderTask(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected Location doInBackground(String... params) {
        if (params == null || params.length == 0) {
            return  null;
        }

        try {
            // Only params[0] is geocoded. A null context gives a null Location, which reaches
            // onSuccess rather than onFailure.
            return getLocationFromAddress(getContext(), params[0]);
        } catch (Throwable e) {
            Log.w(getClass().getSimpleName(), "Failed to decode street address: " + e);
            error = e;
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Location location) {
        super.onPostExecute(location);

        // The error field, not a null location, picks the branch, so onSuccess can receive null.
        if (error == null) {
            onSuccess(location);
        } else {
            onFailure(error);
        }
    }

    public void onFailure(Throwable error) {
        // override this method
    }

    public void onSuccess(Location location) {
        // override this method
    }

    public Context getContext() {
        return mContext;
    }

    public static Location getLocationFromAddress(Context context, String strAddress) throws IOException {
        if (context == null) {
            return null;
        }

        Geocoder coder = new Geocoder(context);
        List<Address> address;

        // Asks for at most one match. The result keeps only its coordinates, with the Geocoder
        // class name as provider.
        address = coder.getFromLocationName(strAddress, 1);
        if (address == null) {
            return null;
        }
        Address location = address.get(0);

        Location result = new Location(Geocoder.class.getName());
        result.setLatitude(location.getLatitude());
        result.setLongitude(location.getLongitude());

        return result;
    }
}
