/*
 * Shows one city's post timeline in a RecyclerView with a city header, a loading spinner, a filter
 * dialog and a city selection dialog, and it links out to other screens. Setup runs in
 * onCreate(Bundle, boolean). That method restores the last used filters, builds the list and
 * registers a listener with the shared DetailGridAdapter, which switches the list between posts,
 * web content and issue management. Every reload goes through updateData and loadItems. loadItems
 * turns the static filters and cityFilter into one request for a page of 10 posts, and
 * newDataLoaded appends the answer on the UI thread. Static fields keep filters, the last page and
 * pending city choices across instances until prepareForResetActivity resets them. A location
 * broadcast receiver looks up cities for the current locality at most every 30 minutes.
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
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.city_info.ActivityCityInfoTabs;
import com.dallador.zlepseme_cesko.city_info.questions.ActivityCityQuestionsList;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.TimelineDetailAdapter;
import com.dallador.zlepseme_cesko.detail.TimelineLayoutManager;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.detail_grid.ActivityDetailGrid;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.listeners.CityDetailLoadedListener;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.manager.ManagerCampaignArray;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.menu.ActivityNotificationSettings;
import com.dallador.zlepseme_cesko.notification.NotifDetail;
import com.dallador.zlepseme_cesko.notification.manager.MRNotificationManager;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportStart;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.listener.GlobalVisibleRectListener;
import com.dallador.zlepseme_cesko.view.MenuCheckBox;
import com.dallador.zlepseme_cesko.view.ToolbarItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Timeline screen that takes part in the base class setup through overrides and handles
 * swipe-to-refresh and view clicks itself.
 */
public class ActivityTimelineDetail extends ActivityDetailBase
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * When present, handleIntent opens the city info web page for this id and returns before any
     * later extras are read.
     */
    public static final String EXTRA_INFO_CITY_ID = ActivityTimelineDetail.class.getName() + ".EXTRA_INFO_CITY_ID";

    /**
     * Read together with EXTRA_INFO_PID, and both are passed to startCampaignInfo; the pid may be
     * null.
     */
    public static final String EXTRA_INFO_CAMPAIGN_ID = ActivityTimelineDetail.class.getName() + ".EXTRA_INFO_CAMPAIGN_ID";
    public static final String EXTRA_INFO_PID = ActivityTimelineDetail.class.getName() + ".EXTRA_INFO_PID";


    /**
     * An "app:" or "http" link that handleIntent sends to handleContentClick; other extras are
     * still processed after it.
     */
    public static final String EXTRA_APP_TAB_LINK = ActivityTimelineDetail.class.getName() + ".EXTRA_APP_TAB_LINK";

    /**
     * Set on the first splashDismissed so the geofence client is prepared once per process;
     * prepareForResetActivity clears it.
     */
    public static boolean isGeofencePrepared = false;
    /**
     * Last page answer received. loadItems asks for its current page plus one, so null means the
     * next request is for page 1.
     */
    public static TimelineResponse lastResponse = null;
    /**
     * Set when a city is toggled in the city dialog and cleared by loadItems; cityDialogDismiss
     * reloads only while it is true.
     */
    protected static boolean filterChanged = false;

    /**
     * Shared across instances; onCreate replaces its contents with the stored last used filters.
     * getFilters returns it only while tempFilters is null.
     */
    public static List<TimelineFilter> filters = new ArrayList<>();

    /**
     * When true, onResume reapplies the account visuals; prepareAccountConfigurationVisual sets it
     * back to false.
     */
    public static boolean isChangedAccountConfiguration = false;

    /**
     * Pending city choice that onResume applies once with newCityBrowsingCity and then clears, so
     * a later resume does not apply it again.
     */
    public static City newCitySelected = null;
    public static Boolean newCityBrowsingCity = null;

    /**
     * Image that receives a bitmap of the city background sized to its visible area; released in
     * onDestroy.
     */
    private ImageView mCityBackgroundHeader = null;
    private SwipeRefreshLayout mSwipe = null;
    private RecyclerView mRecyclerView = null;

    /**
     * Listener handed to the shared DetailGridAdapter, kept here so onDestroy can remove exactly
     * this instance.
     */
    private DetailGridAdapter.TimelineDetailGridAdapterListener mListener = null;
    private View mEmptySpothillCampaignsHeader = null;

    private TimelineDetailAdapter mAdapter = null;
    private boolean filterInfoRequired = false;
    /**
     * Stops loadItems from starting a second request while one is running; updateData sets it to
     * false to force a fresh first page.
     */
    public boolean loading = false;
    /**
     * Replaced by each startLoading call; stopLoading cancels the latest one, so startLoading must
     * have run at least once before.
     */
    private Animation animation;

    /**
     * Copied into every posts request; gpsNewLocationIds holds the distinct provider ids found for
     * the current locality.
     */
    public ArrayList<Integer> gpsLocationIds = new ArrayList<>();
    public ArrayList<Integer> gpsNewLocationIds = new ArrayList<>();

    public boolean gpsFilterEnabled = false;

    /**
     * In-flight posts call, cancelled by loadItems before a new one starts and set to null once
     * its callback has run.
     */
    private Call postsRequest;
    /**
     * Identifies the latest posts request; answers of older requests are ignored.
     */
    private int postsGeneration = 0;
    /**
     * Static, so the last known position survives new instances. It is sent with posts requests,
     * and while it is null checkGPS asks for a location whatever the interval.
     */
    private static Location mLastLocation = null;

    /**
     * Request code 101 with a result reloads the whole timeline. Code 102 reloads only the post
     * whose id comes back, and -100 serves as the "extra absent" default.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && data != null) {
            this.updateData();
        }

        if (requestCode == 102 && data != null) {
            int issueId = data.getIntExtra("NEW_ISSUE_ID", -100);
            if (issueId != -100 && mAdapter != null) {
                mAdapter.reloadPostById(issueId);
            }
        }
    }

    /**
     * The user is resolved before super.onCreate so that warningLoginRequired reflects a demo user
     * before base setup runs; when no user is stored, a demo user is created first.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        MRUser user = ManagerUser.getInstance().loadUser(getApplicationContext());
        if (user == null) {
            user = LoginDialogActivity.createDemoUser(getApplicationContext());
        }
        // createDemoUser may give null, and then the warning flag keeps its previous value.
        if (user != null) {
            TimelineDetailAdapter.warningLoginRequired = user.demoUser;
        }
        super.onCreate(savedInstanceState);
        prepareAccountConfigurationVisual();
    }


    /**
     * Does nothing beyond the base work when shouldInit is false. Otherwise the order matters:
     * cityFilter is filled, then the filters are restored, then the list, spinner and grid
     * listener are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean shouldInit) {
        super.onCreate(savedInstanceState, shouldInit);
        if (!shouldInit)
            return;

        // The custom color scheme is applied only when the loaded city has a non-empty config.
        reloadCityDetail(new CityDetailLoadedListener() {
            @Override
            public void onLoaded(CityDetailData data) {
                if (data.data.customColorScheme.getConfig() != null && !data.data.customColorScheme.getConfig().isEmpty()) {
                    applyConfig(data.data.customColorScheme.getConfig(), true);
                }
            }
        });

        // Unread notification counts are fetched only for real users, never for the demo account.
        if (ManagerUser.getInstance().user != null && !ManagerUser.getInstance().user.demoUser) {
            MRNotificationManager.getInstance().getUnreadCount(this, ManagerUser.getInstance().user);
        }

        // Fills cityFilter from the user's default city before the first request reads it.
        setCurrentCityOnStart();

        mCityBackgroundHeader = (ImageView) findViewById(R.id.cityBackgroundHeader);
        mCityBackgroundHeader.setVisibility(View.GONE);
        ManagerDetail.getInstance();

        // Clearing before addAll keeps a single copy of the stored filters even though the list is
        // static and may hold entries from an earlier instance.
        filters.clear();
        filters.addAll(TimelineFilter.loadLastUsedFilters(this));

        // Resetting these makes the first loadItems request page 1 and lets it start.
        lastResponse = null;
        loading = false;
        prepareList();
        prepareFiltersRow();

        // Places the spinner below the header and filter row heights, which are fixed dimensions.
        setLoadingPosition();

        DetailGridAdapter.sharedInstance().setContext(this);
        // Callbacks through which the shared grid adapter drives this list.
        mListener = new DetailGridAdapter.TimelineDetailGridAdapterListener() {
            @Override
            public View getHeaderView() {
                return null;
            }

            // Chooses the list mode from the grid item. A web-in-app item that is not a posts page
            // shows web content: the rows other than the header rebind and the spinner shows. An
            // issue management item only refreshes. Any other item reloads posts: issue types
            // switch to REPORT temp filters, and posts pages with sub-items are pushed into
            // submenuHistory and reload with the header kept.
            @Override
            public void changeTimeline(CityGrid.CityGridItem item) {
                boolean issuesType = item.isIssuesType();
                if (mAdapter != null) {
                    mRecyclerView.scrollToPosition(0);
                    mAdapter.filterType = null;
                    mAdapter.webViewItem = item.isWebInAppType() && !item.isPostsPage() ? item : null;
                    mAdapter.issueManagementItem = item.isIssueManagementType() ? item : null;
                    mAdapter.postsPageItem = item.isPostsPage() ? item : null;
                    // Empties the history so it holds at most the current item.
                    mAdapter.submenuHistory.removeAll(mAdapter.submenuHistory);
                    if (mAdapter.isWebViewLink()) {
                        if (item.items != null && item.items.items != null && item.items.items.size() > 0) {
                            mAdapter.submenuHistory.add(item);
                        }
                        // Posted so it runs after the current layout work; clearing the pool
                        // forces fresh view holders, and row 0, the header, is not rebound.
                        mRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerView.getRecycledViewPool().clear();
                                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                                    if (i != 0) mAdapter.notifyItemChanged(i);
                                }
                            }
                        });
                        startLoading();
                    } else if (mAdapter.issueManagementItem != null) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        if (issuesType) {
                            mAdapter.filterType = TimelineFilter.FilterGroup.REPORT;
                            // A separate copy, so that filter edits made while this item is shown
                            // change only tempFilters. Non-issue items set it to null, and
                            // getFilters falls back to the static list.
                            tempFilters = new ArrayList<>(mAdapter.filterType.getTempFilters());
                        } else tempFilters = null;
                        if (item.isPostsPage()) {
                            if (item.items != null && item.items.items != null && item.items.items.size() > 0) {
                                mAdapter.submenuHistory.add(mAdapter.postsPageItem);
                            }
                            updateData(true);
                        } else updateData();

                    }
                }
            }

            // Empties the posts and shows the spinner; it starts no request itself.
            @Override
            public void cleanedContent() {
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.posts.clear();
                        mRecyclerView.getRecycledViewPool().clear();
                        mAdapter.notifyDataSetChanged();
                    }
                });
                startLoading();
            }
        };
        DetailGridAdapter.sharedInstance().setListener(mListener);

        ActivityCitySelectReport.loadCityAccounts(this, null);
    }

    /**
     * Runs checkGPS on every resume, though checkGPS itself waits for the splash and the 30-minute
     * interval.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkGPS();
        if (isChangedAccountConfiguration) prepareAccountConfigurationVisual();

        if (newCitySelected != null) {
            newCitySelected(newCitySelected, newCityBrowsingCity);
            newCityBrowsingCity = null;
        }
        newCitySelected = null;

    }

    /**
     * The listener renders the city background into the header each time the header gets a visible
     * rect with a non-zero size.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new HeaderBackgroundClipCreator(mCityBackgroundHeader);
    }

    @Override
    protected void onDestroy() {
        // Removing this instance's listener keeps the shared adapter from calling into a destroyed
        // activity.
        DetailGridAdapter.sharedInstance().removeListenerFromList(mListener);
        // and the location answer would reach it instead of the timeline shown
        unregisterLocalReceiver(mLocationReceiver);
        // Dropping the drawable releases the rendered header bitmap together with the view
        // reference.
        if (mCityBackgroundHeader != null) {
            mCityBackgroundHeader.setImageDrawable(null);
            mCityBackgroundHeader = null;
        }
        super.onDestroy();
    }

    /**
     * Returns false without inflating when the base class declines. The theme is set before the
     * layout is inflated, and the spinner starts at once because posts are not loaded yet.
     */
    @Override
    public boolean setContentView() {
        if (!super.setContentView()) return false;
        setTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        setContentView(R.layout.activity_timeline_detail);
        startLoading();
        return true;
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.compas_loading_text, R.id.compasLoadingTv);
    }

    /**
     * Extras are checked in a fixed order. A web URL or a city id opens a page and returns at
     * once. An app tab link and a campaign id may both be handled in the same call. Then a
     * notification is built from the parcel or from the intent itself.
     */
    @Override
    protected Intent handleIntent(Intent intent) {
        intent = super.handleIntent(intent);

        if (intent == null)
            return null;

        String url = intent.getStringExtra(ActivityWebInfo.EXTRA_WEB_INFO_URL);
        if (url != null) {
            ActivityWebInfo.startWebInfo(this, url, true);
            return intent;
        }

        String id = intent.getStringExtra(EXTRA_INFO_CITY_ID);
        if (id != null) {
            ActivityWebInfo.startWebInfo(this, ActivityWebInfo.cityInfoUrl(id), true);
            return intent;
        }

        String link = intent.getStringExtra(EXTRA_APP_TAB_LINK);
        if (link != null) {
            handleContentClick(link, this);
        }

        id = intent.getStringExtra(EXTRA_INFO_CAMPAIGN_ID);
        if (id != null) {
            String pid = intent.getStringExtra(EXTRA_INFO_PID);
            startCampaignInfo(id, pid);
        }

        // Defaults to false when the extra is missing.
        boolean offline = intent.getBooleanExtra("offline", false);
        NotifDetail nd = intent.getParcelableExtra(NotifDetail.NOTIF_DETAIL);
        if (nd == null)
            nd = new NotifDetail(intent);

        // An id of -100 means the intent carries no notification. The detail is parked in a static
        // so the notification screen can show it when it appears, and the list opens after that.
        if (nd.id != -100) {
            ActivityNotification.showNotificationIdDetailOnAppeared = nd;
        } else {
            // Without a notification, the list opens only for an intent marked offline.
            if (!offline) {
                return intent;
            }
        }
        openNotificationList();
        return intent;
    }

    // ========================================
    // Functions
    // ========================================

    protected void updateBackgroundHeaderImage(int width, int height) {
        if (mCityBackgroundHeader != null) {
            Log.d(getClass().getSimpleName(), "Creating background clip: width=" + width + ", height=" + height);
            mCityBackgroundHeader.setImageBitmap(UtilRes.loadBitmapFromView(getCityBackground(), width, height));
        }
    }

    protected void showListProgress(ManagerCampaignArray managerCampaignArray) {
        // A null manager counts as not loading.
        showListProgress(managerCampaignArray != null ? managerCampaignArray.isLoading() : false);
    }

    protected void showListProgress(boolean loading) {

    }

    /**
     * A demo user gets its main city as the current city, and only that city's fake id goes into
     * cityFilter. Other users get their selected default city and its config. When the current
     * city id is -200 after setCurrentCity, every city of the user is added; otherwise only the
     * default one is.
     */
    private void setCurrentCityOnStart() {
        MRUser user = ManagerUser.getInstance().user;
        if(user!=null && user.demoUser){
            if (user.mainCity(false) != null) {
                ManagerDetail.getInstance().setCurrentCity(user.mainCity(false));
                cityFilter.add(user.mainCity(false).getFakeCityId());
            }
        }
        else if (user != null && user.selectedDefaultCity(this) != null) {
            MRCitySettings send = user.selectedDefaultCity(this);
            ManagerDetail.getInstance().setCurrentCity(send);
            AccountConfigManager.sharedManager().setNewConfig(send.config);
            if(ManagerDetail.getInstance().currentCityId==-200)
                for (MRCitySettings s:ManagerUser.getInstance().user.getCities()){
                    cityFilter.add(s.getFakeCityId());
                }
            else cityFilter.add(send.getFakeCityId());
        }
    }

    /**
     * When the account config asks to start on the grid, the grid activity opens 100 ms later,
     * gets the same splash flags and has no transition animation.
     */
    @Override
    protected void showSplash(boolean autodismiss, boolean dismissable, boolean addTarget) {
        super.showSplash(autodismiss, dismissable, addTarget);
        // Runs again here so the current city and cityFilter are set before the grid decides on
        // its start screen.
        setCurrentCityOnStart();
        if (AccountConfigManager.sharedManager().startOnGriDetail()) {
            Intent intent = new Intent(this, ActivityDetailGrid.class);
            intent.putExtra("show_splash", true);
            intent.putExtra("autodismiss", autodismiss);
            intent.putExtra("dismissable", dismissable);
            intent.putExtra("addTarget", addTarget);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }, 100);
        }
    }

    /**
     * Non-null only while an issues-type grid item is shown; it then stands in for the static
     * filters in getFilters.
     */
    private List<TimelineFilter> tempFilters;

    /**
     * Every filter read and write in this class goes through this method, so changes reach
     * whichever list is active.
     */
    public List<TimelineFilter> getFilters() {
        if (tempFilters == null) return filters;
        else return tempFilters;
    }

    /**
     * The geofence client is prepared and warnings are checked only once per process. checkGPS can
     * run from here because it waits for the splash to be dismissed.
     */
    @Override
    protected void splashDismissed() {
        super.splashDismissed();


        if (!isGeofencePrepared) {
            isGeofencePrepared = true;
            ApplicationMobileRadio.prepareGeofenceClient(this);
            ApplicationMobileRadio.checkDetailWarningsRequired();
        }
        checkGPS();
    }

    @Override
    protected void prepareForReset() {
        super.prepareForReset();
        // Clears the static timeline state as well as the base state.
        prepareForResetActivity();
    }

    @Override
    public void prepareAccountConfigurationVisual() {
        super.prepareAccountConfigurationVisual();

        // Cleared first, so onResume does not apply the same visuals again.
        isChangedAccountConfiguration = false;

        ToolbarItem icon = getDetailToolbarItem();
        if (icon != null) icon.setSelected(true);
    }

    /**
     * Each call builds a new endless rotation around the icon's center, one linear turn every 1200
     * ms, and shows the spinner container.
     */
    public void startLoading() {
        animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1200);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        findViewById(R.id.timelineLoadingIV).startAnimation(animation);
        findViewById(R.id.timelineLoadingLL).setVisibility(View.VISIBLE);
    }

    public void setLoadingPosition() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.timelineLoadingLL).getLayoutParams();
        // Top margin is the header height plus the filter row height plus 10 dp, converted to
        // pixels.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.item_timeline_detail_header_height) + getResources().getDimensionPixelSize(R.dimen.item_timeline_detail_filter_view_height) + UtilRes.dpToPxInt(10, null);
        findViewById(R.id.timelineLoadingLL).setLayoutParams(params);
    }

    /**
     * Hides the spinner container again; it relies on animation already having been created by
     * startLoading.
     */
    public void stopLoading() {
        animation.cancel();
        findViewById(R.id.timelineLoadingLL).setVisibility(View.GONE);
    }

    /**
     * Gives true only the first time for this preferences store; the flag is written with commit,
     * so at once, before the method returns.
     */
    private boolean canShowFilterInfo() {
        SharedPreferences sp = ApplicationMobileRadio.getSharedPreferences(getApplicationContext());
        boolean canShow = !sp.getBoolean("MR_timeline_filter_info", false);
        if (canShow) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("MR_timeline_filter_info", true);
            editor.commit();
        }
        return canShow;
    }

    /**
     * Refills the active filter list with all city filters, or with the temp filters of the
     * adapter's filter group when one is set. When no city is selected, every city of the user is
     * added, which needs a logged-in user.
     */
    public void resetFilter() {
        getFilters().clear();
        List<TimelineFilter> filter = mAdapter.filterType == null ? TimelineFilter.allCityFilters() : mAdapter.filterType.getTempFilters();
        for (TimelineFilter f : filter)
            getFilters().add(f);

        if (cityFilter.isEmpty())
            for (int i = 0; i < ManagerUser.getInstance().user.getCities().size(); i++) {
                cityFilter.add(ManagerUser.getInstance().user.getCities().get(i).getFakeCityId());
            }
    }

    /**
     * Toggles the id in cityFilter: with [5, 7], id 7 gives [5] and id 9 gives [5, 7, 9]. It
     * reloads without rebuilding the header only when reload is true.
     */
    protected void checkFilters(Long id, boolean reload) {
        super.checkFilters(id.intValue());

        if (cityFilter.contains(id))
            cityFilter.remove(id);
        else cityFilter.add(id);

        if (reload)
            updateData(true);
    }


    @Override
    protected void createCityRow(boolean container, MRCitySettings city, LinearLayout row, Dialog d, final Integer icon) {
        // The icon argument is not used; the checkmark always follows whether the city's fake id
        // is in cityFilter.
        super.createCityRow(container, city, row, d, cityFilter.contains(city.getFakeCityId()) ? R.drawable.ic_check2 : R.drawable.ic_unchecked2);
    }

    @Override
    protected void cityDialogClickedToCityRow(MRCitySettings city, MenuCheckBox view) {
        super.cityDialogClickedToCityRow(city, view);
        // Refreshes the checkmark after the base handling, which for a selection leads to
        // didSelectCity toggling cityFilter.
        view.setRightImage(ContextCompat.getDrawable(getApplicationContext(), cityFilter.contains(city.getFakeCityId()) ? R.drawable.ic_check2 : R.drawable.ic_unchecked2));
    }

    @Override
    protected void cityDialogDismiss(Dialog dialog) {
        super.cityDialogDismiss(dialog);
        // Reloads once when the dialog closes instead of once per toggled city.
        if (ActivityTimelineDetail.filterChanged) this.updateData(true);
    }

    @Override
    protected void didSelectCity(MRCitySettings city) {
        // Toggles without reloading; filterChanged defers the reload to cityDialogDismiss.
        this.checkFilters(city.getFakeCityId(), false);
        ActivityTimelineDetail.filterChanged = true;
    }

    private void filterClickHandler(Integer filter) {
        filterClickHandler(filter, false, false);
    }

    /**
     * The filter is an index into TimelineFilter.allFilters(). When intoAble is false, the filter
     * is toggled. When intoAble is true, toValue true adds it only if absent and toValue false
     * removes it only if present. For example, index 2 already in the list with intoAble true and
     * toValue true leaves the list unchanged.
     */
    private void filterClickHandler(Integer filter, boolean intoAble, boolean toValue) {
        if (filter == null)
            return;

        List<TimelineFilter> allFilters = TimelineFilter.allFilters();

        if (!getFilters().contains(allFilters.get(filter)) && (!intoAble || (intoAble && toValue))) {
            getFilters().add(allFilters.get(filter));
        } else {

            int index = getFilters().indexOf(allFilters.get(filter));
            // An index of -1 means the filter is not in the list, so there is nothing to remove.
            if (index < 0 || index > getFilters().size() - 1)
                return;
            if (!intoAble || (intoAble && !toValue))
                getFilters().remove(index);

        }
    }

    /**
     * Builds a full-screen dialog whose rows map to allFilters indices 0 to 6. In the de app, the
     * row read as index 5 uses index 4 and two report rows are hidden. Each click updates the
     * active filter list and then syncs the checkmarks and "all" icons again. Closing through back
     * or the background reloads the posts with the header kept.
     */
    public void showFilterFor(TimelineFilter.FilterGroup type) {

        final boolean deFilters = ApplicationMobileRadio.isDeApp();

        final List<TimelineFilter> allFilters = TimelineFilter.allFilters();

        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_menu_filter);

        UtilText.setTextToView(dlg, R.string.filters_title, R.id.navigation_title);
        UtilText.setTextToView(dlg, R.string.navigation_back, R.id.navigation_left_item);

        UtilText.setTextToView(dlg, R.string.filters_news_title, R.id.tvFiltersNewsTitle);
        UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbNovinky), R.string.filter_news, null);
        UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbRss), R.string.filter_rss, null);

        UtilText.setTextToView(dlg, R.string.filters_reports_title, R.id.tvFiltersReportsTitle);
        UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbZmapujTo), R.string.filter_zmapujto, null);
        UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbZvireciDetektiv), R.string.filter_animal, R.string.report_category_subtitle_2);
        UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbZtratyNalezy), R.string.filter_lostAndFound, R.string.report_category_subtitle_4);
        UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbPochvalTo), R.string.filter_praise, R.string.filter_praise_subtitle);
        UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbPohresovaneOsoby), R.string.filter_police, R.string.filter_police_subtitle);

        // Single rows set filter to their index. The two "all" rows read the boolean tag of their
        // icon: when every row is checked, they clear their rows; otherwise they add the missing
        // ones.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer filter = null;
                switch (v.getId()) {
                    case R.id.mcbNovinky:
                        filter = 0;
                        break;
                    case R.id.mcbRss:
                        filter = 1;
                        break;
                    case R.id.mcbZmapujTo:
                        filter = 2;
                        break;
                    case R.id.mcbZvireciDetektiv:
                        filter = 3;
                        break;
                    case R.id.mcbZtratyNalezy:
                        filter = 4;
                        break;
                    case R.id.mcbPochvalTo:
                        filter = 5 - (deFilters ? 1 : 0);
                        break;
                    case R.id.mcbPohresovaneOsoby:
                        filter = 6;
                        break;

                    // The news "all" row also covers index 2, whose row is moved into the news
                    // section when the dialog shows the NEWS group.
                    case R.id.allNewsRL:
                        boolean toValue = !(boolean) dlg.findViewById(R.id.allNewsIV).getTag();
                        filterClickHandler(0, true, toValue);
                        filterClickHandler(1, true, toValue);
                        filterClickHandler(2, true, toValue);
                        break;

                    case R.id.allReportsRL:
                        boolean to = !(boolean) dlg.findViewById(R.id.allReportsIV).getTag();
                        filterClickHandler(2, true, to);
                        filterClickHandler(3, true, to);
                        filterClickHandler(4, true, to);

                        // In the de app, indices 5 and 6 are left out here because those rows are
                        // hidden.
                        if (!deFilters) {
                            filterClickHandler(5, true, to);
                            filterClickHandler(6, true, to);
                        }

                        break;
                }

                // For the "all" rows, filter stays null and this call returns at once.
                filterClickHandler(filter);

                // The filter hint is requested at most once in total, because canShowFilterInfo
                // gives true only on its first call.
                if (!mAdapter.filterInfoRequired) mAdapter.filterInfoRequired = canShowFilterInfo();

                // Each "all" state is true only when every row in its group is checked; a missing
                // row counts as unchecked.
                boolean news = selectFilterDialogRow(dlg, R.id.mcbNovinky, 0, allFilters);
                news = selectFilterDialogRow(dlg, R.id.mcbRss, 1, allFilters) && news;

                boolean report = selectFilterDialogRow(dlg, R.id.mcbZmapujTo, 2, allFilters);
                report = selectFilterDialogRow(dlg, R.id.mcbZvireciDetektiv, 3, allFilters) && report;
                report = selectFilterDialogRow(dlg, R.id.mcbPochvalTo, 5 - (deFilters ? 1 : 0), allFilters) && report;

                if (!deFilters) {
                    report = selectFilterDialogRow(dlg, R.id.mcbZtratyNalezy, 4, allFilters) && report;
                    report = selectFilterDialogRow(dlg, R.id.mcbPohresovaneOsoby, 6, allFilters) && report;
                }
                selectAllFilterDialogItem(dlg, R.id.allNewsIV, news);
                selectAllFilterDialogItem(dlg, R.id.allReportsIV, report);

            }
        };
        // Only the section of the requested group is visible.
        dlg.findViewById(R.id.cityFilters).setVisibility(type.equals(TimelineFilter.FilterGroup.NEWS) ? View.VISIBLE : View.GONE);
        dlg.findViewById(R.id.reportFilters).setVisibility(type.equals(TimelineFilter.FilterGroup.REPORT) ? View.VISIBLE : View.GONE);

        // For NEWS, the row for index 2 moves from the report section into the news section so it
        // shows with the news rows.
        if (type.equals(TimelineFilter.FilterGroup.NEWS)) {
            MenuCheckBox mcb = (MenuCheckBox) dlg.findViewById(R.id.mcbZmapujTo);
            ViewGroup vg = (ViewGroup) mcb.getParent();
            vg.removeView(mcb);
            vg = (ViewGroup) dlg.findViewById(R.id.cityFilters);
            vg.addView(mcb);
        }

        dlg.findViewById(R.id.allNewsRL).setOnClickListener(clickListener);
        dlg.findViewById(R.id.mcbNovinky).setOnClickListener(clickListener);
        dlg.findViewById(R.id.mcbRss).setOnClickListener(clickListener);

        dlg.findViewById(R.id.allReportsRL).setOnClickListener(clickListener);
        dlg.findViewById(R.id.mcbZmapujTo).setOnClickListener(clickListener);
        dlg.findViewById(R.id.mcbZvireciDetektiv).setOnClickListener(clickListener);
        dlg.findViewById(R.id.mcbZtratyNalezy).setOnClickListener(clickListener);
        dlg.findViewById(R.id.mcbPochvalTo).setOnClickListener(clickListener);

        if (!deFilters) {
            dlg.findViewById(R.id.mcbZtratyNalezy).setOnClickListener(clickListener);
            dlg.findViewById(R.id.mcbPohresovaneOsoby).setOnClickListener(clickListener);
        } else {
            dlg.findViewById(R.id.mcbZtratyNalezy).setVisibility(View.GONE);
            dlg.findViewById(R.id.mcbPohresovaneOsoby).setVisibility(View.GONE);
        }

        // Initial checkmarks and "all" states, set before any click. The tags stored here are what
        // the "all" rows read on their first click.
        boolean news = selectFilterDialogRow(dlg, R.id.mcbNovinky, 0, allFilters);
        news = selectFilterDialogRow(dlg, R.id.mcbRss, 1, allFilters) && news;
        news = selectFilterDialogRow(dlg, R.id.mcbZmapujTo, 2, allFilters) && news;

        boolean report = selectFilterDialogRow(dlg, R.id.mcbZmapujTo, 2, allFilters);
        report = selectFilterDialogRow(dlg, R.id.mcbZvireciDetektiv, 3, allFilters) && report;
        report = selectFilterDialogRow(dlg, R.id.mcbPochvalTo, 5 - (deFilters ? 1 : 0), allFilters) && report;

        if (!deFilters) {
            report = selectFilterDialogRow(dlg, R.id.mcbZtratyNalezy, 4, allFilters) && report;
            report = selectFilterDialogRow(dlg, R.id.mcbPohresovaneOsoby, 6, allFilters) && report;
        }
        selectAllFilterDialogItem(dlg, R.id.allNewsIV, news);
        selectAllFilterDialogItem(dlg, R.id.allReportsIV, report);

        // Both close paths reload the filtered posts without rebuilding the header.
        View.OnClickListener dismiss = new View.OnClickListener() {
            public void onClick(View v) {
                updateData(true);
                dlg.dismiss();
            }
        };

        dlg.findViewById(R.id.navigation_left_item).setOnClickListener(dismiss);
        dlg.findViewById(R.id.container).setOnClickListener(dismiss);

        // On API 21 and later, the window draws the status bar background itself; on older
        // versions, the status bar spacer view is hidden.
        if (Build.VERSION.SDK_INT >= 21)
            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        else if (dlg.findViewById(R.id.statusBarView) != null)
            dlg.findViewById(R.id.statusBarView).setVisibility(View.GONE);

        if (dlg.findViewById(R.id.statusBarView) != null)
            dlg.findViewById(R.id.statusBarView).setBackgroundColor(AccountConfigManager.sharedManager().getThemeColor());

        // Both "all" icons take the account accessory color.
        int color = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        UtilRes.setImageTint((ImageView) dlg.findViewById(R.id.allReportsIV), color);
        UtilRes.setImageTint((ImageView) dlg.findViewById(R.id.allNewsIV), color);

        // Full-screen window with a transparent background, so only the dialog layout itself is
        // drawn.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dlg.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dlg.getWindow().setAttributes(params);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dlg.show();
    }

    /**
     * Checks the row when its filter is in the active list and returns that state; a row missing
     * from the layout gives false.
     */
    private boolean selectFilterDialogRow(Dialog dlg, int id, int filter, List<TimelineFilter> allFilters) {
        MenuCheckBox mcb = dlg.findViewById(id);
        if (mcb != null) {
            boolean selected = getFilters().contains(allFilters.get(filter));
            mcb.setChecked(selected);
            return selected;
        }
        return false;
    }

    /**
     * Sets the check or empty icon, tints only the checked one, and stores the state as a Boolean
     * tag that the "all" click handler casts back.
     */
    private void selectAllFilterDialogItem(Dialog dlg, int id, boolean selected) {
        ImageView iv = dlg.findViewById(id);
        if (iv != null) {
            iv.setImageDrawable(getResources().getDrawable(selected ? R.drawable.ic_check2 : R.drawable.ic_unchecked2));
            if (selected)
                UtilRes.setImageTint((ImageView) dlg.findViewById(id), AccountConfigManager.sharedManager().getAdapterAccessoryColor());

            dlg.findViewById(id).setTag(selected);
        }
    }

    /**
     * Sends the filter and location buttons through the base registerViewClick.
     */
    @Deprecated
    private void prepareFiltersRow() {
        registerViewClick(findViewById(R.id.btn_fl_filter));
        registerViewClick(findViewById(R.id.btn_fl_location));
    }

    /**
     * Wires the swipe control, whose indicator sits between 140 and 170 dp from the top. The item
     * animator is turned off because the list is rebound often. The adapter's header callbacks are
     * connected to city selection, city settings and links.
     */
    private void prepareList() {
        mSwipe = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        if (mSwipe != null) {
            mSwipe.setProgressViewOffset(true, UtilRes.dpToPxInt(140, null), UtilRes.dpToPxInt(170, null));
            mSwipe.setOnRefreshListener(this);
        }

        mRecyclerView.setItemAnimator(null);
        TimelineLayoutManager manager = new TimelineLayoutManager(ActivityTimelineDetail.this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        mAdapter = new TimelineDetailAdapter(this, new CityHeaderView.CityHeaderViewListener() {
            @Override
            public void onClickSearchButton() {
                startActivityForResult(new Intent(getApplicationContext(), ActivityCitySelect.class), 100);
            }

            @Override
            public void onClickAdapter(MRCitySettings city) {
                // Leaves web content mode before the city changes, so the new city shows posts.
                if (mAdapter != null) mAdapter.webViewItem = null;
                selectedCity(city);
            }

            @Override
            public void onClickRightIconOnAdapter(MRCitySettings city) {
                ActivitySettings.showCitySettings(city, false, ActivityTimelineDetail.this);
            }

            @Override
            public void onClickRightIconInTitle(String title, String url) {
                actionToggledRightIconInHeader(title, url);
            }

            @Override
            public void onClickedCityTitleLogo(Intent url) {
                startActivity(url);
            }

        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Resets paging so loadItems starts again at page 1 even while a request is running, which
     * loadItems then cancels. The posted clear is queued before any answer, because newDataLoaded
     * also posts. With withoutHeader, row 0 is not rebound.
     */
    public void updateData(boolean withoutHeader) {
        loading = false;
        lastResponse = null;
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.posts.clear();
                mRecyclerView.getRecycledViewPool().clear();
                if (withoutHeader) {
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        if (i != 0) mAdapter.notifyItemChanged(i);
                    }
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }

        });

        loadItems(withoutHeader);
    }

    public void updateData() {
        updateData(false);
    }

    /**
     * Puts the static state back to its start values. The filter lists get new instances rather
     * than being cleared.
     */
    public static void prepareForResetActivity() {
        isGeofencePrepared = false;
        lastResponse = null;
        filters = new ArrayList<>();
        cityFilter = new ArrayList<>();
        ActivityTimelineDetail.filterChanged = false;
        mLastLocation = null;
        TimelineDetailAdapter.warningLoginRequired = true;
        TimelineDetailAdapter.warningProfileRequired = false;
        TimelineDetailAdapter.warningCitiesReqired = new ArrayList<>();
    }

    /**
     * Starts no request while one is running or while the grid data needs the private account
     * view. The page is the last page plus one, so a lastResponse on page 3 asks for page 4, and
     * no lastResponse asks for page 1.
     */
    public void loadItems(boolean withoutHeader) {

        if (!loading) {
            if (!DetailGridAdapter.sharedInstance().data.isPrivateAccountVisualRequired()) {
                if (postsRequest != null) {
                    postsRequest.cancel();
                    postsRequest = null;
                }
                filterChanged = false;
                loading = true;
                // The captured value lets the callbacks drop answers of calls replaced in the
                // meantime.
                final int generation = ++postsGeneration;
                final int page = (lastResponse != null ? lastResponse.getCurrentPage() : 0) + 1;


                ArrayList<String> types = new ArrayList<>();
                ArrayList<Integer> cities = new ArrayList<>();

                // When cityFilter holds -2, no city ids are sent and the request is flagged with
                // allFilters instead.
                boolean allFilters = cityFilter.contains(-2L);

                List<TimelineFilter> filterList = TimelineFilter.allFilters();
                // Only filters that appear in allFilters() give a type name to the request.
                for (TimelineFilter filter : getFilters()) {
                    if (filterList.contains(filter))
                        types.add(filter.type.name);
                }

                if (!allFilters) {
                    for (Long id : cityFilter) {
                        cities.add(MRCitySettings.fakeIdToOriginal(id));
                    }
                }

                ArrayList<Integer> ids = null;

                // A posts page asks for its post group ids and no cities, and the filters are
                // stored only for the normal timeline.
                if (mAdapter != null && mAdapter.postsPageItem != null) {
                    cities = new ArrayList<>();
                    ids = new ArrayList<Integer>(mAdapter.postsPageItem.postGroupIds);
                } else {
                    TimelineFilter.storeLastUsedFilters(ActivityTimelineDetail.filters, this);
                }

                startLoading();
                postsRequest = ManagerTimeline.getInstance().loadTimelinePosts(
                        types,
                        cities,
                        new ArrayList<Integer>(gpsLocationIds),
                        ids,
                        allFilters,
                        mLastLocation,
                        page,
                        10,
                        new Callback<TimelineResponse>() {
                            @Override
                            public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response) {
                                if (generation != postsGeneration)
                                    return;
                                loading = false;
                                postsRequest = null;
                                if (mSwipe != null)
                                    mSwipe.setRefreshing(false);
                                if (response.body() != null) {
                                    // Stamping the requested page on the answer is what lets the
                                    // next loadItems ask for the page after it.
                                    response.body().setCurrentPage(page);
                                    newDataLoaded(response.body(), withoutHeader);
                                }
                                stopLoading();
                            }

                            @Override
                            public void onFailure(Call<TimelineResponse> call, Throwable t) {
                                if (generation != postsGeneration)
                                    return;
                                // A cancelled call shows no toast.
                                if (!call.isCanceled())
                                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 69), Toast.LENGTH_SHORT).show();
                                loading = false;
                                postsRequest = null;
                                // The list is rebound only when the swipe control exists.
                                if (mSwipe != null) {
                                    mSwipe.setRefreshing(false);
                                    if (mAdapter != null) {
                                        mRecyclerView.getRecycledViewPool().clear();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                stopLoading();
                            }
                        });
            }
        }
    }

    /**
     * Stores lastResponse and appends the posts on the UI thread, in the same queue as the clear
     * posted by updateData. A null response changes nothing.
     */
    private void newDataLoaded(final TimelineResponse response, final boolean withoutHeader) {
        if (response != null)
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    lastResponse = response;
                    if (response != null && response.getPosts() != null) {
                        mAdapter.posts.addAll(response.getPosts());
                    }
                    mRecyclerView.getRecycledViewPool().clear();
                    if (withoutHeader) {
                        for (int i = 0; i < mAdapter.getItemCount(); i++) {
                            if (i != 0) mAdapter.notifyItemChanged(i);
                        }
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
    }

    /**
     * Marks the city's warning as shown only when the warning is not the login one and a city is
     * given.
     */
    public void warningClosed(MRCitySettings city, boolean loginRequired) {
        if (loginRequired) ;
        else {
            if (city != null)
                city.setWarningShown();
        }
    }

    /**
     * The login warning opens the login dialog. A city warning opens that city's settings, and a
     * warning without a city opens account settings; both happen only when checkUserActionPossible
     * allows it.
     */
    public void warningLinkClicked(MRCitySettings city, boolean loginRequired) {
        if (loginRequired) {
            startActivity(new Intent(this, LoginDialogActivity.class));
        } else {
            if (city != null) {
                if (ActivityHamburgerMenu.checkUserActionPossible(this)) {
                    city.setWarningShown();
                    ActivitySettings.showCitySettings(city, false, this);
                }
            } else {
                if (ActivityHamburgerMenu.checkUserActionPossible(this)) {
                    openAccountSettings();
                }
            }
        }

    }

    /**
     * The swipe indicator is hidden at once because the list shows its own spinner during
     * updateData.
     */
    @Override
    public void onRefresh() {
        if (mSwipe != null)
            mSwipe.setRefreshing(false);
        updateData();
    }

    @Override
    protected void onClick(View view, int id) {

        switch (id) {
            case R.id.toolbarItem1: {
                // In web or issues mode the toolbar item returns the grid to its root item;
                // otherwise it scrolls the posts to the top.
                if (mAdapter.isWebViewLink() || tempFilters != null) DetailGridAdapter.sharedInstance().showRootItem();
                else mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecyclerView.smoothScrollToPosition(0);
                    }
                });
                break;
            }

            default:
                super.onClick(view, id);
        }
    }

    /**
     * Does nothing before the splash is dismissed. A new location is requested when the last check
     * is at least 30 minutes old (1,800,000 ms) or no location is known. A check at 10:00 followed
     * by a call at 10:20 with a known location does nothing. The receiver is registered for both
     * the updated and the disabled broadcasts before the request is made.
     */
    private void checkGPS() {
        if (isSplashDismissed) {
            long lastCheck = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).getLong("MR_checkGPS", 0);
            if ((new Date().getTime() - lastCheck >= 1000 * 60 * 30) || mLastLocation == null) {
                if (LocationService.locationProviderEnabled(this)) {
                    registerLocalReciever(mLocationReceiver, LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_UPDATED"), LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_DISABLED"));
                    LocationService.getLocation(getApplication(), null, "PHOTO_REPORT_");
                }
            }
        }
    }

    /**
     * Stores the current time as the last check, which starts the 30-minute interval in checkGPS
     * again.
     */
    private void updateGPSCheckDate() {
        SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).edit();
        editor.putLong("MR_checkGPS", new Date().getTime());
        editor.commit();
    }

    /**
     * Keeps the received location, then compares the locality with the user's cities. A locality
     * found in a resident city's name, or equal to the last stored locality, only updates the
     * check time. A new locality is stored and looked up by name and postal code, and the distinct
     * provider ids found turn on the adapter's GPS hint.
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
            if (location == null) return;

            if (ManagerUser.getInstance().user == null) return;

            ActivityTimelineDetail.mLastLocation = location;

            Address address = intent.getParcelableExtra(LocationService.EXTRA_ADDRESS);
            if (address != null) {

                String newLocality = address.getLocality();

                for (MRCitySettings city : ManagerUser.getInstance().user.getCities()) {
                    if (city.isResident()) {
                        // A substring match: a locality found anywhere inside a resident city's
                        // name counts as that city.
                        if (city.getCityName() != null && newLocality != null && city.getCityName().contains(newLocality)) {
                            updateGPSCheckDate();
                            return;
                        }
                    }
                }

                SharedPreferences sp = ApplicationMobileRadio.getSharedPreferences(getApplicationContext());
                String oldLocality = sp.getString("MR_lastGPSName", null);
                // A null locality is neither stored nor looked up; the code goes straight on to
                // unregister the receiver.
                if (newLocality == null) {
                } else if (oldLocality != null && oldLocality.equals(newLocality)) {
                    updateGPSCheckDate();
                    return;
                } else {
                    SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).edit();
                    editor.putString("MR_lastGPSName", newLocality);
                    editor.commit();
                }

                if (newLocality != null) {

                    ManagerLogin.getInstance().loadCityArray(
                            newLocality,
                            address.getPostalCode(),
                            new Callback<ManagerLogin.ApiCityList>() {
                                @Override
                                public void onResponse(Call<ManagerLogin.ApiCityList> call, Response<ManagerLogin.ApiCityList> response) {
                                    ManagerLogin.ApiCityList list = response.body();
                                    if (list != null && list.resultCities != null) {
                                        // Replaced on each answer, and duplicate provider ids are
                                        // skipped, so each id appears once.
                                        gpsNewLocationIds.clear();
                                        for (City city : list.resultCities) {
                                            if (!gpsNewLocationIds.contains(city.getProviderId()))
                                                gpsNewLocationIds.add(city.getProviderId());
                                        }
                                        // The hint shows only when the lookup found at least one
                                        // city.
                                        mAdapter.gpsInfoRequired = !gpsNewLocationIds.isEmpty();
                                        mRecyclerView.getRecycledViewPool().clear();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ManagerLogin.ApiCityList> call, Throwable t) {

                                }
                            }
                    );

                    updateGPSCheckDate();
                }

                // The receiver is removed after a lookup or after a null locality, so the next
                // checkGPS registers it again.
                ActivityTimelineDetail.this.unregisterLocalReceiver(mLocationReceiver);
            }
        }
    };

    /**
     * Turns visible rect updates of the header into header bitmap renders.
     */
    private class HeaderBackgroundClipCreator extends GlobalVisibleRectListener {
        public HeaderBackgroundClipCreator(View targetView) {
            super(targetView);
        }

        @Override
        protected void onRectUpdate(View targetView, Rect frame, Rect orig) {
            int width = frame.width();
            int height = frame.height();
            // Rendering is skipped while the view has no visible area.
            if (width > 0 && height > 0)
                updateBackgroundHeaderImage(width, height);
        }
    }

    /**
     * "app:" links open screens in the app and "http" links open the device browser; any other
     * link, or null, does nothing. The prefix is removed with replace, so "app:info" becomes
     * "info" and opens the city info tabs scrolled to "info". Intents get FLAG_ACTIVITY_NEW_TASK
     * because the context may not be an activity. The questions, map and myIssues links start
     * their screens directly.
     */
    public static void handleContentClick(String link, Context context) {
        if (link != null) {
            if (link.startsWith("app:")) {
                link = link.replace("app:", "");
                Intent intent = null;

                if (link.equals("emergencyLines")) {
                    intent = new Intent(context, ActivityEmergency.class);
                } else if (link.equals("questions")) {
                    int id = ManagerDetail.getInstance().currentCityId;
                    // With a current city id of -200, the questions screen uses the user's main
                    // city id instead.
                    ActivityCityQuestionsList.mCity = String.valueOf(id == -200 ? ManagerUser.getInstance().user.mainCity(false).getCityId() : id);
                    context.startActivity(new Intent(context, ActivityCityQuestionsList.class));
                } else if (link.equals("info") || link.equals("institutions") || link.equals("whereToGo")) {
                    intent = new Intent(context, ActivityCityInfoTabs.class);
                    intent.putExtra("scroll", link);
                } else if (link.equals("map")) {
                    openMap(context);
                } else if (link.equals("myIssues")) {
                    openNotificationList(context, 1);
                } else if (link.equals("registration")) {
                    intent = new Intent(context, LoginDialogActivity.class);
                } else if (link.equals("settings-notifications") && ActivityHamburgerMenu.checkUserActionPossible(context)) {
                    intent = new Intent(context, ActivityNotificationSettings.class);
                } else if (PhotoReport.PhotoReportType.reportForType(link) != null || link.equals("addIssue")) {
                    intent = new Intent(context, ActivityPhotoreportStart.class);
                    intent.putExtra("type", link);
                }

                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if (link.startsWith("http")) {
                openDeviceBrowserFor(context, link, true);
            }
        }
    }

    /**
     * Picks the first filter whose type matches the post's type, or null when none matches, and
     * opens the city timeline from the application context.
     */
    public static void showTimeline(TimelinePost post) {
        TimelineFilter filter = null;
        for (TimelineFilter tlf : TimelineFilter.allFilters()) {
            if (tlf.type.isSame(post.getType())) {
                filter = tlf;
                break;
            }
        }
        ActivityCity.openTimeLine(ApplicationMobileRadio.appContext, filter, post);
    }

}
