/*
 * Shows a scrollable timeline of posts for the user's cities and lets the user narrow it by post
 * type and by city. Creating the activity loads the stored user, or a demo user, before base
 * setup, then restores the last used type filters, builds the list with a concealable floating
 * header and swipe-to-refresh, and starts the first load. Static fields keep the filters, the city
 * filter, the last response and the start-up flags across instances until prepareForResetActivity
 * resets them. Loads go through ManagerTimeline and are guarded by a loading flag and a generation
 * counter. A location receiver, armed at most every 30 minutes, matches the device locality
 * against the user's cities. handleContentClick turns "app:" and "http" links into screens or a
 * browser.
 */
package com.dallador.zlepseme_cesko;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallador.zlepseme_cesko.Municipality.Contacts.MunicipalityContactsTabsActivity;
import com.dallador.zlepseme_cesko.Municipality.Info.MunicipalityInfoTabsActivity;
import com.dallador.zlepseme_cesko.Municipality.MunicipalityCalendarActivity;
import com.dallador.zlepseme_cesko.Municipality.MunicipalityLifeSituationsActivity;
import com.dallador.zlepseme_cesko.city_info.ActivityCityInfoTabs;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.detail.ConcealerRecyclerView;
import com.dallador.zlepseme_cesko.detail.DetailAdapter;
import com.dallador.zlepseme_cesko.detail.campaign.ItemCampaignController;
import com.dallador.zlepseme_cesko.detail.header.DetailFloatingHeader;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.manager.ManagerCampaignArray;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.city.CityDetail;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.menu.ActivityNotificationSettings;
import com.dallador.zlepseme_cesko.notification.manager.MRNotificationManager;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportStart;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.listener.GlobalVisibleRectListener;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.MenuCheckBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class ActivityDetail extends ActivityDetailBase implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Extra keys are the fully qualified class name plus a suffix. handleIntent opens the city
     * info web page for this value and stops handling the intent there.
     */
    public static final String EXTRA_INFO_CITY_ID =
            ActivityDetail.class.getName() + ".EXTRA_INFO_CITY_ID";

    /**
     * Read by handleIntent together with EXTRA_INFO_PID, and both are passed to startCampaignInfo.
     * The pid may be absent and is then passed as null.
     */
    public static final String EXTRA_INFO_CAMPAIGN_ID =
            ActivityDetail.class.getName() + ".EXTRA_INFO_CAMPAIGN_ID";

    public static final String EXTRA_INFO_PID =
            ActivityDetail.class.getName() + ".EXTRA_INFO_PID";

    /**
     * Its value is routed through handleContentClick, so it uses the same "app:" and "http" link
     * format.
     */
    public static final String EXTRA_APP_TAB_LINK =
            ActivityDetail.class.getName() + ".EXTRA_APP_TAB_LINK";
    /**
     * Static, so the splash decision in onCreate runs once per process until
     * prepareForResetActivity sets this back to true.
     */
    public static boolean isAppStart = true;
    /**
     * Makes splashDismissed prepare the geofence client and check detail warnings only the first
     * time it runs.
     */
    public static boolean isGeofencePrepared = false;
    /**
     * checkGPS does nothing while this is false.
     */
    public static boolean isSplashDismissed = false;
    /**
     * Set by newDataLoaded. updateData and onCreate set it to null before a fresh load.
     */
    public static TimelineResponse lastResponse = null;
    /**
     * Selected entries of TimelineFilter.allFilters(), mutated in place while the filter dialog is
     * open. loadItems sends their type names, saves them as last used, and shows their count in
     * the header.
     */
    public static List<TimelineFilter> filters = new ArrayList<>();
    /**
     * Holds fake city ids from MRCitySettings.getFakeCityId. loadItems converts each one with
     * fakeIdToOriginal before sending. When it is empty, onCreate and resetFilter fill it with all
     * of the user's cities.
     */
    public static List<Long> cityFilter = new ArrayList<>();
    /**
     * Set by didSelectCity, so cityDialogDismiss reloads only when a city was toggled. loadItems
     * clears it when it actually starts a request.
     */
    protected static boolean filterChanged = false;

    private ImageView mCityBackgroundHeader = null;
    private DetailFloatingHeader mHeader = null;
    private SwipeRefreshLayout mSwipe = null;
    private ConcealerRecyclerView mRecyclerView = null;
    private View mEmptySpothillCampaignsHeader = null;
    private DetailAdapter mAdapter = null;

    /**
     * Static last location from the receiver, passed with every timeline request. While it is
     * null, checkGPS asks for a location even inside the 30-minute window.
     */
    private static Location mLastLocation = null;
    /**
     * Created by startLoading and cancelled by stopLoading, so stopLoading relies on startLoading
     * having run first. setContentView makes sure it has.
     */
    private Animation animation;

    /**
     * Drives the list progress state from a campaign manager. onStart shows progress before
     * delegating to the default. onCall shows or hides it according to whether the manager still
     * reports loading.
     */
    private final ItemCampaignController.UpdateListener<ManagerCampaignArray,
            List<TimelinePost>, Void> mListener
            = new ItemCampaignController.UpdateListener<
            ManagerCampaignArray, List<TimelinePost>, Void>()
    {
        @Override
        public Void onStart(ManagerCampaignArray manager)
        {
            showListProgress(true);
            return super.onStart(manager);
        }

        @Override
        public Void onCall(ManagerCampaignArray arg, List<TimelinePost> result)
        {
            showListProgress(arg);
            return null; // nevracame nic
        }
    };

    private boolean gpsInfoRequired = false;
    /**
     * Latched to true the first time canShowFilterInfo returns true while the filter dialog is
     * used.
     */
    private boolean filterInfoRequired = false;
    /**
     * True while a timeline request is in flight, and loadItems returns early while it is set.
     * updateData clears it so a new request can start even if an older one has not answered.
     */
    public boolean loading = false;
    /**
     * Incremented for each request, and each callback compares the value it captured. For example,
     * request 1 is pending and updateData starts request 2, making this 2. When request 1 answers,
     * it sees 1 != 2 and drops its result.
     */
    private int mLoadGeneration = 0;
    /**
     * A copy of this list goes out with each timeline request. It is cleared when the device is
     * located in one of the user's resident cities.
     */
    public ArrayList<Integer> gpsLocationIds = new ArrayList<>();
    /**
     * Provider ids returned by the server city lookup for the current locality, without
     * duplicates. The lookup replaces them each time it answers.
     */
    public ArrayList<Integer> gpsNewLocationIds = new ArrayList<>();

    public boolean gpsFilterEnabled = false;


    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Location location = intent
                    .getParcelableExtra(LocationService.EXTRA_LOCATION);
            // A user is needed because the resident cities compared below come from it. A location
            // without a user is ignored entirely.
            if (location != null && ManagerUser.getInstance().user != null)
            {
                // Stored before the address check, so the next timeline request carries the
                // position even when the broadcast has no address.
                mLastLocation = location;
                Address address = intent
                        .getParcelableExtra(LocationService.EXTRA_ADDRESS);
                if (address != null)
                {
                    String locality = address.getLocality();
                    for (MRCitySettings setting : ManagerUser.getInstance().user
                            .getCities())
                    {
                        // The match uses contains, so a locality that is only part of a longer
                        // resident city name still counts. The locality must not be null.
                        if (setting.isResident() &&
                                setting.getCityName() != null
                                && locality != null
                                && setting.getCityName().contains(locality))
                        {
                            // The device is in a resident city: the check time is stamped, the
                            // GPS-based ids are dropped, and the timeline is reloaded without a
                            // city lookup.
                            updateGPSCheckDate();
                            gpsLocationIds.clear();
                            gpsNewLocationIds.clear();
                            updateData();
                            return;
                        }
                    }
                    // Last locality seen, stored in preferences. When the same locality comes
                    // again, only the check time is stamped and no lookup is made.
                    String lastMR_name = ApplicationMobileRadio
                            .getSharedPreferences(getApplicationContext())
                            .getString("MR_lastGPSName", null);
                    if (locality != null)
                    {
                        if (lastMR_name != null && lastMR_name.equals(locality))
                        {
                            updateGPSCheckDate();
                            return;
                        } else
                        {
                            // The new locality is written with commit before the lookup starts, so
                            // a repeat broadcast for it takes the early return above.
                            SharedPreferences.Editor editor =
                                    ApplicationMobileRadio.getSharedPreferences(
                                            getApplicationContext()).edit();
                            editor.putString("MR_lastGPSName", locality);
                            editor.commit();
                        }
                    }

                    if (locality != null)
                    {
                        // Asks the server for cities matching the locality and postal code. A
                        // response with cities replaces gpsNewLocationIds with distinct provider
                        // ids and refreshes the adapter. A failure leaves everything unchanged.
                        ManagerLogin.getInstance().loadCityArray(locality,
                                address.getPostalCode(),
                                new Callback<ManagerLogin.ApiCityList>()
                                {
                                    @Override
                                    public void onResponse(
                                            Call<ManagerLogin.ApiCityList> call,
                                            Response<ManagerLogin
                                                    .ApiCityList> response)
                                    {
                                        ManagerLogin.ApiCityList apiCityList =
                                                response
                                                        .body();
                                        if (apiCityList != null
                                                && apiCityList.resultCities
                                                != null)
                                        {
                                            gpsNewLocationIds.clear();
                                            for (City city : apiCityList.resultCities)
                                            {
                                                if (!gpsNewLocationIds
                                                        .contains(
                                                                city.getProviderId()))
                                                {
                                                    gpsNewLocationIds.add(
                                                            city.getProviderId());
                                                }
                                            }
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFailure(
                                            Call<ManagerLogin.ApiCityList> call,
                                            Throwable t)
                                    {

                                    }
                                });

                        // Stamped as soon as the lookup is issued, not when it answers, so the
                        // 30-minute window in checkGPS starts now.
                        updateGPSCheckDate();
                    }
                    // Reached only after an address was handled without a resident match. From
                    // then on, locations arrive only after checkGPS registers the receiver again.
                    unregisterLocalReceiver(mLocationReceiver);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * When no user is stored, a demo user is created. The login warning in DetailAdapter is then
     * on exactly when the resulting user is a demo user. The method is final, so this order cannot
     * be changed by a subclass.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        // dam tu loadUser protoze chceme nastavit demo uzivatele jeste pred kontrolou zda je prihlaseny
        // a vice aktivit ma neco nastaveneho podle toho, zda je prihlaseny nebo ne
        MRUser user = ManagerUser.getInstance()
                .loadUser(getApplicationContext());
        if (user == null)
            user = LoginDialogActivity.createDemoUser(getApplicationContext());
        if (user != null)
            DetailAdapter.warningLoginRequired = user.demoUser;

        super.onCreate(savedInstanceState);
    }

    /**
     * Does all setup only when isActive is true. prepareList must run before loadItems because
     * loading and updateData use the adapter it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean isActive)
    {
        super.onCreate(savedInstanceState, isActive);
        if (isActive)
        {
            // The unread notification count is fetched only for a real, non-demo user.
            if (ManagerUser.getInstance().user != null
                    && !ManagerUser.getInstance().user.demoUser)
            {
                MRNotificationManager.getInstance().getUnreadCount(this,
                        ManagerUser.getInstance().user);
            }
            if (isAppStart)
            {
                isAppStart = false;
                AppTarget detectedAppTarget =
                        AppTarget.targetFromPreferences(this,
                                null);

                // With a detected app target, the splash shows with allowAll and the target is
                // used. Without one, there is no splash and the target is ignored. When the region
                // cannot be changed, the splash always shows with allowAll and the target is used.
                boolean showSplash = detectedAppTarget != null;
                boolean allowAll = detectedAppTarget != null;
                boolean shouldIgnoreDetectedTarget = detectedAppTarget == null;
                if (!ActivityHamburgerMenu.changeRegionPossible())
                {
                    shouldIgnoreDetectedTarget = false;
                    allowAll = true;
                    showSplash = true;
                }
                showSplash(showSplash, allowAll, shouldIgnoreDetectedTarget);
            }


            mCityBackgroundHeader = (ImageView) findViewById(R.id.cityBackgroundHeader);

            ManagerDetail.getInstance();
            filters.clear();
            // The previous filter selection is restored from storage, replacing the static list's
            // contents.
            filters.addAll(TimelineFilter.loadLastUsedFilters(this));
            // Clears state a previous instance may have left in statics or fields, so the
            // loadItems call below is not blocked by a stale loading flag.
            lastResponse = null;
            loading = false;

            prepareList();

            // cityFilter is static, so it is filled with all of the user's cities only on first
            // use or after a reset.
            if (cityFilter.isEmpty())
            {
                for (MRCitySettings setting : ManagerUser.getInstance().user
                        .getCities())
                {
                    cityFilter.add(setting.getFakeCityId());
                }
            }
            loadItems();

            prepareFiltersRow();


        }
    }

    /**
     * When the detail manager is idle and the user's main city differs from the current city id,
     * the manager is switched to that city. checkGPS runs on every resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        MRCitySettings city = null;

        if (!ManagerDetail.getInstance().isLoading())
        {
            if (ManagerUser.getInstance().user != null)
                city = ManagerUser.getInstance().user.mainCity(false);

            if (city != null && ManagerDetail.getInstance().currentCityId != city
                    .getCityId())
            {
                ManagerDetail.getInstance().setCurrentCity(city);
                ManagerDetail.getInstance().setCurrentCityId(city.getCityId());
            }
        }

        checkGPS();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The listener renders the header background image once the view has a usable visible
        // size.
        new HeaderBackgroundClipCreator(mCityBackgroundHeader);
    }

    @Override
    protected void onDestroy()
    {
        // Drops the header bitmap and the view reference before base teardown.
        if (mCityBackgroundHeader != null)
        {
            mCityBackgroundHeader.setImageDrawable(null);
            mCityBackgroundHeader = null;
        }
        super.onDestroy();
    }


    /**
     * Stops when the base class declines. The theme is set before the layout is inflated, and
     * startLoading needs the inflated loading views.
     */
    @Override
    public boolean setContentView()
    {
        if (!super.setContentView())
            return false;

        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        setContentView(R.layout.activity_detail);
        startLoading();

        return true;
    }

    @Override
    protected void prepareTexts()
    {
        super.prepareTexts();

        setTextToView(R.string.compas_loading_text, R.id.compasLoadingTv);
    }


    /**
     * Geofence preparation and the detail warnings check run once per process. The GPS check runs
     * after every splash dismissal.
     */
    @Override
    protected void splashDismissed()
    {
        if (!isGeofencePrepared)
        {
            isGeofencePrepared = true;
            ApplicationMobileRadio.prepareGeofenceClient(this);
            ApplicationMobileRadio.checkDetailWarningsRequired();
        }
        checkGPS();
    }

    /**
     * Both filter row buttons send their clicks to onClick(View, int) through registerViewClick.
     */
    private void prepareFiltersRow()
    {
        registerViewClick(findViewById(R.id.btn_fl_filter));
        registerViewClick(findViewById(R.id.btn_fl_location));
    }

    /**
     * The swipe spinner is hidden at once, and the rotating loading indicator started by loadItems
     * shows progress instead.
     */
    @Override
    public void onRefresh()
    {
        if (mSwipe != null)
        {
            mSwipe.setRefreshing(false);
        }
        updateData();
    }

    /**
     * The toolbar item only scrolls the list to the top and skips the base handler. Every other id
     * goes to the base handler first, then the filter and location buttons are handled here.
     */
    @Override
    protected void onClick(View view, int id)
    {
        if (id == R.id.toolbarItem1)
        {
            mRecyclerView.smoothScrollToPosition(0);
        } else
        {
            super.onClick(view, id);

            if (id == R.id.btn_fl_filter)
            {
                filterClick();
            } else if (id == R.id.btn_fl_location)
            {
                openMenu(false, "R.string.locality_title", true);
            }
        }
    }

    /**
     * One full turn about the view's centre every 1200 ms, repeated forever. The linear
     * interpolator keeps the speed constant.
     */
    protected void startLoading()
    {
        animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());

        findViewById(R.id.timelineLoadingIV).startAnimation(animation);
        findViewById(R.id.timelineLoadingLL).setVisibility(View.VISIBLE);
    }

    protected void stopLoading()
    {
        animation.cancel();
        findViewById(R.id.timelineLoadingLL).setVisibility(View.GONE);
    }

    /**
     * A web info URL or a city id is handled alone and returns at once. The tab link, campaign id
     * and "offline" flag are checked independently, so one intent can trigger several of them.
     */
    @Override
    protected Intent handleIntent(Intent intent)
    {
        intent = super.handleIntent(intent);
        if (intent == null)
            return null;

        String link;

        link = intent.getStringExtra(ActivityWebInfo.EXTRA_WEB_INFO_URL);
        if (link != null)
        {
            ActivityWebInfo.startWebInfo(this, link, true);
            return intent;
        }

        String cityId = intent.getStringExtra(EXTRA_INFO_CITY_ID);
        if (cityId != null)
        {
            ActivityWebInfo.startWebInfo(this,
                    ActivityWebInfo.cityInfoUrl(cityId), true);
            return intent;
        }

        String tabLink = intent.getStringExtra(EXTRA_APP_TAB_LINK);
        if (tabLink != null)
        {
            handleContentClick(tabLink, this);
        }

        String campaignId = intent.getStringExtra(EXTRA_INFO_CAMPAIGN_ID);
        if (campaignId != null)
        {
            String pid = intent.getStringExtra(EXTRA_INFO_PID);
            startCampaignInfo(campaignId, pid);
        }

        if (intent.getBooleanExtra("offline", false))
        {
            openNotificationList();
        }

        return intent;
    }

    /**
     * Toggles a single filter: it adds the filter when absent and removes it when present.
     */
    private void filterClickHandler(Integer id)
    {
        filterClickHandler(id, false, false);
    }

    /**
     * id indexes TimelineFilter.allFilters(). A null id does nothing, which lets group clicks skip
     * the single toggle. In group mode the filter is only added when checked and absent, and only
     * removed when unchecked and present. For example, checked with the filter already present
     * changes nothing.
     */
    private void filterClickHandler(Integer id, boolean addAllCampaign,
                                    boolean checked)
    {
        if (id == null)
        {
            return;
        }

        List<TimelineFilter> allFilters = TimelineFilter.allFilters();

        // The bound is 6 when isDeApp is true and 8 otherwise.
        int i = ApplicationMobileRadio.isDeApp() ? 6 : 8;

        //remove filter na vsetko is id < i
        if (id < i)
        {
            if (filters.contains(allFilters.get(i)))
            {
                int j = filters.indexOf(allFilters.get(i));


                // The upper bound here is compared with the size of allFilters, not of filters.
                if (j >= 0 && j < (allFilters.size() - 1))
                {
                    filters.remove(j);
                }
            }
        }


        if (!filters.contains(allFilters.get(id))
                && (!addAllCampaign || (addAllCampaign && checked)))
        {
            filters.add(allFilters.get(id));
        } else
        {
            int j = filters.indexOf(allFilters.get(id));

            if (j >= 0 && j <= (filters.size() - 1))
            {
                if (addAllCampaign && !checked)
                {
                    filters.remove(j);
                } else if (!addAllCampaign)
                {
                    filters.remove(j);
                }
            }
        }


    }

    /**
     * Builds a full-screen dialog with one check row per filter and two group rows. index is 1
     * when isDeApp is true. That hides the rows for filters 5 and 7 and maps the mcbPochvalTo row
     * to filter 5 instead of 6.
     */
    @Deprecated
    public void filterClick()
    {
        final int index = ApplicationMobileRadio.isDeApp() ? 1 : 0;
        final List<TimelineFilter> allFilters = TimelineFilter.allFilters();

        final Dialog filterDialog = new Dialog(this);
        filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterDialog.setContentView(R.layout.dialog_menu_filter);

        ((TextView) filterDialog.findViewById(R.id.navigation_title))
                .setText(LocaleHelper.getString(R.string.filters_title));
        UtilText.setTextToView(filterDialog, R.string.navigation_back,
                R.id.navigation_left_item);

        UtilText.setTextToView(filterDialog, R.string.filters_news_title,
                R.id.tvFiltersNewsTitle);

        UtilText.setTextToMenuCheckBox(
                (MenuCheckBox) filterDialog.findViewById(R.id.mcbNovinky),
                R.string.filter_news, R.string.filter_news_subtitle);

        UtilText.setTextToMenuCheckBox(
                (MenuCheckBox) filterDialog.findViewById(R.id.mcbRss),
                R.string.filter_rss, R.string.filter_rss_subtitle);

        UtilText.setTextToView(filterDialog, R.string.filters_reports_title,
                R.id.tvFiltersReportsTitle);

        UtilText.setTextToMenuCheckBox(
                (MenuCheckBox) filterDialog.findViewById(R.id.mcbZmapujTo),
                R.string.filter_zmapujto, R.string.filter_zmapujto_subtitle);

        UtilText
                .setTextToMenuCheckBox(
                        (MenuCheckBox) filterDialog
                                .findViewById(R.id.mcbZvireciDetektiv),
                        R.string.filter_animal, R.string.report_category_subtitle_2);

        UtilText.setTextToMenuCheckBox(
                (MenuCheckBox) filterDialog.findViewById(R.id.mcbZtratyNalezy),
                R.string.filter_lostAndFound, R.string.report_category_subtitle_4);

        UtilText.setTextToMenuCheckBox(
                (MenuCheckBox) filterDialog.findViewById(R.id.mcbPochvalTo),
                R.string.filter_praise, R.string.filter_praise_subtitle);

        UtilText.setTextToMenuCheckBox(
                (MenuCheckBox) filterDialog
                        .findViewById(R.id.mcbPohresovaneOsoby),
                R.string.filter_police, R.string.filter_police_subtitle);

        // Each click maps the row to a filter index, toggles it, and then recomputes every
        // checkbox and both group icons from the static filters list.
        final View.OnClickListener filterClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Integer id;

                switch (v.getId())
                {
                    case R.id.mcbNovinky:
                        id = 0;
                        break;
                    case R.id.mcbRss:
                        id = 2;
                        break;
                    case R.id.mcbZmapujTo:
                        id = 3;
                        break;
                    case R.id.mcbZvireciDetektiv:
                        id = 4;
                        break;
                    case R.id.mcbZtratyNalezy:
                        id = 5;
                        break;
                    case R.id.mcbPochvalTo:
                        id = 6 - index;
                        break;
                    case R.id.mcbPohresovaneOsoby:
                        id = 7;
                        break;
                    case R.id.allNewsRL:
                    {
                        // Reads the Boolean tag that selectAllFilterDialogItem stored and inverts
                        // it. The tags are set before the dialog is shown, so they are never
                        // missing here. The news group also toggles filter 1, which has no row of
                        // its own.
                        boolean on = !(Boolean) filterDialog
                                .findViewById(R.id.allNewsIV).getTag();

                        filterClickHandler(0, true, on);
                        filterClickHandler(1, true, on);
                        filterClickHandler(2, true, on);

                        // null makes the single toggle call below a no-op after the group toggles.
                        id = null;
                    }
                    break;
                    case R.id.allReportsRL:
                    {
                        boolean on = !(Boolean) filterDialog
                                .findViewById(R.id.allReportsIV).getTag();

                        filterClickHandler(3, true, on);
                        filterClickHandler(4, true, on);
                        filterClickHandler(5, true, on);
                        if (index == 0)
                        {
                            filterClickHandler(6, true, on);
                            filterClickHandler(7, true, on);
                        }

                        id = null;
                    }
                    break;
                    default:
                        id = null;
                }

                filterClickHandler(id);

                // canShowFilterInfo answers true only once per installation, so the flag latches
                // on the first filter click ever made.
                if (!filterInfoRequired)
                {
                    filterInfoRequired = canShowFilterInfo();
                }

                // Each group icon is on only when every row in its chain is on, joined by &&. For
                // example, with filters 0 and 2 selected, allNewsIV shows checked. With isDeApp
                // true, the report chain ends at filter 6 - index = 5.
                boolean allNewsOn =
                        selectFilterDialogRow(filterDialog, R.id.mcbNovinky, 0,
                                allFilters);
                boolean allRssOn =
                        selectFilterDialogRow(filterDialog, R.id.mcbRss, 2,
                                allFilters) && allNewsOn;

                boolean allReportsOn =
                        selectFilterDialogRow(filterDialog, R.id.mcbZmapujTo, 3,
                                allFilters);

                boolean allAnimalsOn =
                        selectFilterDialogRow(filterDialog,
                                R.id.mcbZvireciDetektiv, 4, allFilters)
                                && allReportsOn;

                boolean allPossitiveOn =
                        selectFilterDialogRow(filterDialog, R.id.mcbPochvalTo,
                                6 - index, allFilters) && allAnimalsOn;

                boolean allLostItemsOn = false;
                boolean allPoliceOn = false;

                if (index == 0)
                {
                    allLostItemsOn =
                            selectFilterDialogRow(filterDialog,
                                    R.id.mcbZtratyNalezy, 5, allFilters)
                                    && allPossitiveOn;

                    allPoliceOn =
                            selectFilterDialogRow(filterDialog,
                                    R.id.mcbPohresovaneOsoby, 7, allFilters)
                                    && allLostItemsOn;
                }

                selectAllFilterDialogItem(filterDialog, R.id.allNewsIV,
                        allRssOn);

                selectAllFilterDialogItem(
                        filterDialog,
                        R.id.allReportsIV,
                        index == 0 ? allPoliceOn
                                : allPossitiveOn);
            }
        };

        // Both the city and report sections are made visible.
        filterDialog.findViewById(R.id.cityFilters).setVisibility(View.VISIBLE);
        filterDialog.findViewById(R.id.reportFilters).setVisibility(View.VISIBLE);

        filterDialog.findViewById(R.id.allNewsRL).setOnClickListener(
                filterClick);

        filterDialog.findViewById(R.id.mcbNovinky).setOnClickListener(
                filterClick);

        filterDialog.findViewById(R.id.mcbRss).setOnClickListener(filterClick);

        filterDialog.findViewById(R.id.allReportsRL).setOnClickListener(
                filterClick);

        filterDialog.findViewById(R.id.mcbZmapujTo).setOnClickListener(
                filterClick);

        filterDialog.findViewById(R.id.mcbZvireciDetektiv).setOnClickListener(
                filterClick);

        filterDialog.findViewById(R.id.mcbZtratyNalezy).setOnClickListener(
                filterClick);

        filterDialog.findViewById(R.id.mcbPochvalTo).setOnClickListener(
                filterClick);

        if (index == 0)
        {
            filterDialog.findViewById(R.id.mcbZtratyNalezy).setOnClickListener(
                    filterClick);

            filterDialog.findViewById(R.id.mcbPohresovaneOsoby)
                    .setOnClickListener(filterClick);
        } else
        {
            // With isDeApp true, these two rows are hidden. Their missing rows also drop out of
            // the chained group state, because that branch is skipped when index is 1.
            filterDialog.findViewById(R.id.mcbZtratyNalezy).setVisibility(
                    View.GONE);

            filterDialog.findViewById(R.id.mcbPohresovaneOsoby)
                    .setVisibility(View.GONE);
        }

        // The initial pass sets the checkboxes from the current filters and also stores the group
        // tags that the group clicks read.
        boolean allNewsOn =
                selectFilterDialogRow(filterDialog, R.id.mcbNovinky, 0,
                        allFilters);
        boolean allRssOn =
                selectFilterDialogRow(filterDialog, R.id.mcbRss, 2, allFilters)
                        && allNewsOn;

        boolean allReportsOn =
                selectFilterDialogRow(filterDialog, R.id.mcbZmapujTo, 3,
                        allFilters);

        boolean allAnimalsOn =
                selectFilterDialogRow(filterDialog, R.id.mcbZvireciDetektiv, 4,
                        allFilters)
                        && allReportsOn;

        boolean allPossitiveOn =
                selectFilterDialogRow(filterDialog, R.id.mcbPochvalTo, 6
                        - index, allFilters)
                        && allAnimalsOn;

        boolean allLostItemsOn = false;
        boolean allPoliceOn = false;

        if (index == 0)
        {
            allLostItemsOn =
                    selectFilterDialogRow(filterDialog, R.id.mcbZtratyNalezy, 5,
                            allFilters)
                            && allPossitiveOn;

            allPoliceOn =
                    selectFilterDialogRow(filterDialog,
                            R.id.mcbPohresovaneOsoby, 7, allFilters)
                            && allLostItemsOn;
        }

        selectAllFilterDialogItem(filterDialog, R.id.allNewsIV, allRssOn);

        selectAllFilterDialogItem(filterDialog, R.id.allReportsIV,
                index == 0 ? allPoliceOn : allPossitiveOn);

        // Back and a tap on the outer container both reload with the filters as they now stand and
        // then close the dialog. Changes are applied to the static list immediately, so there is
        // no cancel.
        View.OnClickListener navigation_left_item = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateData();
                filterDialog.dismiss();
            }
        };

        filterDialog.findViewById(R.id.navigation_left_item).setOnClickListener(
                navigation_left_item);
        filterDialog.findViewById(R.id.container).setOnClickListener(
                navigation_left_item);

        // On Lollipop and later the window draws the system bar background. On older versions the
        // status bar spacer view is hidden if the layout has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            filterDialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else if (filterDialog.findViewById(R.id.statusBarView) != null)
        {
            filterDialog.findViewById(R.id.statusBarView).setVisibility(
                    View.GONE);
        }

        filterDialog.show();

        // The window is sized to match its parent in both directions and given a transparent
        // background after it is shown.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(filterDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        filterDialog.getWindow().setAttributes(layoutParams);
        filterDialog
                .getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Returns whether the filter at filterId is selected and sets the row's checkbox to match.
     * When the row is missing from the layout it returns false, which turns the chained group
     * state off.
     */
    private boolean selectFilterDialogRow(Dialog dialog, int rowId,
                                          int filterId,
                                          List<TimelineFilter> allFilters)
    {
        if ((MenuCheckBox) dialog.findViewById(rowId) != null)
        {
            boolean isFiltred = filters.contains(allFilters.get(filterId));
            ((MenuCheckBox) dialog.findViewById(rowId)).setChecked(isFiltred);
            return isFiltred;
        }

        return false;
    }

    /**
     * Shows the checked or unchecked icon and stores the same value as a Boolean tag. The
     * group-row clicks in filterClick read this tag.
     */
    private void selectAllFilterDialogItem(Dialog dialog, int id,
                                           boolean value)
    {
        if ((ImageView) dialog.findViewById(id) != null)
        {
            ((ImageView) dialog.findViewById(id))
                    .setImageDrawable(getResources()
                            .getDrawable(
                                    (value) ? R.drawable.ic_check2
                                            : R.drawable.ic_unchecked2));
            dialog.findViewById(id).setTag(value);
        }
    }

    /**
     * Redraws the header background whenever the view's visible rectangle changes, but skips
     * updates with zero width or height.
     */
    private class HeaderBackgroundClipCreator extends GlobalVisibleRectListener
    {
        public HeaderBackgroundClipCreator(View view)
        {
            super(view);
        }

        @Override
        protected void onRectUpdate(View v, Rect visible, Rect global)
        {
            int w = visible.width();
            int h = visible.height();

            if (w > 0 && h > 0)
            {
                updateBackgroundHeaderImage(w, h);
            }
        }
    }

    /**
     * Renders the view returned by getCityBackground into a bitmap of the visible width and
     * height, and sets it on the header image.
     */
    protected void updateBackgroundHeaderImage(int width, int height)
    {
        if (mCityBackgroundHeader != null)
        {
            Log.d(getClass().getSimpleName(), "Creating background clip: width"
                    + "=" + width + ", height=" + height);

            mCityBackgroundHeader.setImageBitmap(UtilRes.loadBitmapFromView(
                    getCityBackground(), width, height));
        }
    }

    /**
     * A null manager is treated as not loading, so progress is hidden.
     */
    protected void showListProgress(ManagerCampaignArray manager)
    {
        showListProgress(manager != null && manager.isLoading());
    }

    /**
     * Overridable hook that does nothing in this class.
     */
    protected void showListProgress(boolean show)
    {
    }

    /**
     * Refreshes the list, then titles the screen with the name of the user's city whose id equals
     * the current city id. If several match, the last one wins.
     */
    @Override
    protected void onCityLoaded(ManagerDetail manager, CityDetail city)
    {
        super.onCityLoaded(manager, city);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        for (MRCitySettings cityParam : ManagerUser.getInstance().user
                .getCities())
        {
            if (cityParam.getCityId() == ManagerDetail.getInstance().currentCityId)
            {
                setCityTitle(cityParam.getCityName());
            }
        }
    }

    /**
     * Static and usable with any Context. The "app:" text is removed with replace, so "app:map"
     * becomes "map". Any "http" prefix, including https, opens the device browser. Unknown "app:"
     * values and other strings do nothing.
     */
    public static void handleContentClick(String content,
                                           final Context context)
    {
        if (content != null)
        {
            Intent i = null;
            if (content.startsWith("app:"))
            {
                content = content.replace("app:", "");

                if (content.equals("emergencyLines"))
                {
                    i = new Intent(context, ActivityEmergency.class);
                } else if (content.equals("questions") ||
                        content.equals("info") ||
                        content.equals("institutions") ||
                        content.equals("whereToGo"))
                {
                    i = new Intent(context, ActivityCityInfoTabs.class);
                    i.putExtra("scroll", content);
                } else if (content.equals("map"))
                {
                    // The map and issue list are opened directly by their own helpers, so i stays
                    // null and no intent is started here.
                    openMap(context);
                } else if (content.equals("myIssues"))
                {
                    openNotificationList(context, 1);
                } else if (content.equals("registration"))
                {
                    i = new Intent(context, LoginDialogActivity.class);
                } else if (content.equals("settings-notifications"))
                {
                    // The notification settings screen opens only when checkUserActionPossible
                    // allows it. Otherwise i stays null and nothing happens.
                    if (ActivityHamburgerMenu
                            .checkUserActionPossible(context))
                        i = new Intent(context,
                                ActivityNotificationSettings.class);
                } else if (content.equals("mnichovo_hradiste.info_tab"))
                {
                    i = new Intent(context,
                            MunicipalityInfoTabsActivity.class);
                } else if (content.equals("mnichovo_hradiste.calendar"))
                {
                    i = new Intent(context, MunicipalityCalendarActivity.class);
                } else if (content.equals("life_situation"))
                {
                    i = new Intent(context,
                            MunicipalityLifeSituationsActivity.class);
                } else if (content.equals("mnichovo_hradiste.contacts_tab"))
                {
                    i = new Intent(context,
                            MunicipalityContactsTabsActivity.class);
                } else if (PhotoReport.PhotoReportType.reportForType(content) != null
                        || content.equals("addIssue"))
                {
                    i = new Intent(context, ActivityPhotoreportStart.class);
                    i.putExtra("type", content);
                }
                if (i != null)
                {
                    // NEW_TASK lets the activity start from a non-activity Context, such as the
                    // application context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            } else if (content.startsWith("http"))
            {
                openDeviceBrowserFor(context, content, true);
            }
        }
    }

    /**
     * One-shot flag kept in preferences: it returns true and records itself the first time, and
     * returns false from then on.
     */
    private boolean canShowFilterInfo()
    {
        SharedPreferences prefs =
                ApplicationMobileRadio.getSharedPreferences(
                        getApplicationContext());
        if (!prefs.getBoolean("MR_timeline_filter_info", false))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("MR_timeline_filter_info", true);
            editor.commit();

            return true;
        }
        return false;
    }

    /**
     * Replaces the static filters with the full filter list. cityFilter is filled with all of the
     * user's cities only when it is empty, so existing city choices are kept.
     */
    public void resetFilter()
    {
        filters.clear();
        filters = TimelineFilter.allFilters();

        if (cityFilter.isEmpty())
        {
            for (int i = 0; i < ManagerUser.getInstance().user.getCities()
                    .size(); i++)
            {
                cityFilter.add(ManagerUser.getInstance().user.getCities()
                        .get(i).getFakeCityId());
            }
        }
    }

    /**
     * Looks up the header, swipe layout and list views. It then creates the adapter that
     * updateData and newDataLoaded use.
     */
    private void prepareList()
    {
        mHeader = (DetailFloatingHeader) findViewById(R.id.headerView);
        mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (ConcealerRecyclerView) findViewById(R.id.swipe_target);
        if (mSwipe != null)
        {
            // The refresh spinner starts at 140 dp and rests at 170 dp, so it appears below the
            // floating header.
            mSwipe
                    .setProgressViewOffset(
                            true,
                            UtilRes.dpToPxInt(140, null),
                            UtilRes.dpToPxInt(170, null)
                    );
            mSwipe.setOnRefreshListener(this);
        }

        // Header concealment is configured in a posted runnable, so it runs after the header has
        // been attached and laid out. The header hides after scrolling past 50 percent.
        mHeader.post(new Runnable()
        {
            @Override
            public void run()
            {
                mRecyclerView.setHeaderView(mHeader, 0);
                mRecyclerView.setHeaderAutoHide(true);
                mRecyclerView.setHeaderPercentageToHide(50);
                mRecyclerView.setHeaderConcealable(true, true);
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);


        mAdapter = new DetailAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Clears the in-flight flag, the last response and the shown posts, then starts a fresh load.
     * A response from an older request is dropped by the generation check.
     */
    public void updateData()
    {
        loading = false;
        lastResponse = null;
        mAdapter.posts.clear();
        mAdapter.notifyDataSetChanged();
        loadItems();


    }

    /**
     * The header count is updated even when the call returns early. It shows the selected filter
     * count out of the size of allFilters minus 1.
     */
    public void loadItems()
    {
        if (mHeader != null)
        {
            mHeader.updateFilterCounts(filters.size(), TimelineFilter.allFilters().size() - 1);
        }

        if (loading)
            return;
        else
            filterChanged = false;
        loading = true;
        final int generation = ++mLoadGeneration;
        // Request arguments are rebuilt from the static lists. Type filters become type names, and
        // fake city ids become original ids.
        ArrayList<String> filter = new ArrayList<>();
        ArrayList<Integer> cFilter = new ArrayList<>();
        for (TimelineFilter filterss : filters)
        {
            filter.add(filterss.type.name);
        }
        for (Long longs : cityFilter)
        {
            cFilter.add(MRCitySettings.fakeIdToOriginal(longs));
        }

        TimelineFilter.storeLastUsedFilters(filters, this);
        startLoading();
        // The GPS id list is copied, so clearing it later does not change a request that is
        // already pending. The fixed arguments 1 and 20 are passed as they stand.
        ManagerTimeline.getInstance().loadTimelinePosts(filter, cFilter,
                new ArrayList<>(gpsLocationIds), false, mLastLocation, 1, 20, new Callback<TimelineResponse>()
                {
                    @Override
                    public void onResponse(Call<TimelineResponse>
                                                   call,
                                           Response<TimelineResponse> response)
                    {
                        if (generation != mLoadGeneration)
                            return;
                        loading = false;
                        if (mSwipe != null)
                            mSwipe.setRefreshing(false);
                        // body() can be null, for example on an HTTP error status, and
                        // newDataLoaded then leaves the list unchanged.
                        newDataLoaded(response.body());
                        stopLoading();

                    }

                    @Override
                    public void onFailure(Call<TimelineResponse> call,
                                          Throwable t)
                    {
                        if (generation != mLoadGeneration)
                            return;
                        // The user sees a short toast built by apiError. The list is refreshed
                        // only when the swipe layout exists.
                        String error = ApplicationMobileRadio.apiError(t, 6);
                        Toast.makeText(ActivityDetail.this, error,
                                Toast.LENGTH_SHORT)
                                .show();
                        loading = false;
                        if (mSwipe != null)
                        {
                            mSwipe.setRefreshing(false);
                            if (mAdapter != null)
                                mAdapter.notifyDataSetChanged();
                        }
                        stopLoading();
                    }
                });
    }

    /**
     * Appends rather than replaces, which relies on updateData having cleared the adapter's posts
     * before the request.
     */
    private void newDataLoaded(TimelineResponse response)
    {
        if (response != null)
        {
            lastResponse = response;
            mAdapter.posts.addAll(lastResponse.getPosts());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs only after the splash is dismissed. When 30 minutes (1,800,000 ms) have passed since
     * the stored MR_checkGPS time, or the default 0 means there was never a check, a location is
     * requested. Inside the window, one is requested only if none is known yet.
     */
    private void checkGPS()
    {
        if (isSplashDismissed)
        {
            Long modelLong = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).getLong("MR_checkGPS", 0);
            if ((new Date().getTime() - modelLong) >= (1000 * 60 * 30))
            {

                if (LocationService.locationProviderEnabled(this))
                {
                    // The receiver listens for both the updated and the disabled broadcast under
                    // the "PHOTO_REPORT_" prefix. getLocation is given the same prefix so its
                    // broadcasts reach this receiver.
                    registerLocalReciever(mLocationReceiver,
                            LocationService.getBroadcastAction("PHOTO_REPORT_",
                                    "LOCATION_UPDATED"),
                            LocationService.getBroadcastAction("PHOTO_REPORT_",
                                    "LOCATION_DISABLED"));

                    LocationService.getLocation(getApplication(), null,
                            "PHOTO_REPORT_");
                }
            } else
            {
                if (mLastLocation == null)
                {
                    if (LocationService.locationProviderEnabled(this))
                    {
                        registerLocalReciever(mLocationReceiver,
                                LocationService.getBroadcastAction("PHOTO_REPORT_",
                                        "LOCATION_UPDATED"),
                                LocationService.getBroadcastAction("PHOTO_REPORT_",
                                        "LOCATION_DISABLED"));

                        LocationService.getLocation(getApplication(), null,
                                "PHOTO_REPORT_");
                    }
                }
            }
        }
    }

    /**
     * Records the current time as the start of the 30-minute window that checkGPS tests.
     */
    private void updateGPSCheckDate()
    {
        SharedPreferences.Editor editor = ApplicationMobileRadio
                .getSharedPreferences(getApplicationContext()).edit();
        editor.putLong("MR_checkGPS", new Date().getTime());
        editor.commit();
    }

    /**
     * id is a boxed Long, so remove picks the remove(Object) overload and deletes that value
     * rather than an index. The reload happens only when all is true.
     */
    protected void checkFilters(Long id, boolean all)
    {
        super.checkFilters(id.intValue());

        if (cityFilter.contains(id))
        {
            cityFilter.remove(id);
        } else
        {
            cityFilter.add(id);
        }
        if (all)
        {
            updateData();
        }
    }

    /**
     * Uses the first filter whose type matches the post's type, or null when none matches, and
     * opens the timeline through the application context.
     */
    public static void showTimeline(TimelinePost post)
    {
        List<TimelineFilter> allFilters = TimelineFilter.allFilters();
        TimelineFilter filter = null;
        for (int i = 0; i < allFilters.size(); i++)
        {
            if (allFilters.get(i).type.isSame(post.getType()))
            {
                filter = allFilters.get(i);
                break;
            }
        }
        ActivityCity.openTimeLine(ApplicationMobileRadio.appContext, filter, post);
    }

    /**
     * Only toggles the city and marks the change. The reload waits for cityDialogDismiss, so
     * several toggles cause a single request.
     */
    @Override
    protected void didSelectCity(MRCitySettings m)
    {
        checkFilters(m.getFakeCityId(), false);
        filterChanged = true;
    }

    /**
     * The resCheck argument is ignored. The row icon is chosen instead from whether the city's
     * fake id is in cityFilter.
     */
    @Override
    protected void createCityRow(boolean fakeMain, MRCitySettings m,
                                 LinearLayout mainLayout, Dialog dialog,
                                 Integer resCheck)
    {
        super.createCityRow(fakeMain, m, mainLayout, dialog,
                cityFilter.contains(m.getFakeCityId()) ? R.drawable.ic_check2
                        : R.drawable.ic_unchecked2);
    }

    @Override
    protected void cityDialogClickedToCityRow(MRCitySettings city,
                                              MenuCheckBox mcb)
    {
        // Runs after the base click handling has toggled the city, so the icon shows its new
        // membership.
        super.cityDialogClickedToCityRow(city, mcb);
        mcb.setRightImage(ContextCompat.getDrawable(getApplicationContext(),
                cityFilter.contains(city.getFakeCityId()) ? R.drawable.ic_check2
                        : R.drawable.ic_unchecked2));
    }

    /**
     * Reloads only when didSelectCity marked a change while the dialog was open.
     */
    @Override
    protected void cityDialogDismiss(Dialog dialog)
    {
        super.cityDialogDismiss(dialog);
        if (filterChanged)
        {
            updateData();
        }
    }


    /**
     * When valueDismiss is true nothing is recorded. Otherwise the main city, if given, is marked
     * as having shown its warning.
     */
    public void warningClosed(MRCitySettings mainCity, boolean valueDismiss)
    {
        if (valueDismiss)
        {
            return;
        }
        if (mainCity != null)
        {
            mainCity.setWarningShown();
        }
    }

    /**
     * valueLogin opens the login dialog. Otherwise a main city opens its settings, and no city
     * opens account settings. Both need checkUserActionPossible to allow the action.
     */
    public void warningLinkClicked(MRCitySettings mainCity,
                                   boolean valueLogin)
    {
        if (valueLogin)
        {
            ActivityDetail.this.startActivity(new Intent(ActivityDetail.this,
                    LoginDialogActivity.class));
        } else if (mainCity != null)
        {
            if (ActivityHamburgerMenu.checkUserActionPossible(this))
            {
                mainCity.setWarningShown();
                ActivitySettings.showCitySettings(mainCity, false, this);
            }
        } else
        {
            if (ActivityHamburgerMenu.checkUserActionPossible(this))
            {
                openAccountSettings();
            }
        }
    }

    /**
     * Puts the static state back to its start values with new empty lists. This makes the next
     * instance run the splash, geofence and default-filter paths again. It also resets the
     * adapter's warning flags.
     */
    public static void prepareForResetActivity()
    {
        ActivityDetail.isAppStart = true;
        ActivityDetail.isGeofencePrepared = false;
        ActivityDetail.lastResponse = null;
        ActivityDetail.filters = new ArrayList<>();
        ActivityDetail.cityFilter = new ArrayList<>();
        ActivityDetail.filterChanged = false;
        mLastLocation = null;

        DetailAdapter.warningLoginRequired = true;
        DetailAdapter.warningProfileRequired = false;
        DetailAdapter.warningCitiesReqired = new ArrayList<>();
    }

}
