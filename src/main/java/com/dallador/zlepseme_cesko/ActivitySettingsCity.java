/*
 * Shows and edits one city's subscription settings for the user: subscription type, streets with a
 * house number or a personal number, notification groups, GDPR consent, and removal of the city.
 * On creation the city and user come from JSON intent extras. loadRequiredData then starts up to
 * six requests in parallel, and each callback reports to requiredDataLoaded, which builds the
 * street and group views once the required lists are present. Edits change the in-memory lists and
 * set dirty flags. The confirm button runs authorize, which sends one request per dirty area and
 * counts replies so the screen closes only after the last one.
 */
package com.dallador.zlepseme_cesko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.login.ActivityLoginSelect;
import com.dallador.zlepseme_cesko.login.ActivityStreetSelect;
import com.dallador.zlepseme_cesko.login.StreetCacheManager;
import com.dallador.zlepseme_cesko.login.dialog.LoginFinalizeActivity;
import com.dallador.zlepseme_cesko.login.gdpr.GdprSwitchView;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.Street;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.manager.user.UserGroup.MRUserGroup;
import com.dallador.zlepseme_cesko.manager.user.UserStreet.MRUserStreet;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;
import com.dallador.zlepseme_cesko.util.image.BitmapSizeTransformation;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.EditTextView;
import com.dallador.zlepseme_cesko.view.MenuSwitch;
import com.dallador.zlepseme_cesko.view.NotificationsCheckBox;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each list field starts as null, and null means "not loaded yet". loadRequiredData fetches only
 * what is still null, and requiredDataLoaded treats a non-null value as ready.
 */
public class ActivitySettingsCity extends ActivityBase {
    /**
     * Parsed with Gson from the "city" intent extra. It is changed in place (subscription type,
     * external id, logo) and then sent as a whole by updateSettings.
     */
    private MRCitySettings city = null;
    /**
     * Every city setting the user has. It is used to count other cities that already have a chosen
     * subscription type, and its size is passed to deleteUserCity for the minimum-count check.
     */
    private List<MRCitySettings> allCitySettings = null;
    private MRUser user = null;
    private List<MRUserStreet> streets = null;
    /**
     * Every group the city offers, stored only through setAllGroups in the success path, so it is
     * sorted and its parent headers are rewritten. View indices in the group list follow this
     * order.
     */
    private List<MRUserGroup> allGroups = null;
    /**
     * Groups the user is subscribed to. Checkbox handlers add copies of allGroups entries to it or
     * remove entries from it, and authorize sends its ids.
     */
    private List<MRUserGroup> groups = null;

    /**
     * Set only after the user picks or confirms a new subscription type. authorize then reloads
     * all city settings and refreshes the detail screen's filter.
     */
    private boolean subscriptionTypeChanged = false;
    private boolean requiredSaveCitySettings = false;
    /**
     * Dirty flags that decide which update requests authorize sends. Each is cleared in the
     * success callback of its own request.
     */
    private boolean requiredSaveCityStreets = false;
    private boolean requiredSaveCityGroups = false;
    /**
     * Makes the "no group chosen" warning for a new city appear at most once per activity
     * instance, so a second tap on confirm saves directly.
     */
    private boolean requiredSaveCityGroupsWarningShown = false;
    /**
     * Street to be replaced by the next street picked in the picker. When it is null, a picked
     * street is appended instead.
     */
    private MRUserStreet updateStreet = null;
    /**
     * House number stored with the first (resident) street only. authorize sends it only in the
     * first street entry.
     */
    private String streetNumber = null;
    private GdprSwitchView gdprView;
    private String gdprText = null;
    private String agreementLink = null;
    /**
     * Filled from the city detail response. 0 shows the street editing UI. Any other value hides
     * it and shows the personal-number field, which is read-only when the value is 3.
     */
    public Integer accountMode = 0;
    private boolean isNewCity = false;
    /**
     * The consent state the user wants. authorize compares it with user.containtsGDPRCity(city)
     * and sends a create or delete request only when the two differ.
     */
    private boolean gdprEnabled = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code used by showStreet. RESULT_CANCELED is the only result code
        // accepted here.
        if (requestCode == 100 && resultCode == RESULT_CANCELED && data != null) {

            // The picker returns the chosen Street as a serializable extra.
            Street newStreet = (Street) data.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT);

            // Nothing is changed until the street list has loaded, because the result must be
            // merged into it.
            if (streets == null || newStreet == null) return;

            // A street whose id is already in the list is ignored. This holds both for adding and
            // for replacing, so the list never holds the same street id twice through this path.
            for (MRUserStreet street:streets) {
                if (street.getId() == newStreet.getId()) {
                    return;
                }
            }

            // When a row was tapped, that street keeps its position and its house-number slot and
            // only takes the new id and name. Otherwise a new entry is built from the street's
            // JSON and added at the end.
            if (updateStreet != null) {
                updateStreet.setId(newStreet.getId());
                updateStreet.setName(newStreet.getName());
            }
            else {
                MRUserStreet userStreet = new MRUserStreet(newStreet.getJson());
                streets.add(userStreet);
            }

            // The views are rebuilt from the list, the pending replacement is cleared so the next
            // pick appends again, and the streets are marked for saving.
            prepareStreetsViews(streets);
            updateStreet = null;
            requiredSaveCityStreets = true;
        }
    }

    public static int CITY_SETTINGS_DELETE_RESULT_CODE = 873;

    /**
     * Static, so it is shared by every instance of this screen. finish calls it on every exit
     * path.
     */
    public static BackListener mBackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_city);
        gdprView = findViewById(R.id.gdpr_layout);

        Gson gson = new Gson();

        // city must be parsed before prepareCityView, which reads it to fill the logo, spinner,
        // title and name field.
        if (city == null) {
            String rawCity = getIntent().getStringExtra("city");

            if (rawCity != null) {
                city = gson.fromJson(rawCity, MRCitySettings.class);
            }

            prepareCityView(city);
        }
        else {
            prepareCityView(city);
        }

        // If the extra is missing, user stays null and loadRequiredData fetches it from the
        // server.
        String rawUser = getIntent().getStringExtra("user");
        if (rawUser != null) {
            user = gson.fromJson(rawUser, MRUser.class);
        }

        // The screen counts as editing an existing city unless the extra says otherwise. The flag
        // drives the one-time toast and the no-group warning on save.
        isNewCity = getIntent().getBooleanExtra("isNewCity", isNewCity);

        // Must run after the extras are read, because it starts requests only for the fields that
        // are still null.
        loadRequiredData();

        findViewById(R.id.navigation_left_item).setOnClickListener(this);
        findViewById(R.id.navigation_right_text_item).setOnClickListener(this);

        findViewById(R.id.addNewStreet).setOnClickListener(this);
        findViewById(R.id.llRemoveCity).setOnClickListener(this);
        findViewById(R.id.llAgreementLink).setOnClickListener(this);

        // The preference flag is written with a synchronous commit before the toast is shown, so
        // the info toast appears once for that preferences store, not once per new city.
        if (isNewCity) {
            SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(this);
            if (!prefs.getBoolean("MR_subcritpion_city_info_shown", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("MR_subcritpion_city_info_shown", true);
                editor.commit();
                Toast.makeText(ActivitySettingsCity.this, LocaleHelper.getString(R.string.city_subscription_new_city_info_message), Toast.LENGTH_LONG).show();
            }
        }

        gdprView.set(null, false, true, this);
        // Turning consent on takes effect at once. Turning it off first asks for confirmation. If
        // the user declines, the switch is reset to gdprEnabled, which is still true. This fires
        // the listener's checked branch again, and that branch only reassigns the same value.
        gdprView.getLabelSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gdprEnabled = isChecked;
                    // The section that depends on consent is shown only while consent is on, and
                    // never for alias cities.
                    if (city != null && !city.isAlias) findViewById(R.id.invisibleNoGDPR).setVisibility(gdprEnabled ? View.VISIBLE : View.GONE);
                }
                else {
                    AlertDialog alert = new AlertDialog.Builder(ActivitySettingsCity.this)
                            .setTitle(LocaleHelper.getString(R.string.city_settings_delete_title))
                            .setMessage(LocaleHelper.getString(R.string.city_settings_gdpr_message))
                            .setCancelable(false)
                            .setNeutralButton(LocaleHelper.getString(R.string.city_settings_delete_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    gdprEnabled = false;
                                    if (city != null && !city.isAlias) findViewById(R.id.invisibleNoGDPR).setVisibility(gdprEnabled ? View.VISIBLE : View.GONE);

                                }
                            }).setNegativeButton(LocaleHelper.getString(R.string.city_settings_delete_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (city != null && !city.isAlias) findViewById(R.id.invisibleNoGDPR).setVisibility(gdprEnabled ? View.VISIBLE : View.GONE);
                                    gdprView.getLabelSwitch().setChecked(gdprEnabled);
                                }
                            }).show();
                }
            }
        });

        // Alias cities hide the city name field and the consent-dependent section whatever the
        // consent state.
        if (city != null && city.isAlias) {
            findViewById(R.id.invisibleNoGDPR).setVisibility(View.GONE);
            findViewById(R.id.etCityName).setVisibility(View.GONE);
        }

        LoginFinalizeActivity.prepareInfoLayout((LinearLayout) findViewById(R.id.gdprInfo), R.string.login_finalization_generally_agreement);

        // The accent color from the account configuration tints the collapse background, the plus
        // and arrow icons and the add-street label.
        int accessoryColor = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.vCollapse), accessoryColor);
        UtilRes.setImageTint((ImageView) findViewById(R.id.plus_iv), accessoryColor);
        UtilRes.setImageTint((ImageView) findViewById(R.id.arrow_iv), accessoryColor);
        ((TextView) findViewById(R.id.tvAddStreet)).setTextColor(accessoryColor);
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.city_subscription_title, R.id.tv_activity_title);
        setTextToView(R.string.city_settings_city, R.id.etCityName);
        setTextToView(R.string.city_settings_personal_id, R.id.etPersonalNumber);
        setTextToView(R.string.city_subscription_type, R.id.subscriptionTypeTitle);
        setTextToView(R.string.city_settings_street_number, R.id.etStreetNumber);
        setTextToView(R.string.city_settings_add_street, R.id.tvAddStreet);
        setTextToView(R.string.city_settings_info, R.id.tvCitySubscriptionTypeInfo);
        setTextToView(R.string.city_settings_show_groups, R.id.showGroups);
        setTextToView(R.string.city_settings_remove, R.id.tvRemoveCity);

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.remove_account_yes, R.id.navigation_right_text_item);
        setTextToView(R.string.account_agreement_btn, R.id.tvAgreementLink);
    }

    @Override
    protected void onDestroy() {
        // The progress HUD is shown and dismissed through static calls. It is dismissed here so
        // that it does not stay on screen if a request was still running when the activity was
        // destroyed.
        ProgressHUD.dismiss();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The back listener runs after every finish, whether from back, save, delete or a failed
        // load.
        super.finish();

        if (mBackListener != null) {
            mBackListener.back();
        }
    }

    /**
     * Indices 1 to 6 of the load requests that have answered, successfully or not. Reaching six
     * entries without the required data is what makes the screen give up.
     */
    private ArrayList<Integer> loadedData = new ArrayList<>();
    /**
     * Each request started here reports to requiredDataLoaded with its own index. Most failure
     * callbacks put an empty list in place of the data so the screen can still be built. The user
     * and city-detail failures leave their fields as they were.
     */
    private void loadRequiredData() {
        // The HUD is shown only when a city is present and at least one piece of data is missing.
        // This matches the cases where some request below will be started.
        if (city != null && (user == null || allCitySettings == null || streets == null || groups == null || allGroups == null || gdprText == null)) {
            ProgressHUD.show(this);
        }

        if (user == null) {
            // The user is reloaded by the id of the user held in ManagerUser. On success
            // prepareCityView runs again so that the consent switch reflects the fresh user.
            ManagerUser.getInstance().userById("" + ManagerUser.getInstance().user.getId(), new Callback<MRUser>() {
                @Override
                public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                    user = response.body();
                    requiredDataLoaded(1);

                    prepareCityView(city);
                }

                @Override
                public void onFailure(Call<MRUser> call, Throwable t) {
                    t.printStackTrace();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 12), Toast.LENGTH_SHORT).show();
                    requiredDataLoaded(1);
                }
            });
        }

        if (allCitySettings == null) {
            ManagerUser.getInstance().allUserCitySettings(ManagerUser.getInstance().user, new Callback<List<MRCitySettings>>() {
                @Override
                public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                    allCitySettings = response.body();
                    requiredDataLoaded(2);
                }

                @Override
                public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                    t.printStackTrace();
                    allCitySettings = new ArrayList<>();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 13), Toast.LENGTH_SHORT).show();
                    requiredDataLoaded(2);
                }
            });
        }

        if (streets == null) {
            // Both the streets and the groups are requested for this specific city. A successful
            // response with an empty body leaves streets null here, unlike groups, which falls
            // back to an empty list.
            ManagerUser.getInstance().userCityStreetsList(ManagerUser.getInstance().user, city, new Callback<List<MRUserStreet>>() {
                @Override
                public void onResponse(Call<List<MRUserStreet>> call, Response<List<MRUserStreet>> response) {
                    streets = response.body();
                    requiredDataLoaded(3);
                }

                @Override
                public void onFailure(Call<List<MRUserStreet>> call, Throwable t) {
                    t.printStackTrace();
                    streets = new ArrayList<>();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 14), Toast.LENGTH_SHORT).show();
                    requiredDataLoaded(3);
                }
            });
        }

        if (groups == null) {
            ManagerUser.getInstance().userGroupsList(ManagerUser.getInstance().user, city, new Callback<List<MRUserGroup>>() {
                @Override
                public void onResponse(Call<List<MRUserGroup>> call, Response<List<MRUserGroup>> response) {
                    groups = response.body();
                    if (groups == null) {
                        groups = new ArrayList<>();
                    }
                    requiredDataLoaded(4);
                }

                @Override
                public void onFailure(Call<List<MRUserGroup>> call, Throwable t) {
                    t.printStackTrace();
                    groups = new ArrayList<>();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 15), Toast.LENGTH_SHORT).show();
                    requiredDataLoaded(4);
                }
            });
        }

        if (allGroups == null) {
            // The response goes through setAllGroups, which sorts it and rewrites the parent
            // headers before it is stored.
            ManagerUser.getInstance().cityGroupsList(city, new Callback<List<MRUserGroup>>() {
                @Override
                public void onResponse(Call<List<MRUserGroup>> call, Response<List<MRUserGroup>> response) {
                    setAllGroups(response.body());
                    requiredDataLoaded(5);
                }

                @Override
                public void onFailure(Call<List<MRUserGroup>> call, Throwable t) {
                    t.printStackTrace();
                    allGroups = new ArrayList<>();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 16), Toast.LENGTH_SHORT).show();
                    requiredDataLoaded(5);
                }
            });
        }

        if (gdprText == null) {
            // gdprCode is parsed with Integer.valueOf, which throws NumberFormatException when it
            // is not numeric. The response supplies the consent text, the agreement link and
            // accountMode, and fills in the logo when the city has none.
            ApiManager.getInstance().cityDetail(city.getCityId(), Integer.valueOf(city.gdprCode), true, new Callback<CityDetailData>() {
                @Override
                public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
                    if (response.body() != null) {
                        gdprText = response.body().data.gdpr.data.agreement;
                        agreementLink = response.body().data.conditionsForProcessingPersonalData;
                        accountMode = response.body().data.privateAccountMode;

                        if (city.getCityLogo() == null && response.body().data != null) {
                            city.setCityLogo(response.body().data.logo);
                            prepareLogoView(city);
                        }
                    }
                    // gdprText is not part of the readiness check. If this answer arrives after
                    // the screen has been built, requiredDataLoaded runs again and rebuilds the
                    // views, which picks up the new accountMode and agreement link.
                    requiredDataLoaded(6);
                }

                @Override
                public void onFailure(Call<CityDetailData> call, Throwable t) {
                    t.printStackTrace();
                    requiredDataLoaded(6);
                }
            });
        }
        // A negative index records nothing but still runs the readiness check. This covers the
        // case where every field was already present and no request was started.
        requiredDataLoaded(-1);
    }

    /**
     * Runs after every load reply. Whenever user, all city settings, streets, groups and allGroups
     * are all present, it rebuilds the street and group views. This can happen more than once, for
     * example when the city-detail reply comes last.
     */
    private void requiredDataLoaded(int index) {
        if (index > 0) {
            loadedData.add(index);
        }

        // The "nothing loaded" error path is used only when six replies have been recorded and a
        // required value is still null, for example when the user request failed.
        if (user != null && allCitySettings != null && streets != null && groups != null && this.allGroups != null) {
            prepareStreetsViews(streets);
            prepareGroupsViews(groups, allGroups);

            loadedData.clear();
            ProgressHUD.dismiss();

            // The consent text may still be null here if the city detail has not answered yet. A
            // later reply calls this method again and sets it.
            gdprView.setInfoText(gdprText);
            if (agreementLink != null && !agreementLink.isEmpty()) {
                findViewById(R.id.llAgreementLink).setVisibility(View.VISIBLE);
            }
        }
        else if (loadedData.size() == 6) {
            ProgressHUD.dismiss();
            Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 17), Toast.LENGTH_SHORT).show();
            loadedData.clear();
            finish();
        }
    }

    /**
     * Works on a copy of the list, so the incoming list keeps its order. The copy holds the same
     * group objects, though, so clearing or replacing a group's parent below also changes the
     * object held by the response list.
     */
    private void setAllGroups(List<MRUserGroup> allGroups) {
        List<MRUserGroup> allGroupsCopy = new ArrayList<>(allGroups);

        // Collections.sort is stable. Groups with a parent are ordered by parent name, and a
        // missing name sorts as an empty string. A group without a parent never reports itself as
        // coming first, so in practice parentless groups end up after the parented ones and keep
        // their relative order.
        Collections.sort(allGroupsCopy, new Comparator<MRUserGroup>() {
            @Override
            public int compare(MRUserGroup group1, MRUserGroup group2) {
                if (group1.parent == null && group2.parent == null) return 0;
                if (group1.parent == null) return 0;
                if (group2.parent == null) return -1;

                String name1 = group1.parent.name != null ? group1.parent.name : "";
                String name2 = group2.parent.name != null ? group2.parent.name : "";
                return name1.compareTo(name2);
            }
        });

        // Only the first group of each parent keeps its parent header; groups without a parent get an "other" header
        Integer parentID = null;
        boolean findParent = false;
        // Worked example: after sorting [A(p1), B(p1), C(p2), D(none), E(none)], A keeps header
        // p1, B loses its parent, C keeps p2, D gets the synthetic "other" header with id 0, and E
        // stays headerless because parentID is already 0. If no group has a parent at all, no
        // "other" header is added.
        for (MRUserGroup group:allGroupsCopy) {
            if (!findParent && group.parent != null) {
                findParent = true;
            }

            if (group.parent != null) {
                if (parentID != null && parentID == group.parent.id) {
                    group.parent = null;
                    continue;
                }

                parentID = group.parent.id;
                continue;
            }

            if (findParent && parentID != 0) {
                parentID = 0;
                group.parent = new MRUserGroup.MRUserGroupParent(0, LocaleHelper.getString(R.string.city_settings_notify_other_group));
                continue;
            }
        }
        this.allGroups = allGroupsCopy;
    }


    /**
     * The logo URL is loaded as a bitmap with the image view's current width passed to the size
     * transformation. The memory cache is skipped while the disk cache keeps both the source and
     * the result, and the application context ties the load to the application lifecycle rather
     * than this activity.
     */
    private void prepareLogoView(MRCitySettings city) {
        // When the city has no logo yet, nothing is loaded. The city-detail callback sets a logo
        // later and calls this method again.
        String cityLogo = city.getCityLogo();
        if (cityLogo != null) {

            ImageView imageView = (ImageView) findViewById(R.id.imgCityLogo);

            Glide.with(getApplicationContext())
                    .load(cityLogo)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new BitmapSizeTransformation(getApplicationContext(), imageView.getWidth()))
                    .into(imageView);
        }

    }

    /**
     * Fills every city-level view from the given city. It runs again after each subscription-type
     * change, and each run installs a fresh spinner adapter and listener.
     */
    private void prepareCityView(final MRCitySettings city) {
        prepareLogoView(city);

        LinearLayout subscriptionType = (LinearLayout)findViewById(R.id.subscriptionType);
        ((TextView)subscriptionType.findViewById(R.id.subscriptionTypeName)).setText(city.subscriptionTypeString(this));

        // The prompt is inserted at index 0, so spinner position p stands for typeStrings index p
        // - 1. Positions are compared directly with the subscription type values.
        List<String> strings = MRCitySettings.typeStrings(this);
        strings.add(0, LocaleHelper.getString(R.string.city_subscription_type));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ((Spinner)findViewById(R.id.spSubscriptionType)).setAdapter(spinnerArrayAdapter);
        ((Spinner)findViewById(R.id.spSubscriptionType)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The spinner reports the initial selection when an adapter is set. The first call is
            // skipped so that only a real user choice counts. Each rebuild installs a new listener
            // with the counter back at 0.
            int count = 0;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // A choice is acted on only when it differs from the current type and the other
                // cities are known. Choices other than resident and subscribed_all leave
                // city.subscriptionType unchanged.
                if (count >= 1 && city.subscriptionType != position && allCitySettings != null) {
                    if (position == MRCitySettings.CitySubscriptionType.resident.getValue() || position == MRCitySettings.CitySubscriptionType.subscribed_all.getValue()) {

                        // Resident may be held by one city only, while subscribed_all has no
                        // practical limit. Example: the user already has city X as resident and
                        // picks resident for Y. objectCount becomes 1, which is at least 1, so a
                        // confirmation naming X and Y is shown.
                        int maxCount = Integer.MAX_VALUE;
                        if (position == MRCitySettings.CitySubscriptionType.resident.getValue()) {
                            maxCount = 1;
                        }

                        String citiesStr = "";
                        int objectCount = 0;
                        // Cities are compared by city id, so this city's own stored settings are
                        // never counted against the limit.
                        for (MRCitySettings citySettings : allCitySettings) {
                            if (citySettings.subscriptionType == position && citySettings.getCityId() != city.getCityId()) {
                                citiesStr += (citiesStr.length() == 0 ? "" : ", ") + citySettings.getCityName();
                                objectCount++;
                            }
                        }

                        if (objectCount >= maxCount) {
                            if (position == MRCitySettings.CitySubscriptionType.resident.getValue()) {
                                new AlertDialog.Builder(ActivitySettingsCity.this)
                                        .setTitle(LocaleHelper.getString(R.string.city_subscription_new_resident_confirm_title))
                                        .setMessage(String.format(LocaleHelper.getString(R.string.city_subscription_new_resident_confirm_message), citiesStr, city.getCityName()))
                                        .setPositiveButton(LocaleHelper.getString(R.string.city_subscription_new_resident_confirm_yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // On confirmation the type is applied anyway and the
                                                // view is rebuilt. The change is sent to the server
                                                // only when the user saves.
                                                city.subscriptionType = position;
                                                subscriptionTypeChanged = true;
                                                prepareCityView(city);
                                            }
                                        }).setNegativeButton(LocaleHelper.getString(R.string.city_subscription_new_resident_confirm_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            } else {
                                new AlertDialog.Builder(ActivitySettingsCity.this)
                                        .setTitle(LocaleHelper.getString(R.string.city_subscription_type_change_alert_title))
                                        .setMessage(String.format(LocaleHelper.getString(R.string.city_subscription_type_change_alert_message), MRCitySettings.typeStrings(ActivitySettingsCity.this).get(position - 1), String.valueOf(maxCount), citiesStr))
                                        .setNegativeButton(LocaleHelper.getString(R.string.city_subscription_type_change_alert_btn), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }

                            // Returning here without confirmation leaves city.subscriptionType as
                            // it was.
                            return;
                        }

                        city.subscriptionType = position;
                        subscriptionTypeChanged = true;
                    }

                    // The rebuild refreshes the shown type name and resets the spinner through a
                    // new adapter.
                    if (subscriptionTypeChanged) {
                        prepareCityView(city);
                    }
                }

                count++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The row itself opens the spinner's dropdown through performClick, so tapping anywhere on
        // the row selects a type.
        subscriptionType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.spSubscriptionType).performClick();
            }
        });

        ((TextView)findViewById(R.id.tv_activity_title)).setText(LocaleHelper.getString(R.string.city_subscription_title) + " " + city.getFullCityName(getApplicationContext()));

        // The city name is shown but cannot be focused, edited or typed into.
        EditTextView etCityName = (EditTextView) findViewById(R.id.etCityName);
        etCityName.getEditText().setText(city.getCityName());
        etCityName.getEditText().setFocusable(false);
        etCityName.getEditText().setEnabled(false);
        etCityName.getEditText().setCursorVisible(false);
        etCityName.getEditText().setKeyListener(null);
        etCityName.getEditText().setBackgroundColor(Color.TRANSPARENT);

        // The group switch controls whether the remove-city row is visible. It is turned on each
        // time the city view is prepared.
        MenuSwitch showGroups = (MenuSwitch) findViewById(R.id.showGroups);
        showGroups.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findViewById(R.id.llRemoveCity).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        showGroups.setChecked(true);

        // On the first call from onCreate the user is usually not loaded yet. The user callback
        // calls this method again, and that call sets the switch to the user's actual consent
        // state.
        if (user != null && city != null) {
            gdprEnabled = user.containtsGDPRCity(city);
            gdprView.getLabelSwitch().setChecked(gdprEnabled);
            findViewById(R.id.invisibleNoGDPR).setVisibility(gdprEnabled ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Clears and rebuilds the street section from the given list. It is called after loading,
     * after each pick in the street picker and after each delete, so the rows always reflect the
     * current list.
     */
    private void prepareStreetsViews(List<MRUserStreet> streets) {
        LayoutInflater inflater = LayoutInflater.from(this);

        LinearLayout llStreets = (LinearLayout)findViewById(R.id.llStreets);
        llStreets.removeAllViews();

        // Any non-zero account mode replaces the street UI with the personal-number field. Its
        // text is stored in city.externalId and sent by updateSettings.
        if (accountMode != 0) {
            findViewById(R.id.subscriptionType).setVisibility(View.GONE);
            findViewById(R.id.llResidentCityContainer).setVisibility(View.GONE);
            llStreets.setVisibility(View.GONE);
            findViewById(R.id.addNewStreet).setVisibility(View.GONE);

            EditTextView etPersonalNumber = (EditTextView) findViewById(R.id.etPersonalNumber);
            etPersonalNumber.setVisibility(View.VISIBLE);

            if (accountMode == 3) {
                etPersonalNumber.getEditText().setFocusable(false);
                etPersonalNumber.getEditText().setEnabled(false);
                etPersonalNumber.getEditText().setCursorVisible(false);
            }
            else {
                etPersonalNumber.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        city.externalId = editable.toString();
                        // Editing the personal number also marks the streets for saving, so
                        // authorize sends the street list together with the settings.
                        requiredSaveCityStreets = true;
                    }
                });
            }

            if (city != null && city.externalId != null) {
                etPersonalNumber.setEditText(city.externalId);
            }
        }
        else {
            int position = 0;
            // The first street goes into the fixed resident layout, and the layout inflated for it
            // is discarded. Only the second and later streets are added to the list container. The
            // first street's house number becomes streetNumber each time this runs.
            for (final MRUserStreet street:streets) {

                LinearLayout llNotification = (LinearLayout)inflater.inflate(R.layout.street_settings_swipe_layout, null, false);


                if (position == 0) {
                    streetNumber = street.getHouseNumber();
                    llNotification = (LinearLayout) findViewById(R.id.llResidentCity);
                }

                // The resident label on each row follows streetNumber, which comes from the first
                // street's house number or from what the user typed.
                llNotification.findViewById(R.id.tvResident).setVisibility((streetNumber != null && !streetNumber.isEmpty()) ? View.VISIBLE : View.GONE);
                ((TextView)llNotification.findViewById(R.id.tvName)).setText(street.getName());

                UtilText.setTextToView(llNotification, R.string.city_street_title, R.id.tvTitle);
                UtilText.setTextToView(llNotification, R.string.city_street_title_rezident, R.id.tvResident);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Delete removes this exact object from the activity's list and rebuilds
                        // the views. Tapping the row opens the picker so that the picked street
                        // replaces this one in place.
                        if (view.getId() == R.id.deleteView) {

                            ActivitySettingsCity.this.streets.remove(street);
                            requiredSaveCityStreets = true;
                            prepareStreetsViews(ActivitySettingsCity.this.streets);
                        }
                        else if (view.getId() == R.id.rlSwipe) {
                            showStreet(street);
                        }
                    }
                };
                llNotification.findViewById(R.id.deleteView).setOnClickListener(onClickListener);
                llNotification.findViewById(R.id.rlSwipe).setOnClickListener(onClickListener);
                if (position > 0) {
                    llStreets.addView(llNotification);
                }
                position++;
            }

            EditTextView etStreetNumber = (EditTextView)findViewById(R.id.etStreetNumber);
            etStreetNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    streetNumber = editable.toString();
                    requiredSaveCityStreets = true;
                }
            });
            // Showing the stored number keeps the house-number field in step with the first
            // street.
            if (streetNumber != null) {
                etStreetNumber.setEditText(streetNumber);
            }

            // The resident block is hidden when the list is empty, because its content comes only
            // from the first street.
            findViewById(R.id.llResidentCityContainer).setVisibility(this.streets.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds one checkbox per entry of allGroups, in the same order, with the view id equal to the
     * index. The "all" checkbox and the per-group handlers use getChildAt(index) to reach the
     * checkbox for a group.
     */
    private void prepareGroupsViews(final List<MRUserGroup> groups, final List<MRUserGroup> allGroups) {
        final LinearLayout llGroups = (LinearLayout)findViewById(R.id.llGroups);

        final NotificationsCheckBox allNews = (NotificationsCheckBox) findViewById(R.id.vsechnyTypyZprav);
        allNews.setHeaderText(LocaleHelper.getString(R.string.city_settings_notify_all));
        allNews.setCheckmark(false);

        // "All" counts as checked when the user holds as many groups as the city offers.
        allNews.setChecked(groups.size() == allGroups.size());
        allNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked example: five groups, one of them required, all five subscribed. A tap
                // removes the four optional ones, leaving only the required group, and unchecks
                // them. A second tap adds copies of the four missing groups back. Required groups
                // are never removed.
                boolean checked = groups.size() == allGroups.size();
                allNews.setChecked(!checked);

                for (int index = 0; index < allGroups.size(); index++) {
                    MRUserGroup group = allGroups.get(index);

                    int groupIndex = MRUserGroup.indexOfGroup(groups, group);

                    if (groupIndex != -1) {
                        if (checked && !group.isRequired) {
                            groups.remove(groupIndex);
                            ((NotificationsCheckBox)llGroups.getChildAt(index)).setChecked(false);
                        }
                    }
                    else if (!checked) {
                        groups.add(group.copy());
                        ((NotificationsCheckBox)llGroups.getChildAt(index)).setChecked(true);
                    }
                }

                // Any tap on "all" marks the groups for saving, even if the list did not change.
                requiredSaveCityGroups = true;
            }
        });

        if (llGroups == null) return;

        llGroups.removeAllViews();

        // The "all" handler above is installed before these checks, so it stays in place even when
        // the group list cannot be built.
        if (groups == null || allGroups == null) return;

        boolean allRequired = true;
        for (int index = 0; index < allGroups.size(); index++) {
            final MRUserGroup group = allGroups.get(index);

            NotificationsCheckBox view = new NotificationsCheckBox(this);
            view.setId(index);
            view.setHeaderText(group.name);
            view.setDescription(null);
            if (group.parent != null && group.parent.name != null) {
                view.setBoldTitleText(group.parent.name);
            }
            else {
                view.setBoldTitleText(null);
            }
            view.setChecked(false);

            // A group is shown checked when the user holds it or when it is required.
            if (!MRUserGroup.containtsGroup(groups, group) && !group.isRequired) {
                if (group.isRequired && allRequired) {
                    allRequired = false;
                }
            }
            else {
                view.setChecked(true);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Required groups cannot be toggled. authorize always adds them to the saved
                    // list anyway.
                    if (group.isRequired) return;

                    NotificationsCheckBox checkBox = (NotificationsCheckBox) llGroups.getChildAt(view.getId());

                    boolean checked = false;
                    // Toggling adds a copy of the city's group or removes the held entry at the
                    // index that indexOfGroup finds. The "all" checkbox is then set from the new
                    // count.
                    int groupIndex = MRUserGroup.indexOfGroup(groups, group);
                    if (groupIndex == -1)
                    {
                        groups.add(group.copy());
                        checked = true;
                    }
                    else {
                        groups.remove(groupIndex);
                    }
                    checkBox.setChecked(checked);
                    requiredSaveCityGroups = true;

                    allNews.setChecked(groups.size() == allGroups.size());
                }
            });

            llGroups.addView(view);
        }
    }


    @Override
    protected void onClick(View v, int action) {
        super.onClick(v, action);

        switch (v.getId()) {
            case R.id.navigation_right_text_item: {
                // For a new city whose groups were never touched, the first save attempt shows a
                // warning. "Yes" marks the groups as dirty, so the subscribed and required groups
                // are sent, and then saves. "No" scrolls to the group section.
                if (isNewCity && !requiredSaveCityGroups && !requiredSaveCityGroupsWarningShown) {
                    requiredSaveCityGroupsWarningShown = true;

                    AlertDialog alert = new AlertDialog.Builder(this)
                            .setTitle(LocaleHelper.getString(R.string.new_add_city_no_group_title))
                            .setMessage(LocaleHelper.getString(R.string.new_add_city_no_group_message))
                            .setCancelable(false)
                            .setPositiveButton(LocaleHelper.getString(R.string.new_add_city_no_group_btn_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    requiredSaveCityGroups = true;
                                    authorize();
                                }
                            }).setNegativeButton(LocaleHelper.getString(R.string.new_add_city_no_group_btn_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                                    View targetView = findViewById(R.id.showGroups);

                                    if (scrollView != null && targetView != null) {
                                        scrollView.smoothScrollTo(0, targetView.getBottom());
                                    }
                                }
                            }).show();

                }
                else {
                    authorize();
                }
            }
            break;
            case R.id.navigation_left_item: {
                finish();
            }
            break;
            case R.id.addNewStreet: {
                showStreet(null);
            }
            break;
            case R.id.llAgreementLink: {
                if (agreementLink != null && !agreementLink.isEmpty()) {
                    openDeviceBrowserFor(this, agreementLink, true);
                }
            }
            break;
            case R.id.llRemoveCity: {
                // Removal needs the full city list, whose size decides whether deletion is allowed
                // at all.
                if (allCitySettings == null) return;
                deleteUserCity(this, getSupportFragmentManager(), user, city, allCitySettings.size(), new Callback<List<MRCitySettings>>() {
                    @Override
                    public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                        // This is the same list object as allCitySettings, not a copy. The deleted
                        // city is taken out of it with List.remove(Object), and the result is
                        // stored on the user before the screen closes with RESULT_OK.
                        List<MRCitySettings> citySettingsList = allCitySettings;
                        citySettingsList.remove(city);

                        user.setCities(citySettingsList);

                        ManagerUser.getInstance().updateStoredUser(user, user.getCities(), getApplicationContext());

                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
            break;
        }
    }


    /**
     * Number of save replies still expected. Each request started by authorize adds one, and each
     * reply removes one in authorizationResponseReceived.
     */
    private int authorizeProgressCount = 0;
    /**
     * Becomes false on any failed save request. authorize resets it, so each save attempt starts
     * valid.
     */
    private boolean authorizeAllResponseValid = true;
    /**
     * Always sends the city settings, then the streets, groups and consent only when they changed.
     * All requests are started synchronously before any callback can run, because Retrofit
     * delivers callbacks on the main thread, so the counter reaches its full value first. The HUD
     * tracking uses the loading list: each reply removes one entry, and the HUD is dismissed when
     * the list is empty.
     */
    private void authorize() {
        if (user == null || city == null) return;

        authorizeAllResponseValid = true;
        authorizeProgressCount = 0;

        final ArrayList<String> loading = new ArrayList<>();
        loading.add("updateSettings");

        ProgressHUD.show(this);

        authorizeProgressCount++;
        ManagerUser.getInstance().updateSettings(user, city, new Callback<List<MRCitySettings>>() {
            @Override
            public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {

                if (loading.size() > 0) {
                    loading.remove(0);
                    // When the type changed, a follow-up request reloads all city settings. Its
                    // counter step is added before this reply is counted, so the total cannot
                    // reach the end while that request is still pending.
                    if (subscriptionTypeChanged) loading.add("subscriptionTypeChanged");
                    if (loading.size() == 0) ProgressHUD.dismiss();
                }

                if (subscriptionTypeChanged) {
                    authorizeProgressCount++;
                    ManagerUser.getInstance().allUserCitySettings(user, new Callback<List<MRCitySettings>>() {
                        @Override
                        public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                            if (response.body() != null) {
                                // The reloaded city settings replace those of the stored user. The
                                // main city becomes the current city, and the detail screen is
                                // told to reload its header and filter by this city.
                                ManagerUser.getInstance().user.setCities(response.body());
                                ManagerUser.getInstance().storeUser(ManagerUser.getInstance().user, getApplicationContext());

                                if (ManagerUser.getInstance().user.mainCity(false) != null) {
                                    ManagerDetail.getInstance().setCurrentCity(ManagerUser.getInstance().user.mainCity(false));
                                }

                                ActivityDetailBase.isNeedReloadHeader = true;
                                ActivityDetailBase.cityFilter = new ArrayList<>();
                                ActivityDetailBase.cityFilter.add(Long.valueOf(city.getFakeCityId()));

                                subscriptionTypeChanged = false;
                                authorizeAllResponseValid = authorizeAllResponseValid && true;
                                authorizationResponseReceived();
                            }
                        }

                        @Override
                        public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                            t.printStackTrace();
                            authorizationFail(loading, t, null);
                        }
                    });
                }

                requiredSaveCitySettings = false;
                authorizeAllResponseValid = authorizeAllResponseValid && true;
                authorizationResponseReceived();
            }

            @Override
            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                t.printStackTrace();

                Integer errorId = null;
                // A server error whose complete text contains the external-id-taken message is
                // shown with a specific string instead of the generic API error.
                if (t instanceof ResponseException && ((ResponseException) t).completeError.contains("The external id has already been taken")) {
                    errorId =  R.string.external_id_already_taken;
                }

                authorizationFail(loading, t, errorId);
            }
        });

        if (requiredSaveCityStreets) {
            // Each street entry carries its id, and only the first entry also carries houseNumber,
            // which is an empty string when none was entered. Example: streets with ids 5 and 9
            // and number "12" become [{"id":5,"houseNumber":"12"},{"id":9}].
            JSONArray streetsJSON = new JSONArray();
            for (int index = 0; index < streets.size(); index++) {
                MRUserStreet street = streets.get(index);

                JSONObject json = new JSONObject();
                UtilJson.put(json, "id", street.getId());
                if (index == 0) {
                    UtilJson.put(json, "houseNumber", streetNumber != null ? streetNumber : "");
                }

                streetsJSON.put(json);
            }

            loading.add("updateStreets");
            ProgressHUD.show(this);

            authorizeProgressCount++;
            ManagerUser.getInstance().saveUserCityStreetsList(user, city, streetsJSON, false, new Callback<List<MRUserStreet>>() {
                @Override
                public void onResponse(Call<List<MRUserStreet>> call, Response<List<MRUserStreet>> response) {
                    if (loading.size() > 0) {
                        loading.remove(0);

                        if (loading.size() == 0) ProgressHUD.dismiss();
                    }

                    requiredSaveCityStreets = false;
                    authorizeAllResponseValid = authorizeAllResponseValid && true;
                    authorizationResponseReceived();
                }

                @Override
                public void onFailure(Call<List<MRUserStreet>> call, Throwable t) {
                    t.printStackTrace();
                    authorizationFail(loading, t, null);
                }
            });
        }

        if (requiredSaveCityGroups) {

            // The sent list holds the user's group ids, skipping null entries, followed by every
            // required city group not already present. groupsIds prevents duplicates. Example:
            // user groups [3] with required groups 1 and 3 give [3, 1].
            JSONArray groupsJSON = new JSONArray();

            List<Integer> groupsIds = new ArrayList<>();

            if (groups != null) {
                for (MRUserGroup group:groups) {
                    if (group == null) continue;

                    groupsJSON.put(group.id);
                    groupsIds.add(group.id);
                }
            }

            for (MRUserGroup cityGroup : allGroups) {
                if (cityGroup.isRequired && !groupsIds.contains(cityGroup.id)) {
                    groupsJSON.put(cityGroup.id);
                    groupsIds.add(cityGroup.id);
                }
            }

            loading.add("updateGroups");
            ProgressHUD.show(this);

            authorizeProgressCount++;
            ManagerUser.getInstance().saveUserCityGroupsList(user, city, groupsJSON, false, new Callback<List<MRUserGroup>>() {
                @Override
                public void onResponse(Call<List<MRUserGroup>> call, Response<List<MRUserGroup>> response) {
                    if (loading.size() > 0) {
                        loading.remove(0);

                        if (loading.size() == 0) ProgressHUD.dismiss();
                    }

                    requiredSaveCityGroups = false;
                    authorizeAllResponseValid = authorizeAllResponseValid && true;
                    authorizationResponseReceived();
                }

                @Override
                public void onFailure(Call<List<MRUserGroup>> call, Throwable t) {
                    t.printStackTrace();

                    authorizationFail(loading, t, null);
                }
            });
        }

        // Consent is sent only when the wanted state differs from the user's stored one. A single
        // callback serves both the create and the delete request.
        if (user.containtsGDPRCity(city) != gdprEnabled) {
            loading.add("updateGdpr");
            ProgressHUD.show(this);

            authorizeProgressCount++;
            Callback<Void> gdprCallback =  new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (loading.size() > 0) {
                        loading.remove(0);

                        if (loading.size() == 0) ProgressHUD.dismiss();
                    }


                    authorizeAllResponseValid = authorizeAllResponseValid && true;
                    authorizationResponseReceived();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    t.printStackTrace();
                    authorizationFail(loading, t, null);
                }
            };

            if (gdprEnabled) {
                ManagerUser.getInstance().createCityGDPR("" + user.getId(), city, gdprCallback);
            }
            else {
                ManagerUser.getInstance().deleteCityGDPR("" + user.getId(), city, gdprCallback);
            }
        }
    }

    /**
     * Counts a failed save reply. It removes one HUD entry, shows the specific message when a
     * string id is given and the generic API error otherwise, marks the attempt as invalid and
     * then counts the reply like a success.
     */
    private void authorizationFail(ArrayList<String> loading, Throwable thr, Integer strId) {
        if (loading.size() > 0) {
            loading.remove(0);
            if (loading.size() == 0) ProgressHUD.dismiss();
        }

        if (strId != null) Toast.makeText(getApplicationContext(), strId, Toast.LENGTH_SHORT).show();
        else Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(thr, 72), Toast.LENGTH_SHORT).show();

        authorizeAllResponseValid = false;
        authorizationResponseReceived();
    }

    /**
     * The check comes before the decrement, so it fires on the reply that finds exactly one
     * outstanding. Example: three requests set the counter to 3. The replies see 3, 2 and 1, and
     * only the third acts. On success the screen shows "saved" and closes. After any failure it
     * stays open with an error toast so the user can save again.
     */
    private void authorizationResponseReceived() {

        if (authorizeProgressCount - 1 == 0) {
            if (authorizeAllResponseValid) {
                Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.saved), Toast.LENGTH_SHORT).show();
                if (subscriptionTypeChanged) {
                    setResult(Activity.RESULT_OK);
                }

                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 22), Toast.LENGTH_SHORT).show();
            }
        }

        authorizeProgressCount--;

    }






    /**
     * Loads the city's streets through StreetCacheManager before opening the picker. Request code
     * 100 is what onActivityResult matches. updateStreet is set only when the load succeeds, so a
     * failed load leaves no pending replacement. A null argument means the picked street will be
     * added.
     */
    private void showStreet(final MRUserStreet whitePoint) {
        ProgressHUD.show(this);
        StreetCacheManager.getInstance().loadStreets(ManagerLogin.getInstance(), city.getCityId() + "", null, new Callback<List<Street>>() {
            @Override
            public void onResponse(Call<List<Street>> call, Response<List<Street>> response) {
                updateStreet = whitePoint;
                ProgressHUD.dismiss();
                Intent intent = new Intent(getApplicationContext(), ActivityStreetSelect.class);
                startActivityForResult(intent, 100);
            }

            @Override
            public void onFailure(Call<List<Street>> call, Throwable t) {
                t.printStackTrace();
                ProgressHUD.dismiss();
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 23), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Static, so other screens can use it with their own context and callback. With one city or
     * fewer it only explains that the last city cannot be removed. Otherwise a non-cancelable
     * dialog asks for confirmation. On yes it sends the delete, passes the result to the caller's
     * callback and, on success, records the city id so the detail screen can react to the removal.
     */
    public static void deleteUserCity(final Context context, FragmentManager fm, final MRUser user, final MRCitySettings city, int allSettingsCount, final Callback<List<MRCitySettings>> callback) {

        if (allSettingsCount <= 1) {
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setMessage(LocaleHelper.getString(R.string.city_settings_remove_min_count_error))
                    .setNegativeButton(LocaleHelper.getString(R.string.city_settings_remove_min_count_error_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(LocaleHelper.getString(R.string.city_settings_delete_title))
                .setMessage(LocaleHelper.getString(R.string.city_settings_delete_message))
                .setCancelable(false)
                .setNeutralButton(LocaleHelper.getString(R.string.city_settings_delete_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ProgressHUD.show(context);
                        ManagerUser.getInstance().deleteCitySettings(user, city, new Callback<List<MRCitySettings>>() {
                            @Override
                            public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                                // The caller's callback runs first, then the HUD is dismissed and
                                // the removed city id is recorded.
                                callback.onResponse(call, response);
                                ProgressHUD.dismiss();
                                ActivityDetailBase.isRemovedCity.add(city.getCityId());
                            }

                            @Override
                            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                                t.printStackTrace();
                                callback.onFailure(call, t);
                                Toast.makeText(context, ApplicationMobileRadio.apiError(t, 24), Toast.LENGTH_SHORT).show();
                                ProgressHUD.dismiss();
                            }
                        });
                    }
                }).setNegativeButton(LocaleHelper.getString(R.string.city_settings_delete_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Implemented by whoever sets ActivitySettingsCity.mBackListener. It is notified after every
     * finish of this screen.
     */
    public interface BackListener {
        public void back();
    }
}
