/*
 * Runs a two-step check of a phone number or email address: the first step collects the phone
 * number on a custom on-screen keyboard (or an email in a normal field) and asks the server to
 * send a code, and the second step collects a 4-digit code and verifies it. Both steps are
 * instances of this same activity, launched through the static show overloads, whose intent extras
 * onCreate reads into the mode flags that choose the layout and which API calls run. The code step
 * finishes with PHONE_VALIDATION_RESULT_CODE, and the first step's onActivityResult then forwards
 * phone, email, token and user to its own caller under PHONE_VALIDATION_RESULT_PHONE. Static
 * cooldown fields, shared by all instances, throttle repeated code requests.
 */
package com.dallador.zlepseme_cesko.login.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonObject;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.PhoneEditTextView;
import com.dallador.zlepseme_cesko.view.PhoneKeyboardView;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneValidationActivity extends ActivityBase {

    /**
     * These two values serve as result codes and, in show, as request codes; onActivityResult
     * reacts only to the result code CODE, which the code step sets on success.
     */
    public static final int PHONE_VALIDATION_RESULT_PHONE = 11;
    public static final int PHONE_VALIDATION_RESULT_CODE = 12;

    /**
     * The first three keys are written only by show and read in onCreate; the public keys also
     * carry data back in result intents.
     */
    private static final String PHONE_VALIDATION_EXTRA_IS_PHONE_VALIDATION = "isPhoneVaidation";
    private static final String PHONE_VALIDATION_EXTRA_IS_CODE = "isCode";
    private static final String PHONE_VALIDATION_EXTRA_IS_REGISTER = "isRegister";
    public static final String PHONE_VALIDATION_EXTRA_PHONE = "phone";
    public static final String PHONE_VALIDATION_EXTRA_EMAIL = "email";
    public static final String PHONE_VALIDATION_EXTRA_TOKEN = "token";
    public static final String PHONE_VALIDATION_EXTRA_USER = "user";

    /**
     * Defaults apply when an extra is missing; mIsCode selects the code step, mIsPhoneValidation
     * chooses phone over email, and mIsRegister chooses the ApiManager login calls over the
     * ManagerUser calls.
     */
    private boolean mIsRegister = false;
    private boolean mIsPhoneValidation = true;
    private boolean mIsCode = false;
    /**
     * Filled from the intent, overwritten in rightNavClick once input passes validation, then used
     * by the code step to verify and by onActivityResult to build the forwarded result.
     */
    private String mPhone = null;
    private String mEmail = null;

    /**
     * phone_etv holds the phone number in the first step and, shrunk out of sight, serves as the
     * buffer of typed digits in the code step.
     */
    private PhoneEditTextView phone_etv = null;
    private EditText mETCode1 = null;
    private EditText mETCode2 = null;
    private EditText mETCode3 = null;
    private EditText mETCode4 = null;
    private PhoneKeyboardView keyboard = null;
    private EditText emailEt = null;

    /**
     * Static so the throttle lasts across instances; cooldownInterval is in seconds, cooldownFrom
     * is the millisecond time of the last request, and null means no request since the last reset.
     */
    private static Long cooldownInterval = 0l;
    private static Long cooldownFrom = null;

    /**
     * Shrinks phone_etv to zero size with transparent text and no cursor instead of removing it,
     * so it stays the buffer that the keyboard listener writes to and the text watcher reads in
     * the code step; the cast assumes its parent is a LinearLayout.
     */
    private void hidePhoneField() {
        if (phone_etv != null) {
            phone_etv.setBackgroundColor(Color.TRANSPARENT);
            TextView editText = phone_etv.getLabelTextView();
            if (editText != null) {
                editText.setTextColor(Color.TRANSPARENT);
                editText.setCursorVisible(false);
                editText.setHeight(0);
                editText.setWidth(0);
            }
            if (phone_etv.getEditText() != null) {
                phone_etv.getEditText().setTextColor(Color.TRANSPARENT);
                phone_etv.getEditText().setCursorVisible(false);
                phone_etv.getEditText().setHeight(0);
                phone_etv.getEditText().setWidth(0);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) phone_etv.getLayoutParams();
            params.width = 0;
            params.height = 0;
            phone_etv.setLayoutParams(params);
        }
        // The email row is never needed in the code step.
        findViewById(R.id.emailLl).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before the layout is set because the flags decide how each view is
        // configured below.
        mIsRegister = getIntent().getBooleanExtra(PHONE_VALIDATION_EXTRA_IS_REGISTER,mIsRegister);
        mIsPhoneValidation = getIntent().getBooleanExtra(PHONE_VALIDATION_EXTRA_IS_PHONE_VALIDATION,mIsPhoneValidation);
        mIsCode = getIntent().getBooleanExtra(PHONE_VALIDATION_EXTRA_IS_CODE,mIsCode);
        mPhone = getIntent().getStringExtra(PHONE_VALIDATION_EXTRA_PHONE);
        mEmail = getIntent().getStringExtra(PHONE_VALIDATION_EXTRA_EMAIL);

        setContentView(R.layout.activity_phone_validation);
        phone_etv = (PhoneEditTextView) findViewById(R.id.phone_etv);
        emailEt = (EditText) findViewById(R.id.emailEt);

        mETCode1 = (EditText) findViewById(R.id.code_1);
        mETCode2 = (EditText) findViewById(R.id.code_2);
        mETCode3 = (EditText) findViewById(R.id.code_3);
        mETCode4 = (EditText) findViewById(R.id.code_4);
        keyboard = (PhoneKeyboardView) findViewById(R.id.keyboard);

        if (phone_etv != null) {
            if (!mIsCode) {
                // Phone step: the email row is hidden, the soft keyboard is suppressed because
                // PhoneKeyboardView supplies the input, and the field is prefilled from the extra
                // or the application default.
                if(mIsPhoneValidation) {
                    findViewById(R.id.emailLl).setVisibility(View.GONE);
                    phone_etv.setOnClickListener(editTextClickListener);

                    // setShowSoftInputOnFocus exists from API 21 (Lollipop); older versions fall
                    // back to making the text selectable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TextView editText = (TextView) phone_etv.findViewById(R.id.phone_et);
                        editText.setShowSoftInputOnFocus(false);
                    } else {
                        TextView editText = (TextView) phone_etv.findViewById(R.id.phone_et);
                        editText.setTextIsSelectable(true);
                    }

                    if (mPhone != null) {
                        phone_etv.setPhone(mPhone);
                    }else{
                        phone_etv.setPhone(ApplicationMobileRadio.mPhoneDefaultValue);
                    }

                }else{
                    // Email step: the phone field and the digit keyboard are hidden, leaving
                    // emailEt for typing.
                    phone_etv.setVisibility(View.GONE);
                    keyboard.setVisibility(View.GONE);
                }
                phone_etv.setLabelVisible(false);
                phone_etv.getEditText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }else{
                // Code step: the buffer starts empty and a LengthFilter caps it at 4 characters,
                // so keypresses beyond the fourth are dropped.
                phone_etv.getEditText().setText("");
                phone_etv.getEditText().setHint("");

                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(4);
                phone_etv.getEditText().setFilters(filterArray);

                phone_etv.setTextWatcher(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {  }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Splits the buffer into up to four one-character strings, one for each
                        // box; for "12" the boxes show "1", "2", "", "" and the right button stays
                        // inactive until a fourth digit exists.
                        String t = editable.toString();
                        String N1 = t.length() > 0 ? t.substring(0,1) : "";
                        String N2 = t.length() > 1 ? t.substring(1,2) : "";
                        String N3 = t.length() > 2 ? t.substring(2,3) : "";
                        String N4 = t.length() > 3 ? t.substring(3,4) : "";
                        if (mETCode1 != null) {
                            mETCode1.setText(N1);
                        }
                        if (mETCode2 != null) {
                            mETCode2.setText(N2);
                        }
                        if (mETCode3 != null) {
                            mETCode3.setText(N3);
                        }
                        if (mETCode4 != null) {
                            mETCode4.setText(N4);
                        }
                        prepareRightNavButton(!N4.isEmpty());
                    }
                });

                // The field label row is hidden because the four code boxes replace it.
                findViewById(R.id.fieldTextLl).setVisibility(View.GONE);
            }
        }

        // Unlike in the watcher, these calls have no null check, so the four code views must exist
        // in the layout.
        mETCode1.setOnClickListener(editTextClickListener);
        mETCode2.setOnClickListener(editTextClickListener);
        mETCode3.setOnClickListener(editTextClickListener);
        mETCode4.setOnClickListener(editTextClickListener);
        findViewById(R.id.llCode).setVisibility(mIsCode ? View.VISIBLE : View.GONE);

        // Runs after llCode is shown so that only the code boxes remain visible, while the hidden
        // buffer keeps taking input.
        if (mIsCode) {
            hidePhoneField();
        }

        // Every key rebuilds the buffer text with setText, which fires the code-step watcher; for
        // example, "12" plus numberClicked(3) gives "123".
        keyboard.listener = new PhoneKeyboardView.PhoneKeyboardViewListener() {
            @Override
            public void numberClicked(int num) {
                if (phone_etv != null) {
                    phone_etv.getEditText().setText(phone_etv.getEditText().getText().toString() + num);
                }
            }
            @Override
            public void deleteClicked() {
                // Removes the last character; on an empty buffer it simply sets "" again.
                if (phone_etv != null && phone_etv.getEditText().getText() != null) {
                    String s = phone_etv.getEditText().getText().toString();
                    if (s != null && s.length() > 0) {
                        s = s.substring(0, s.length() - 1);
                    }
                    phone_etv.getEditText().setText(s);
                }
            }
            @Override
            public void plusClicked() {
                if (phone_etv != null) {
                    phone_etv.getEditText().setText(phone_etv.getEditText().getText().toString() + "+");
                }
            }
        };

        TextView navLeftBtn = (TextView) findViewById(R.id.navigation_left_item);
        final TextView navRightBtn = (TextView) findViewById(R.id.navigation_right_text_item);
        if (navLeftBtn != null) {
            // The left button reads Back in the code step and Cancel otherwise, and in both cases
            // it only finishes this instance.
            navLeftBtn.setText(LocaleHelper.getString(mIsCode ? R.string.navigation_back : R.string.dialog_cancel));
            navLeftBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    leftNavClick();
                }
            });
        }
        if (navRightBtn != null) {
            navRightBtn.setText(LocaleHelper.getString(mIsCode ? R.string.phone_validation_authorize : R.string.navigation_next));
            navRightBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rightNavClick();
                }
            });
        }

        // Initial state: active in the phone or email step, inactive in the code step until the
        // watcher sees four digits.
        prepareRightNavButton(!mIsCode);

        // The keyboard's action key behaves like the right button; returning false lets default
        // handling continue.
        phone_etv.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == 66 || actionId == EditorInfo.IME_ACTION_DONE) {
                    navRightBtn.performClick();
                }
                return false;
            }
        });
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        // The header picks the code title, then the phone title, then the email title, in that
        // order of precedence.
        setTextToView(mIsCode ? R.string.validate_phone_code_title:(mIsPhoneValidation ? R.string.validate_phone_title:R.string.validate_email_title), R.id.tvHeader);
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.remove_account_yes, R.id.navigation_right_text_item);
        setTextToView((mIsPhoneValidation ? R.string.validate_phone_title_label:R.string.validate_email_title_label), R.id.fieldTv);
        // Only the phone step shows an explanatory hint; the code and email steps clear it.
        if (mIsCode) {
            setTextToView(null, R.id.page_hint);
        }else if (mIsPhoneValidation) {
            setTextToView(R.string.validate_phone_1_step_info, R.id.page_hint);
        }else {
            setTextToView(null, R.id.page_hint);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        focusEditText(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reached when a code step started by this instance succeeds. Its phone from the server
        // user takes precedence over mPhone, email comes from this instance, token and user come
        // from the child, and finishing with RESULT_PHONE gives the original caller one result for
        // both steps. On the non-register path the child sets no intent, so data is null and only
        // mPhone and mEmail are forwarded.
        if (resultCode == PHONE_VALIDATION_RESULT_CODE) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Intent intent = new Intent();
            if(data != null && data.hasExtra(PHONE_VALIDATION_EXTRA_PHONE)){
                intent.putExtra(PHONE_VALIDATION_EXTRA_PHONE,data.getStringExtra(PHONE_VALIDATION_EXTRA_PHONE));
            }else if (mPhone != null) {
                intent.putExtra(PHONE_VALIDATION_EXTRA_PHONE, mPhone);
            }
            if(mEmail != null) {
                intent.putExtra(PHONE_VALIDATION_EXTRA_EMAIL, mEmail);
            }
            String token = data != null ? data.getStringExtra(PHONE_VALIDATION_EXTRA_TOKEN) : null;
            if (token != null){
                intent.putExtra(PHONE_VALIDATION_EXTRA_TOKEN,token);
            }
            if(data != null && data.hasExtra(PHONE_VALIDATION_EXTRA_USER)) {
                intent.putExtra(PHONE_VALIDATION_EXTRA_USER, data.getStringExtra(PHONE_VALIDATION_EXTRA_USER));
            }
            setResult(PHONE_VALIDATION_RESULT_PHONE, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress overlay still showing from a running request when the activity
        // goes away.
        ProgressHUD.dismiss();
        super.onDestroy();
    }

    private View.OnClickListener editTextClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            focusEditText(false);
        }
    };

    private void focusEditText(boolean withoutKeyBoard) {
    }

    public void leftNavClick() {
        finish();
    }

    public void rightNavClick() {
        // The cooldown check runs first; in the code step it always passes.
        if (!canValidatePhoneNow()) {
            return; //zatial sa neda
        }

        if (phone_etv != null) {
            if (!mIsCode) {
                // The phone is read even in email mode and sent with the request; the ternary
                // below validates only the field that the mode uses.
                String phone = phone_etv.getFullPhone();
                String email = "";
                if (emailEt.getText() != null) {
                    email = emailEt.getText().toString();
                }
                if ( mIsPhoneValidation ? PhoneEditTextView.PhonePrefix.validatePhone(phone) : Util.isValidEmail(email) ) {
                    // each new request doubles the wait before the next one
                    cooldownFrom = new java.util.Date().getTime();
                    if (cooldownInterval == 0) {
                        cooldownInterval = 30l;
                    }else{
                        cooldownInterval = cooldownInterval * 2;
                    }
                    // Stored so that onActivityResult can forward them once the code step returns.
                    mPhone = phone;
                    mEmail = email;

                    ProgressHUD.show(this);
                    if (mIsRegister) {
                        // Register path: after the code is sent, a code-step child is started from
                        // this activity, so its result comes back to this instance's
                        // onActivityResult; emailValue is a final copy for the anonymous callback.
                        final Activity self = this;
                        final String emailValue = email;
                        ApiManager.getInstance().loginSendAuthCode(phone, email, new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                PhoneValidationActivity.show(self, phone, emailValue, mIsPhoneValidation, true, mIsRegister);
                                ProgressHUD.dismiss();
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                // A failure whose message equals this key gets its own localized
                                // toast; anything else goes through the generic apiError text.
                                if (t!= null && "error_request_invalid_phone".equals(t.getMessage())) {
                                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.error_request_invalid_phone), Toast.LENGTH_LONG).show();
                                }else {
                                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 93), Toast.LENGTH_SHORT).show();
                                }
                                ProgressHUD.dismiss();
                            }
                        });
                    }else {
                        final Activity self = this;
                        // Non-register path: the code step opens with only the phone, in phone
                        // mode and non-register.
                        ManagerUser.getInstance().requestPhoneValidation(phone,new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                PhoneValidationActivity.show(self, phone, true);
                                ProgressHUD.dismiss();
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                if (t!= null && "error_request_invalid_phone".equals(t.getMessage())) {
                                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.error_request_invalid_phone), Toast.LENGTH_LONG).show();
                                }else {
                                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 58), Toast.LENGTH_SHORT).show();
                                }
                                ProgressHUD.dismiss();
                            }
                        });
                    }
                }else{
                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.phone_validation_error), Toast.LENGTH_LONG).show();
                }
            } else {
                // Spaces are stripped and exactly four characters are required before any request
                // is sent.
                String code = phone_etv.getEditText().getText().toString().replace(" ", "");
                if (code.length() == 4) {
                    ProgressHUD.show(this);

                    if (mIsRegister) {
                        // mPhone and mEmail here come from the extras that the first step passed
                        // through show.
                        ApiManager.getInstance().loginVerifyAuthCode(mPhone, mEmail, code, new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                ProgressHUD.dismiss();

                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                                Intent intent = new Intent();

                                // Reads the token from data.token and the user from
                                // data.user.data; the phone number is taken from the user object
                                // only when it has a phoneNumber field. With a null body the
                                // result intent carries no extras.
                                if (response.body() != null) {
                                    JsonObject jObj = response.body().getAsJsonObject("data");
                                    String token = jObj.get("token").getAsString();
                                    JsonObject user = jObj.getAsJsonObject("user");
                                    if (user != null) {
                                        user = user.getAsJsonObject("data");
                                    }

                                    intent.putExtra(PHONE_VALIDATION_EXTRA_TOKEN, token);
                                    intent.putExtra(PHONE_VALIDATION_EXTRA_USER, user != null ? user.toString() : null);

                                    String phone = null;
                                    if (user != null && user.has("phoneNumber")) {
                                        phone = user.get("phoneNumber").getAsString();
                                    }

                                    if (phone != null) {
                                        intent.putExtra(PHONE_VALIDATION_EXTRA_PHONE, phone);
                                    }

                                    if (mEmail != null && !mEmail.isEmpty()) {
                                        intent.putExtra(PHONE_VALIDATION_EXTRA_EMAIL, mEmail);
                                    }
                                }

                                // The result CODE triggers the forwarding in the parent instance's
                                // onActivityResult.
                                setResult(PHONE_VALIDATION_RESULT_CODE, intent);
                                finish();
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                                // Phone and email code errors each map to their own localized
                                // toast, and any other failure uses the generic text.
                                if ("phone_code_validation_error".equals(t.getMessage())) {
                                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.phone_code_validation_error), Toast.LENGTH_LONG).show();
                                } else if ("email_code_validation_error".equals(t.getMessage())) {
                                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.email_code_validation_error), Toast.LENGTH_LONG).show();
                                }else {
                                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 59), Toast.LENGTH_SHORT).show();
                                }
                                ProgressHUD.dismiss();
                            }
                        });
                    }else {
                        // The overload of requestPhoneValidation that takes a code does the
                        // verification; success sets the result with no data.
                        ManagerUser.getInstance().requestPhoneValidation(mPhone, code, new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                ProgressHUD.dismiss();
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                setResult(PHONE_VALIDATION_RESULT_CODE);
                                finish();
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                if ("phone_code_validation_error".equals(t.getMessage())) {
                                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.phone_code_validation_error), Toast.LENGTH_LONG).show();
                                }else {
                                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 59), Toast.LENGTH_SHORT).show();
                                }
                                ProgressHUD.dismiss();
                            }
                        });
                    }
                }else{
                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.phone_code_empty_validation_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Swaps between the active and the gray button background, and tints it with the account's
     * configured color only when it is active.
     */
    private void prepareRightNavButton(boolean isBtnActive) {
        TextView navRightBtn = (TextView) findViewById(R.id.navigation_right_text_item);
        if (navRightBtn != null) {
            Drawable newDrawable = ResourcesCompat.getDrawable(this.getResources(),(isBtnActive ? R.drawable.ios_button2:R.drawable.ios_button2_gray),null);
            navRightBtn.setBackground(newDrawable);
            if (isBtnActive) {
                UtilRes.setBackgroundDrawableTint(navRightBtn, AccountConfigManager.sharedManager().getNavigationRightItemColor());
            }
        }
    }

    /**
     * Puts the throttle back in its first-request state: no wait, and the next request sets a
     * 30-second interval.
     */
    public static void resetCooldownValues() {
        cooldownFrom = null;
        cooldownInterval = 0l;
    }

    /**
     * Allows a request once the last one is older than its interval. For example, with an interval
     * of 60 s and a request at time T, a check at T+15000 ms gives canOpenIn 45000, so the toast
     * shows 45 and the request is refused. At exactly T+60000 canOpenIn is 0, which is not below
     * zero, so the request is still refused.
     */
    private boolean canValidatePhoneNow() {
        if (mIsCode) {
            return true;
        }
        if (cooldownFrom == null) {
            return true;
        }
        long now = new java.util.Date().getTime();
        long endCooldown = cooldownFrom + cooldownInterval * 1000;
        long canOpenIn = endCooldown - now;
        if (canOpenIn < 0l) {
            return true;
        }
        // Whole seconds are shown truncated, so 45999 ms displays as 45.
        String text = String.format(LocaleHelper.getString(R.string.validate_phone_cooldown), (int)canOpenIn/1000);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * The shorter overloads default to phone mode, no email, the first step and the non-register
     * path.
     */
    public static void show(Activity activity, String phone) {
        show(activity,phone,false);
    }
    public static void show(Activity activity, String phone, boolean showCode) {
        show(activity,phone,showCode,false);
    }
    public static void show(Activity activity, String phone, boolean showCode, boolean isRegister) {
        show(activity, phone, null, true, showCode, isRegister);
    }
    public static void show(Activity activity, String phone, String email, boolean isPhoneVaidation, boolean showCode, boolean isRegister) {
        Intent intent = new Intent(new Intent(activity, PhoneValidationActivity.class));
        // Empty phone or email values are left out, so onCreate reads them as null.
        if (phone != null && !phone.isEmpty()) {
            intent.putExtra(PHONE_VALIDATION_EXTRA_PHONE,phone);
        }
        if (email != null && !email.isEmpty()) {
            intent.putExtra(PHONE_VALIDATION_EXTRA_EMAIL,email);
        }
        intent.putExtra(PHONE_VALIDATION_EXTRA_IS_PHONE_VALIDATION,isPhoneVaidation);
        intent.putExtra(PHONE_VALIDATION_EXTRA_IS_CODE,showCode);
        intent.putExtra(PHONE_VALIDATION_EXTRA_IS_REGISTER,isRegister);
        // The request code marks which step was launched; the code step is always started for a
        // result so that its outcome returns to the caller.
        activity.startActivityForResult(intent, showCode ? PHONE_VALIDATION_RESULT_CODE:PHONE_VALIDATION_RESULT_PHONE);
    }
}
