/*
 * Welcome screen that signs a user in by phone and carries them through server registration, GDPR
 * consent and city selection, ending at the timeline screen. A phone result registers the current
 * user; step 2 either continues or parks the user and cities in statics while the user-level GDPR
 * screen runs, and onActivityResult resumes from them. Step 3 records consent and fetches the
 * user's cities: none opens the city picker (request 100), otherwise the static gdprCities list is
 * consented one head at a time. Separately, an additional provider city is loaded once SpotHill
 * login is ready and announced by local broadcast.
 */
package com.dallador.zlepseme_cesko;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.dialog.DialogReportSuccess;
import com.dallador.zlepseme_cesko.dialog.LoadingDialog;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.ActivityLoginSelect;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.login.gdpr.ActivityNewCityGDPR;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.SpothillManager;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.city.image.CityBackgroundImage;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class ActivityWelcome extends ActivityBase {

    /**
     * Sent synchronously by AdditionalProviderCallback after the additional city is set, on
     * success and on failure alike; openLogin waits for it.
     */
    public static final String ACTION_ADDITIONAL_PROVIDER = ActivityWelcome.class.getName() + ".ACTION_ADDITIONAL_PROVIDER";
    /**
     * Static so the parked state outlives this activity while ActivityNewCityGDPR is in front;
     * step 2 sets both, step 3 clears both before doing anything else.
     */
    private static MRUser loginOrRegisterUserStep3User = null;
    private static ArrayList<City> loginOrRegisterUserStep3fbCities = null;

    /**
     * Set when openLogin finds no additional city yet; onSaveInstanceState saves it so onCreate
     * calls openLogin again after recreation.
     */
    private boolean mLoginWaiting = false;

    /**
     * Registered only while SpotHill is not logged in; on the login broadcast it starts the
     * additional provider load and unregisters itself, so the load starts once per registration.
     */
    private final BroadcastReceiver mAdditionalProviderLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ManagerUser.getInstance().loadAdditionalProvider(new AdditionalProviderCallback(context));

            unregisterLocalReceiver(this);
        }
    };

    private final BroadcastReceiver mAdditionalProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 100 is the picker opened by showCitySelect; the chosen City is read from
        // ActivityLoginSelect.EXTRA_RESULT and registered for the current user, then goes through
        // the GDPR loop.
        if (requestCode == 100 && data != null) {
            City city = (City) data.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT);

            if (city != null) {
                registerNewCity(
                        ManagerUser.getInstance().user,
                        new MRCitySettings(city, true)
                );
            }
        }

        // The returned phone number becomes the current user, registered with isFromPhone true so
        // step 2 skips the user-level GDPR screen; the cooldown reset runs once the request has
        // started, not after it answers.
        if (requestCode == 11 && data != null) {
            String phone = data.getStringExtra("phone");
            if (phone != null) {
                ManagerUser.getInstance().userFromPhone(phone);
                loginOrRegisterUser(true, null);

                PhoneValidationActivity.resetCooldownValues();
            }
        }

        // With city settings in the result, the per-city loop continues; without them, step 3
        // resumes from the parked user only if consent was enabled and both statics are still set.
        if (requestCode == ActivityNewCityGDPR.ACTIVTIY_GDPR_REQUEST && data != null) {
            boolean enabled = data.getBooleanExtra("enabled", false);
            boolean deleted = data.getBooleanExtra("deleted", false);
            MRCitySettings citySettings = null;

            String citySettingsJSON = data.getStringExtra("MRCitySettings");

            if (citySettingsJSON != null) {
                // Gson rebuilds a new object from the JSON extra, so gdprCityFinished never gets
                // the instance held in gdprCities.
                citySettings = new Gson().fromJson(citySettingsJSON, MRCitySettings.class);
            }

            // Any other result code than RESULT_OK does nothing, and the parked step 3 statics
            // stay set.
            if (resultCode == RESULT_OK) {
                if (citySettings != null) {
                    gdprCityFinished(citySettings, enabled, deleted);

                } else if (enabled && loginOrRegisterUserStep3User != null && loginOrRegisterUserStep3fbCities != null) {
                    loginOrRegisterUserStep3(loginOrRegisterUserStep3User, loginOrRegisterUserStep3fbCities);

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        TextView skipButton = findViewById(R.id.buttonSkipCity);
        // The underline flag is ORed onto the existing flags so the others are kept.
        skipButton.setPaintFlags(skipButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // onClick compares its action against these two view ids.
        registerViewClick(findViewById(R.id.buttonLogin));
        registerViewClick(skipButton);

        // Also called from onNewIntent, so the photo report dialog appears whether this activity
        // is new or reused.
        handleIntent(getIntent());

        SpothillManager sphManager = SpothillManager.getInstance(getApplication());
        ManagerUser manuUser = ManagerUser.getInstance();
        // Not logged in: wait for the SpotHill login broadcast. Logged in with no additional city
        // and no load running: load now, with the application context. Otherwise nothing is
        // started.
        if(!sphManager.isLogged())
            sphManager.registerUserLoginReceiver(mAdditionalProviderLoadReceiver);
        else if(manuUser.getAdditionalCity() == null && !manuUser.isLoading()){
            // SpotHill login ready
            ManagerUser.getInstance().loadAdditionalProvider(new AdditionalProviderCallback(getApplication()));
        }

        if(savedInstanceState != null) {
            // Restores a login that was still waiting for the additional city when the activity
            // was destroyed.
            if(savedInstanceState.getBoolean("loginWaiting", false))
                openLogin();
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate, which registered this receiver only when SpotHill was not logged in.
        if (!SpothillManager.getInstance(getApplication()).isLogged())
            unregisterLocalReceiver(mAdditionalProviderLoadReceiver);

        // Registered only by openLogin, yet unregistered here in every case.
        unregisterLocalReceiver(mAdditionalProviderReceiver);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("loginWaiting", mLoginWaiting);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, which Android delivers after onActivityResult when a launched
        // screen returns.
        ManagerUser.getInstance().clear(null);
        new CityBackgroundImage(null).clear(this);
    }

    @Override
    protected void onClick(View view, int action) {
        super.onClick(view, action);

        // Login starts phone validation; the result comes back through onActivityResult.
        if (action == R.id.buttonLogin) {
            PhoneValidationActivity.show(this, null);
        } else if (action == R.id.buttonSkipCity) {
            skipRegistration();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Shows the photo report success dialog when the intent carries ActivityPhoto's response JSON.
     * For {"id": 42} the dialog gets report id 42; a missing id or bad JSON is only logged and the
     * dialog is still shown without an id.
     */
    protected void handleIntent(Intent intent) {
        if(intent == null)
            return;

        String infoStr = intent.getStringExtra(ActivityPhoto.EXTRA_INFO_PHOTO_REPORT_RESPONSE);

        if(infoStr != null) {
            DialogReportSuccess dialogSuccess = ActivityPhoto.createPhotoReportSuccess();

            try {
                int reportId = new JSONObject(infoStr).getInt("id");
                dialogSuccess.setReportId(reportId);
            } catch (Throwable ex) {
                Log.w(getClass().getSimpleName(), "Failed to get report id from photo report reponse: " + ex);
            }

            dialogSuccess.show(getSupportFragmentManager());
        }
    }

    /**
     * Returns true and opens ActivityLogin only when the additional city is known; otherwise
     * records the wait and registers for ACTION_ADDITIONAL_PROVIDER.
     */
    protected boolean openLogin() {
        boolean res = ManagerUser.getInstance().getAdditionalCity() != null;

        if(res)
            startActivity(new Intent(this, ActivityLogin.class));
        else {
            mLoginWaiting = true;
            registerLocalReciever(mAdditionalProviderReceiver, ACTION_ADDITIONAL_PROVIDER);
        }

        return res;
    }

    protected void loadCityFor(String zipCode, String cityName) {
        // CityArrayCallback hands the matching cities to loginOrRegisterUser, or null when there
        // are none or the request fails.
        ManagerLogin.getInstance().loadCityArray(zipCode, cityName, new CityArrayCallback());
    }

    protected void showCitySelect(ArrayList<City> cities) {
        Intent cityIntent = new Intent(getApplicationContext(), ActivityCitySelect.class);

        // A null or empty list opens the picker with no predefined cities.
        if (cities != null && !cities.isEmpty()) {
            cityIntent.putExtra(ActivityCitySelect.PREDEFINED_CITY_LIST, cities);
        }

        // The chosen city returns through onActivityResult under request 100.
        startActivityForResult(cityIntent, 100);
    }

    /**
     * Registers the user, then fetches their server city settings; if the user's first city is
     * already among them, the user is stored and the timeline opens, otherwise the city is created
     * on the server first.
     */
    protected void registerUser(MRUser user) {
        new LoadingDialog().show(getSupportFragmentManager());

        // The user must carry at least one city, as get(0) throws on an empty list.
        final MRCitySettings cityToCheck = user.getCities().get(0);

        ManagerUser.getInstance().registerUser(user, new Callback<MRUser>() {
            @Override
            public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                MRUser resultUser = response.body();
                if (resultUser != null) {
                    // The new id goes onto the checked city before the contains check and before
                    // createCitySettings uses it.
                    cityToCheck.setUserId(resultUser.getId());
                    ManagerUser.getInstance().allUserCitySettings(resultUser, new Callback<List<MRCitySettings>>() {
                        @Override
                        public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                            List<MRCitySettings> settings = response.body();

                            if (cityToCheck != null && settings != null && settings.size() > 0) {
                                // The local city list is replaced by the server's, not merged with
                                // it.
                                resultUser.getCities().clear();
                                resultUser.getCities().addAll(settings);

                                if (resultUser.getCities().contains(cityToCheck)) {
                                    ManagerUser.getInstance().storeUser(resultUser, getApplicationContext());
                                    LoginDialogActivity.setDefaultFilters(ManagerUser.getInstance().user, ActivityWelcome.this);

                                    showDetail();

                                    LoadingDialog.dismissDefault(getApplicationContext());
                                    return;
                                }
                            }

                            // Reached when the server sent no settings, an empty list, or a list
                            // without the checked city; in the last case the new settings are
                            // appended to the list already replaced above.
                            ManagerUser.getInstance().createCitySettings(resultUser, cityToCheck, new Callback<List<MRCitySettings>>() {
                                @Override
                                public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                                    List<MRCitySettings> settings = response.body();
                                    if (settings != null) {
                                        resultUser.getCities().addAll(settings);
                                        ManagerUser.getInstance().storeUser(resultUser, getApplicationContext());
                                        LoginDialogActivity.setDefaultFilters(ManagerUser.getInstance().user, ActivityWelcome.this);

                                        showDetail();
                                    } else {
                                        Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 29), Toast.LENGTH_SHORT).show();
                                    }

                                    // Dismissed on both branches, after the timeline may already
                                    // have been started.
                                    LoadingDialog.dismissDefault(getApplicationContext());
                                }

                                @Override
                                public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                                    LoadingDialog.dismissDefault(getApplicationContext());
                                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 30), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                            LoadingDialog.dismissDefault(getApplicationContext());
                            Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 31), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<MRUser> call, Throwable t) {
                LoadingDialog.dismissDefault(getApplicationContext());
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 32), Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected static ArrayList<MRCitySettings> gdprCities = null;

    protected class CityArrayCallback implements Callback<ManagerLogin.ApiCityList> {
        @Override
        public void onResponse(Call<ManagerLogin.ApiCityList> call, Response<ManagerLogin.ApiCityList> response) {
            // An empty or missing city list becomes null so showCitySelect later opens without
            // predefined cities.
            ManagerLogin.ApiCityList res = response.body();
            if(res.resultCities != null && res.resultCities.size() > 0) {
                loginOrRegisterUser((ArrayList<City>) res.resultCities);
            } else
                loginOrRegisterUser((ArrayList<City>) null);
        }

        @Override
        public void onFailure(Call<ManagerLogin.ApiCityList> call, Throwable t) {
            // A failed lookup still continues registration, just without predefined cities.
            loginOrRegisterUser((ArrayList<City>) null);
        }
    }

    protected void loginOrRegisterUser(ArrayList<City> facebookCities) {
        // Non-phone path: the GDPR flag is left as the server returned it.
        loginOrRegisterUser(false, facebookCities);
    }


    /**
     * Registers whatever user ManagerUser currently holds. The loading dialog opened here stays up
     * into steps 2 and 3 and is dismissed by their callbacks or on failure.
     */
    protected void loginOrRegisterUser(boolean isFromPhone, ArrayList<City> fbCities) {
        new LoadingDialog().show(getSupportFragmentManager());

        ManagerUser.getInstance().registerUser(ManagerUser.getInstance().user, new Callback<MRUser>() {
            @Override
            public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                MRUser result = response.body();

                if(result != null) {
                    // Phone sign-in forces gdprEnabled to true, so step 2 always goes straight to
                    // step 3.
                    if(isFromPhone) {
                        if(!result.gdprEnabled)
                            result.gdprEnabled = isFromPhone;
                    }
                    loginOrRegisterUserStep2(result, fbCities);

                } else {
                    LoadingDialog.dismissDefault(getApplicationContext());
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 33), Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(Call<MRUser> call, Throwable t) {
                LoadingDialog.dismissDefault(getApplicationContext());
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 34), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Consent already given continues at once; otherwise the user and cities are parked and the
     * user-level GDPR screen opens, with onActivityResult resuming step 3.
     */
    private void loginOrRegisterUserStep2(MRUser result, ArrayList<City> fbCities) {
        if (result != null) {
            if (result.gdprEnabled) {
                loginOrRegisterUserStep3(result, fbCities);
            } else {
                loginOrRegisterUserStep3User = result;
                loginOrRegisterUserStep3fbCities = fbCities;

                ActivityNewCityGDPR.showForUser(this);
            }
        }
    }

    private void loginOrRegisterUserStep3(MRUser result, ArrayList<City> fbCities) {
        // Cleared first, so a later GDPR result cannot replay this step.
        loginOrRegisterUserStep3User = null;
        loginOrRegisterUserStep3fbCities = null;

        // The user id is sent as a string through concatenation with an empty string.
        ManagerUser.getInstance().createUserGDPR(result.getId()+"", new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The registered result's saved JSON is copied into ManagerUser's current user
                // before the cities are fetched.
                ManagerUser.getInstance().user.fillProperties(result.getSaveJSON());
                // Get users cities from server
                ManagerUser.getInstance().allUserCitySettings(result, new Callback<List<MRCitySettings>>() {
                    @Override
                    public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                        LoadingDialog.dismissDefault(getApplicationContext());
                        ArrayList<MRCitySettings> cities = (ArrayList<MRCitySettings>) response.body();

                        // A null body only dismisses the dialog, and the flow stops here.
                        if(cities != null) {
                            if (cities.size() == 0) {
                                // If user havent any cities
                                showCitySelect(fbCities);
                            } else {
                                // If user have cities
                                gdprForCities(cities);
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                        LoadingDialog.dismissDefault(getApplicationContext());
                        Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 35), Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LoadingDialog.dismissDefault(getApplicationContext());
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 36), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Ends consent for the head city of the loop. Enabled adds it to the user; deleted skips it
     * but continues; neither clears the user and drops the loop. Example: list [A, B], A enabled
     * gives the user A and shows B's screen; B deleted empties the list, so the user is stored
     * with A only and the timeline opens.
     */
    protected void gdprCityFinished(MRCitySettings cityS, boolean enabled, boolean deleted) {
        if(enabled == true) {
            ManagerUser.getInstance().user.getCities().add(cityS);
        } else if(deleted == true) {

        } else {
            ManagerUser.getInstance().clearUser(this);
            gdprCities = null;
            return;
        }

        if(gdprCities != null && gdprCities.size() > 0)
            gdprCities.remove(cityS);

        if(gdprCities != null && gdprCities.size() > 0) {
            // If user have gdprCities
            gdprForCities(gdprCities);
        } else {
            // All cities processed
            gdprCities = null;

            ManagerUser.getInstance().updateStoredUser(ManagerUser.getInstance().user, this);
            LoginDialogActivity.setDefaultFilters(ManagerUser.getInstance().user, this);

            showDetail();
        }
    }

    /**
     * Works on the list's head only. An already-accepted head finishes at once and recurses
     * through gdprCityFinished, so a run of accepted cities is handled in one call chain; an
     * unaccepted head opens its screen and the loop resumes in onActivityResult. Null or empty
     * input does nothing.
     */
    protected void gdprForCities(ArrayList<MRCitySettings> cities) {
        if(cities != null && cities.size() > 0) {
            // The same list object is kept, so later removals change the caller's list too.
            gdprCities = cities;

            if(ManagerUser.getInstance().user.containtsGDPRCity(gdprCities.get(0)) == true) {
                // If gdpr already accepted
                gdprCityFinished(gdprCities.get(0), true, false);
            } else {
                // If gdpr not accepted
                ActivityNewCityGDPR.show(this, gdprCities.get(0), false);
            }
        }
    }

    protected void registerNewCity(MRUser user, MRCitySettings cityS) {
        new LoadingDialog().show(getSupportFragmentManager());
        // The settings list returned for the new city goes through the GDPR loop; the dialog is
        // dismissed after that loop has started, by which time the timeline may already be
        // opening.
        ManagerUser.getInstance().createCitySettings(user, cityS, new Callback<List<MRCitySettings>>() {
            @Override
            public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                ArrayList<MRCitySettings> citySettingsArray = (ArrayList<MRCitySettings>) response.body();

                if (citySettingsArray != null) {
                    gdprForCities(citySettingsArray);
                } else {
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 37), Toast.LENGTH_SHORT).show();
                }

                LoadingDialog.dismissDefault(getApplicationContext());
            }

            @Override
            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                LoadingDialog.dismissDefault(getApplicationContext());
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 38), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void skipRegistration() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        createDemoUser();
                        break;
                }
            }
        };

        // Not cancelable, so the user must pick a button: neutral creates a demo user, negative
        // only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(LocaleHelper.getString(R.string.skip_login_alert_title))
                .setCancelable(false)
                .setNeutralButton(LocaleHelper.getString(R.string.skip_login_alert_skip), clickListener)
                .setNegativeButton(LocaleHelper.getString(R.string.skip_login_alert_select_city), clickListener)
                .show();
    }

    private void createDemoUser() {
        LoginDialogActivity.createDemoUser(this);

        showDetail();
    }

    private void showDetail() {
        // Signed in again, as ActivityLogin does: a later logout shows the welcome screen again.
        ActivityCity.WELCOME_IS_SHOW = false;
        // Clearing the task removes this screen and the whole sign-in flow from the back stack.
        startActivity(new Intent(this, ActivityTimelineDetail.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Static and holding only a context, so it can outlive the activity that started the load.
     * Success reads providerId, with 0 when absent; failure also uses 0, so the additional city is
     * set whenever the request ends. A null context skips the broadcast and toast.
     */
    protected static class AdditionalProviderCallback implements Callback<JSONObject> {
        private Context mContext;

        public AdditionalProviderCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            JSONObject res = response.body();

            Log.d(getClass().getSimpleName(), "Additional provider response:\n" + res);

            ManagerUser manUser = ManagerUser.getInstance();
            int providerId = UtilJson.getInt(res, "providerId", 0);
            City addCity = City.createAdditionalCity(providerId);

            manUser.setAdditionalCity(addCity);

            if(mContext == null)
                return;

            // sendBroadcastSync delivers to the registered receivers before returning.
            LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent(ACTION_ADDITIONAL_PROVIDER));
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            Log.w(getClass().getSimpleName(), "Failed to load additional provider: " + t);

            ManagerUser manUser = ManagerUser.getInstance();
            City addCity = City.createAdditionalCity(0);

            manUser.setAdditionalCity(addCity);

            if(mContext == null)
                return;

            LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent(ACTION_ADDITIONAL_PROVIDER));

            // The error toast appears only after the broadcast, and only when a throwable is
            // present.
            if(t != null)
                Toast.makeText(mContext, UtilNet.handleRequestException(mContext, t), Toast.LENGTH_LONG).show();
        }
    }
}
