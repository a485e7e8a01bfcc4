/*
 * Page for entering the user's phone number. A TextWatcherPhoneNumber is attached to the input,
 * and confirm extracts and validates the number, stores it in ManagerUser, checks connectivity,
 * shows a loading dialog and requests a phone code. PhoneCallback dismisses the dialog and
 * broadcasts ACTION_SET_PHONE_CODE on a response, or shows an error toast on failure. Skip clears
 * the phone and broadcasts ACTION_REGISTER.
 */
package com.dallador.zlepseme_cesko.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dallador.zlepseme_cesko.ActivityLogin;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.dialog.LoadingDialog;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherPhoneNumber;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.dallador.zlepseme_cesko.view.AutoCompleteHintTextView;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Page for user phone number input in registration flow
 */
@Deprecated
public class PageFragmentPhone extends PageFragment {
    public static class Factory extends PageFragment.Factory {
        public Factory(Data data) {
            super(data);
        }

        @Override
        protected PageFragmentPhone create() {
            return new PageFragmentPhone();
        }
    }
    public PageFragmentPhone() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AutoCompleteHintTextView input = getInput();
        if(input != null) {
            // Added after super, so the text set from Data is already in the input when the
            // watcher starts.
            input.addTextChangedListener(new TextWatcherPhoneNumber());
        }
    }

    /**
     * Returns null when there is no input or no text; otherwise TextWatcherPhoneNumber extracts
     * the number from the shown text.
     */
    public String getInputPhoneNumber()
    {
        String inputPhoneNumberFinal = null;
        AutoCompleteHintTextView input = getInput();

        if(input != null) {
            CharSequence inputPhoneNumber = AutoCompleteHintTextView.string(input.getText());

            if(inputPhoneNumber != null) {
                inputPhoneNumberFinal = TextWatcherPhoneNumber.getPhoneNumber(inputPhoneNumber.toString());
            }
        }

        return inputPhoneNumberFinal;
    }

    /**
     * Doesn't call super, so the keyboard is not hidden here. The phone is stored before the
     * connectivity check, so it stays set even when no request is sent.
     */
    @Override
    protected void onConfirm() {
        final String phone = getInputPhoneNumber();
        boolean valid = TextWatcherPhoneNumber.validatePhoneNumber(phone);

        // Validate phone
        if(valid) {
            ManagerUser.getInstance().setPhone(phone);
        } else {
            Context context = getActivity();
            final String message = LocaleHelper.getString(R.string.phone_validation_error);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            return;
        }

        // Check for internet connection
        Context context = getContext();

        if(!UtilNet.isConnected(context))
        {
            context = getActivity();
            final String message = LocaleHelper.getString(R.string.no_internet_connection);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            return;
        }

        // Send phone number
        new LoadingDialog().show(getFragmentManager(), "phoneLoadingDialog");
        // The loading dialog is dismissed by PhoneCallback through LoadingDialog.dismissDefault
        // with the context passed here.
        ManagerUser.getInstance().getPhoneCode(phone, new PhoneCallback(getContext()));
    }

    @Override
    protected void onSkip() {
        // super hides the keyboard; the phone is cleared and the flow jumps straight to
        // registration.
        super.onSkip();

        ManagerUser.getInstance().setPhone(null);
        ActivityLogin.broadcastStepAction(getContext(), ActivityLogin.ACTION_REGISTER);
    }

    protected static class PhoneCallback implements Callback<JSONObject> {
        private Context mContext = null;

        public PhoneCallback(Context context)
        {
            mContext = context;
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            Context context = mContext;

            if(context == null)
                return;

            LoadingDialog.dismissDefault(context);

            ActivityLogin.broadcastStepAction(mContext, ActivityLogin.ACTION_SET_PHONE_CODE);
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Runs before the context check, so it happens even when no UI can be updated.
            ManagerUser.getInstance().setCity(null);

            Context context = mContext;

            if(context == null)
                return;

            LoadingDialog.dismissDefault(context);

            context = mContext;
            Toast toast = Toast.makeText(context, UtilNet.handleRequestException(context, t), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
