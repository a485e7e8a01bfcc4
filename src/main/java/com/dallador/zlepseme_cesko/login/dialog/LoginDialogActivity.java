/*
 * Runs the login screen: the user picks phone, registration or email sign-in, and the validated
 * result is carried through a chain of server calls to a logged-in session.
 * PhoneValidationActivity returns the phone, token and optional user JSON to onActivityResult.
 * From there phoneValidated either registers the user or uses the returned user, and then the
 * user's city settings are loaded. Depending on the cities found, the flow may ask for a city,
 * show a finalize screen, or go straight to loggedIn. mUser and the temporary tokens on ApiManager
 * carry state between these asynchronous steps, so the steps must run in that order.
 */
package com.dallador.zlepseme_cesko.login.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityDetailBase;
import com.dallador.zlepseme_cesko.ActivityHamburgerMenu;
import com.dallador.zlepseme_cesko.ActivitySettings;
import com.dallador.zlepseme_cesko.ActivitySettingsCity;
import com.dallador.zlepseme_cesko.ActivityTimelineDetail;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.TimelineDetailAdapter;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.ActivityLoginSelect;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginDialogActivity extends ActivityBase {

    /**
     * User being logged in. It is set in step 2 and read again when the city picker returns with
     * request code 100, so it is saved and restored across recreation.
     */
    private MRUser mUser;

    private TextView agreementTv = null;
    private ProgressBar agreementPb = null;

    private boolean agreementVisible = false;
    private String agreementText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_dialog);

        // Restores the user that onSaveInstanceState wrote as a Gson string, so a pending
        // city-select result still has a user if the activity was recreated.
        if (savedInstanceState != null) {
            Gson gson = new Gson();
            mUser = gson.fromJson(savedInstanceState.getString("MRUser"), MRUser.class);
        }

        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.register_btn));
        registerViewClick(findViewById(R.id.phone_btn));
        registerViewClick(findViewById(R.id.email_btn));

        TextView agreementBtn = (TextView) findViewById(R.id.agreement_btn);
        if (agreementBtn != null) {
            registerViewClick(agreementBtn);
            agreementBtn.setPaintFlags(agreementBtn.getPaintFlags()
                    | Paint.UNDERLINE_TEXT_FLAG);
        }

        agreementTv = (TextView) findViewById(R.id.agreement_tv);
        agreementPb = (ProgressBar) findViewById(R.id.agreement_pb);

        LinearLayout cont = (LinearLayout) findViewById(R.id.footerLl);
        // Appends the shared hamburger-menu footer text view to the bottom container.
        cont.addView(ActivityHamburgerMenu.prepareMenuFooterTextView(this, true, "#36BEF2", 10, 20, false));

        UtilRes.setBackgroundDrawableTint(findViewById(R.id.register_btn), AccountConfigManager.sharedManager().getBarButtonItemColor());
        ((TextView)findViewById(R.id.register_btn)).setTextColor(AccountConfigManager.sharedManager().getTextColor());

        UtilRes.setBackgroundDrawableTint(findViewById(R.id.phone_btn), AccountConfigManager.sharedManager().getBarButtonItemColor());
        ((TextView)findViewById(R.id.phone_btn)).setTextColor(AccountConfigManager.sharedManager().getBarButtonItemColor());

        UtilRes.setBackgroundDrawableTint(findViewById(R.id.email_btn), AccountConfigManager.sharedManager().getBarButtonItemColor());
        ((TextView)findViewById(R.id.email_btn)).setTextColor(AccountConfigManager.sharedManager().getBarButtonItemColor());

        if (AccountConfigManager.sharedManager().getCustomConfig() != null) {
            String logoUri = AccountConfigManager.sharedManager().getCustomConfig().logo;
            if (logoUri != null) {
                ((ImageView) findViewById(R.id.imageView)).setImageDrawable(null);
                Glide.with(ApplicationMobileRadio.appContext)
                        .load(logoUri)
                        .skipMemoryCache(true)
                        .into(((ImageView) findViewById(R.id.imageView)));
            }
        }
    }

    /**
     * Left empty so the base class's orientation handling is not applied to this screen.
     */
    @Override
    protected void applyRequestedOrientation() {
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.dialog_cancel, R.id.navigation_left_item);

        setTextToView(R.string.login_dialog_title, R.id.tvLoginTitle);

        setTextToView(R.string.login_dialog_register_btn, R.id.register_btn);

        setTextToView(R.string.login_dialog_phone_btn, R.id.phone_btn);

        setTextToView(R.string.login_dialog_email_btn, R.id.email_btn);

        setTextToView(R.string.agreement_btn, R.id.agreement_btn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 matches the ActivityCitySelect launch in loginOrRegisterUserStep3, used
        // when the user had no cities.
        if (requestCode == 100 && data != null) {
            final City city = (City)data.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT);
            if (city != null) {

                ProgressHUD.dismiss();
                ApiManager.getInstance().cityDetail(city.getProviderId(), null, new Callback<CityDetailData>() {
                    @Override
                    public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
                        ProgressHUD.dismiss();
                        // A non-null, non-zero privateAccountMode counts as a private account. The
                        // user is logged in without finishing this activity, and that city's
                        // detail opens. Any other response, or a failed request, goes on to the
                        // finalize step with the chosen city as a new city.
                        if (response.body() != null &&
                                response.body().data != null &&
                                response.body().data.privateAccountMode != null &&
                                response.body().data.privateAccountMode != 0) {
                            // private account city: log in and open its detail directly
                            loggedIn(mUser, false, false);
                            // Runs after loggedIn(mUser, false, false), so the default filters and
                            // stored user are already in place when the detail opens.
                            ActivityDetailBase.startDetail(LoginDialogActivity.this, city, true);
                        } else {
                            loginOrRegisterUserStep4(mUser, new MRCitySettings(city, true));
                        }
                    }

                    @Override
                    public void onFailure(Call<CityDetailData> call, Throwable t) {
                        ProgressHUD.dismiss();
                        loginOrRegisterUserStep4(mUser, new MRCitySettings(city, true));
                    }
                });
            }
        }

        // The phone result is handled only when a "phone" extra is present. The email, token and
        // user extras may each be null.
        if (resultCode == PhoneValidationActivity.PHONE_VALIDATION_RESULT_PHONE && data != null) {
            String phone = data.getStringExtra("phone");
            String email = data.getStringExtra("email");
            String token = data.getStringExtra("token");
            String userSerialized = data.getStringExtra("user");
            JSONObject user = null;

            if (phone != null) {
                try {
                    // Parsing an empty string throws JSONException, so a missing "user" extra
                    // leaves user null. phoneValidated then takes its phone-only branch.
                    user = new JSONObject(userSerialized != null ? userSerialized : "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                phoneValidated(phone, email, token, user);
                // Cooldown values are reset only after a successful hand-off, so the next
                // validation starts fresh.
                PhoneValidationActivity.resetCooldownValues();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before step 2 has run, and onCreate then leaves mUser null.
        if (mUser != null)
            outState.putString("MRUser", mUser.toGsonString());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onClick(View sender, int id) {
        super.onClick(sender, id);

        // The register and phone buttons both open phone validation. Only the email button passes
        // false.
        if (id == R.id.navigation_left_item)
            finish();
        else if (id == R.id.register_btn)
            showLogin(true);
        else if (id == R.id.phone_btn)
            showLogin(true);
        else if (id == R.id.email_btn)
            showLogin(false);
        else if (id == R.id.agreement_btn)
            toggleAgreement();
    }

    private void toggleAgreement() {
        // Opens the personal data processing link for the current country target in the device
        // browser, rather than showing the text inline.
        openDeviceBrowserFor(this, ApplicationMobileRadio.mCountryTarget.processingOfPersonalDataLink(), true);
    }

    /**
     * Renders agreement HTML into agreementTv with clickable links that open in the device
     * browser. A null text clears and hides the view. The whole method does nothing if the layout
     * has no agreement_tv.
     */
    private void setAgreementHtmlText(final String htmlText) {
        if (agreementTv != null) {
            if (htmlText != null) {
                HtmlText.from(htmlText).setOnTagClickListener(new OnTagClickListener() {
                    @Override
                    public void onImageClick(Context context, List<String> imageUrls, int position) {

                    }
                    @Override
                    public void onLinkClick(Context context, String url) {
                        openDeviceBrowserFor(LoginDialogActivity.this, url, true);

                    }
                }).after(new HtmlText.After() {
                    @Override
                    public CharSequence after(SpannableStringBuilder spannableStringBuilder) {
                        // Strips every trailing newline the HTML conversion leaves, for example
                        // "Terms\n\n" becomes "Terms", so the text view has no blank tail.
                        while(spannableStringBuilder.toString().endsWith("\n")) {
                            spannableStringBuilder.replace(spannableStringBuilder.toString().length() - 1, spannableStringBuilder.toString().length()
                                    , "");
                        }

                        return spannableStringBuilder;
                    }
                }).into(agreementTv);
                agreementTv.setLinkTextColor(Color.parseColor("#20A7DA"));
                agreementTv.setMovementMethod(LinkMovementMethod.getInstance());
                agreementTv.setVisibility(View.VISIBLE);
            } else {
                agreementTv.setText(null);
                agreementTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The phone flag goes to PhoneValidationActivity, whose result comes back through
     * onActivityResult as PHONE_VALIDATION_RESULT_PHONE.
     */
    private void showLogin(boolean phone) {
        PhoneValidationActivity.show(this, null, null, phone, false, true);
    }

    private void phoneValidated(String phone, String email, String token, JSONObject user) {
        // The token is stored in exactly one slot: as tempJwtToken when a user JSON came back,
        // otherwise as tempToken. The other slot is set to null.
        ApiManager.getInstance().tempToken = user != null ? null : token;
        ApiManager.getInstance().tempJwtToken = user != null ? token : null;


        // A non-empty email together with a user JSON means the server already knows the account,
        // so registration is skipped and the user is built from the JSON. Every other case builds
        // a user from the phone number and registers it.
        if ((email != null && !email.isEmpty()) && user != null) {
            MRUser tmpUser = new MRUser(user);
            tmpUser.fillProperties(user);
            loginOrRegisterUserStep2(tmpUser);
        } else {
            MRUser tmpUser = ManagerUser.getInstance().userFromPhone(phone, false);
            loginOrRegisterUser(tmpUser);
        }
    }

    /**
     * Registers or logs in the phone-built user. The progress HUD shown here stays up on success
     * and is dismissed by step 3's callback. On a null body or a failure it is dismissed here with
     * an error toast.
     */
    private void loginOrRegisterUser(final MRUser user) {
        ProgressHUD.show(this);
        ManagerUser.getInstance().registerUser(user, new Callback<MRUser>() {
            @Override
            public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                MRUser remoteUser = response.body();
                if (remoteUser != null) {
                    // A JWT from the server replaces any temporary one, so loggedIn later persists
                    // this token.
                    if (remoteUser.jwtToken != null) {
                        ApiManager.getInstance().tempJwtToken = remoteUser.jwtToken;
                    }
                    // Reconciles the push token of the server user with the local one, then pushes
                    // the local user's token.
                    remoteUser.checkPushToken(user);
                    MRUser.pushToken(user.pushToken, LoginDialogActivity.this);
                    loginOrRegisterUserStep2(remoteUser);
                } else {
                    ProgressHUD.dismiss();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 49), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MRUser> call, Throwable t) {
                ProgressHUD.dismiss();
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 50), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps the user in mUser before the async city request, so the city-select result can still
     * reach it.
     */
    private void loginOrRegisterUserStep2(MRUser user) {
        mUser = user;
        loginOrRegisterUserStep3(user);
    }

    /**
     * Fetches all city settings for the user and branches on ManagerDetail's currentCityId. Any
     * value other than -2 logs in at once and keeps the returned cities if present. With -2, an
     * empty or null list opens the city picker for result, and otherwise the finalize step runs
     * with no new city.
     */
    private void loginOrRegisterUserStep3(final MRUser user) {
        ManagerUser.getInstance().allUserCitySettings(user, new Callback<List<MRCitySettings>>() {
            @Override
            public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                ArrayList<MRCitySettings> cities = (ArrayList<MRCitySettings>)response.body();
                ProgressHUD.dismiss();
                if (ManagerDetail.getInstance().currentCityId != -2) {
                    if (cities != null) {
                        user.setCities(cities);
                    }
                    loggedIn(user);
                } else {
                    if (cities == null || (cities != null && cities.size() == 0)) {

                        Intent cityIntent = new Intent(getApplicationContext(), ActivityCitySelect.class);
                        startActivityForResult(cityIntent, 100);
                    } else {
                        user.setCities(cities);
                        loginOrRegisterUserStep4(user, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                ProgressHUD.dismiss();
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 51), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Decides whether the finalize screen is needed. It is shown when any city is missing from the
     * user's GDPR cities, or when a new city was just chosen. With no cities and no new city, the
     * flow goes straight to loggedIn.
     */
    private void loginOrRegisterUserStep4(final MRUser user, final MRCitySettings newCity) {
        boolean needsShow = false;
        for (MRCitySettings city: user.getCities()) {
            if (user.containtsGDPRCity(city) == false) {
                needsShow = true;
                break;
            }
        }

        if (!needsShow && newCity == null) {
            loggedIn(user);
            return;
        }

        LoginFinalizeActivity.show(this, user, newCity, new LoginFinalizeActivity.LoginFinalizeListener() {
            @Override
            public void finalized(MRUser finalizedUser) {
                // Copies the finalized data back onto the user captured by this flow, so later
                // steps keep using the same object.
                user.fillProperties(finalizedUser.getSaveJSON());
                if (newCity != null) {
                    // With a new city, the user and JWT are made current before the city settings
                    // screen opens, since that screen runs before loggedIn. The back listener
                    // clears itself and then completes the login.
                    ManagerUser.getInstance().user = user;
                    ApiManager.getInstance().saveUserToken(ApiManager.getInstance().tempJwtToken);
                    ActivitySettings.showCitySettings(newCity, false, LoginDialogActivity.this, new ActivitySettingsCity.BackListener() {
                        @Override
                        public void back() {
                            ActivitySettingsCity.mBackListener = null;
                            loggedIn(user);
                        }
                    });
                } else {
                    loggedIn(user);
                }
            }
        });
    }
    /**
     * Uses the default filter path and restarts the timeline only when currentCityId is -2, and
     * always allows finishing this activity.
     */
    private void loggedIn(MRUser user) {
        loggedIn(user, ManagerDetail.getInstance().currentCityId == -2, true);
    }

    /**
     * Completes login. The temporary JWT is saved before both temporary tokens are cleared. Then
     * the user is stored and made current before setDefaultFilters, which reads ManagerUser's user
     * to pick the main city.
     */
    private void loggedIn(MRUser user, boolean defaultFilterResources, boolean finish) {
        ApiManager.getInstance().saveUserToken(ApiManager.getInstance().tempJwtToken);
        ApiManager.getInstance().tempToken = null;
        ApiManager.getInstance().tempJwtToken = null;

        ManagerUser.getInstance().storeUser(user, this);
        ManagerUser.getInstance().user = user;
        // The third argument is the negation of defaultFilterResources, so the current city is
        // reset to the main city only on the restart path.
        setDefaultFilters(user, this, !defaultFilterResources);

        // Broadcasts a close action, presumably handled by other activities that listen for it.
        sendBroadcast(new Intent("Mobilni_Rozhlas.base.close"));

        // Without defaultFilterResources, the current screens stay. This activity may finish, and
        // the login-required warning is cleared and its listeners notified.
        if (!defaultFilterResources) {
            //finish activity
            if (finish)
                finish();
            TimelineDetailAdapter.warningLoginRequired = false;
            TimelineDetailAdapter.warningDataSetChanged(ApplicationMobileRadio.appContext);
            ApplicationMobileRadio.checkDetailWarningsRequired();
        }
        else {
            ActivityTimelineDetail.prepareForResetActivity();

            Intent i = new Intent(this, ActivityTimelineDetail.class);
            // NEW_TASK with CLEAR_TASK replaces the whole back stack with a fresh timeline detail.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Stores the last-used timeline filters. A demo user, or a user whose cities are all aliases,
     * gets every filter. A user with at least one non-alias city gets only the first two filters,
     * so allFilters must return at least two. When other is false, it also resets the city filter
     * and browsing state and makes the current ManagerUser user's main city current. Callers
     * therefore set ManagerUser's user first.
     */
    public static void setDefaultFilters(MRUser user, Context context, boolean other) {
        ArrayList<TimelineFilter> filters = (ArrayList<TimelineFilter>)TimelineFilter.allFilters();

        if (user.demoUser) {
            //vsechny filtry
            TimelineFilter.storeLastUsedFilters(filters, context);
        } else {
            boolean isNotDemo = false;
            // Once a non-alias city is found, the remaining cities are skipped, so isNotDemo is
            // true when any city is not an alias. An empty list leaves it false.
            for (MRCitySettings city: user.getCities()) {
                if (isNotDemo) {
                    continue;
                }

                isNotDemo = !city.isAlias;
            }
            if (isNotDemo) {
                //CITY + PUSHE
                ArrayList<TimelineFilter> newFilter = new ArrayList<>();
                newFilter.add(filters.get(0));
                newFilter.add(filters.get(1));
                TimelineFilter.storeLastUsedFilters(newFilter, context);
            } else {
                //vsechny filtry
                TimelineFilter.storeLastUsedFilters(filters, context);
            }
        }

        if (!other) {
            ActivityDetailBase.cityFilter = new ArrayList<>();
            CityHeaderView.isBrowsingCity = false;
            // Reads ManagerUser's current user rather than the user argument. If the main city is
            // null, the current city is left unchanged.
            MRCitySettings mainCity = ManagerUser.getInstance().user.mainCity(false);
            if (mainCity != null) {
                ManagerDetail.getInstance().setCurrentCity(mainCity);
                ManagerDetail.getInstance().setCurrentCityId(mainCity.getCityId());
            }
        }

    }
    public static void setDefaultFilters(MRUser user, Context context) {
        setDefaultFilters(user, context, false);
    }

    /**
     * Builds a demo user with a single city named after the app and a fixed logo. It is stored and
     * made current before setDefaultFilters, which selects every filter for a demo user and sets
     * that city as current.
     */
    public static MRUser createDemoUser(Context context) {
        MRUser user = new MRUser(null, null, null);
        user.demoUser = true;

        MRCitySettings demoCity = new MRCitySettings(LocaleHelper.getString(R.string.app_name), true);
        demoCity.setCityLogo("https://admin-app.example/api/images/3116/mobile_logo.png");

        user.getCities().add(demoCity);
        ManagerUser.getInstance().storeUser(user, context);
        ManagerUser.getInstance().user = user;
        setDefaultFilters(user, context);

        return user;
    }
}
