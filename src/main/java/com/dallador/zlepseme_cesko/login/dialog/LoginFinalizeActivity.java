/*
 * Collects the remaining profile details and consent choices of a signed-in user and pushes them
 * to the server. show() places the user, an optional new city and a listener in static fields
 * before starting the screen. onCreate() wires the inputs, then loads the general agreement text
 * and each city's agreement text one request at a time; loadDone() redraws the form once all of
 * them have arrived. Edits go straight into the user object or into the static email, phone and
 * consent fields. Saving runs as a chain of callbacks: phone validation if needed, user update,
 * general consent, new city, per-city consents, and finally the listener, while finish() clears
 * all static state.
 */
package com.dallador.zlepseme_cesko.login.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.ActivityAccSettings;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.login.gdpr.GdprSwitchView;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.listener.MultiTextWatcher;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.EditTextView;
import com.dallador.zlepseme_cesko.view.PhoneEditTextView;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFinalizeActivity extends ActivityBase {
    /**
     * Receives the user once every save step has succeeded; it is called only from
     * loginFinished().
     */
    public interface LoginFinalizeListener {
        void finalized(MRUser user);
    }

    /**
     * Static so show() can hand state to the activity before the activity exists; these values
     * survive activity recreation and are reset only in finish().
     */
    private static MRUser mUser;
    /**
     * City that show() appended to mUser's city list; when it is non-null, updateCities() creates
     * its settings on the server before the consents are saved.
     */
    private static MRCitySettings mNewCity;
    private static LoginFinalizeListener mListener;
    /**
     * Pending email and phone, kept apart from mUser until trySave(); prepareView() fills them
     * from mUser only while they are null, so typed values survive a redraw.
     */
    protected static String newEmail;
    protected static String newPhone;
    /**
     * Desired state of the general consent switch; after the user update it is compared with the
     * user's gdprEnabled to decide whether a consent call is needed.
     */
    protected static boolean gdprSelected;
    /**
     * General agreement text; it stays null until loaded, and loadDone() waits while it is null.
     */
    protected static String gdprText;
    /**
     * Agreement text per city, keyed by getFakeCityId(); an empty string marks a city whose load
     * returned no body or failed, so that city still counts as done.
     */
    protected static HashMap<Long, String> gdprCityTexts;
    /**
     * Consent choice per city, keyed the same way; it is seeded from the user's stored consents
     * and then updated by the city switches.
     */
    protected static HashMap<Long, Boolean> gdprCitySelected;

    private EditTextView etvName;
    private EditTextView etvSurname;
    private EditTextView etvBirthday;
    private EditTextView etvEmail;
    private PhoneEditTextView etvPhone;
    private LinearLayout citiesGdprLL;
    private GdprSwitchView gdprView;
    /**
     * Per-city switches, rebuilt together with the list layout on each prepareView().
     */
    private ArrayList<GdprSwitchView> citiesGdprView = new ArrayList<>();

    private RadioButton rMale;
    private RadioButton rFemale;
    private RadioButton rOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_finalize);

        etvName = findViewById(R.id.firstName);
        etvSurname = findViewById(R.id.lastName);
        etvBirthday = findViewById(R.id.birthday);
        etvPhone = findViewById(R.id.phone);
        etvEmail = findViewById(R.id.email);
        gdprView = findViewById(R.id.gdpr_layout);
        citiesGdprLL = findViewById(R.id.cities_gdpr_ll);
        rMale = findViewById(R.id.rMale);
        rFemale = findViewById(R.id.rFemale);
        rOther = findViewById(R.id.rOther);

        // Colours the segment buttons when the group selection changes; the user's gender itself
        // is set in onRadioClick().
        setRadioGroup();

        etvBirthday.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a year is picked, and the picker is seeded with the stored birthday when
                // there is one.
                Date birthyear = LoginFinalizeActivity.this.mUser != null ? LoginFinalizeActivity.this.mUser.getBirthday() : null;
                ActivityAccSettings.birthyearPicker(birthyear, LoginFinalizeActivity.this, new ActivityAccSettings.OnBirthyearPicker() {
                    @Override
                    public void yearSelected(int year) {
                        // The picker yields a year alone, so month 1 and day 2 are fixed; because
                        // Calendar months start at zero, 1990 becomes 2 February 1990, and the
                        // field shows only the year.
                        LoginFinalizeActivity.this.onDateSet(year, 1, 2);
                    }
                });
            }
        });
        // Without a key listener the field can't be typed into, so the birthday is set only
        // through the picker.
        etvBirthday.getEditText().setKeyListener(null);
        etvEmail.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etvPhone.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

        // Back closes the screen and the right item saves; both are routed to onClick(View, int).
        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.navigation_right_text_item));
        // One watcher serves three fields: names are written straight into mUser, while the email
        // goes to newEmail so trySave() can compare it with the stored address.
        new MultiTextWatcher()
            .registerEditText(etvName.getEditText())
            .registerEditText(etvSurname.getEditText())
            .registerEditText(etvEmail.getEditText())
            .setCallback(new MultiTextWatcher.TextWatcherWithInstance() {
                @Override
                public void afterTextChanged(EditText editText, Editable s) {
                    if (LoginFinalizeActivity.this.mUser == null)
                        return;
                    // The edited field is identified by comparing the hash code of its EditText
                    // with that of each known field.
                    if (etvName.getEditText().hashCode() == editText.hashCode()) {
                        LoginFinalizeActivity.this.mUser.setFirstName(s.toString());
                    } else if (etvSurname.getEditText().hashCode() == editText.hashCode()) {
                        LoginFinalizeActivity.this.mUser.setLastName(s.toString());
                    } else if (etvEmail.getEditText().hashCode() == editText.hashCode()) {
                        LoginFinalizeActivity.newEmail = s.toString();
                    }
                }

                @Override
                public void beforeTextChanged(EditText editText, CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(EditText editText, CharSequence s, int start, int before, int count) {

                }
            });

        // prepareView() runs now with whatever texts are cached, and runs again from loadDone()
        // once all agreement texts are present.
        loadGDPRTexts();
        prepareView();
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.finalize_login_title, R.id.tvHeader);
        setTextToView(R.string.account_firstname, R.id.firstName);
        setTextToView(R.string.account_lastname, R.id.lastName);
        setTextToView(R.string.account_birthday, R.id.birthday);
        setTextToView(R.string.gender_man, R.id.rMale);
        setTextToView(R.string.gender_women, R.id.rFemale);
        setTextToView(R.string.gender_other, R.id.rOther);
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        // The right navigation item, which triggers the save, takes its label from the yes string.
        setTextToView(R.string.remove_account_yes, R.id.navigation_right_text_item);
    }

    /**
     * Only the phone result with a "phone" extra is handled. The number is also written into mUser
     * before trySave(), so newPhone now equals it and trySave() goes on to save instead of opening
     * validation again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != PhoneValidationActivity.PHONE_VALIDATION_RESULT_PHONE || data == null)
            return;

        String phone = data.getStringExtra("phone");
        if (phone == null)
            return;

        etvPhone.setPhone(phone);
        newPhone = phone;
        mUser.setPhoneNumber(phone);
        PhoneValidationActivity.resetCooldownValues();
        trySave();
    }

    @Override
    public void finish() {
        // Every static is reset before closing, so a later show() starts without leftover email,
        // phone or consent choices.
        mUser = null;
        mNewCity = null;
        mListener = null;
        newEmail = null;
        newPhone = null;
        gdprText = null;
        gdprSelected = false;
        gdprCityTexts = null;
        gdprCitySelected = null;
        super.finish();
    }

    private void prepareView() {
        if (this.mUser != null) {
            // Pending values are taken from the user only when unset, so a redraw after loading
            // keeps what was typed.
            if (newPhone == null)
                newPhone = this.mUser.getPhoneNumber();
            if (newEmail == null)
                newEmail = this.mUser.getEmail();
            etvName.setEditText(this.mUser.getFirstName());
            etvSurname.setEditText(this.mUser.getLastName());
            etvEmail.setEditText(newEmail);
            // An empty or missing number shows the app's default phone value instead.
            if (newPhone != null && !newPhone.isEmpty())
                etvPhone.setPhone(newPhone);
            else
                etvPhone.setPhone(ApplicationMobileRadio.mPhoneDefaultValue);
            // Gender "M" checks male, any other non-null value checks female, and null checks
            // other.
            String gender = this.mUser.getGender();
            if (gender != null) {
                boolean sexM = gender.equals("M");
                rMale.setChecked(sexM);
                rFemale.setChecked(!sexM);
                rOther.setChecked(false);
            } else {
                rMale.setChecked(false);
                rFemale.setChecked(false);
                rOther.setChecked(true);
            }
            // Reset to the user's current consent on every call, including the redraw after
            // loading.
            gdprSelected = this.mUser.gdprEnabled;
        }

        if (this.mUser != null) {
            // A verified email or an already stored phone number can't be edited on this screen.
            if (etvEmail != null && this.mUser.isEmailVerified())
                etvEmail.disable(this);
            if (etvPhone != null && this.mUser.getPhoneNumber() != null &&
                    !this.mUser.getPhoneNumber().isEmpty())
                etvPhone.disable(this);
        }

        if (gdprView != null) {
            gdprView.setInfoText(gdprText);
            gdprView.set(LocaleHelper.getString(R.string.GDPR_info_for_app), false, false, this);
            // The switch mirrors gdprSelected, and each toggle writes back to it for use in
            // updateUser().
            gdprView.getLabelSwitch().setChecked(gdprSelected);
            gdprView.getLabelSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LoginFinalizeActivity.gdprSelected = isChecked;
                }
            });
        }

        if (this.mUser != null) {
            // The city block is cleared and rebuilt, so the second call doesn't duplicate
            // switches.
            citiesGdprView = new ArrayList<>();
            citiesGdprLL.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (final MRCitySettings city : this.mUser.getCities()) {
                final GdprSwitchView gdprCitySwitch = new GdprSwitchView(this);
                // Texts come from gdprCityTexts, filled by loadGDPRTextForCities(); a city not
                // loaded yet gets null.
                gdprCitySwitch.setInfoText(gdprCityTexts.get(city.getFakeCityId()));
                gdprCitySwitch.changeInfoVisibility(false);
                String format = String.format(LocaleHelper.getString(R.string.GDPR_info_for), city.getCityName());
                gdprCitySwitch.set(format, false, false, this);

                // Each city switch is followed by its own info block, with 13 dp side margins and
                // 6 dp vertical margins.
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_finalize_info_layout, citiesGdprLL, false);
                prepareInfoLayout(view, R.string.login_finalization_generally_agreement);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(UtilRes.dpToPxInt(13, null), UtilRes.dpToPxInt(6, null),
                        UtilRes.dpToPxInt(13, null), UtilRes.dpToPxInt(6, null));
                view.setLayoutParams(layoutParams);

                citiesGdprLL.addView(gdprCitySwitch);
                citiesGdprLL.addView(view);
                citiesGdprView.add(gdprCitySwitch);

                // Restores the stored choice for this city, or sets it off when there is none.
                if (gdprCitySelected != null && gdprCitySelected.containsKey(city.getFakeCityId())) {
                    gdprCitySwitch.getLabelSwitch().setChecked(gdprCitySelected.get(city.getFakeCityId()));
                } else {
                    gdprCitySwitch.getLabelSwitch().setChecked(false);
                }

                gdprCitySwitch.getLabelSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The captured city keys the write, so each switch updates only its own
                        // entry.
                        LoginFinalizeActivity.gdprCitySelected.put(city.getFakeCityId(), isChecked);
                    }
                });
            }
            prepareBirthdayForDate(this.mUser.getBirthday());
        }

        prepareInfoLayout((LinearLayout) findViewById(R.id.birthdayInfo), R.string.login_finalization_age_info);
        prepareInfoLayout((LinearLayout) findViewById(R.id.gdprInfo), R.string.login_finalization_dallador_agreement);
        // The phone is optional; each change of prefix or number replaces newPhone, which
        // trySave() compares with the saved number.
        etvPhone.setRequired(false);
        etvPhone.setListener(new PhoneEditTextView.PhoneListener() {
            @Override
            public void onChange(PhoneEditTextView.PhonePrefix newPrefix, String newNumber) {
                LoginFinalizeActivity.newPhone = newNumber;
            }
        });
    }

    /**
     * Formats only the year, so a date in 1990 shows as 1990; null clears the field.
     */
    private void prepareBirthdayForDate(Date date) {
        if (date == null) {
            etvBirthday.setEditText("");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            etvBirthday.setEditText(sdf.format(date));
        }
    }

    /**
     * Static and null-tolerant, so it works both for inflated city rows and for layouts looked up
     * by id that may be absent.
     */
    public static void prepareInfoLayout(LinearLayout view, int stringResId) {
        if (view == null)
            return;
        TextView tvInfo = view.findViewById(R.id.infoTV);
        if (tvInfo != null) {
            tvInfo.setText(LocaleHelper.getString(stringResId));
        }
    }

    private void loadGDPRTexts() {
        // The overlay shown here is dismissed by loadDone() once everything is present, or by the
        // failure callback of the general text.
        ProgressHUD.show(this);

        // The general text is fetched only while the static field is empty; a value kept from an
        // earlier onCreate() is reused.
        if (gdprText == null) {
            ManagerDetail.getInstance().loadUserGDPR(new Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    JSONObject json = response.body();
                    if (json != null) {
                        // The text is read from data.agreement; a missing key leaves gdprText
                        // null.
                        JSONObject data = UtilJson.getJSONObject(json, "data");
                        if (data != null)
                            gdprText = UtilJson.getString(data, "agreement", null);
                    }
                    // loadDone() goes on only if the city texts are also complete, so whichever of
                    // the two loads finishes last triggers the redraw.
                    loadDone();
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    t.printStackTrace();
                    ProgressHUD.dismiss();
                }
            });
        }
        // City loading starts at once and runs alongside the general text request.
        loadGDPRTextForCities();
    }

    // Loads the agreement text of the first city still missing one, then calls itself again
    private void loadGDPRTextForCities() {
        // The maps are created lazily because they are static and may already hold values from an
        // earlier onCreate().
        if (gdprCityTexts == null)
            gdprCityTexts = new HashMap<>();

        if (gdprCitySelected == null)
            gdprCitySelected = new HashMap<>();

        MRCitySettings city = null;
        if (mUser != null) {
            for (final MRCitySettings citySetting : mUser.getCities()) {
                // Each pass seeds the selection from the user's stored consents for every city up
                // to the first one missing a text; later cities are seeded on later passes.
                gdprCitySelected.put(citySetting.getFakeCityId(), mUser.containtsGDPRCity(citySetting));
                if (gdprCityTexts.get(citySetting.getFakeCityId()) != null)
                    continue;
                city = citySetting;
                break;
            }
        }

        // Requests run one after another: three cities need three requests, and the fourth pass
        // finds none missing and calls loadDone().
        if (city != null) {
            final MRCitySettings finalCitySetting = city;
            ApiManager.getInstance().cityDetail(city.getCityId(), Integer.valueOf(city.gdprCode), new Callback<CityDetailData>() {
                @Override
                public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
                    // Both an empty body and a failure store an empty string, so the city counts
                    // as loaded and the chain moves on instead of asking for it again.
                    if (response.body() != null)
                        gdprCityTexts.put(finalCitySetting.getFakeCityId(), response.body().data.gdpr.data.agreement);
                    else
                        gdprCityTexts.put(finalCitySetting.getFakeCityId(), "");

                    loadGDPRTextForCities();
                }

                @Override
                public void onFailure(Call<CityDetailData> call, Throwable t) {
                    t.printStackTrace();
                    gdprCityTexts.put(finalCitySetting.getFakeCityId(), "");
                    loadGDPRTextForCities();
                }
            });
        } else {
            loadDone();
        }
    }

    private void loadDone() {
        // Example: two cities, two entries in gdprCityTexts and a non-null general text pass; with
        // one entry short, nothing happens and the overlay stays.
        if (gdprText != null && mUser != null && mUser.getCities() != null && gdprCityTexts.size() == mUser.getCities().size()) {
            ProgressHUD.dismiss();
            prepareView();
        }
    }

    @Override
    protected void onClick(View view, int viewId) {
        super.onClick(view, viewId);

        if (viewId == R.id.navigation_left_item) {
            finish();
        } else if (viewId == R.id.navigation_right_text_item) {
            trySave();
        }
    }

    public void onRadioClick(View view) {
        // isMan stays null for other, or when the clicked button ended up unchecked, and null is
        // then passed to setGender(); the other two buttons are cleared by hand.
        boolean checked = ((RadioButton) view).isChecked();
        Boolean isMan = null;

        switch (view.getId()) {
            case R.id.rMale:
                if (checked)
                    isMan = true;

                rFemale.setChecked(false);
                rOther.setChecked(false);
                break;
            case R.id.rFemale:
                if (checked)
                    isMan = false;

                rMale.setChecked(false);
                rOther.setChecked(false);
                break;
            case R.id.rOther:
                rMale.setChecked(false);
                rFemale.setChecked(false);
                break;
        }
        if (this.mUser != null)
            this.mUser.setGender(isMan);
    }

    private void setRadioGroup() {
        RadioGroup rg = ((RadioGroup) findViewById(R.id.radio_group));
        if (rg != null) {
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // The selected button gets the configured segment background and text colour;
                    // the other two get white and the unselected text colour.
                    int segmentSelectedBackgroundColor = AccountConfigManager.sharedManager().getSegmentSelectedBackgroundColor();
                    int segmentUnSelectedTextColor = AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor();
                    int primaryColor = AccountConfigManager.sharedManager().getTextColor();

                    if (i == R.id.rMale) {
                        rMale.setBackgroundColor(segmentSelectedBackgroundColor);
                        rMale.setTextColor(primaryColor);
                        rFemale.setBackgroundColor(Color.WHITE);
                        rFemale.setTextColor(segmentUnSelectedTextColor);
                        rOther.setBackgroundColor(Color.WHITE);
                        rOther.setTextColor(segmentUnSelectedTextColor);
                    } else if (i == R.id.rFemale) {
                        rMale.setBackgroundColor(Color.WHITE);
                        rMale.setTextColor(segmentUnSelectedTextColor);
                        rFemale.setBackgroundColor(segmentSelectedBackgroundColor);
                        rFemale.setTextColor(primaryColor);
                        rOther.setBackgroundColor(Color.WHITE);
                        rOther.setTextColor(segmentUnSelectedTextColor);
                    } else if (i == R.id.rOther) {
                        rMale.setBackgroundColor(Color.WHITE);
                        rMale.setTextColor(segmentUnSelectedTextColor);
                        rFemale.setBackgroundColor(Color.WHITE);
                        rFemale.setTextColor(segmentUnSelectedTextColor);
                        rOther.setBackgroundColor(segmentSelectedBackgroundColor);
                        rOther.setTextColor(primaryColor);
                    }
                }
            });
        }
    }

    public void onDateSet(int year, int month, int day) {
        // The time of day is taken from the current instant; the date is stored in mUser and
        // echoed to the field.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        if (this.mUser != null)
            this.mUser.setBirthday(cal.getTime());
        prepareBirthdayForDate(cal.getTime());
    }

    /**
     * A changed phone is sent to validation first, but only when the new value is more than a
     * bare prefix; saving then resumes from onActivityResult(). A
     * changed email clears the verified flag, and the email is written even when it is null.
     */
    private void trySave() {
        if (newPhone != null &&
                !newPhone.isEmpty() && !newPhone.equals(mUser.getPhoneNumber())) {
            if (!PhoneEditTextView.PhonePrefix.isOnlyPrefix(newPhone)) {
                PhoneValidationActivity.show(this, newPhone);
                return;
            }
        }
        // The verified flag is cleared only when both the stored and the new address exist and
        // differ; a stored null leaves the flag unchanged.
        if (newEmail != null) {
            if (mUser.getEmail() != null) {
                if (!newEmail.equals(mUser.getEmail())) {
                    mUser.setEmailVerified(false);
                }
            }
        }
        mUser.setEmail(newEmail);
        // updateUser() starts the save chain that ends in loginFinished().
        updateUser(mUser);
    }

    @Deprecated
    private boolean validate() {
        // Combines every city choice with AND, so the result is true only when there is one choice
        // per city and all of them are true.
        Boolean success = null;
        if (this.mUser != null && gdprCitySelected.size() == this.mUser.getCities().size()) {
            for (Boolean value : gdprCitySelected.values()) {
                if (success == null) {
                    success = value;
                } else {
                    success = success && value;
                }
            }
        } else {
            success = false;
        }

        return success ? true : false;
    }

    /**
     * On success the server's copy is merged into editUser; the general consent call runs only if
     * the desired switch state differs from the stored flag, otherwise the chain goes straight to
     * the cities.
     */
    private void updateUser(final MRUser editUser) {
        ProgressHUD.show(this);
        ManagerUser.getInstance().updateUser(editUser, new Callback<MRUser>() {
            @Override
            public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                MRUser updateUser = response.body();
                if (updateUser != null) {
                    editUser.fillProperties(updateUser.getSaveJSON());
                    if (editUser.gdprEnabled != gdprSelected) {
                        updateUserGdpr(editUser, gdprSelected);
                    } else {
                        updateCities(editUser);
                    }
                }
            }

            @Override
            public void onFailure(Call<MRUser> call, Throwable t) {
                ProgressHUD.dismiss();
                // Server conflicts are recognised by codes inside the error message: a taken phone
                // or email opens a dialog, and anything else shows a short toast.
                String message = t.getMessage() != null ? t.getMessage() : "";
                if (message.contains("CM-PHONE-NUMBER-TAKEN")) {
                    onUpdateUserError(false);
                } else if (message.contains("CM-EMAIL-TAKEN")) {
                    onUpdateUserError(true);
                } else {
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 52), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The boolean chooses between deleting and creating the user's general consent, and either way
     * success moves on to updateCities(); the parameter shadows the static field of the same name.
     */
    private void updateUserGdpr(final MRUser user, final boolean gdprSelected) {
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                updateCities(user);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                ProgressHUD.dismiss();
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 53), Toast.LENGTH_SHORT).show();
            }
        };
        if (!gdprSelected) {
            ManagerUser.getInstance().deleteUserGDPR("" + user.getId(), callback);
        } else {
            ManagerUser.getInstance().createUserGDPR("" + user.getId(), callback);
        }
    }

    private void updateCities(final MRUser user) {
        // show() already appended mNewCity to the user's list, so the returned settings replace
        // that entry by fake city id; if several entries match, the last index wins.
        if (mNewCity != null) {
            ManagerUser.getInstance().createCitySettings(user, mNewCity, new Callback<List<MRCitySettings>>() {
                @Override
                public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                    // An empty or missing list ends the chain with an error toast, and the
                    // listener is not called.
                    if (response.body() != null && response.body().size() > 0) {
                        MRCitySettings updateCity = response.body().get(0);
                        Integer updateIndex = null;
                        for (int i = 0; i < user.getCities().size(); i++) {
                            MRCitySettings citySettings = user.getCities().get(i);
                            if (citySettings.getFakeCityId() == updateCity.getFakeCityId()) {
                                updateIndex = i;
                            }
                        }
                        if (updateIndex != null) {
                            user.getCities().set(updateIndex, updateCity);
                        }
                        updateCitiesGdpr(user);
                    } else {
                        ProgressHUD.dismiss();
                        Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 54), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                    ProgressHUD.dismiss();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 55), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            updateCitiesGdpr(user);
        }
    }

    private void updateCitiesGdpr(MRUser user) {
        saveCityGdpr(user, 0);
    }

    /**
     * Walks the cities by index, one request at a time, skipping a city that already has consent,
     * has no recorded choice or has its choice off. Example: with no stored consents, three cities
     * with choices on, off and on give create calls for indexes 0 and 2, then loginFinished().
     */
    private void saveCityGdpr(final MRUser user, final int i) {
        if (i < user.getCities().size()) {
            final MRCitySettings citySettings = user.getCities().get(i);
            if (user.containtsGDPRCity(citySettings) ||
                    !gdprCitySelected.containsKey(citySettings.getFakeCityId()) ||
                    !gdprCitySelected.get(citySettings.getFakeCityId())) {
                saveCityGdpr(user, i + 1);
                return;
            }
            ManagerUser.getInstance().createCityGDPR("" + user.getId(), citySettings, new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    saveCityGdpr(user, i + 1);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // A failed create stops the chain: the overlay is dismissed and the listener
                    // is not called.
                    ProgressHUD.dismiss();
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 56), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            loginFinished(user);
        }
    }

    /**
     * Hands the saved user to the listener set by show(); the screen itself isn't closed here.
     */
    private void loginFinished(final MRUser user) {
        ProgressHUD.dismiss();
        mListener.finalized(user);
    }

    /**
     * Title and message depend on which value is taken; the positive button opens a contact page
     * in the device browser, and the negative one only closes the dialog.
     */
    private void onUpdateUserError(boolean isEmailError) {
        new AlertDialog.Builder(this)
            .setTitle(LocaleHelper.getString(isEmailError ? R.string.update_user_email_error_title : R.string.update_user_phone_error_title))
            .setMessage(LocaleHelper.getString(isEmailError ? R.string.update_user_email_error_message : R.string.update_user_phone_error_message))
            .setPositiveButton(LocaleHelper.getString(R.string.update_user_error_contact), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityBase.openDeviceBrowserFor(LoginFinalizeActivity.this, "https://www.contact-portal.example/kontakt", true);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(LocaleHelper.getString(R.string.update_user_error_cancel), null)
            .create().show();
    }

    /**
     * Returns false without starting anything when the user or the listener is null. The new city
     * is added to the given user's own city list, so the caller's object changes too, and the
     * screen then reads all of its input from the static fields.
     */
    public static boolean show(Context context, MRUser user, MRCitySettings newCity, LoginFinalizeListener listener) {
        if (user == null || listener == null)
            return false;

        mUser = user;
        mNewCity = newCity;
        mListener = listener;
        if (newCity != null)
            mUser.getCities().add(newCity);

        Intent intent = new Intent(context, LoginFinalizeActivity.class);
        context.startActivity(intent);
        return true;
    }
}
