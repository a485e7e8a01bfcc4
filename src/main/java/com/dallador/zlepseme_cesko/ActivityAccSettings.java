/*
 * Shows the signed-in user's account settings screen, where the user can edit name, surname, birth
 * year, email, phone, gender and the GDPR agreement, and can also delete the account. The edited
 * MRUser is loaded by id from ManagerUser, or restored from the saved instance state, and the view
 * listeners write each change straight into that object. Saving first creates or deletes the GDPR
 * agreement if the switch differs from the loaded flag, and then sends the whole user object. A
 * changed phone number goes through PhoneValidationActivity first, and its result comes back
 * through onActivityResult. The static gdprText and originalEmail persist across instances until
 * finish clears them.
 */
package com.dallador.zlepseme_cesko;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.login.dialog.LoginFinalizeActivity;
import com.dallador.zlepseme_cesko.login.gdpr.GdprSwitchView;
import com.dallador.zlepseme_cesko.login.phone.PhoneValidationActivity;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.listener.MultiTextWatcher;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherPhoneNumber;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.EditTextView;
import com.dallador.zlepseme_cesko.view.PhoneEditTextView;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityAccSettings extends ActivityBase implements View.OnClickListener {


    /**
     * Each view wraps an inner EditText. The listeners set up in onCreate copy every edit from
     * these fields into user.
     */
    EditTextView etvName, etvSurname, etvBirthday, etvEmail;
    PhoneEditTextView etvPhone;
    /**
     * The working copy that every listener edits and that saveChanges sends. It stays null until
     * the server answer or the restored state arrives, and the listeners ignore edits made before
     * then.
     */
    private MRUser user = null;
    /**
     * The GDPR choice on the switch. updateGdprChanges compares it with user.gdprEnabled to decide
     * whether an agreement request must be sent.
     */
    boolean gdprEnabled = false;
    /**
     * The email as last loaded or saved. It is static, so it outlives this instance until finish
     * resets it, and tryToSaveChanges compares against it to spot an email change.
     */
    private static String originalEmail;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The phone result with a "phone" extra applies the number to both the view and the user,
        // then saves immediately without going back through tryToSaveChanges.
        if (resultCode == PhoneValidationActivity.PHONE_VALIDATION_RESULT_PHONE && data != null) {
            String phone = data.getStringExtra("phone");
            if (phone != null) {
                etvPhone.setPhone(phone);
                user.setPhoneNumber(phone);
                saveChanges();
                PhoneValidationActivity.resetCooldownValues();
            }
        }
    }

    /**
     * These three buttons act as one exclusive gender choice. onRadioClick and prepareViewForUser
     * keep exactly one of them checked by hand.
     */
    RadioButton rMale, rFemale, rOther;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_acc_settings);


        etvName = findViewById(R.id.firstName);
        etvSurname = findViewById(R.id.lastName);
        etvBirthday = findViewById(R.id.birthday);
        etvPhone = findViewById(R.id.phone);
        etvEmail = findViewById(R.id.email);
        gdprView = findViewById(R.id.gdpr_layout);


        new MultiTextWatcher().registerEditText(etvName.getEditText()).registerEditText(etvSurname.getEditText()).registerEditText(etvEmail.getEditText()).setCallback(new MultiTextWatcher.TextWatcherWithInstance() {
            @Override
            public void afterTextChanged(EditText instance, Editable str) {
                if (user == null)
                    return;

                // The watcher is shared by three fields, so the EditText that fired is matched by
                // its hashCode to pick which user property to set.
                if (etvName.getEditText().hashCode() == instance.hashCode()) {
                    user.setFirstName(str.toString());
                } else if (etvSurname.getEditText().hashCode() == instance.hashCode()) {
                    user.setLastName(str.toString());
                } else if (etvEmail.getEditText().hashCode() == instance.hashCode()) {
                    user.setEmail(str.toString());
                }
            }

            @Override
            public void beforeTextChanged(EditText s, CharSequence seq, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(EditText s, CharSequence seq, int start, int before, int count) {
            }
        });


        etvBirthday.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (user == null)
                    return;
                birthyearPicker(user.getBirthday(), ActivityAccSettings.this, new OnBirthyearPicker() {
                    @Override
                    public void yearSelected(int year) {
                        // Only the year is kept. The month 1 (February, since Calendar counts
                        // months from zero) and day 2 are fixed, and prepareBirthdayForDate shows
                        // just the year.
                        onDateSet(year, 1, 2);
                    }
                });
            }
        });
        // With no key listener and no focus, the birthday field cannot be typed into, so the only
        // way to change it is the click that opens the year picker.
        etvBirthday.getEditText().setKeyListener(null);
        etvBirthday.getEditText().setFocusable(false);
        etvBirthday.getEditText().setFocusableInTouchMode(false);

        etvEmail.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etvPhone.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        etvPhone.setRequired(false);
        etvPhone.setListener(new PhoneEditTextView.PhoneListener() {
            @Override
            public void onChange(PhoneEditTextView.PhonePrefix prefix, String value) {
                // The prefix argument is ignored, and only the value string is stored as the phone
                // number.
                if (user != null) {
                    user.setPhoneNumber(value);
                }
            }
        });

        rMale = (RadioButton) findViewById(R.id.rMale);
        rFemale = (RadioButton) findViewById(R.id.rFemale);
        rOther = (RadioButton) findViewById(R.id.rOther);
        setRadioGroup();

        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.navigation_right_text_item));
        registerViewClick(findViewById(R.id.btnSubscription));
        registerViewClick(findViewById(R.id.btnDelete));

        // A saved "user" JSON from a recreated activity avoids a new network fetch. Without it,
        // the user is requested from the server below.
        if (state != null) {
            String userJson = state.getString("user");
            if (userJson != null) {
                user = MRUser.fromGsonString(userJson);
            }
        }


        final LinearLayout llHeader = findViewById(R.id.headerLL);
        // The header stays hidden and the progress HUD shows until the fetch returns. On failure,
        // prepareViewForUser(null, ...) shows the error and closes the screen.
        if (user == null) {
            llHeader.setVisibility(View.GONE);
            ProgressHUD.show(this);
            ManagerUser.getInstance().userById("" + ManagerUser.getInstance().user.getId(), new Callback<MRUser>() {
                @Override
                public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                    MRUser tUser = response.body();
                    if (tUser != null) {
                        prepareViewForUser(tUser, null);
                        // This records the server's email as the baseline for the email-changed
                        // check in tryToSaveChanges.
                        originalEmail = tUser.getEmail();
                        llHeader.setVisibility(View.VISIBLE);
                        ManagerUser.getInstance().updateStoredUser(tUser, getApplicationContext());
                    }
                    ProgressHUD.dismiss();
                }

                @Override
                public void onFailure(Call<MRUser> call, Throwable t) {
                    prepareViewForUser(null, t);
                    ProgressHUD.dismiss();
                }
            });
        } else {
            prepareViewForUser(user, null);
        }


        // The agreement text is cached in a static field, so it is fetched only when no earlier
        // instance has loaded it since the last finish.
        if (gdprText == null) {
            ManagerDetail.getInstance().loadUserGDPR(new Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    JSONObject object = response.body();
                    if (object != null) {
                        object = UtilJson.getJSONObject(object, "data");
                        if (object != null) {
                            // The text is read from the "agreement" key inside the "data" object,
                            // and stays null if either key is missing.
                            gdprText = UtilJson.getString(object, "agreement", null);
                            // The view is looked up again here because this callback may run after
                            // the screen's views have changed.
                            GdprSwitchView gdprView = ActivityAccSettings.this.findViewById(R.id.gdpr_layout);
                            if (gdprView != null) {
                                gdprView.setInfoText(gdprText);
                            }
                        }
                    }
                    // While the user still loads, its answer closes the HUD.
                    if (user != null) ProgressHUD.dismiss();
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    t.printStackTrace();
                    if (user != null) ProgressHUD.dismiss();
                }
            });
        }
        gdprView.setInfoText(gdprText);
        gdprView.getLabelSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on takes effect at once. Turning it off asks for confirmation
                // first.
                if (isChecked) {
                    gdprEnabled = true;
                } else {
                    (new AlertDialog.Builder(ActivityAccSettings.this)).setTitle(LocaleHelper.getString(R.string.remove_account_title)).setMessage(LocaleHelper.getString(R.string.remove_account_gdpr_message)).setPositiveButton(LocaleHelper.getString(R.string.remove_account_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gdprEnabled = false;
                        }
                    }).setNegativeButton(LocaleHelper.getString(R.string.remove_account_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining puts the switch back to the stored value, which is true
                            // here. That re-fires this listener with isChecked true and sets
                            // gdprEnabled back to true.
                            gdprView.getLabelSwitch().setChecked(gdprEnabled);
                        }
                    }).create().show();
                }
            }
        });


        // These calls fill the info rows under the birthday and GDPR fields with their explanation
        // texts.
        LoginFinalizeActivity.prepareInfoLayout((LinearLayout) findViewById(R.id.birthdayInfo), R.string.login_finalization_age_info);
        LoginFinalizeActivity.prepareInfoLayout((LinearLayout) findViewById(R.id.gdprInfo), R.string.login_finalization_dallador_agreement);


        LinearLayout copyright = (LinearLayout) findViewById(R.id.copyright_ll);
        if (copyright != null) {
            final TextView tv = ActivityHamburgerMenu.prepareMenuFooterTextView(this);
            copyright.addView(tv);
            tv.requestLayout();
        }


        UtilRes.setImageTint((ImageView) findViewById(R.id.subscription_accessory), AccountConfigManager.sharedManager().getAdapterAccessoryColor());
    }


    /**
     * A static cache shared by all instances. finish resets it to null, so the next screen fetches
     * the text again.
     */
    private static String gdprText;
    GdprSwitchView gdprView;

    /**
     * This fills every title, label and button with localized text. The save button reuses the
     * remove_account_yes string.
     */
    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.menu_item_account_settings, R.id.navigation_title);
        setTextToView(R.string.menu_item_account_settings, R.id.tvHeader);
        setTextToView(R.string.account_firstname, R.id.firstName);
        setTextToView(R.string.account_lastname, R.id.lastName);
        setTextToView(R.string.account_birthday, R.id.birthday);
        setTextToView(R.string.gender_man, R.id.rMale);
        setTextToView(R.string.gender_women, R.id.rFemale);
        setTextToView(R.string.gender_other, R.id.rOther);
        setTextToView(R.string.account_email, R.id.email);
        setTextToView(R.string.city_subcription, R.id.tvCitySubscription);
        setTextToView(R.string.remove_account, R.id.tvRemoveAccount);
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.remove_account_yes, R.id.navigation_right_text_item);
    }

    @Override
    public void finish() {
        super.finish();
        gdprText = null;
        originalEmail = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (user != null) {
            outState.putString("user", user.toGsonString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String userJson = savedInstanceState.getString("user");
            if (userJson != null) {
                user = MRUser.fromGsonString(userJson);
                if (user != null) {
                    prepareViewForUser(user, null);
                }
            }
        }
    }

    @Override
    public void onClick(View v, int actionId) {
        switch (actionId) {
            case R.id.navigation_left_item:
                finish();
                break;
            case R.id.navigation_right_text_item:
                tryToSaveChanges();
                break;
            case R.id.btnDelete:
                (new AlertDialog.Builder(this)).setTitle(LocaleHelper.getString(R.string.remove_account_title)).setMessage(LocaleHelper.getString(R.string.remove_account_message)).setPositiveButton(LocaleHelper.getString(R.string.remove_account_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (user == null)
                            return;
                        // Only after the server confirms the deletion is the logout broadcast sent
                        // and the screen closed. On failure a toast is shown and the user stays.
                        ManagerUser.getInstance().deleteUser("" + user.getId(), new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ActivityCity.ACTION_LOGOUT));
                                ActivityAccSettings.this.finish();
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 1), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).setNegativeButton(LocaleHelper.getString(R.string.remove_account_no), null).create().show();
                break;
            case R.id.btnSubscription:
                Intent i = new Intent(this, ActivitySettings.class);
                startActivity(i);
                break;

        }

        super.onClick(v, actionId);
    }


    /**
     * Each branch sets the gender only when the button is now checked: true for male, false for
     * female and null for other. It then unchecks the other two buttons by hand.
     */
    public void onRadioClick(View v) {
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            case R.id.rMale:
                if (checked && user != null)
                    user.setGender(true);
                rFemale.setChecked(false);
                rOther.setChecked(false);
                break;
            case R.id.rFemale:
                if (checked && user != null)
                    user.setGender(false);
                rMale.setChecked(false);
                rOther.setChecked(false);
                break;
            case R.id.rOther:
                if (checked && user != null)
                    user.setGender(null);
                rFemale.setChecked(false);
                rMale.setChecked(false);
                break;
        }
    }


    /**
     * The RadioGroup listener restyles the buttons on each change. The first call with null paints
     * all three as unselected.
     */
    private void setRadioGroup() {
        RadioGroup group = findViewById(R.id.radio_group);
        if (group != null) {
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateRadioGroupSelection(checkedId);
                }
            });
            updateRadioGroupSelection(null);
        }
    }

    /**
     * The button whose id matches checkedId gets the segment-selected background and the
     * getTextColor text. The others get a white background and the segment-unselected text color.
     * A null id leaves all three unselected.
     */
    private void updateRadioGroupSelection(Integer checkedId) {
        int selectedBgColor = AccountConfigManager.sharedManager().getSegmentSelectedBackgroundColor();
        int unSelectedBgColor = 0xffffffff;
        int selectedFgColor = AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor();
        int unSelectedFgColor = AccountConfigManager.sharedManager().getTextColor();

        rMale.setBackgroundColor(checkedId != null && checkedId == R.id.rMale ? selectedBgColor : unSelectedBgColor);
        rMale.setTextColor(checkedId != null && checkedId == R.id.rMale ? unSelectedFgColor : selectedFgColor);

        rFemale.setBackgroundColor(checkedId != null && checkedId == R.id.rFemale ? selectedBgColor : unSelectedBgColor);
        rFemale.setTextColor(checkedId != null && checkedId == R.id.rFemale ? unSelectedFgColor : selectedFgColor);

        rOther.setBackgroundColor(checkedId != null && checkedId == R.id.rOther ? selectedBgColor : unSelectedBgColor);
        rOther.setTextColor(checkedId != null && checkedId == R.id.rOther ? unSelectedFgColor : selectedFgColor);
    }


    /**
     * Calendar.getInstance starts from the current moment, so only the year, month and day are
     * replaced, and the time of day stays as it was.
     */
    public void onDateSet(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        // The date must go into user first, because the display is then redrawn from the stored
        // value.
        user.setBirthday(c.getTime());
        prepareBirthdayForDate(user.getBirthday());
    }


    /**
     * A null user means loading failed: an error toast is shown and the screen closes without
     * touching any view.
     */
    private void prepareViewForUser(MRUser user, Throwable error) {
        if (user == null) {
            Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(error, 2), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        this.user = user;

        etvName.setEditText(user.getFirstName());
        etvSurname.setEditText(user.getLastName());
        etvEmail.setEditText(user.getEmail());
        String ph = user.getPhoneNumber();
        // An empty or missing number shows ApplicationMobileRadio.mPhoneDefaultValue instead.
        if (ph != null && !ph.isEmpty()) {
            etvPhone.setPhone(ph, true);
        } else {
            etvPhone.setPhone(ApplicationMobileRadio.mPhoneDefaultValue);
        }

        String gender = user.getGender();
        // The code "M" checks male, and any other non-null code checks female. A null gender
        // checks "other".
        if (gender != null) {
            boolean isMale = gender.equals("M");
            rMale.setChecked(isMale);
            rFemale.setChecked(!isMale);
            rOther.setChecked(false);
        } else {
            rMale.setChecked(false);
            rFemale.setChecked(false);
            rOther.setChecked(true);
        }

        // The loaded flag becomes both the switch state and the value that updateGdprChanges will
        // compare against.
        gdprEnabled = user.gdprEnabled;
        gdprView.getLabelSwitch().setChecked(gdprEnabled);

        prepareBirthdayForDate(user.getBirthday());
    }

    private void prepareBirthdayForDate(Date date) {
        if (date == null) {
            etvBirthday.setEditText("");
        } else {
            // Only the four-digit year is shown. A birthday of the 2nd of February is displayed as
            // just its year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
            etvBirthday.setEditText(dateFormat.format(date));
        }
    }

    /**
     * An email that differs from originalEmail marks the user unverified before saving. This check
     * is skipped when either value is null.
     */
    private void tryToSaveChanges() {
        if (user == null || !isValid()) {
            return;
        }

        if (originalEmail != null && user.getEmail() != null) {
            if (!originalEmail.equals(user.getEmail())) {
                user.setEmailVerified(false);
            }
        }

        String str = user.getPhoneNumber();
        // The number goes to PhoneValidationActivity only when it is non-empty, differs from the
        // stored user's number and is more than a bare prefix. onActivityResult then saves after
        // validation. Otherwise the save happens now.
        if (!str.isEmpty() && !str.equals(ManagerUser.getInstance().user.getPhoneNumber()) && !PhoneEditTextView.PhonePrefix.isOnlyPrefix(str)) {
            PhoneValidationActivity.show(this, str);
        } else {
            saveChanges();
        }

    }

    /**
     * This returns true whenever a user is loaded. The getFirstName call has no effect on the
     * result.
     */
    private boolean isValid() {
        if (user != null) {
            user.getFirstName();
            return true;
        }
        return false;
    }


    /**
     * The HUD opened here is closed by updateUser's callbacks, or by the GDPR failure callback,
     * which also skips the user update.
     */
    private void saveChanges() {
        ProgressHUD.show(this);
        // updateGdprChanges returns false when no agreement request was needed, and then the user
        // update runs directly. Otherwise it runs only after the GDPR request succeeds.
        if (!updateGdprChanges(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                updateUser();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                ProgressHUD.dismiss();
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 3), Toast.LENGTH_SHORT).show();
            }
        })) {
            updateUser();
        }
    }

    private void updateUser() {
        // The JSON body is logged at debug level before it is sent.
        Log.d("Acc.updateUser", user.getSaveJSON().toString());
        ManagerUser.getInstance().updateUser(user, new Callback<MRUser>() {
            @Override
            public void onResponse(Call<MRUser> call, Response<MRUser> response) {
                ProgressHUD.dismiss();
                // The server's copy replaces the working user and becomes the new email baseline,
                // so a further save does not mark the same email unverified again.
                MRUser user = response.body();
                if (user != null) {
                    ManagerUser.getInstance().updateStoredUser(user, getApplicationContext());
                    ActivityAccSettings.this.user = user;
                    originalEmail = ActivityAccSettings.this.user.getEmail();
                    ManagerUser.getInstance().updateStoredUser(user, getApplicationContext());
                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.saved), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MRUser> call, Throwable t) {
                ProgressHUD.dismiss();
                // Conflicts are found by codes inside the error message. A taken phone number or
                // email each gets a dialog, and any other error gets a generic toast.
                String message = t.getMessage();
                if (message != null && message.contains("CM-PHONE-NUMBER-TAKEN")) {
                    onUpdateUserError(false);
                } else if (message != null && message.contains("CM-EMAIL-TAKEN")) {
                    onUpdateUserError(true);
                } else {
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 4), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The title and message depend on which field conflicts. The positive button opens a contact
     * page in the device browser, and cancel just closes the dialog.
     */
    private void onUpdateUserError(boolean isEmailTaken) {
        (new AlertDialog.Builder(this)).setTitle(LocaleHelper.getString(isEmailTaken
                ? R.string.update_user_email_error_title
                : R.string.update_user_phone_error_title
        )).setMessage(LocaleHelper.getString(isEmailTaken
                ? R.string.update_user_email_error_message
                : R.string.update_user_phone_error_message
        )).setPositiveButton(LocaleHelper.getString(R.string.update_user_error_contact), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openDeviceBrowserFor(ActivityAccSettings.this, "https://www.contact-portal.example/kontakt", true);
                dialog.dismiss();
            }
        }).setNegativeButton(LocaleHelper.getString(R.string.update_user_error_cancel), null).create().show();
    }

    // ==================================== GDPR ===================================================

    private boolean updateGdprChanges(Callback<Void> callback) {
        // A request is sent only when the switch differs from the loaded flag: create when it is
        // now on, delete when it is now off. The return value tells saveChanges whether callback
        // will be called.
        if (user.gdprEnabled != gdprEnabled) {
            if (gdprEnabled) {
                ManagerUser.getInstance().createUserGDPR("" + user.getId(), callback);
            } else {
                ManagerUser.getInstance().deleteUserGDPR("" + user.getId(), callback);
            }
            return true;
        }
        return false;
    }

    /**
     * After the base handling, this stores the field text with all spaces removed, so "123 456"
     * becomes "123456".
     */
    class AccTextWatcherPhoneNumber extends TextWatcherPhoneNumber {
        @Override
        public void afterTextChanged(Editable editable) {
            super.afterTextChanged(editable);
            user.setPhoneNumber(editable.toString().replace(" ", ""));
        }
    }

    //// ----------------------------------- BIRTHYEAR PICKER ------------------------------------


    public interface OnBirthyearPicker {
        public void yearSelected(int year);
    }


    /**
     * The wheel spans the current year minus 100 up to the current year. It starts 20 years back
     * unless the given date's year lies strictly inside that span, so a year equal to either end,
     * or outside it, falls back to 20 years back.
     */
    public static void birthyearPicker(Date date, Context context, OnBirthyearPicker onSelected) {
        Calendar c = Calendar.getInstance();
        final int currentYear = c.get(Calendar.YEAR);
        int selectedYear = currentYear - 20;

        if (date != null) {
            c.setTime(date);

            selectedYear = c.get(Calendar.YEAR);
            if (currentYear <= selectedYear || selectedYear <= (currentYear - 100)) {
                selectedYear = currentYear - 20;
            }
        }

        final Dialog dialog = new Dialog(context);
        dialog.setTitle(null);
        dialog.setContentView(R.layout.number_picker_dialog);
        dialog.setCancelable(true);
        TextView p = dialog.findViewById(R.id.button);
        NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        np.setMaxValue(currentYear);
        np.setMinValue(currentYear - 100);
        np.setValue(selectedYear);
        // Wrapping lets scrolling past the current year continue from the oldest year, and the
        // other way round.
        np.setWrapSelectorWheel(true);
        p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelected != null) {
                    // The year is reported only when the dialog's button is tapped. Cancelling the
                    // dialog reports nothing.
                    onSelected.yearSelected(np.getValue());
                }
                dialog.dismiss();
            }
        });
        dialog.show();

    }


}
