/*
 * Runs the login step where the user types the verification code for their phone number. On
 * confirm, onConfirm rejects an empty code or a missing connection with a toast; otherwise it
 * shows a loading dialog and sends the code, together with the phone number held by the
 * ManagerUser singleton, for validation. PhoneCodeCallback closes the dialog and either shows an
 * error or, when the reply's status is true, broadcasts ACTION_REGISTER to move on. The fragment
 * registers a local receiver in onCreate and removes it in onDestroy; the receiver empties the
 * input on ACTION_SET_PHONE_CODE.
 */
package com.dallador.zlepseme_cesko.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityLogin;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.dialog.LoadingDialog;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.dallador.zlepseme_cesko.view.AutoCompleteHintTextView;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class PageFragmentPhoneCode extends PageFragment {
    /**
     * Empties the code field whenever the login activity broadcasts ACTION_SET_PHONE_CODE; if
     * getInput returns null the broadcast is ignored.
     */
    private final BroadcastReceiver mClearInputReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AutoCompleteHintTextView input = getInput();
            if(input != null)
                input.setText(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here and unregistering in onDestroy keeps the receiver active for the
        // fragment's whole lifetime, not only while its view exists.
        ActivityBase.registerLocalReciever(getContext(), mClearInputReceiver, ActivityLogin.ACTION_SET_PHONE_CODE);
    }

    @Override
    public void onDestroy() {
        // The same receiver instance registered in onCreate must be passed here, and it is removed
        // before super.onDestroy runs.
        ActivityBase.unregisterLocalReceiver(getContext(), mClearInputReceiver);

        super.onDestroy();
    }

    /**
     * Gets current input text.<br>
     * Note that return value may be null.
     * @return Current input text
     */
    public String getInputPhoneCode() {
        AutoCompleteHintTextView input = getInput();
        if(input == null)
            return null;

        String inputText = AutoCompleteHintTextView.string(input.getText());
        if(inputText == null)
            return null;

        return inputText;
    }

    @Override
    protected void onConfirm() {
        String phoneCode = getInputPhoneCode();

        // A null code (no input view) and an empty string are both rejected before any request or
        // dialog is created.
        if(phoneCode == null || phoneCode.isEmpty()) {
            Toast.makeText(getContext(), LocaleHelper.getString(R.string.phone_code_empty_validation_error), Toast.LENGTH_LONG).show();
            return;
        }

        // Connectivity is checked before the loading dialog is shown, so an offline tap leaves no
        // dialog open.
        if(!UtilNet.isConnected(getContext())) {
            Toast.makeText(getContext(), LocaleHelper.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog is closed later by the callback through LoadingDialog.dismissDefault, on both
        // response and failure.
        new LoadingDialog().show(getFragmentManager(), "phoneCodeLoadingDialog");


        ManagerUser user = ManagerUser.getInstance();
        // The phone number is read from ManagerUser, not from this page, so it must already be
        // stored there when the code is confirmed.
        user.validatePhoneCode(user.getPhone(), phoneCode, new PhoneCodeCallback(getContext()));
    }

    /**
     * Static, so it keeps only the Context it is given and not the fragment; a null context makes
     * both callbacks return without closing the dialog.
     */
    protected static class PhoneCodeCallback implements Callback<JSONObject> {
        private Context mContext;

        public PhoneCodeCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            Context context = mContext;
            if(context == null) {
                return;
            }

            LoadingDialog.dismissDefault(context);


            // Only a status read as true moves on; the false default passed here decides the
            // outcome when the value can't be read, so a body of {"status":false} shows the
            // validation error.
            if(UtilJson.getBoolean(response.body(), "status", false) == false) {
                Toast.makeText(mContext, LocaleHelper.getString(R.string.phone_code_validation_error), Toast.LENGTH_SHORT).show();
                return;
            }

            startRegister();
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            ManagerUser.getInstance().setCity(null);

            Context context = mContext;
            if(context == null) {
                return;
            }

            LoadingDialog.dismissDefault(context);

            // The toast text is built from the Throwable by UtilNet.handleRequestException.
            Toast.makeText(context, UtilNet.handleRequestException(context, t), Toast.LENGTH_SHORT).show();
        }


        /**
         * Connectivity is checked again after the reply, and the register step is broadcast only
         * while a connection exists.
         */
        protected void startRegister() {
            Context context = mContext;
            if(!UtilNet.isConnected(context)) {
                Toast.makeText(context, LocaleHelper.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                return;
            }

            ActivityLogin.broadcastStepAction(context, ActivityLogin.ACTION_REGISTER);
        }
    }


    /**
     * The pager builds pages through factories; create returns a fresh fragment and the Data is
     * passed to PageFragment.Factory.
     */
    public static class Factory extends PageFragment.Factory {
        public Factory(Data data) {
            super(data);
        }

        @Override
        protected PageFragmentPhoneCode create() {
            return new PageFragmentPhoneCode();
        }

    }
}
