/*
 * Shows a city picker above the calling screen: a CitySelectView header moved down by a top
 * margin, a vertical list of city settings, and a search button. onCreate fills the list. Demo
 * users get one whole-country entry. Other users get a whole-country entry, an optional
 * following-cities entry and their own cities, fetched from the server, sorted and saved on the
 * user. A tap on a row, its right icon or the search button closes the screen and then calls the
 * static ActivityCitySelectedDropdownListener. getActivity must run before the screen starts, so
 * that onCreate finds its inputs.
 */
package com.dallador.zlepseme_cesko.detail.header;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilRes;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dropdown screen for choosing a city. Its inputs are handed over in static fields set by
 * getActivity, not in the Intent, and onDestroy resets them unless the screen is recreated.
 */
public class ActivityCitySelectedDropdown extends ActivityBase {

    private RelativeLayout searchLinearLayout;
    private static ActivityCitySelectedDropdownListener mListener;
    private static CitySelectView.CitySelectViewListener mCitySelectListener;
    private static Integer mCitySelectRightIcon;
    private static CityGrid.CityGridData mCitySelectData;
    /**
     * Number of rows above which setRecyclerViewHeight caps the list height. It is static and not
     * final, so every instance shares it.
     */
    private static int MAX_CITY_COUNT_IN_RECYCLERVIEW = 4;
    private RecyclerView recyclerView;
    private static Integer mTopMargin;

    /**
     * Holds the live instance from onCreate until onDestroy and is null at other times.
     */
    public static ActivityCitySelectedDropdown mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_city_select_picker);

        RelativeLayout relativeLayout = findViewById(R.id.main_relative_layout);
        CitySelectView citySelectView = findViewById(R.id.city_select);
        recyclerView = findViewById(R.id.recyclerView);
        searchLinearLayout = findViewById(R.id.search_Ll);
        relativeLayout.setOnClickListener(this);
        searchLinearLayout.setOnClickListener(this);
        mActivity = ActivityCitySelectedDropdown.this;

        // The header is prepared only when all three inputs were handed over; otherwise it keeps
        // its layout defaults.
        if (mCitySelectData != null && mCitySelectRightIcon != null && mCitySelectListener != null)
            citySelectView.prepareView(mCitySelectData, mCitySelectRightIcon, false, mCitySelectListener);

        if (mTopMargin != null) {
            // The cast assumes the header's parent is a RelativeLayout. setMargins sets the other
            // three margins to zero and uses the stored value as pixels.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) citySelectView.getLayoutParams();
            params.setMargins(0, mTopMargin, 0, 0);
            citySelectView.setLayoutParams(params);
        }


        CitySelectedDropdownAdapter mAdapter = new CitySelectedDropdownAdapter(new CitySelectedDropdownAdapter.OpenCitySelectPickerAdapterListener() {
            @Override
            public void clickOnLogoTitle(MRCitySettings dataAtIndex) {
                // finish runs before the callback, so the listener acts while this screen is
                // already closing. With no listener, a tap does nothing and the screen stays open.
                if (mListener != null) {
                    finish();
                    mListener.onClickAdapter(dataAtIndex);
                }
            }

            @Override
            public void clickOnRightIcon(MRCitySettings dataAtIndex) {
                if (mListener != null) {
                    finish();
                    mListener.onClickRightIconOnAdapter(dataAtIndex);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(ActivityCitySelectedDropdown.this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);

        // DEMO USER
        if (ManagerUser.getInstance().user.demoUser) {
            // Demo users make no server request and see exactly one row.
            mAdapter.mCitySettings = new ArrayList<>();
            mAdapter.mCitySettings.add(MRCitySettings.createWholeCountry(true));
            mAdapter.notifyDataSetChanged();
            setRecyclerViewHeight(mAdapter.mCitySettings.size());
            return;
        } else {

            ManagerUser.getInstance().allUserCitySettings(ManagerUser.getInstance().user, new Callback<List<MRCitySettings>>() {
                @Override
                public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                    // With no body, the adapter keeps its earlier contents and the list height is
                    // not changed.
                    if (response.body() != null) {

                        mAdapter.mCitySettings = new ArrayList<>();
                        // The fixed entries come first. The following-cities entry is added only
                        // when the server returned at least one city, so three cities give five
                        // rows.
                        mAdapter.mCitySettings.add(MRCitySettings.createWholeCountry(false));

                        // nieco sleduje
                        if (response.body().size() > 0) {
                            mAdapter.mCitySettings.add(MRCitySettings.createMyFollowingCity());
                        }

                        // The Collator uses the language code of the app target, so names sort by
                        // that language's rules instead of by raw character codes.
                        final Collator collator = Collator.getInstance(new Locale(ApplicationMobileRadio.mAppTarget.code));
                        Collections.sort(response.body(), new Comparator<MRCitySettings>() {
                            @Override
                            public int compare(final MRCitySettings object1, final MRCitySettings object2) {
                                return collator.compare(object1.getCityName(), object2.getCityName());
                            }
                        });
                        // posunieme rezidenciu na prve miesto
                        for (MRCitySettings citySettings : response.body()) {
                            // Moves only the first resident city to the front, so sorted [A,
                            // B(resident), C] becomes [B, A, C]. The break is required: changing
                            // the list and then continuing the for-each would throw
                            // ConcurrentModificationException.
                            if (citySettings.isResident()) {
                                response.body().remove(citySettings);
                                response.body().add(0, citySettings);
                                break;
                            }
                        }

                        // The sorted list, with the resident city first, is saved on the user
                        // before it is shown, so the stored order matches the displayed order.
                        ManagerUser.getInstance().user.setCities(response.body());
                        ManagerUser.getInstance().storeUser(ManagerUser.getInstance().user, ActivityCitySelectedDropdown.this.getApplicationContext());

                        mAdapter.mCitySettings.addAll(response.body());
                        mAdapter.notifyDataSetChanged();
                        // The height counts every row, including the fixed entries.
                        setRecyclerViewHeight(mAdapter.mCitySettings.size());
                    }
                }

                @Override
                public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                    t.printStackTrace();
                    // On failure the list stays unfilled and a short toast shows the error text
                    // built by ApplicationMobileRadio.apiError.
                    Toast.makeText(ActivityCitySelectedDropdown.this.getApplicationContext(), ApplicationMobileRadio.apiError(t, 73), Toast.LENGTH_SHORT).show();
                }

            });
        }

        // Tints the search button with the confirm color from the account configuration.
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.search_Ll), AccountConfigManager.sharedManager().getConfirmColor());

    }

    @Override
    protected void prepareTexts(){
        super.prepareTexts();
        setTextToView(R.string.city_select_search, R.id.search_text_view);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any click sent here closes the screen, whether on the background or on the search
        // button. Only the search button also notifies the listener.
        finish();
        if (v.getId() == searchLinearLayout.getId()) {
            if (mListener != null)
                mListener.onClickSearchButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the statics releases the listeners and stops a later launch from reusing stale
        // inputs. A screen recreated for a configuration change still needs them.
        if (!isChangingConfigurations()) {
            mTopMargin = null;
            mListener = null;
            mCitySelectListener = null;
            mCitySelectRightIcon = null;
            mCitySelectData = null;
        }
        // Cleared even on a configuration change, because the recreated instance sets it again in
        // onCreate.
        mActivity = null;
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition applies to every close, including the ones started by row taps.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Stores the inputs statically and returns an Intent that the caller must start.
     * FLAG_ACTIVITY_NEW_TASK lets a caller that is not an Activity start it.
     */
    public static Intent getActivity(Context context, CityGrid.CityGridData citySelectData, int rightIcon, int topMargin, CitySelectView.CitySelectViewListener listener, ActivityCitySelectedDropdownListener activityListener) {

        mListener = activityListener;
        mCitySelectListener = listener;
        mCitySelectRightIcon = rightIcon;
        mCitySelectData = citySelectData;
        mTopMargin = topMargin;

        Intent intent = new Intent(context, ActivityCitySelectedDropdown.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void setRecyclerViewHeight(int count) {

        // The cast assumes the RecyclerView sits in a LinearLayout. Above four rows the height is
        // fixed at 4×65dp+30dp = 290dp and the list scrolls; otherwise it is count×50dp, so three
        // rows give 150dp.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        if (count > MAX_CITY_COUNT_IN_RECYCLERVIEW) {
            params.height = MAX_CITY_COUNT_IN_RECYCLERVIEW * UtilRes.dpToPxInt(65, null) + UtilRes.dpToPxInt(30, null);
        } else {
            params.height = count * UtilRes.dpToPxInt(50, null);
        }

        recyclerView.setLayoutParams(params);

    }

    /**
     * Receives the picker's results. Every method is called after finish.
     */
    public interface ActivityCitySelectedDropdownListener {
        void onClickSearchButton();

        void onClickAdapter(MRCitySettings dataAtIndex);

        void onClickRightIconOnAdapter(MRCitySettings dataAtIndex);

    }

}
