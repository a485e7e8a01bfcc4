/*
 * Page where the user picks a municipality. Tapping the input opens ActivityCitySelect with
 * request code 100, and onActivityResult stores the returned City both here and in ManagerUser and
 * shows its name. Confirm either shows a validation toast or broadcasts ACTION_SET_PHONE to move
 * to the next step. StreetCallback handles a street-list response and picks the next step by
 * whether the list is empty. A connection-state receiver is unregistered when the page is
 * destroyed.
 */
package com.dallador.zlepseme_cesko.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.ActivityLogin;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.dialog.LoadingDialog;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.city.Street;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.ConnectionStateReceiver;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.dallador.zlepseme_cesko.view.AutoCompleteHintTextView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Page for municipality input in registration flow
 */
@Deprecated
public class PageFragmentCity extends PageFragment {

    private City mSelectedCity = null;
    /**
     * When onStateChange reports init, the receiver unregisters itself from the context it was
     * called with.
     */
    private final ConnectionStateReceiver mConnectionStateReceiver = new ConnectionStateReceiver() {
        @Override
        public void onStateChange(Context context, Intent intent, boolean init) {
            if (init) {
                context.unregisterReceiver(this);
            }
        }
    };

    public static class Factory extends PageFragment.Factory {
        public Factory(Data data) {
            super(data);
        }

        @Override
        protected PageFragmentCity create() {
            return new PageFragmentCity();
        }
    }

    public PageFragmentCity() {
    }

    @Override
    public void onDestroy() {
        unregisterConnectionStateReceiver();
        super.onDestroy();
    }

    /**
     * The street cache is recycled only when ManagerUser reports that the city changed, so streets
     * cached for another city are dropped. The local field is set either way.
     */
    protected boolean setSelectedCity(City city) {
        mSelectedCity = city;
        ManagerUser userManager = ManagerUser.getInstance();
        boolean changed = userManager.setCity(city);

        if (changed) {
            StreetCacheManager.recycle();
        }

        return changed;
    }

    /**
     * With no city chosen, the toast depends on the input text: non-empty text gets the no-match
     * message, empty text the empty-field message, and a missing input gets no toast.
     */
    protected void confirmCity() {
        if (mSelectedCity == null) {
            AutoCompleteHintTextView input = getInput();

            if (input != null) {
                String inputName = AutoCompleteHintTextView.string(input.getText());

                if ((inputName != null) && (!inputName.isEmpty())) {
                    Context context = getActivity();
                    String message = LocaleHelper.getString(R.string.city_validation_no_match_error);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } else {
                    Context context = getActivity();
                    String message = LocaleHelper.getString(R.string.city_validation_empty_error);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Broadcast profile input steps
            ActivityLogin.broadcastStepAction(getContext(), ActivityLogin.ACTION_SET_PHONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Matches the request code used in onInput; the City is read only when the result code
            // is RESULT_CANCELED and data is present.
            case 100:
                if (resultCode == Activity.RESULT_CANCELED) {
                    if(data != null) {
                        Object result = data.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT);
                        // The extra is cast directly to City, and its name is then written into
                        // the input.
                        City city = (City) result;

                        setSelectedCity(city);

                        AutoCompleteHintTextView input = getInput();
                        if(input != null) {
                            CharSequence name = city.getName();
                            input.setText(name);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onInput() {
        super.onInput();

        Context context = getContext();
        Intent intent = new Intent(context, ActivityCitySelect.class);
        // The result comes back through onActivityResult with the same code, 100.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onConfirm() {
        super.onConfirm();

        // Pushes the current selection to ManagerUser again before validating, so the manager
        // holds this page's city when the step advances.
        setSelectedCity(getSelectedCity());
        confirmCity();
    }

    protected void registerConnectionStateReceiver() {
        mConnectionStateReceiver.register(getActivity());
    }

    /**
     * A receiver that was never registered, or a missing activity, throws here; the catch logs it
     * so onDestroy still reaches super.
     */
    protected void unregisterConnectionStateReceiver() {
        try {
            Activity activity = getActivity();
            activity.unregisterReceiver(mConnectionStateReceiver);
        } catch (Throwable throwable) {
            Log.w(getClass().getSimpleName(), "Failed to unregister receiever (" + mConnectionStateReceiver + "): " + throwable);
        }
    }

    public City getSelectedCity() {
        return mSelectedCity;
    }

    /**
     * Holds the context given at creation; with a null context the responses touch no UI.
     */
    protected static class StreetCallback implements Callback<List<Street>> {

        private Context mContext;

        public StreetCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onResponse(Call<List<Street>> call, Response<List<Street>> response) {
            Context context = mContext;

            if (context == null) {
                return;
            }

            LoadingDialog.dismissDefault(context);

            // Empty list goes to the phone step, a non-empty one to street selection.
            List<Street> streets = response.body();

            // Check if city has streets configured
            if (streets.isEmpty()) {
                // When no streets -> goto phone input
                ActivityLogin.broadcastStepAction(mContext, ActivityLogin.ACTION_SET_PHONE);
            } else {
                // When has streets -> goto street select
                ActivityLogin.broadcastStepAction(mContext, ActivityLogin.ACTION_SET_STREET);
            }
        }

        @Override
        public void onFailure(Call<List<Street>> call, Throwable t) {
            // Runs before the context check, so the city in ManagerUser is cleared even when no UI
            // can be updated.
            ManagerUser.getInstance().setCity(null);

            Context context = mContext;

            if (context == null) {
                return;
            }

            LoadingDialog.dismissDefault(context);

            context = mContext;
            // The toast text comes from UtilNet.handleRequestException for the failure.
            Toast toast = Toast.makeText(context, UtilNet.handleRequestException(context, t), Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
