/*
 * Shows a city's information as swipeable tabs. onCreate builds a PagerAdapter with new fragments
 * for the chosen city. loadData then requests the city detail and passes the JSON response to each
 * fragment's prepareView. City 9062 gets two list tabs (where to go, institutions), any other id
 * gets a FragmentCityInfo1 info tab in front of them, and city 1 hides the tabs and shows a static
 * layout without any request. Selecting a city rebuilds the adapter before reloading, and a
 * response is applied only if the pager still holds the adapter that was current when its request
 * started.
 */
package com.dallador.zlepseme_cesko.city_info;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerCity;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarCityLogo;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCityInfoTabs extends ActivityCity {

    /**
     * Null until onCreate finds it in the layout; while it is null, preparePagerAdapter builds
     * nothing and returns null.
     */
    private ViewPager pager = null;

    /**
     * These keys serve both as values of the "scroll" intent extra and as the listKey of the list
     * fragments.
     */
    public static final String CITY_INFO_INSTITUTIONS_KEY = "institutions";
    public static final String CITY_INFO_WHERETOGO_KEY = "whereToGo";
    public static final String CITY_INFO_QUESTIONS_KEY = "questions";


    @Override
    public boolean setContentView(){
        // When the superclass declines, the layout is not inflated and false is passed on to the
        // caller.
        if(!super.setContentView()){return false;}

        setContentView(R.layout.activity_city_info_tabs);

        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState , boolean newCreate){
        super.onCreate(savedInstanceState, newCreate);
        // Repeated calls with newCreate false keep the pager and adapter built on first creation.
        if(!newCreate){return;}

        pager = findViewById(R.id.tabPager);
        // When currentCityId equals -200, the user's main city id is used instead.
        int cityId = ManagerDetail.getInstance().currentCityId == -200 ? ManagerUser.getInstance().user.mainCity(false).getCityId() : ManagerDetail.getInstance().currentCityId;
        // True for every id except 9062, the same test preparePagerAdapter uses, so the tab
        // indices below shift by one when it is false.
        boolean aliasCity = cityId != 9062;
        preparePagerAdapter(cityId);

        loadData(cityId);

        if ( getIntent() != null && getIntent().getStringExtra("scroll") != null) {
            String info = getIntent().getStringExtra("scroll");
            if ( info.equals(CITY_INFO_INSTITUTIONS_KEY) ) {
                // With three tabs, institutions is index 2. For city 9062 there are only two tabs,
                // so 2-1 gives index 1.
                pager.setCurrentItem(2-(aliasCity?0:1), true );
            } else if ( info.equals(CITY_INFO_WHERETOGO_KEY) ) {
                pager.setCurrentItem(1-(aliasCity?0:1), true );
            } else if ( info.equals(CITY_INFO_QUESTIONS_KEY)) {
                // The question list only opens in the three-tab layout, where fragments[0] is a
                // FragmentCityInfo1. showQuestionsList needs only the passed context, so it works
                // before that fragment has a view. It passes currentCityId, not the fallback id.
                if ( aliasCity ) {
                    ((FragmentCityInfo1) ((PagerAdapter)pager.getAdapter()).fragments[0]).showQuestionsList( ManagerDetail.getInstance().currentCityId + "", this);
                }
            }
        }

        navigation = findViewById(R.id.navigation_bar);
        // Clicks on the back item reach onClick, which finishes the activity.
        registerViewClick(findViewById(R.id.navigation_left_item));
        if(navigation != null){
            navigation.setCityLogoTitle(this, ManagerDetail.getInstance().currentCity);
            navigation.setClickOnTitle(this);
        }
    }

    @Override
    protected void prepareTexts(){
        super.prepareTexts();

        // Fills the back label and the texts of the no-active-city layout that loadData shows for
        // city 1.
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.info_no_active_city_title, R.id.tvInfoNoActiveCityTitle);
        setTextToView(R.string.info_no_active_city_subtitle, R.id.tvInfoNoActiveCitySubtitle);
        setTextToView(R.string.info_no_active_city_info, R.id.tvInfoNoActiveCityInfo);
        setTextToView(R.string.info_no_active_city_title_1, R.id.tvInfoNoActiveCityTitle1);
        setTextToView(R.string.info_no_active_city_title_2, R.id.tvInfoNoActiveCityTitle2);
        setTextToView(R.string.info_no_active_city_title_3, R.id.tvInfoNoActiveCityTitle3);
        ((ImageView) findViewById(R.id.info_no_active_image_1)).setBackground(LocaleHelper.getDrawable(R.drawable.pic1));
        ((ImageView) findViewById(R.id.info_no_active_image_2)).setBackground(LocaleHelper.getDrawable(R.drawable.pic2));
        ((ImageView) findViewById(R.id.info_no_active_image_3)).setBackground(LocaleHelper.getDrawable(R.drawable.pic3));
    }

    private void loadData(int city){
        // City 1 shows only the static layout, and the return below skips the network request.
        findViewById(R.id.not_alias_layout).setVisibility(city == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.tabLayout).setVisibility(city == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.tabPager).setVisibility(city == 1 ? View.GONE : View.VISIBLE);

        if(city == 1){return;}

        // Captures the adapter current when the request starts, so a late response can be
        // recognised after a city change.
        final PagerAdapter requestAdapter = pager != null ? (PagerAdapter) pager.getAdapter() : null;
        ProgressHUD.show(this);

        ManagerCity.getInstance().loadCityDetail(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                PagerAdapter adapter = (PagerAdapter) pager.getAdapter();
                // If didSelectCity rebuilt the adapter meanwhile, this response belongs to the old
                // fragments and is dropped. Only the HUD is closed.
                if (adapter != requestAdapter) {
                    ProgressHUD.dismiss();
                    return;
                }

                // Each cast below relies on the array order from preparePagerAdapter. The count
                // checks keep the indexing within the array.
                int count = adapter != null ? adapter.fragments.length : 0;
                // For city 9062 the array is [where to go, institutions], both list fragments.
                // Otherwise it is [info, where to go, institutions].
                if (city == 9062) {

                    if (count > 0) {
                        ((FragmentCityInfoList) adapter.fragments[0]).prepareView(response.body());
                    }
                    if (count > 1) {
                        ((FragmentCityInfoList) adapter.fragments[1]).prepareView(response.body());
                    }
                } else {
                    if (count > 0) {
                        ((FragmentCityInfo1) adapter.fragments[0]).prepareView(response.body());
                    }
                    if (count > 1) {
                        ((FragmentCityInfoList) adapter.fragments[1]).prepareView(response.body());
                    }
                    if (count > 2) {
                        ((FragmentCityInfoList) adapter.fragments[2]).prepareView(response.body());
                    }
                }

                // The HUD opened in loadData is dismissed on every response and failure path.
                ProgressHUD.dismiss();
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                t.printStackTrace();
                // The toast text comes from ApplicationMobileRadio.apiError.
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 39), Toast.LENGTH_SHORT).show();

                ProgressHUD.dismiss();
            }
        }, city + "");
    }

    private PagerAdapter preparePagerAdapter(int city){
        // Creates all three fragments and then keeps only the two list tabs for city 9062, so
        // titles and fragments stay the same length.
        final boolean aliasCity = city != 9062;
        if(pager != null){
            String[] tabTitles;
            Fragment[] fragments;
            FragmentCityInfo1 f1 = new FragmentCityInfo1();
            FragmentCityInfoList f2 = new FragmentCityInfoList();
                f2.listKey = CITY_INFO_WHERETOGO_KEY;
            FragmentCityInfoList f3 = new FragmentCityInfoList();
                f3.listKey = CITY_INFO_INSTITUTIONS_KEY;
                f3.addressEnabled = true;
            tabTitles = new String[]{LocaleHelper.getString(R.string.tab_info), LocaleHelper.getString(R.string.tab_where_to_go) , LocaleHelper.getString(R.string.tab_contact_and_institutions)};
            fragments = new Fragment[]{f1, f2, f3};
            if (!aliasCity) {
                tabTitles = new String[]{LocaleHelper.getString(R.string.tab_where_to_go) , LocaleHelper.getString(R.string.tab_contact_and_institutions)};
                fragments = new Fragment[]{f2, f3};
            }

            // Every call makes a new adapter with new fragments, which is what makes the adapter
            // identity check in loadData work.
            PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), tabTitles, fragments);
            pager.setAdapter(adapter);

            ((TabLayout)findViewById(R.id.tabLayout)).setupWithViewPager(pager);
            ((TabLayout)findViewById(R.id.tabLayout)).setSelectedTabIndicatorColor(AccountConfigManager.sharedManager().getMapReportTintColor());
            ((TabLayout)findViewById(R.id.tabLayout)).setTabTextColors(AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor(),AccountConfigManager.sharedManager().getMapReportTintColor());

            // Returns the adapter just set, or null when there is no pager.
            return (PagerAdapter) pager.getAdapter();
        }
        return null;
    }


    @Override
    protected void openMenu(boolean google, String address, boolean addReport){
        // Always passes false for google and addReport, whatever the caller asked.
        super.openMenu(false, address, false);
    }

    @Override
    protected void didSelectCity(MRCitySettings city){
        super.didSelectCity(city);

        // A null selection falls back to currentCityId. The adapter is rebuilt before loadData, so
        // the request captures the new adapter.
        int cityId = city == null ? ManagerDetail.getInstance().currentCityId : city.getCityId();
        preparePagerAdapter(cityId);
        loadData(cityId);
    }

    @Override
    protected void checkFilters(Integer city){
        super.checkFilters(city);

        // Reloads data into the existing adapter without rebuilding tabs.
        loadData(city == null ? ManagerDetail.getInstance().currentCityId : city);
    }


    private NavigationBarCityLogo navigation;
    @Override
    protected void onClick(View view , int id) {
        super.onClick(view, id);

        // The back item closes the screen. The title, logo and arrow open the city menu.
        if (id == R.id.navigation_left_item) {
            finish();
        }
        else if(id == R.id.navigation_title || id == R.id.navigation_city_logo || id == R.id.navigation_arrow){
            openMenu(false, null, false);
        }
    }

    @Override
    public void setCityLogo(String path){
        super.setCityLogo(path);

        // navigation is assigned late in onCreate, so updates before then only reach the
        // superclass.
        if(navigation != null){
            navigation.setCityLogo(this, path);
        }
    }

    @Override
    public void setCityTitle(CharSequence title){
        super.setCityTitle(title);

        if(navigation != null){
            navigation.setCityTitle(title);
        }
    }


    /**
     * Serves the fragments given at construction by index. Position i in fragments matches title
     * i.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        public Fragment[] fragments;
        private String[] tabTitles;

        public PagerAdapter(FragmentManager fm, String[] titles, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
            this.tabTitles = titles;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions beyond the titles get an empty title instead of an index error.
            if (position < tabTitles.length) return tabTitles[position];
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed makes the ViewPager drop and recreate pages when the
            // data changes, instead of reusing the old fragments.
            return POSITION_NONE;
        }
    }

}
