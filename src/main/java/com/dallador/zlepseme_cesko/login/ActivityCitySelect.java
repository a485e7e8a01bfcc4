/*
 * Lets the user pick a city from a list fetched by search. Typed text is debounced and sent to
 * ManagerLogin, and the response comes back through CityArrayCallback. The callback stores the
 * result in the static sCityArray and broadcasts it synchronously to mCityListReceiver. The
 * receiver hands the list to the base class, either grouped by letter with the index bar or as one
 * block under a title row. sCityArray feeds getItems, getListItems and click lookup, is shared by
 * every instance and is cleared when the activity finishes; an intent extra can seed it before any
 * search.
 */
package com.dallador.zlepseme_cesko.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCitySelect extends ActivityLoginSelect<City> {

    protected static final String ACTION_PREFIX_LOCATION = "CITY_LIST_";
    protected static final String ACTION_CITY_LIST = ActivityCitySelect.class.getName() + ".ACTION_CITY_LIST";
    protected static final String ACTION_CITY_LIST_CANCEL = ActivityCitySelect.class.getName() + ".ACTION_CITY_LIST_CANCEL";
    protected static final String ACTION_CITY_LIST_FAILED = ActivityCitySelect.class.getName() + ".ACTION_CITY_LIST_FAILED";
    protected static final String EXTRA_CITY_LIST_FEATURED = ActivityCitySelect.class.getName() + ".CITY_LIST_FEATURED";
    protected static final String EXTRA_CITY_LIST_FILTER = ActivityCitySelect.class.getName() + ".CITY_LIST_FILTER";

    public static final int CITY_LIST_LIMIT = 50;
    public static final int CITY_LIST_FEATURED_LIMIT = 15;

    public static final String PREDEFINED_CITY_LIST = ActivityCitySelect.class.getName() + ".PREDEFINED_CITY_LIST";

    /**
     * Static, so the last loaded list survives activity recreation; null means nothing has been
     * loaded yet, which onResponse uses to decide whether to send the query back to the search
     * box.
     */
    private static List<City> sCityArray = null;

    /**
     * sendBroadcastSync delivers to this receiver immediately, so the list is updated before the
     * sending callback returns.
     */
    private final BroadcastReceiver mCityListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            final String action = intent.getAction();
            if (ACTION_CITY_LIST.equals(action)) {
                final String query = intent.getStringExtra(EXTRA_CITY_LIST_FILTER);
                if (mSearchView != null && query != null) {
                    mSearchView.setText(query);
                    // Setting the text fires the base class TextWatcher, which schedules
                    // mFilterUpdate; removing it here stops that from starting a second, identical
                    // load.
                    if (mListView != null)
                        mListView.removeCallbacks(mFilterUpdate);
                }
                // The featured form puts one title row at position 0 ahead of all cities and hides
                // the letter index; otherwise the base class groups the cities by first letter in
                // Populate.
                boolean featuredList = intent.getBooleanExtra(EXTRA_CITY_LIST_FEATURED, false);
                if (featuredList) {
                    setListItems(sCityArray, Collections.singletonMap(0, LocaleHelper.getString(R.string.select_city_featured_list_title)));
                    showIndexBar(false);
                } else {
                    setListItems(sCityArray);
                    showIndexBar(true);
                }
            } else if (ACTION_CITY_LIST_CANCEL.equals(action)) {
                // a cancelled load leaves the search progress as it is
                return;
            } else {
                // Any other action, in practice ACTION_CITY_LIST_FAILED, shows a generic API error
                // message.
                Toast.makeText(context, ApplicationMobileRadio.apiError(null, 48), Toast.LENGTH_LONG).show();
            }

            // Reached after both a list and a failure, so the spinner started in loadCityList is
            // hidden either way.
            showSearchProgress(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerLocalReciever(mCityListReceiver, ACTION_CITY_LIST, ACTION_CITY_LIST_FAILED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isFinishing()) {
            // Clearing the shared list only when finishing keeps it across rotations, while the
            // next picker opened starts without old results.
            sCityArray = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending debounce runnable is removed so it cannot call loadCityList after the
        // activity is gone.
        unregisterLocalReceiver(mCityListReceiver);

        if (mListView != null)
            mListView.removeCallbacks(mFilterUpdate);
    }

    @Override
    protected void createItems() {
        // Without the PREDEFINED_CITY_LIST extra nothing is populated and the list waits for a
        // search.
        if (getIntent() != null) {
            // The extra must hold an ArrayList of City; the cast is unchecked. The same list
            // becomes sCityArray so that clicks can resolve against it.
            ArrayList<City> list = (ArrayList<City>) getIntent().getSerializableExtra(PREDEFINED_CITY_LIST);
            if (list != null) {
                setListItems(list);
                sCityArray = list;
            }
        }
    }

    @Override
    protected List<City> getListItems() {
        return getItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
    }

    @Override
    protected void filterList(String query) {
        if (mListView != null) {
            mListView.removeCallbacks(mFilterUpdate);
            mListView.postDelayed(mFilterUpdate, 500);
        }
    }

    private final Runnable mFilterUpdate = new Runnable() {
        @Override
        public void run() {
            // Reads the box when it runs, not the text given to filterList, so the latest contents
            // are searched.
            loadCityList(mSearchView.getText().toString());
        }
    };

    @Override
    protected String getItemDisplayText(City item) {
        return item.getName();
    }

    @Override
    protected Intent getResultIntent(AdapterView<?> parent, View view, int position) {
        City city = getSelectedCity(parent, position);
        if (city == null)
            return null;
        return new Intent().putExtra(EXTRA_RESULT, city);
    }

    /**
     * Returns the first city whose name equals the clicked row text; a row matching no city, such
     * as a letter header, yields null, which keeps the picker open.
     */
    private City getSelectedCity(AdapterView<?> parent, int position) {
        String item = parent.getItemAtPosition(position).toString();

        List<City> cities = getListItems();
        if (cities != null) {
            for (City city : cities) {
                if (city.getName().equals(item))
                    return city;
            }
        }

        return null;
    }

    protected void loadCityList(String query) {
        ManagerLogin manager = ManagerLogin.getInstance();
        // Cancelling the previous request first sends its callback down the cancelled path, so
        // only the newest query can replace the list.
        manager.cancel();
        showSearchProgress(true);
        // Only trailing spaces are stripped, e.g. "Brno  " becomes "Brno"; leading spaces are
        // kept.
        while (query.endsWith(" ")) {
            query = query.substring(0, query.length() - 1);
        }

        CityArrayCallback callback = new CityArrayCallback();
        manager.loadCityArray(query, null, callback);
    }

    protected class CityArrayCallback implements Callback<ManagerLogin.ApiCityList> {

        @Override
        public void onResponse(Call<ManagerLogin.ApiCityList> call, Response<ManagerLogin.ApiCityList> response) {
            ManagerLogin.ApiCityList list = response.body();
            Intent intent = new Intent(ACTION_CITY_LIST);
            if (list != null) {
                // Only on the first load, while no list is stored, is the server's echoed query
                // passed on so the receiver can put it in the search box.
                if (sCityArray == null) {
                    intent.putExtra(EXTRA_CITY_LIST_FILTER, list.searchQuery);
                }
                // Stored before broadcasting because the receiver reads the static field, not the
                // intent.
                sCityArray = list.resultCities;
                Log.d(ActivityCitySelect.this.getClass().getSimpleName(), "City list loaded [" + sCityArray.size() + "]");
            } else {
                Log.d(ActivityCitySelect.this.getClass().getSimpleName(), "City list loaded [null]");
            }

            // A null body still broadcasts ACTION_CITY_LIST without extras, so the previous
            // sCityArray is shown again and the spinner hidden.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
        }

        @Override
        public void onFailure(Call<ManagerLogin.ApiCityList> call, Throwable t) {
            // A call cancelled by loadCityList is told apart from a real failure so that it
            // produces no error toast.
            if (call != null && call.isCanceled()) {
                Log.d(ActivityCitySelect.this.getClass().getSimpleName(), "City list load cancelled: " + t);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(ACTION_CITY_LIST_CANCEL));
            } else {
                Log.e(ActivityCitySelect.this.getClass().getSimpleName(), "City list load failed: " + t);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(new Intent(ACTION_CITY_LIST_FAILED));
            }
        }
    }

    @Override
    protected List<City> getItems() {
        return sCityArray;
    }
}
