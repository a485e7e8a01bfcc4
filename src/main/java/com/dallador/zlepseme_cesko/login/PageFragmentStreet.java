/*
 * Runs the login step where the user picks a street. Tapping the input opens ActivityStreetSelect
 * for a result with request code 100. onActivityResult stores the returned Street in ManagerUser
 * and shows its name. Confirm requires a stored street, and skip clears it; both then broadcast
 * ACTION_SET_PHONE. A local ACTION_SET_STREET broadcast refreshes the field from ManagerUser, and
 * clearData drops the shared StreetCacheManager.
 */
package com.dallador.zlepseme_cesko.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityLogin;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.Street;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.AutoCompleteHintTextView;

@Deprecated
public class PageFragmentStreet extends PageFragment {
    /**
     * Shows the name of the street stored in ManagerUser, or empties the field when no street is
     * stored.
     */
    private BroadcastReceiver mLocalReceiverLoginStreet = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AutoCompleteHintTextView input = getInput();
            if(input != null) {
                Street street = ManagerUser.getInstance().getStreet();
                input.setText(street != null ? street.getName() : null);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the activity as context; onDestroy unregisters the same receiver instance.
        ActivityBase.registerLocalReciever(getActivity(), mLocalReceiverLoginStreet, ActivityLogin.ACTION_SET_STREET);
    }

    @Override
    public void onDestroy() {
        ActivityBase.unregisterLocalReceiver(getActivity(), mLocalReceiverLoginStreet);

        super.onDestroy();
    }

    @Override
    protected View.OnClickListener registerGlobalClickListener(View view) {
        // The text field gets the same page-wide listener as the views wired by PageFragment, so a
        // tap on it is handled like those clicks.
        View.OnClickListener listener = super.registerGlobalClickListener(view);

        AutoCompleteHintTextView input = getInput();
        if(input != null)
            input.setOnClickListener(listener);

        return listener;
    }

    @Override
    protected void onInput() {
        super.onInput();

        Intent intent = new Intent(getContext(), ActivityStreetSelect.class);
        // Request code 100 must match the check in onActivityResult.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes go only to the superclass.
        if(requestCode != 100)
            return;

        // A street is applied only when the result code is RESULT_CANCELED and data is present;
        // without data the stored street stays unchanged.
        if(resultCode == Activity.RESULT_CANCELED) {
            if(data == null)
                return;

            ManagerUser manager = ManagerUser.getInstance();

            // Set street
            Street street = (Street)data.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT);
            manager.setStreet(street);

            // Update street input
            AutoCompleteHintTextView input = getInput();
            if(input != null)
                input.setText(street.getName());
        }
    }


    @Override
    protected void onConfirm() {
        // Validation reads the stored Street, not the field text, so typed text without a
        // selection does not pass.
        Street street = ManagerUser.getInstance().getStreet();
        if(street == null) {
            Toast.makeText(getActivity(), LocaleHelper.getString(R.string.street_validation_error), Toast.LENGTH_LONG).show();
            return;
        }

        ActivityLogin.broadcastStepAction(getActivity(), ActivityLogin.ACTION_SET_PHONE);
    }

    @Override
    protected void onSkip() {
        super.onSkip();

        // Clearing the stored street means later steps see no street after a skip.
        ManagerUser.getInstance().setStreet(null);

        ActivityLogin.broadcastStepAction(getActivity(), ActivityLogin.ACTION_SET_PHONE);
    }

    /**
     * Left empty so that taps on the container do nothing on this page.
     */
    @Override
    protected void onClickContainer() {

    }


    public static class Factory extends PageFragment.Factory {
        public Factory(Data data) {
            super(data);
        }

        @Override
        protected PageFragmentStreet create() {
            return new PageFragmentStreet();
        }
    }


    /**
     * Cancels any pending street request and drops the singleton; the next getInstance call starts
     * with an empty cache.
     */
    public static void clearData() {
        StreetCacheManager.recycle();
    }
}
