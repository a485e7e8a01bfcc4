/*
 * Shows a GDPR consent screen, either for the user account when no city is given or for one city,
 * and returns the outcome to the caller through startActivityForResult. Callers open it with
 * show() or showForUser(), which put the city into the intent as JSON and reset the static state.
 * onCreate then restores the city, builds the title and body text, and, when no agreement text is
 * cached, fetches it from the user GDPR call or the city detail call. The remove, back and finish
 * buttons each end in dismiss(), which packs "enabled", "deleted" and the city JSON into the
 * result and clears the statics.
 */
package com.dallador.zlepseme_cesko.login.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivitySettingsCity;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.login.dialog.LoginFinalizeActivity;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.image.BitmapSizeTransformation;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityNewCityGDPR extends ActivityBase {
    /**
     * Request code that show() passes to startActivityForResult; the caller's onActivityResult
     * matches on it to read the "enabled", "deleted" and "MRCitySettings" extras.
     */
    public static int ACTIVTIY_GDPR_REQUEST = 376;

    /**
     * These statics outlive a recreated instance and are cleared in dismiss() and show(). canDelete is
     * set only by show(), before the activity starts.
     */
    private static MRCitySettings city;
    private static boolean canDelete;
    private static String gdprText;

    private String agreementLink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_city_gdpr);

        // show() nulls the static city, so a fresh start always parses the extra. A recreation in
        // the same process reuses the existing object. Without the extra the screen stays in user
        // mode.
        if(city == null && getIntent() != null){
            String json = getIntent().getStringExtra("MRCitySettings");
            if(json != null) {
                Gson gson = new Gson();
                city = gson.fromJson(json, MRCitySettings.class);
            }
        }

        // Every text choice below depends only on city being null. Null selects the new_user
        // strings and a non-null city selects the new_city strings, whose title is formatted with
        // the city name.
        int string_1;
        if(city == null) {
            string_1 = R.string.new_user_gdpr_info_part_1;
        }
        else {
            string_1 = R.string.new_city_gdpr_info_part_1;
        }

        int string_2;
        if(city == null) {
            string_2 = R.string.new_user_gdpr_info_part_2;
        }
        else {
            string_2 = R.string.new_city_gdpr_info_part_2;
        }

        int string_3;
        if(city == null) {
            string_3 = R.string.new_user_gdpr_info_part_3;
        }
        else {
            string_3 = R.string.new_city_gdpr_info_part_3;
        }
        ((TextView)findViewById(R.id.tv_activity_title)).setText(city == null ? LocaleHelper.getString(R.string.new_user_gdpr_title) : String.format(LocaleHelper.getString(R.string.new_city_gdpr_title), city.getCityName()));

        String bodyText = LocaleHelper.getString(string_1) + LocaleHelper.getString(string_2) + LocaleHelper.getString(string_3);
        SpannableString spannableString1 = new SpannableString(bodyText);
        spannableString1.setSpan(((TextView)findViewById(R.id.tvInfo)).getTypeface(), 0, bodyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // GDPR info part 2 in bold
        int start = bodyText.indexOf(LocaleHelper.getString(string_2));
        // indexOf finds the first occurrence of part 2, so the bold range is only correct when
        // part 1 does not contain that text. Example: parts "A ", "B" and " C" give the body "A B
        // C", so start is 2 and the bold range is [2,3).
        spannableString1.setSpan(new StyleSpan(Typeface.BOLD),start,start + LocaleHelper.getString(string_2).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.tvInfo)).setText(spannableString1);

        // canDelete is never read from the intent; show() sets it before starting the activity.
        // With the flag off, the remove row is hidden and has no listener.
        if (canDelete) {
            findViewById(R.id.llRemoveCity).setOnClickListener(this);
        }
        else {
            findViewById(R.id.llRemoveCity).setVisibility(View.GONE);
        }

        ((GdprSwitchView)findViewById(R.id.gdpr_layout)).getLabelSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        });

        // Passing the activity as the listener routes these clicks into onClick(v, id) below.
        findViewById(R.id.navigation_right_text_item).setOnClickListener(this);
        findViewById(R.id.navigation_left_item).setOnClickListener(this);

        //logo
        if (city != null) {
            String logoUrl = city.getCityLogo();

            // The logo is loaded without the memory cache and cached on disk. It is scaled by
            // BitmapSizeTransformation to the ImageView's current width.
            if (logoUrl != null) {
                ImageView imv = findViewById(R.id.imgCityLogo);

                Glide.with(getApplicationContext())
                        .load(logoUrl)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new BitmapSizeTransformation(getApplicationContext(), imv.getWidth()))
                        .into(imv);
            }
        }

        // gdprText is static, so a recreated instance reuses the text already loaded. show() and
        // dismiss() clear it, so each new opening fetches it again. Both callbacks of either
        // request dismiss the progress HUD shown here.
        if (gdprText == null) {
            ProgressHUD.show(this);
            if (city == null) {
                ManagerDetail.getInstance().loadUserGDPR(new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                        JSONObject jso = response.body();
                        if (jso != null) {
                            JSONObject data = UtilJson.getJSONObject(jso, "data");
                            if (data != null) {
                                // The user agreement is read from body.data.agreement. If that key
                                // is missing the cached text stays null.
                                gdprText = UtilJson.getString(data, "agreement", null);
                                ((GdprSwitchView) findViewById(R.id.gdpr_layout)).setInfoText(gdprText);
                            }
                        }
                        ProgressHUD.dismiss();
                    }

                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                        t.printStackTrace();
                        ProgressHUD.dismiss();
                    }
                });
            } else {
                ApiManager.getInstance().cityDetail(city.getCityId(), city.gdprCode, new Callback<CityDetailData>() {
                    @Override
                    public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
                        if (response.body() != null) {
                            // The city response supplies both the agreement HTML and the
                            // processing-conditions link. The link row is made visible only when
                            // the link is non-empty, and the agreementLink branch in onClick reads
                            // the same field.
                            gdprText = response.body().data.gdpr.data.agreement;
                            agreementLink = response.body().data.conditionsForProcessingPersonalData;
                            if (agreementLink != null && !agreementLink.isEmpty()) {
                                findViewById(R.id.llAgreementLink).setVisibility(View.VISIBLE);
                            }

                            GdprSwitchView gdprSwitchView = findViewById(R.id.gdpr_layout);
                            if (gdprSwitchView != null) gdprSwitchView.setInfoText(gdprText);
                        }
                        ProgressHUD.dismiss();
                    }

                    @Override
                    public void onFailure(Call<CityDetailData> call, Throwable t) {
                        t.printStackTrace();
                        ProgressHUD.dismiss();
                    }
                });
            }
        }

        ((GdprSwitchView)findViewById(R.id.gdpr_layout)).setInfoText(gdprText);
        // The privacy-terms row applies only to a city; in user mode it is hidden.
        findViewById(R.id.llPrivacy).setVisibility(city == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                ActivityBase.openDeviceBrowserFor(ActivityNewCityGDPR.this,"https://www.app-terms.example/podminky-mobilni-aplikace", true);
            }
        });
        // Fills the gdprInfo container with the general agreement string through
        // LoginFinalizeActivity's shared helper.
        LoginFinalizeActivity.prepareInfoLayout((LinearLayout) findViewById(R.id.gdprInfo),
                R.string.login_finalization_generally_agreement);
        findViewById(R.id.llAgreementLink).setOnClickListener(this);

        UtilRes.setImageTint((ImageView) findViewById(R.id.arrow_iv), AccountConfigManager.sharedManager().getAdapterAccessoryColor());
    }

    /**
     * Override of ActivityBase's text hook. It maps string resources onto the footer, title,
     * remove, navigation and agreement-link views.
     */
    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        this.setTextToView(R.string.new_city_gdpr_footer_1, R.id.tvFooter1);
        this.setTextToView(R.string.new_city_gdpr_footer_2,  R.id.tvPrivacy);
        this.setTextToView(R.string.new_city_gdpr_title, R.id.tv_activity_title);
        this.setTextToView(R.string.city_settings_remove, R.id.tvRemoveCity);
        this.setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        this.setTextToView(R.string.finish_btn, R.id.navigation_right_text_item);
        this.setTextToView(R.string.account_agreement_btn, R.id.tvAgreementLink);
    }

    @Override
    protected void onClick(View v, int id) {
        super.onClick(v, id);

        // Deleting the city ends the screen either way. Success returns deleted=true with
        // RESULT_OK, and failure returns RESULT_CANCELED with both flags false.
        if (id == R.id.llRemoveCity){
            ActivitySettingsCity.deleteUserCity(this, getSupportFragmentManager(), ManagerUser.getInstance().user, city, 2, new Callback<List<MRCitySettings>>() {
                @Override
                public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                    ActivityNewCityGDPR.this.dismiss(false, true);
                }

                @Override
                public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                    t.printStackTrace();
                    ActivityNewCityGDPR.this.dismiss(false, false);
                }
            });
        }
        else if(id == R.id.navigation_left_item) {
            dismiss(false,false);
        }
        else if(id == R.id.llAgreementLink) {
            if (agreementLink != null && !agreementLink.isEmpty()) {
                ActivityBase.openDeviceBrowserFor(ActivityNewCityGDPR.this,agreementLink, true);
            }
        }
        else if(id == R.id.navigation_right_text_item) {
            // Consent is sent to the server only in city mode with the switch on. A successful
            // request returns enabled=true, while a failure shows an error toast and cancels. In
            // user mode, or when the switch is off, the screen finishes at once with enabled=true.
            if(city != null && ((GdprSwitchView)findViewById(R.id.gdpr_layout)).getLabelSwitch().isChecked()){
                ManagerUser.getInstance().createCityGDPR(ManagerUser.getInstance().user.getId()+"", city, new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        ActivityNewCityGDPR.this.dismiss(true,false);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 57), Toast.LENGTH_SHORT).show();
                        ActivityNewCityGDPR.this.dismiss(false,false);
                    }
                });
            }
            else {
                ActivityNewCityGDPR.this.dismiss(true,false);
            }
        }
    }

    /**
     * The result code is RESULT_OK when either flag is true. Example: dismiss(false, true) gives
     * enabled=false, deleted=true and RESULT_OK, while dismiss(false, false) gives
     * RESULT_CANCELED.
     */
    private void dismiss(boolean gdpr, boolean cityRemoved){
        Intent intent = new Intent();
        intent.putExtra("enabled", gdpr);
        intent.putExtra("deleted",cityRemoved);
        if(city != null){
            Gson gson = new Gson();
            // The city is serialized before the static is cleared below; reversing the order would
            // drop it from the result.
            intent.putExtra("MRCitySettings", gson.toJson(city));
        }
        // Clearing all three statics means the next opening starts in a clean state, whichever way
        // this one ended.
        city = null;
        gdprText = null;
        canDelete = false;
        setResult(gdpr || cityRemoved ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Resetting the static city makes onCreate parse the JSON extra. Resetting gdprText forces a
     * fresh fetch, and canDelete is set here because it does not travel in the intent.
     */
    public static void show(Activity fromActivity, MRCitySettings city, boolean canDelete){
        Gson gson = new Gson();
        Intent intent = new Intent(fromActivity, ActivityNewCityGDPR.class);
        if(city != null){
            intent.putExtra("MRCitySettings", gson.toJson(city));
        }
        ActivityNewCityGDPR.city = null;
        ActivityNewCityGDPR.gdprText = null;
        ActivityNewCityGDPR.canDelete = canDelete;
        fromActivity.startActivityForResult(intent, ACTIVTIY_GDPR_REQUEST);
    }
    /**
     * User mode: no city and no remove option.
     */
    public static void showForUser(Activity fromActivity){
        show(fromActivity, null, false);
    }
}
