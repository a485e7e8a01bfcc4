/*
 * Shows a bottom sheet of actions for one post: open or register settings for the post's city,
 * edit, delete, toggle the subscription, and cancel. The city name, city id, `hasSettings` and
 * `hasSubscribe` come from the constructor and are carried across re-creation through the
 * saved-state bundle. The listener is not saved, so a dialog re-created through the no-argument
 * constructor has a null `mListener` and shows no edit, delete or subscribe rows. `onCreateView`
 * decides which rows appear. Every action button calls back where needed and then dismisses the
 * sheet.
 */
package com.dallador.zlepseme_cesko.detail.post_bottom_dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dallador.zlepseme_cesko.ActivitySettings;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

public class PostBottomDialog extends BottomSheetDialogFragment {

    /**
     * Host callbacks. `canEditDelete` is asked once per view creation and decides whether the edit
     * and delete rows are shown.
     */
    public interface PostBottomDialogListener {

        void editPost();
        void deletePost();
        void changeSubscription(boolean subscribe);
        boolean canEditDelete();
    }


    private PostBottomDialogListener mListener;
    private String cityName;
    private int cityId;
    /**
     * When false, the settings row is hidden and no city settings lookup happens.
     */
    private boolean hasSettings = true;
    /**
     * Set in `onCreateView` when no stored city settings match `cityId`. It switches both the
     * settings label and the click target.
     */
    private boolean newCity = false;
    /**
     * Tri-state flag: null hides the subscribe row, true means currently subscribed, and false
     * means not subscribed.
     */
    private Boolean hasSubscribe = null;
    /**
     * Either the user's matching settings or a fresh object built from `cityName` and `cityId`. It
     * is only filled when `hasSettings` is true.
     */
    private MRCitySettings city;

    public PostBottomDialog(String cityName, int cityId, PostBottomDialogListener listener) {
        this.cityName = cityName;
        this.cityId = cityId;
        mListener = listener;
    }

    public PostBottomDialog(String cityName, int cityId, PostBottomDialogListener listener, boolean hasSettings, Boolean hasSubscribe) {
        this.cityName = cityName;
        this.cityId = cityId;
        mListener = listener;
        this.hasSettings = hasSettings;
        this.hasSubscribe = hasSubscribe;
    }

    /**
     * Used when the framework re-creates the fragment; the fields are then restored in `onCreate`.
     */
    public PostBottomDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cityName = savedInstanceState.getString("cityName");
            cityId = savedInstanceState.getInt("cityId");
            hasSettings = savedInstanceState.getBoolean("hasSettings", true);
            // The `containsKey` check keeps `hasSubscribe` null when nothing was saved, since
            // `getBoolean` would otherwise yield false and show the subscribe row.
            if (savedInstanceState.containsKey("hasSubscribe")) {
                hasSubscribe = savedInstanceState.getBoolean("hasSubscribe");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cityName", cityName);
        outState.putInt("cityId", cityId);
        outState.putBoolean("hasSettings", hasSettings);
        // Written only when non-null, so a null value comes back as null through the `containsKey`
        // check in `onCreate`.
        if (hasSubscribe != null) {
            outState.putBoolean("hasSubscribe", hasSubscribe);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_bottom_dialog, container, false);

        TextView settingsTF = view.findViewById(R.id.settings);
        TextView editTF = view.findViewById(R.id.edit);
        TextView deleteTF = view.findViewById(R.id.delete);
        TextView subscribeTF = view.findViewById(R.id.subscribe);

        LinearLayout settings = view.findViewById(R.id.settingsLl);
        LinearLayout edit = view.findViewById(R.id.editLl);
        LinearLayout delete = view.findViewById(R.id.deleteLl);
        LinearLayout subscribe = view.findViewById(R.id.subscribeLl);

        TextView cancelTF = view.findViewById(R.id.cancel);

        if (hasSettings) {
            //find MRCitySettings
            for (MRCitySettings c : ManagerUser.getInstance().user.getCities()){
                if (c.getCityId() == this.cityId){
                    city = c;
                }
            }
            //if we dont find city settings make new one
            if (city == null) {
                newCity = true;
                // Built from the constructor or restored values only and not added to the user's
                // list here.
                city = new MRCitySettings(new City(this.cityName, this.cityId), true);
            }

            //our text must reflect if we edit exist city or just aprove new one
            settingsTF.setText(LocaleHelper.getString(newCity ? R.string.post_register_new_city : R.string.menu_item_account_settings));
        } else {
            settings.setVisibility(View.GONE);
        }

        cancelTF.setText(LocaleHelper.getString(R.string.dialog_cancel));

        // Dispatches on `newCity` as decided above: the add-new-city flow for unknown cities,
        // otherwise the existing city settings.
        settingsTF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newCity) {
                    ActivitySettings.showAddNewCity(city, getActivity(), null, null);
                    dismiss();
                }
                else {
                    ActivitySettings.showCitySettings(city, false, getActivity());
                    dismiss();
                }
            }
        });

        // Both conditions are needed: with no listener, `canEditDelete` is never called. Otherwise
        // the rows keep the visibility set in the layout.
        if (mListener != null && mListener.canEditDelete()) {
            edit.setVisibility(View.VISIBLE);
            editTF.setOnClickListener(v -> {
                mListener.editPost();
                dismiss();
            });
            editTF.setText(LocaleHelper.getString(R.string.post_edit_title));

            delete.setVisibility(View.VISIBLE);
            deleteTF.setOnClickListener(v -> {
                mListener.deletePost();
                dismiss();
            });
            deleteTF.setText(LocaleHelper.getString(R.string.post_delete_title));
        }

        if (hasSubscribe != null && mListener != null) {
            subscribe.setVisibility(View.VISIBLE);
            subscribeTF.setOnClickListener(v -> {
                // Sends the opposite of the current state. For example, `hasSubscribe` true shows
                // the unsubscribe label and calls `changeSubscription(false)`.
                mListener.changeSubscription(!hasSubscribe);
                dismiss();
            });
            subscribeTF.setText(LocaleHelper.getString(hasSubscribe ? R.string.post_unsubscribe_title : R.string.post_subscribe_title));
        }

        cancelTF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
