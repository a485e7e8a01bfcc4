/*
 * Two-stage phone verification dialog built on DialogInput. While mPhoneNumber is null, the user
 * types a number formatted by TextWatcherPhoneNumber, and the positive button requests a code
 * through ManagerUser.getPhoneCode. PhoneCallback then broadcasts ACTION_DIALOG_PHONE, whose
 * receiver stores the number and switches the texts, hint and input to code entry. In the second
 * stage the positive button sends the code to validatePhoneCode. PhoneCodeCallback checks the
 * status flag and registers the phone, and the InputCallback used for that dismisses the dialog by
 * broadcast. mPhoneNumber survives recreation through the saved instance state.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherPhoneNumber;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class DialogPhone extends DialogInput {
    /**
     * Sent synchronously by PhoneCallback and handled by mPhoneReceiver, which is registered in
     * onCreate and unregistered in onDestroy.
     */
    protected static final String ACTION_DIALOG_PHONE = DialogPhone.class.getName() + ".ACTION_DIALOG_PHONE";

    /**
     * Null marks the phone stage; once set, the dialog is in the code stage and the overridden
     * getters return code-stage texts.
     */
    protected String mPhoneNumber = null;

    protected final BroadcastReceiver mPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the number before the field is cleared below; afterwards the field no longer
            // holds it.
            DialogPhone.this.mPhoneNumber = getInputPhoneNumber();

            // mPhoneNumber is now set, so the overridden getters give the code-stage title,
            // message and hint.
            setText(getHelpTitleView(), getHelpTitle());
            setText(getHelpMessageView(), getHelpMessage());
            EditText editText = getInputView();
            setText(editText, null);
            if (editText != null) {
                // Removes the phone formatter so the code is not run through it; setupDialogView
                // likewise skips adding it once a number is known.
                editText.removeTextChangedListener(TextWatcherPhoneNumber.INSTANCE);
                editText.setHint(getInputHint());
            }
        }
    };

    public DialogPhone() {
        super();
        setTitle(LocaleHelper.getString(R.string.more_user_info_dialog_title));
        setImageRes(R.mipmap.dialog_image_phone);
        setHelpTitle(LocaleHelper.getString(R.string.more_user_info_dialog_phone_subtitle));
        setHelpMessage(LocaleHelper.getString(R.string.more_user_info_dialog_phone_description));
        // The input is prefilled with the phone prefix string, and setupDialogView later puts the
        // cursor after it.
        setInput(LocaleHelper.getString(R.string.app_phone_prefix));
        setInputHint(LocaleHelper.getString(R.string.text_field_placebolder_enter_phone)); // hint
        setInputIconLeftRes(R.mipmap.icon_login_device);
        setButtonPositiveText(LocaleHelper.getString(R.string.dialog_btn_app_confirm));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the stage in onCreate, which runs before the fragment's view is created, so
            // setupDialogView and the getters already see the right stage.
            mPhoneNumber = savedInstanceState.getString("phoneNumber", null);
        }

        ActivityBase.registerLocalReciever(getContext(), mPhoneReceiver, ACTION_DIALOG_PHONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate so the receiver does not outlive the fragment.
        ActivityBase.unregisterLocalReceiver(getContext(), mPhoneReceiver);
    }

    @Override
    protected void setupDialogView(ViewGroup root, Bundle savedInstanceState) {
        super.setupDialogView(root, savedInstanceState);

        EditText editView = getInputView();
        if (editView != null) {
            // The formatter is attached only in the phone stage; a dialog recreated in the code
            // stage gets no watcher.
            if (mPhoneNumber == null) {
                editView.addTextChangedListener(TextWatcherPhoneNumber.INSTANCE);
            }
            editView.setInputType(InputType.TYPE_CLASS_PHONE);
            // Moves the cursor to the end of any prefilled text, such as the phone prefix.
            editView.setSelection(editView.getText().length());
        }
    }

    @Override
    protected void onInput() {
        super.onInput();
        EditText editView = getInputView();
        if (editView != null) {
            // Each tap on the field puts the cursor back at the end, so typing continues after
            // existing text.
            editView.setSelection(editView.getText().length());
        }
    }

    public String getInputPhoneNumber() {
        String rawNumber = getInputText();
        // Turns the formatted field text into a number via TextWatcherPhoneNumber; used for
        // validation here and by the receiver to remember the number.
        return TextWatcherPhoneNumber.getPhoneNumber(rawNumber);
    }

    @Override
    protected void onDismissPositive() {
        if (mPhoneNumber == null) {
            String phone = getInputPhoneNumber();
            // Each failed check shows a toast and returns, leaving the dialog open in the phone
            // stage.
            if (!TextWatcherPhoneNumber.validatePhoneNumber(phone)) {
                Toast.makeText(getActivity(), LocaleHelper.getString(R.string.phone_validation_error), Toast.LENGTH_LONG).show();
                return;
            }
            if (!UtilNet.isConnected(getContext())) {
                Toast.makeText(getContext(), LocaleHelper.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                return;
            }
            // loadingDialog
            new LoadingDialog().show(getFragmentManager(), "phoneCodeLoadingDialog");

            // PhoneCallback gets only the context, not this dialog; it reaches back through the
            // ACTION_DIALOG_PHONE broadcast.
            ManagerUser.getInstance().getPhoneCode(phone, new PhoneCallback(getContext()));
        } else {
            // FIXME kontrola rozmedzia kodu podla tvaru
            String code = getInputText();
            // Only null or empty is rejected here; any other code is sent to the server.
            if (code == null || code.isEmpty()) {
                Toast.makeText(getContext(), LocaleHelper.getString(R.string.phone_code_empty_validation_error), Toast.LENGTH_LONG).show();
                return;
            }
            if (!UtilNet.isConnected(getContext())) {
                Toast.makeText(getContext(), LocaleHelper.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                return;
            }
            // loadingDialog
            new LoadingDialog().show(getFragmentManager(), "phoneCodeLoadingDialog");

            // The stored number is sent rather than the field, since the field now holds the code.
            ManagerUser.getInstance()
                    .validatePhoneCode(mPhoneNumber, code,
                            new PhoneCodeCallback(getContext(), getFragmentManager(), mPhoneNumber));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only in the code stage; a missing key restores to null, which is the phone stage.
        if (mPhoneNumber != null) {
            outState.putString("phoneNumber", mPhoneNumber);
        }
    }

    @Override
    public String getHelpTitle() {
        // In the phone stage it returns the value set in the constructor; once a number is stored
        // it returns the fixed code-stage string. getHelpMessage and getInputHint below follow the
        // same rule.
        if (mPhoneNumber == null) {
            return super.getHelpTitle();
        }
        return LocaleHelper.getString(R.string.more_user_info_dialog_phone_code_subtitle);
    }

    @Override
    public String getHelpMessage() {
        if (mPhoneNumber == null) {
            return super.getHelpMessage();
        }
        return LocaleHelper.getString(R.string.more_user_info_dialog_phone_code_description);
    }

    @Override
    public String getInputHint() {
        if (mPhoneNumber == null) {
            return super.getInputHint();
        }
        return LocaleHelper.getString(R.string.text_field_placebolder_enter_phone_code);
    }

    /**
     * Handles the code request: on a response it closes the loading dialog and sends
     * ACTION_DIALOG_PHONE with sendBroadcastSync, so the receiver switches the stage before
     * onResponse returns.
     */
    protected static class PhoneCallback implements Callback<JSONObject> {
        private Context mContext;

        public PhoneCallback(Context context) {
            this.mContext = context;
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if (mContext == null) {
                return;
            }
            LoadingDialog.dismissDefault(mContext);

            LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent(ACTION_DIALOG_PHONE));
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            if (mContext == null) {
                return;
            }
            LoadingDialog.dismissDefault(mContext);
            // On failure no broadcast is sent, so the dialog stays in the phone stage.
            Toast.makeText(mContext, UtilNet.handleRequestException(mContext, t), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the phone number and fragment manager itself because this static callback has no
     * reference to the dialog.
     */
    protected static class PhoneCodeCallback implements Callback<JSONObject> {
        private Context mContext;
        private FragmentManager mFragmentManager;
        private String mPhoneNumber;

        public PhoneCodeCallback(Context context, FragmentManager fragmentManager, String phoneNumber) {
            this.mContext = context;
            this.mFragmentManager = fragmentManager;
            this.mPhoneNumber = phoneNumber;
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if (mContext == null) {
                return;
            }
            LoadingDialog.dismissDefault(mContext);

            // Anything but a true status shows the validation error and stops, leaving the dialog
            // open for another code.
            if (!UtilJson.getBoolean(response.body(), "status", false)) {
                Toast.makeText(mContext, LocaleHelper.getString(R.string.phone_code_validation_error), Toast.LENGTH_SHORT).show();
                return;
            }
            registerPhone();
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            if (mContext == null) {
                return;
            }
            LoadingDialog.dismissDefault(mContext);
            Toast.makeText(mContext, UtilNet.handleRequestException(mContext, t), Toast.LENGTH_SHORT).show();
        }

        protected void registerPhone() {
            new LoadingDialog().setTitle(LocaleHelper.getString(R.string.updating_user_data)).show(mFragmentManager);

            final ManagerUser managerUser = ManagerUser.getInstance();
            // The phone is set on ManagerUser before the request, and handleError clears it again,
            // so a failed registration leaves no phone set.
            managerUser.setPhone(mPhoneNumber);

            managerUser.registerPhone(
                    new InputCallback<JSONObject>(mContext) {
                        @Override
                        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                            // super shows the toast, saves preferences and broadcasts the dismiss
                            // action; only then is the loading dialog closed.
                            super.onResponse(call, response);
                            LoadingDialog.dismissDefault(getContext());
                        }

                        @Override
                        protected void handleError(Call<JSONObject> call, Throwable t) {
                            LoadingDialog.dismissDefault(getContext());
                            managerUser.setPhone(null);
                            // todo spravne HTTP kody?
                            if (t != null && t instanceof ResponseException) {
                                Response response = ((ResponseException) t).getResponse();
                                if (response != null && response.code() == 400) {
                                    Toast.makeText(getContext(), LocaleHelper.getString(R.string.error_request_invalid_phone), Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            super.handleError(call, t);
                        }
                    }
            );
        }
    }

}
