/*
 * Shows the signed-in user's city subscriptions as a list of rows, and lets the user add, open or
 * delete a city. loadRequiredDataIfRequired fetches the user first and then that user's city
 * settings through ManagerUser. Each success calls requiredDataLoaded, which builds the rows only
 * once both values are non-null, then tries to add any pending city. A pending city arrives
 * through the static fields filled by showAddNewCity, or from the picker result for request 100.
 * addNewCityIfPossible clears that pending city, creates the subscription and opens the GDPR
 * screen. The user and the list survive recreation as Gson strings in the state bundle.
 */
package com.dallador.zlepseme_cesko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.classes.AppIcon;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.ActivityLoginSelect;
import com.dallador.zlepseme_cesko.login.gdpr.ActivityNewCityGDPR;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;
import com.dallador.zlepseme_cesko.util.image.BitmapSizeTransformation;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySettings extends ActivityBase {

    private boolean systemNews = true;
    /**
     * Null means "not loaded yet"; setting it back to null makes the next
     * loadRequiredDataIfRequired fetch it again.
     */
    private MRUser user = null;
    /**
     * Null means "not loaded"; an empty list counts as loaded. It must stay mutable because the
     * delete callback removes entries from it.
     */
    private List<MRCitySettings> cities = null;
    /**
     * Kept in the state bundle across recreation. When true, each startActivity,
     * startActivityForResult, finish or back press sends the user to the server through
     * saveChangesIfRequired.
     */
    private boolean saveRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        registerViewClick(findViewById(R.id.navigation_left_item));
        findViewById(R.id.addNewCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 is the one onActivityResult checks to read the City chosen in
                // the picker.
                startActivityForResult(new Intent(getApplicationContext(), ActivityCitySelect.class), 100);
            }
        });

        // Restoring here, and not only in onRestoreInstanceState, sets the fields before onResume
        // runs loadRequiredDataIfRequired, so a rotation reuses the data instead of fetching it
        // again.
        if (null != savedInstanceState) {
            String userGsonString = savedInstanceState.getString("user");
            String citiesGsonString = savedInstanceState.getString("cities");

            if (userGsonString != null)
                user = MRUser.fromGsonString(userGsonString);
            if (citiesGsonString != null) {
                Gson g = new Gson();
                // mutable copy, cities are removed from the list on delete
                cities = new ArrayList<>(Arrays.asList(g.fromJson(citiesGsonString, MRCitySettings[].class)));
            }
            saveRequired = savedInstanceState.getBoolean("saveRequired", saveRequired);
        }

        // The same accessory colour tints the plus icon, its label and, in prepareView, each row's
        // settings icon.
        int adapterAccessoryColor = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        UtilRes.setImageTint((ImageView) findViewById(R.id.plus_iv), adapterAccessoryColor);
        ((TextView) findViewById(R.id.tvAddNewCity)).setTextColor(adapterAccessoryColor);
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.menu_item_cities, R.id.navigation_title);
        setTextToView(R.string.add_city_subscription, R.id.tvAddNewCity);
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static flag is consumed once: that resume opens the city picker instead of loading.
        // Clearing it afterwards means the next resume, on return from the picker, loads the data.
        if (SHOW_ADD_NEW_CITY_ON_SHOW) {
            findViewById(R.id.addNewCity).callOnClick();
        } else {
            loadRequiredDataIfRequired();
        }
        SHOW_ADD_NEW_CITY_ON_SHOW = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent, such as a cancelled picker, is ignored. A missing extra keeps any earlier
        // pending city.
        if (requestCode == 100 && data != null) {
            City city = (City) data.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT);
            if (city != null)
                cityToAdd = city;
            // The city is added now only if both user and cities are loaded; otherwise
            // requiredDataLoaded adds it once loading finishes.
            if (cityToAdd != null && cities != null && user != null) {
                addNewCity();
            }
        } else if (requestCode == ActivitySettingsCity.CITY_SETTINGS_DELETE_RESULT_CODE) {
            user = null;
            cities = null;
            loadRequiredDataIfRequired();

        } else if (requestCode == ActivityNewCityGDPR.ACTIVTIY_GDPR_REQUEST) {
            if(data != null){
                MRCitySettings citySettings = null;
                String citySettingsString = data.getStringExtra("MRCitySettings");
                if (citySettingsString != null) {
                    citySettings = new Gson().fromJson (citySettingsString, MRCitySettings.class);
                }

                if (citySettings != null && !citySettings.isAlias)
                    showCityDetail(citySettings, true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending-city fields are static and outlive this instance, so they are cleared here
        // to keep a later instance from adding a leftover city.
        cityToAdd = null;
        authorizationId = null;
        authorizationCode = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (user != null)
            outState.putString("user", user.toGsonString());
        // An empty list is not written, so after recreation cities stays null and is fetched
        // again.
        if (cities != null && cities.size() > 0) {
            Gson g = new Gson();
            String citiesGsonString = g.toJson(cities);
            outState.putString("cities", citiesGsonString);
        }
        outState.putBoolean("saveRequired", saveRequired);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            String userGsonString = savedInstanceState.getString("user");
            String citiesGsonString = savedInstanceState.getString("cities");

            if (userGsonString != null)
                user = MRUser.fromGsonString(userGsonString);
            if (citiesGsonString != null) {
                Gson g = new Gson();
                cities = new ArrayList<>(Arrays.asList(g.fromJson(citiesGsonString, MRCitySettings[].class)));
            }
            saveRequired = savedInstanceState.getBoolean("saveRequired", saveRequired);
        }
    }

    @Override
    public void onClick(View v, int viewId) {
        super.onClick(v, viewId);
        if (viewId == R.id.navigation_left_item) {
            finish();
        }
    }

    /**
     * Builds the list at once when both values are present. Otherwise it fetches only what is
     * missing: the user first, since loadUser chains on to loadCities. Nothing happens when the
     * manager holds no user.
     */
    private void loadRequiredDataIfRequired() {
        if (user != null && cities != null) {
            requiredDataLoaded();
        } else {
            final MRUser appUser = ManagerUser.getInstance().user; // old appUser refence from manager (will be updated)
            if (appUser != null) {
                // The list stays hidden until requiredDataLoaded shows it.
                findViewById(R.id.list).setVisibility(View.GONE);
                if (user == null) {
                    loadUser(appUser);
                } else if (cities == null) {
                    loadCities(appUser);
                }
            }
        }
    }

    private void loadUser(final MRUser appUser) {
        ProgressHUD.show(this);
        // The id is sent as a string by concatenating it with an empty string.
        ManagerUser.getInstance().userById("" + appUser.getId(), new Callback<MRUser>() {
            @Override
            public void onResponse(final Call<MRUser> call, Response<MRUser> response) {
                MRUser tmpUser = response.body();
                if (tmpUser != null) {
                    user = tmpUser;
                    requiredDataLoaded();
                    ManagerUser.getInstance().updateStoredUser(user, getApplicationContext());

                } else {
                    // Calling onFailure directly reuses its handling: the HUD is dismissed and an
                    // error toast is shown.
                    onFailure(call, new Throwable("cannot load user"));
                }
                // Cities are requested even when the user fetch failed, using the manager's stored
                // user.
                if (cities == null) {
                    loadCities(appUser);
                }
            }

            @Override
            public void onFailure(Call<MRUser> call, Throwable t) {
                ProgressHUD.dismiss();
                if (!call.isCanceled())
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 8), Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void loadCities(MRUser appUser) {
        ProgressHUD.show(this);
        ManagerUser.getInstance().allUserCitySettings(appUser, new Callback<List<MRCitySettings>>() {
            @Override
            public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                // The cast relies on the body being an ArrayList; a different List type would
                // throw here.
                ArrayList<MRCitySettings> arr = (ArrayList<MRCitySettings>) response.body();
                if (arr != null) {
                    cities = arr;
                    requiredDataLoaded();
                    // requiredDataLoaded only dismisses the HUD when the user is also loaded, so
                    // it is dismissed here for the case where the user is still missing.
                    if (user == null)
                        ProgressHUD.dismiss();
                    // The manager's user stands in when the fetched user is missing, so the stored
                    // copy still gets the new city list.
                    MRUser userToUpdate = (user == null) ? ManagerUser.getInstance().user : user;
                    userToUpdate.setCities(arr);
                    ManagerUser.getInstance().updateStoredUser(userToUpdate, arr, getApplicationContext());

                } else {
                    onFailure(call, new Throwable("cannot load city settings"));
                }
            }

            @Override
            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                if (!call.isCanceled())
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 9), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called from both fetch callbacks, so whichever finishes second builds the rows. The trailing
     * addNewCity handles a city that was picked before loading completed.
     */
    private void requiredDataLoaded() {
        if (user != null && cities != null) {
            View listRl = findViewById(R.id.list);
            listRl.setVisibility(View.VISIBLE);
            prepareView();
            ProgressHUD.dismiss();
            addNewCity();
        }
    }

    private void prepareView() {
        // The container is cleared and rebuilt only when at least one city exists; with an empty
        // list it is left as it is.
        if (cities.size() > 0) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.cities_list);
            ll.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(this);

            for (final MRCitySettings settings : cities) {
                // Each row is inflated without a parent and attached to the container at the end
                // of the loop.
                LinearLayout lr = (LinearLayout) inflater.inflate(R.layout.city_settings_swipe_layout, null, false);
                TextView tv = (TextView) lr.findViewById(R.id.nameTV);
                tv.setText(settings.getFullCityName(getApplicationContext()));
                String  cityLogo = settings.getCityLogo();
                if (cityLogo != null) {
                    ImageView logo = (ImageView) lr.findViewById(R.id.logoView);
                    // The logo is cached on disk but not in memory. It is scaled by
                    // BitmapSizeTransformation to the image view's current width.
                    Glide.with(getApplicationContext())
                            .load(cityLogo)
                            .asBitmap()
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(new BitmapSizeTransformation(getApplicationContext(), logo.getWidth()))
                            .into(logo);
                }
                // Tapping the row's foreground opens that city's settings as an existing city.
                lr.findViewById(R.id.foregroundView).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCityDetail(settings, false);
                            }
                        }
                );
                lr.findViewById(R.id.deleteView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current city count is passed along with the user and this row's
                        // settings. Nothing is done on failure, so the row remains.
                        ActivitySettingsCity.deleteUserCity(ActivitySettings.this, getSupportFragmentManager(), user, settings, cities.size(), new Callback<List<MRCitySettings>>() {
                            @Override
                            public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                                // Removes the same object captured for this row, then rebuilds the
                                // rows, refreshes the report accounts and stores the shortened
                                // list on the user.
                                cities.remove(settings);
                                prepareView();
                                ActivityCitySelectReport.loadCityAccounts(ActivitySettings.this, null);
                                user.setCities(cities);
                                ManagerUser.getInstance().updateStoredUser(user, cities, getApplicationContext());
                            }

                            @Override
                            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                            }
                        });
                    }
                });

                ImageView settingsView = (ImageView) lr.findViewById(R.id.settingsView);
                UtilRes.setImageTint(settingsView,
                        AccountConfigManager.sharedManager().getAdapterAccessoryColor());
                ll.addView(lr);
            }
        }
    }

    private void showCityDetail(MRCitySettings settings, boolean isNewCity) {
        showCitySettings(settings, isNewCity, this);
    }

    /**
     * Uses no back listener, which also clears any listener left on ActivitySettingsCity.
     */
    public static void showCitySettings(MRCitySettings settings, boolean isNewCity, Activity activity) {
        showCitySettings(settings, isNewCity, activity, null);
    }

    /**
     * The settings travel as JSON. The listener is stored in a static field of
     * ActivitySettingsCity, not in the intent. The delete request code makes the calling activity
     * receive a result under that code on return.
     */
    public static void showCitySettings(MRCitySettings settings, boolean isNewCity, Activity activity, ActivitySettingsCity.BackListener backListener) {
        Gson g = new Gson();

        Intent intent = new Intent(activity.getApplicationContext(), ActivitySettingsCity.class);
        intent.putExtra("city", g.toJson(settings));
        intent.putExtra("isNewCity", isNewCity);
        ActivitySettingsCity.mBackListener = backListener;
        activity.startActivityForResult(intent, ActivitySettingsCity.CITY_SETTINGS_DELETE_RESULT_CODE);
    }

    /**
     * Pending city shared across instances: set by showAddNewCity or the picker result, consumed
     * in addNewCityIfPossible and cleared in onDestroy.
     */
    private static City cityToAdd;
    /**
     * When either authorization value is set, addNewCity skips the private-mode check on the city.
     */
    private static String authorizationId;
    private static String authorizationCode;

    /**
     * Set from outside so that the next onResume opens the city picker straight away.
     */
    public static boolean SHOW_ADD_NEW_CITY_ON_SHOW = false;

    /**
     * Stores the pending city and its authorization, then starts this screen; once user and cities
     * load, requiredDataLoaded adds the city.
     */
    public static void showAddNewCity(MRCitySettings settings, Context context, String authorizationCode, String authorizationId) {
        cityToAdd = new City(settings);
        ActivitySettings.authorizationId = authorizationId;
        ActivitySettings.authorizationCode = authorizationCode;

        Intent intent = new Intent(context, ActivitySettings.class);
        context.startActivity(intent);
    }

    private void saveChangesIfRequired() {
        // Sends the user held here and, on success, stores the returned user together with the
        // current city list.
        if (saveRequired) {
            ManagerUser.getInstance().updateUser(user, new Callback<MRUser>() {
                @Override
                public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                    MRUser tmpUser = response.body();
                    if (tmpUser != null) {
                        ManagerUser.getInstance().updateStoredUser(tmpUser, cities, getApplicationContext());
                    }
                }

                @Override
                public void onFailure(Call<MRUser> call, Throwable t) {
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 10), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Without authorization, the city detail decides the outcome. A privateAccountMode of 1 opens
     * the city detail instead of adding it. A value of 0, a missing value or a failed request all
     * go on to add it.
     */
    private void addNewCity() {
        if (cityToAdd != null) {
            if (authorizationCode == null && authorizationId == null) {
                ApiManager.getInstance().cityDetail(cityToAdd.getProviderId(), null, new Callback<CityDetailData>() {
                    @Override
                    public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
                        Integer privateModeValue;
                        if (response.body() != null && response.body().data != null && response.body().data.privateAccountMode != null) {
                            privateModeValue = response.body().data.privateAccountMode;
                            if (privateModeValue != 0) {
                                ActivityDetailBase.startDetail(ActivitySettings.this, cityToAdd);
                            } else {
                                addNewCityIfPossible();
                            }
                        } else {
                            addNewCityIfPossible();
                        }
                    }

                    @Override
                    public void onFailure(Call<CityDetailData> call, Throwable t) {
                        addNewCityIfPossible();
                    }
                });
            } else {
                addNewCityIfPossible();
            }
        }
    }

    private void addNewCityIfPossible() {
        // Runs only with a pending city and loaded data. The pending fields are cleared before the
        // request, so a failed or duplicate add is not retried on a later load.
        if (cityToAdd != null && cities != null && user != null) {
            final MRCitySettings settings = new MRCitySettings(cityToAdd, true);
            boolean addAllowed = true;

            for (MRCitySettings mr : cities) {
                // A city already in the list blocks the add, unless both entries are aliases and
                // the new code compares unequal to the existing gdprCode. Example: city 5 held as
                // an alias with gdprCode A; adding alias city 5 with code B is allowed.
                if (addAllowed && cityToAdd.getProviderId() == mr.getCityId() &&
                        !(mr.isAlias && cityToAdd.isAlias && cityToAdd.code != mr.gdprCode)) {
                    addAllowed = false;
                }
                // When any existing entry is resident and the new entry is resident, the new entry
                // becomes subscribed_all.
                if (mr.subscriptionType == MRCitySettings.CitySubscriptionType.resident.getValue()
                        || mr.subscriptionType == MRCitySettings.CitySubscriptionType.subscribed_all.getValue()) {
                    if (mr.subscriptionType == MRCitySettings.CitySubscriptionType.resident.getValue() && settings.subscriptionType == MRCitySettings.CitySubscriptionType.resident.getValue()) {
                        settings.subscriptionType = MRCitySettings.CitySubscriptionType.subscribed_all.getValue();
                    }
                }
            }

            settings.authorizationCode = authorizationCode;
            settings.authorizationId = authorizationId;
            cityToAdd = null;
            authorizationCode = null;
            authorizationId = null;

            if (addAllowed) {
                ProgressHUD.show(this);
                ManagerUser.getInstance().createCitySettings(user, settings, new Callback<List<MRCitySettings>>() {
                    @Override
                    public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                        ProgressHUD.dismiss();
                        // Setting cities to null forces a refetch of the list. Its
                        // requiredDataLoaded then calls addNewCity, which does nothing because the
                        // pending city was already cleared.
                        cities = null;
                        loadRequiredDataIfRequired();
                        ActivityCitySelectReport.loadCityAccounts(ActivitySettings.this, null);

                        if (response.body() != null && response.body().size() > 0){
                            // The first returned entry is treated as the new city: it sets the app
                            // icon and marks the header for reload when it is the city currently
                            // shown. The GDPR screen then opens, and its result is handled in
                            // onActivityResult.
                            MRCitySettings cityPick = response.body().get(0);
                            if (cityPick != null && cityPick.accountId != null) {
                                AppIcon.icon = AppIcon.getIcon(cityPick.accountId);
                            }
                            CityHeaderView.isBrowsingCity = false;
                            if (ManagerDetail.getInstance().currentCityId == cityPick.getCityId())
                                ActivityDetailBase.isNeedReloadHeader = true;

                            ActivityNewCityGDPR.show(ActivitySettings.this, cityPick, false);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                        ProgressHUD.dismiss();
                        try{
                            // A failure that is not a ResponseException throws ClassCastException,
                            // which is caught, so the generic error toast follows. An HTTP 401
                            // instead closes the screen and shows the private-account
                            // authorization message.
                            ResponseException responseException = (ResponseException)t;
                            if(responseException != null
                                    && responseException.getResponse() !=null
                                    && responseException.getResponse().code() == 401) {
                                finish();
                                Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.private_account_authorize_error), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }catch (ClassCastException e){
                            e.printStackTrace();
                        }

                        Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 11), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The duplicate check rejected the city; the pending fields are already cleared,
                // so the same add is not tried again.
                Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.new_city_already_exists), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every navigation away triggers a pending save; here it is sent after the new activity is
        // launched.
        super.startActivity(intent);
        saveChangesIfRequired();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        saveChangesIfRequired();
    }

    @Override
    public void finish() {
        // The save request is started before the screen closes.
        saveChangesIfRequired();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Saves before default back handling, which finishes the activity and then triggers
        // another saveChangesIfRequired call through finish.
        saveChangesIfRequired();
        super.onBackPressed();
    }
}
