/*
 * Shows a three-tab screen of municipal information: an official-desk list, opening hours and an
 * organisation-structure contacts list. onCreate builds a ViewPager over three fixed fragment
 * instances and then calls loadData, which starts two server requests. Each request's callback
 * stores its result and calls loadingFinished. The shared counter loadingData makes only the last
 * of the two callbacks hide the progress HUD and hand the results to the fragments, which are
 * picked out by their index in the pager adapter. The fragments keep data that arrives before
 * their views exist and apply it once the views are created.
 */
package com.dallador.zlepseme_cesko.Municipality.Info;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.Municipality.Info.fragments.MunicipalityInfoListFragment;
import com.dallador.zlepseme_cesko.Municipality.Info.fragments.MunicipalityOrganizationStructureFragment;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.municipality_info.MnichovoHradisteInfoManager;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info.MunicipalityInfoResponse;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info.MunicipalityInfoResponseItem;
import com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure.MunicipalityOrganizationUnit;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarCityLogo;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MunicipalityInfoTabsActivity extends ActivityCity {
    public static final int CITY_MNICHOVO_HRADISTE = 2886;
    public static final String MUNICIPALITY_MNICH_HRAD_INFO = "mnichovo_hradiste.info_tab";
    public static final String MUNICIPALITY_MNICH_HRAD_CALENDAR = "mnichovo_hradiste.calendar";

    private MunicipalityInfoResponse mInfoResponse;
    private List<MunicipalityOrganizationUnit> mOrgUnitResponse;
    private ViewPager pager = null;

    private MunicipalityOrganizationStructureFragment orgUnitFragment;

    /**
     * Number of requests still pending. loadData sets it to 2, and each callback calls
     * loadingFinished once, on success, error response or failure alike, so it reaches 0 only
     * after both requests have finished.
     */
    private int loadingData = 0;

    /**
     * When the base class returns false, this layout is not set, and the false result is passed
     * back to the caller.
     */
    @Override
    public boolean setContentView() {
        if (!super.setContentView())
            return false;
        setContentView(R.layout.activity_municipality_info_tabs);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean createViews) {
        super.onCreate(savedInstanceState, createViews);
        if (!createViews)
            return;

        pager = findViewById(R.id.tabPager);
        // Without a tabPager view no tabs are built, but loadData still runs afterwards.
        if (pager != null) {
            // Two instances of the same list fragment are used. They are told apart only by their
            // index, 0 and 1, in loadingFinished.
            Fragment tabOfficialDeskFragment = new MunicipalityInfoListFragment();
            Fragment tabOpeningHoursFragment = new MunicipalityInfoListFragment();
            orgUnitFragment = new MunicipalityOrganizationStructureFragment();

            // Titles are read for the cz target code whatever the current language is. Their order
            // must match the fragment array, because getPageTitle and getItem use the same
            // position.
            PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager(), new String[] {
                    LocaleHelper.getString(R.string.municipality_tab_official_desk_long, AppTarget.cz.code),
                    LocaleHelper.getString(R.string.municipality_tab_opening_hours, AppTarget.cz.code),
                    LocaleHelper.getString(R.string.municipality_tab_contacts, AppTarget.cz.code)
            }, new Fragment[] { tabOfficialDeskFragment, tabOpeningHoursFragment, orgUnitFragment});
            pager.setAdapter(pagerAdapter);
            TabLayout tabLayout = findViewById(R.id.tabLayout);
            tabLayout.setupWithViewPager(pager);
            // The selected tab's indicator and text share the map-report tint colour. Unselected
            // tab text uses the segment colour.
            tabLayout.setSelectedTabIndicatorColor(AccountConfigManager.sharedManager().getMapReportTintColor());
            tabLayout.setTabTextColors(AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor(), AccountConfigManager.sharedManager().getMapReportTintColor());
        }

        registerViewClick(findViewById(R.id.navigation_left_item));
        ((NavigationBarCityLogo) findViewById(R.id.navigation_bar)).setCityLogoTitle(this, ManagerDetail.getInstance().currentCity);

        loadData();
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
    }

    @Override
    protected void onClick(View aView, int id) {
        super.onClick(aView, id);

        if (id == R.id.navigation_left_item) { //back
            finish();
        }
    }

    /**
     * The counter is set before either request starts, so a callback that returns quickly cannot
     * bring it to zero early.
     */
    private void loadData() {
        loadingData = 2;
        ProgressHUD.show(this);
        MnichovoHradisteInfoManager.getInstance().getInfo(new Callback<MunicipalityInfoResponse>() {
            @Override
            public void onResponse(Call<MunicipalityInfoResponse> call, Response<MunicipalityInfoResponse> response) {
                // The body is stored even for an error response. loadingFinished then skips tab 0,
                // because it checks mInfoResponse for null.
                mInfoResponse = response.body();
                if (response.errorBody() != null) {
                    Toast.makeText(MunicipalityInfoTabsActivity.this, ApplicationMobileRadio.apiError(null, 63), Toast.LENGTH_SHORT).show();
                }
                loadingFinished();
            }

            @Override
            public void onFailure(Call<MunicipalityInfoResponse> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(MunicipalityInfoTabsActivity.this, ApplicationMobileRadio.apiError(t, 64), Toast.LENGTH_SHORT).show();
                loadingFinished();
            }
        });
        MnichovoHradisteInfoManager.getInstance().getOrganizationStructure(new Callback<List<MunicipalityOrganizationUnit>>() {
            @Override
            public void onResponse(Call<List<MunicipalityOrganizationUnit>> call, Response<List<MunicipalityOrganizationUnit>> response) {
                mOrgUnitResponse = response.body();
                if (response.errorBody() != null) {
                    Toast.makeText(MunicipalityInfoTabsActivity.this, ApplicationMobileRadio.apiError(null, 65), Toast.LENGTH_SHORT).show();
                } else {
                    // The list is filtered only on a successful response with a non-null body. On
                    // other paths mOrgUnitResponse keeps whatever response.body() returned.
                    if (response.body() != null) {

                        // units left out of the contacts tab (compared lowercase); units without a title are left out too
                        final List<String> REMOVE_ORG_UNIT_ITEMS = Arrays.asList(
                                "zastupitelstvo - neuvolněné radní",
                                "městská policie",
                                "knihovna",
                                "muzeum",
                                "bios"
                        );
                        // A new list holds the kept units, so the list returned by the server is
                        // not modified.
                        mOrgUnitResponse = new ArrayList<>();
                        for (MunicipalityOrganizationUnit item : response.body()) {
                            String title = item.getTitle();
                            // Titles are lowercased before the lookup. For example, "Městská
                            // policie" becomes "městská policie", matches, and is dropped. A unit
                            // with a null title is skipped before toLowerCase is called.
                            if (title != null && !REMOVE_ORG_UNIT_ITEMS.contains(title.toLowerCase()))
                                mOrgUnitResponse.add(item);
                        }
                    }
                }
                loadingFinished();
            }

            @Override
            public void onFailure(Call<List<MunicipalityOrganizationUnit>> call, Throwable t) {
                t.printStackTrace();
                Toast.makeText(MunicipalityInfoTabsActivity.this, ApplicationMobileRadio.apiError(t, 66), Toast.LENGTH_SHORT).show();
                loadingFinished();
            }
        });
    }

    /**
     * The body is empty and super is not called, so open-menu requests have no effect on this
     * screen.
     */
    @Override
    protected void openMenu(boolean show, String selectedIdMenu, boolean animated) {

    }

    /**
     * The first callback takes the counter from 2 to 1 and returns. The second takes it to 0, and
     * only then is the data applied. The order in which the two requests finish does not matter.
     */
    private void loadingFinished() {
        loadingData--;
        if (loadingData != 0)
            return;

        ProgressHUD.dismiss();

        // The fragments are read from the adapter's array, so index 0, 1 and 2 refer to the
        // instances passed to the constructor in onCreate.
        PagerAdapter pagerAdapter = (PagerAdapter) pager.getAdapter();
        if (pagerAdapter == null)
            return;

        int fragmentsCount = pagerAdapter.fragments.length;

        // Tab 0 is filled only when the info response has a body. true switches its adapter to
        // attachment mode, which shows a button per attachment.
        if (fragmentsCount > 0 && mInfoResponse != null) {
            MunicipalityInfoListFragment listFragment = (MunicipalityInfoListFragment) pagerAdapter.fragments[0];
            listFragment.prepareView(mInfoResponse.items, true);
        }

        // Tab 1 does not use the server data. It gets two items built here, each with a title, a
        // link and an HTML description. false shows the icon instead of attachment buttons.
        if (fragmentsCount > 1) {
            MunicipalityInfoListFragment listFragment = (MunicipalityInfoListFragment) pagerAdapter.fragments[1];

            ArrayList<MunicipalityInfoResponseItem> officialDeskFragmentItems = new ArrayList<>();
            officialDeskFragmentItems.add(MunicipalityInfoResponseItem.create("Provozní doba městského úřadu", "https://www.town-hall.example/radnice/mestsky-urad/provozni-doba", "<p>Městský úřad Vzorov<br />Hlavní náměstí 1<br />000 00 Vzorov<br /><br />PO 8:00 ‒ 17:00 (úřední)<br />ÚT 8:00 ‒ 15:00<br />ST 8:00 ‒ 17:00 (úřední)<br />ČT 8:00 ‒ 15:00<br />PÁ 8:00 ‒ 13:00<p/>"));
            officialDeskFragmentItems.add(MunicipalityInfoResponseItem.create("Provozní doba pokladny", "https://www.town-hall.example/radnice/mestsky-urad/provozni-doba", "<p>PO 8:00 - 17:00<br />ÚT 8:00 - 15:00<br />ST 8:00 - 17:00<br />ČT 8:00 - 15:00<br />PÁ 8:00 - 13:00</p>"));


            listFragment.prepareView(officialDeskFragmentItems, false);
        }

        if (fragmentsCount > 2) {
            MunicipalityOrganizationStructureFragment orgStructureFragment = (MunicipalityOrganizationStructureFragment) pagerAdapter.fragments[2];

            // mOrgUnitResponse may still be null here if that request failed or returned an error.
            orgStructureFragment.prepareView(mOrgUnitResponse);
        }
    }



    /**
     * Serves the same fragment instances on every call, so the references that loadingFinished
     * casts and fills are the ones the pager shows.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public Fragment[] fragments;
        private String[] tabTitles;

        public PagerAdapter(FragmentManager aFragmentManager, String[] aTitles, Fragment aFragments[]) {
            super(aFragmentManager);
            fragments = aFragments;
            tabTitles = aTitles;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int aPosition) {
            return fragments[aPosition];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the end of the title array get an empty title instead of an index
            // error.
            if (position < tabTitles.length)
                return tabTitles[position];
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever the adapter is
            // notified, so its pages are rebuilt.
            return POSITION_NONE;
        }
    }
}
