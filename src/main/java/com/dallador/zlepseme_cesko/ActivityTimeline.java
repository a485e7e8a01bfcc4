/*
 * Shows the timeline posts of the user's cities as an endlessly paged list, with a filter dialog,
 * pull-to-refresh and a location check that can propose nearby cities. Posts accumulate in the
 * static posts list. loadItems asks ManagerTimeline for the page after loadedPages, and
 * newDataLoaded appends the reply. getView calls loadItems again when one of the last two posts is
 * bound and lastResponse reports another page. updateData clears the posts and paging state and
 * starts over; the swipe refresh, a city or filter change and a location inside a resident city
 * all reach it, and fixPosition shifts adapter positions past the up to two info rows shown above
 * the posts.
 */
package com.dallador.zlepseme_cesko;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.dialog.LoadingDialog;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.MenuCheckBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import me.wcy.htmltext.HtmlText;

/**
 * Timeline screen on top of ActivityCity, which supplies the onCreate hook with its show-view
 * flag, the setContentView check, the inherited search button mBtnLupa and didSelectCity; as the
 * swipe layout's OnRefreshListener it reloads everything on a pull-down.
 */
@Deprecated
public class ActivityTimeline extends ActivityCity implements OnRefreshListener {

    /**
     * Intent extra holding a TimelineFilter as JSON; when present, onCreate replaces the default
     * filter with it alone.
     */
    public static final String TIMELINE_FORCE_FILTER_KEY = "MR_timeline_forceFilter";
    /**
     * Intent extra holding a TimelinePost as JSON; onCreate stores it in forceScrollPost so that
     * the first loaded page scrolls to the post with the same id.
     */
    public static final String TIMELINE_FORCE_POST_KEY = "MR_timeline_forceScrollToPost";

    /**
     * Static, so every instance of this screen reads and clears the same list; the adapter,
     * paging, deletion and updateData all work on it.
     */
    protected static ArrayList<TimelinePost> posts = new ArrayList<>();

    /**
     * Reply of the latest page, kept for its hasNextPage flag; getView pages further only while it
     * is non-null, so after updateData nothing more is paged until the first page arrives.
     */
    protected static TimelineResponse lastResponse;

    /**
     * Number of pages this screen appended to posts since it started or since the last
     * updateData; the next request asks for the page after it.
     */
    private int loadedPages = 0;

    /**
     * Identifies the latest request; responses of older requests are ignored.
     */
    private int requestGeneration = 0;

    private ListView list;

    private SwipeToLoadLayout mSwipeView;

    /**
     * Set while a request is in flight so that loadItems returns at once instead of asking for the
     * same page twice; the callbacks and updateData reset it.
     */
    private boolean loading = false;

    /**
     * Post to scroll to after the first page arrives; newDataLoaded clears it after the first
     * non-null response, whether or not the post was found.
     */
    private TimelinePost forceScrollPost = null;

    /**
     * Selected filters; the type name of each is sent with every request, and the filter dialog
     * toggles entries in and out by equality with TimelineFilter.allFilters(). An empty list sends
     * no filter names.
     */
    private ArrayList<TimelineFilter> filter = new ArrayList<>();

    // region GPS
    private boolean gpsInfoRequired = false;

    /**
     * Set to the result of canShowFilterInfo after a filter change, so it is true at most once per
     * preferences store; this flag and gpsInfoRequired each add one info row above the posts.
     */
    private boolean filterInfoRequired = false;

    /**
     * Location ids sent, as a fresh copy, with every page request; cleared when the device turns
     * out to be in a resident city.
     */
    private ArrayList<Integer> gpsLocationIds = new ArrayList<>();

    /**
     * Provider ids of the cities found for the current GPS locality, kept without duplicates.
     */
    private ArrayList<Integer> gpsNewLocationIds = new ArrayList<>();

    private boolean gpsFilterEnabled = false;

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        // Handles one location broadcast. A locality inside a resident city reloads the timeline.
        // A locality already shown before only updates the check time. Any other locality is
        // looked up as cities, which raises the GPS info row. Without a location or an address it
        // returns and the receiver stays registered for the next broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {

            Location location = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);

            if (location == null) {
                return;
            }

            final Address address = intent.getParcelableExtra(LocationService.EXTRA_ADDRESS);

            if (address != null) {

                // check for current city
                {
                    // Locality of the reverse-geocoded address; it may be null, in which case no
                    // city matches and the later steps are skipped too.
                    String cityName = address.getLocality();

                    // Assumes a logged-in user with a city list; only resident cities with a name
                    // are compared.
                    for (MRCitySettings s : ManagerUser.getInstance().user.getCities()) {
                        if (s.isResident() && s.getCityName() != null) {
                            // Substring test on the stored city name, so a stored name such as
                            // "Praha 5" matches the locality "Praha".
                            if (cityName != null && s.getCityName().contains(cityName)) {
                                // The device is in a home city: the check time is stamped, the GPS
                                // ids are dropped and the timeline reloads. The return also skips
                                // the unregister at the end, so the receiver stays registered.
                                updateGPSCheckDate();
                                gpsLocationIds.clear();
                                gpsNewLocationIds.clear();
                                updateData();
                                return;
                            }
                        }
                    }
                }

                // check if already showing this city in popup
                {
                    String newLocation = address.getLocality();
                    // Locality handled by the previous location check, persisted so that the same
                    // place is not looked up again after a restart.
                    String lastLocation = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).getString("MR_lastGPSName", null);

                    if (newLocation != null) {
                        // Same place as last time: only the check time moves forward, which
                        // postpones the next check by 30 minutes, and no city lookup happens.
                        if (lastLocation != null && lastLocation.equals(newLocation)) {
                            updateGPSCheckDate();
                            return;
                        }
                        else {
                            // A new locality is remembered before the lookup; commit writes
                            // synchronously, so a quick second broadcast already sees it.
                            SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).edit();
                            editor.putString("MR_lastGPSName", newLocation);
                            editor.commit();
                        }

                    }

                }

                if (address.getLocality() != null) {
                    // Looks up the cities for the locality and postal code; the reply fills
                    // gpsNewLocationIds asynchronously.
                    ManagerLogin.getInstance().loadCityArray(address.getLocality(), address.getPostalCode(), new Callback<ManagerLogin.ApiCityList>() {
                        @Override
                        public void onResponse(Call<ManagerLogin.ApiCityList> call, Response<ManagerLogin.ApiCityList> response) {
                            ManagerLogin.ApiCityList cityResponse = response.body();

                            if (cityResponse != null && cityResponse.resultCities != null) {
                                // Rebuilt from scratch for each reply, skipping repeated provider
                                // ids, so two cities with the same provider yield one id.
                                gpsNewLocationIds.clear();
                                for (City c : cityResponse.resultCities) {
                                    if (!gpsNewLocationIds.contains(c.getProviderId())) {
                                        gpsNewLocationIds.add(c.getProviderId());
                                    }
                                }

                                // Raising the flag adds one info row at position 0 and shifts
                                // every post down by one through fixPosition; the adapter is
                                // notified so that the count is read again.
                                gpsInfoRequired = true;
                                ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
                            }
                        }

                        // A failed lookup is ignored: no info row appears, and the check time was
                        // already stamped below.
                        @Override
                        public void onFailure(Call<ManagerLogin.ApiCityList> call, Throwable t) {

                        }
                    });

                    // Stamped when the lookup starts, not when it answers, so a failed lookup
                    // still waits 30 minutes before the next check.
                    updateGPSCheckDate();
                }

                // Only one address per registration is handled past the resident-city test; later
                // broadcasts are not received until checkGPS registers again.
                unregisterLocalReceiver(mLocationReceiver);
            }


        }
    };
    // endregion GPS

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean shouldShowView) {
        // The parent decides whether this screen shows any view; when it does not, no list, filter
        // or location work is set up. Otherwise the filter defaults to the first entry of
        // allFilters, and the intent extras may replace it or set a scroll target. The list is
        // built before loadItems because the request callbacks use list and mSwipeView. The
        // location check runs last.
        super.onCreate(savedInstanceState, shouldShowView);

        if (!shouldShowView) {
            return;
        }

        filter.clear();
        // Default view: only the first filter of allFilters is selected.
        filter.add(TimelineFilter.allFilters().get(0));

        Intent i = getIntent();
        if (i != null) {
            Gson gson = new Gson();
            String filterJson = i.getStringExtra(TIMELINE_FORCE_FILTER_KEY);
            String forceScrollJson = i.getStringExtra(TIMELINE_FORCE_POST_KEY);

            if (filterJson != null) {
                filter.clear();
                // The intent filter replaces the default rather than joining it.
                filter.add(gson.fromJson(filterJson, TimelineFilter.class));
            }

            if (forceScrollJson != null) {
                forceScrollPost = gson.fromJson(forceScrollJson, TimelinePost.class);
            }
        }

        // Must run before loadItems: the adapter and swipe layout it creates are used by
        // newDataLoaded and both callbacks.
        prepareList();
        loadItems();

        if (mBtnLupa != null) {
            mBtnLupa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterClick();
                }
            });
        }

        // May register mLocationReceiver and request a location, at most once per 30 minutes
        // across launches.
        checkGPS();
    }

    /**
     * Only delegates to the parent; no request code is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When the parent declines to show a view this returns false without inflating the timeline
     * layout, which is what makes onCreate return early.
     */
    @Override
    public boolean setContentView() {
        if (!super.setContentView()) {
            return false;
        }

        setContentView(R.layout.activity_timeline);

        return true;
    }

    /**
     * Opens a full-screen menu with one check box per filter. A tap on any box toggles that
     * filter, may raise the filter info row, reloads through didSelectCity(null) and closes the
     * menu, so each opening changes at most one filter. The boxes are wired only when the user has
     * at least one city; otherwise the menu only closes on a tap on its container.
     */
    private void filterClick() {

            final Dialog dlg = new Dialog(this);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dialog_menu_filter);

            if (ManagerUser.getInstance().user.getCities().size() > 0) {

                // Indexes 0 to 6 of this list belong to the seven fixed check boxes, so the list
                // must hold at least seven filters.
                final List<TimelineFilter> allFilters = TimelineFilter.allFilters();

                View.OnClickListener click = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        switch (v.getId()) {
                            case R.id.mcbNovinky:
                                // Each case toggles one filter: present means remove, absent means
                                // add, both going by TimelineFilter equality. Unchecking the only
                                // selected filter leaves the list empty.
                                if (!filter.contains(allFilters.get(0))) {
                                            filter.add(allFilters.get(0));
                                } else {
                                    filter.remove(allFilters.get(0));
                                }
                                break;
                            case R.id.mcbRss:
                                if (!filter.contains(allFilters.get(1))) {
                                    filter.add(allFilters.get(1));
                                } else {
                                    filter.remove(allFilters.get(1));
                                }
                                break;
                            case R.id.mcbZmapujTo:
                                if (!filter.contains(allFilters.get(2))) {
                                    filter.add(allFilters.get(2));
                                } else {
                                    filter.remove(allFilters.get(2));
                                }
                                break;
                            case R.id.mcbZvireciDetektiv:
                                if (!filter.contains(allFilters.get(3))) {
                                    filter.add(allFilters.get(3));
                                } else {
                                    filter.remove(allFilters.get(3));
                                }
                                break;
                            case R.id.mcbZtratyNalezy:
                                if (!filter.contains(allFilters.get(4))) {
                                    filter.add(allFilters.get(4));
                                } else {
                                    filter.remove(allFilters.get(4));
                                }
                                break;
                            case R.id.mcbPochvalTo:
                                if (!filter.contains(allFilters.get(5))) {
                                    filter.add(allFilters.get(5));
                                } else {
                                    filter.remove(allFilters.get(5));
                                }
                                break;
                            case R.id.mcbPohresovaneOsoby:
                                if (!filter.contains(allFilters.get(6))) {
                                            filter.add(allFilters.get(6));
                                } else {
                                    filter.remove(allFilters.get(6));
                                }
                                break;
                            // Check boxes added in the loop below carry their filter index as id,
                            // so the id itself selects the filter; ids outside the list are
                            // ignored.
                            default:
                                if (v.getId() >= 0 && v.getId() < allFilters.size()) {
                                    if (!filter.contains(allFilters.get(v.getId()))) {
                                        filter.add(allFilters.get(v.getId()));
                                    } else {
                                        filter.remove(allFilters.get(v.getId()));
                                    }
                                }
                                break;
                        }

                        // True only on the first filter change ever, as canShowFilterInfo stores a
                        // flag; later changes clear the info row again.
                        filterInfoRequired = canShowFilterInfo();
                        // With a null city the parent's handling runs and then updateData reloads
                        // with the new filter.
                        didSelectCity(null);

                        dlg.dismiss();
                    }
                };

                dlg.findViewById(R.id.mcbNovinky).setOnClickListener(click);
                dlg.findViewById(R.id.mcbRss).setOnClickListener(click);
                dlg.findViewById(R.id.mcbZmapujTo).setOnClickListener(click);
                dlg.findViewById(R.id.mcbZvireciDetektiv).setOnClickListener(click);
                dlg.findViewById(R.id.mcbZtratyNalezy).setOnClickListener(click);
                dlg.findViewById(R.id.mcbPochvalTo).setOnClickListener(click);
                dlg.findViewById(R.id.mcbPohresovaneOsoby).setOnClickListener(click);

                ((MenuCheckBox)dlg.findViewById(R.id.mcbNovinky)).setChecked(filter.contains(allFilters.get(0)));
                ((MenuCheckBox)dlg.findViewById(R.id.mcbRss)).setChecked(filter.contains(allFilters.get(1)));
                ((MenuCheckBox)dlg.findViewById(R.id.mcbZmapujTo)).setChecked(filter.contains(allFilters.get(2)));
                ((MenuCheckBox)dlg.findViewById(R.id.mcbZvireciDetektiv)).setChecked(filter.contains(allFilters.get(3)));
                ((MenuCheckBox)dlg.findViewById(R.id.mcbZtratyNalezy)).setChecked(filter.contains(allFilters.get(4)));
                ((MenuCheckBox)dlg.findViewById(R.id.mcbPochvalTo)).setChecked(filter.contains(allFilters.get(5)));
                ((MenuCheckBox)dlg.findViewById(R.id.mcbPohresovaneOsoby)).setChecked(filter.contains(allFilters.get(6)));

                LinearLayout llCities = (LinearLayout) dlg.findViewById(R.id.llCities);

                // Adds one check box per filter from index 3 up to, but not including, the last
                // one; with nine filters that is indexes 3 to 7, five boxes.
                for (int i=3;i<allFilters.size()-1;i++) {
                    TimelineFilter f = allFilters.get(i);
                    MenuCheckBox mcb = new MenuCheckBox(getApplicationContext(), null);

                    mcb.setHeaderText(f.title);
                    mcb.setOnClickListener(click);
                    mcb.setChecked(filter.contains(f));
                    // The id doubles as the filter index that the default branch of the click
                    // handler reads back.
                    mcb.setId(i);

                    Glide.with(ApplicationMobileRadio.appContext).load(f.icon).
                        centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mcb.getIvLeft());

                    llCities.addView(mcb);

                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A one-pixel gap under each box acts as a separator line.
                    lparams.bottomMargin = 1;
                    mcb.setLayoutParams(lparams);
                }
            }

            // Tapping the container closes the menu without any filter change.
            dlg.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            // Window size and background are set after show: both dimensions become MATCH_PARENT
            // on a transparent background, so the dialog layout itself covers the screen.
            dlg.show();

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dlg.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            dlg.getWindow().setAttributes(lp);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Requests the next page of 20 posts for the selected filters and the user's cities; with two
     * pages loaded it asks for page 3. Each call takes a new generation number, and callbacks of
     * an older generation return without touching the list or the loading flag, since updateData
     * has already reset that flag and a newer request owns it.
     */
    protected void loadItems() {
        if (loading) {
            return;
        }

        loading = true;
        final int generation = ++requestGeneration;

        ArrayList<String> filterStrings = new ArrayList<>();
        ArrayList<Integer> cityIds = new ArrayList<>();

        for (int i=0;i<filter.size();i++) {
            filterStrings.add(filter.get(i).type.name);
        }

        // Without a user or a city list no city ids are sent, only the filter names and GPS ids.
        if (ManagerUser.getInstance().user != null && ManagerUser.getInstance().user.getCities() != null) {
            for (MRCitySettings m : ManagerUser.getInstance().user.getCities()) {
                cityIds.add(m.getCityId());
            }
        }

        // The whole country is no city of the server: it is asked for as all cities of the
        // country, as the launcher's timeline does.
        boolean allCities = cityIds.remove(Integer.valueOf(MRCitySettings.CITY_WHOLE_COUNTRY));

        // The GPS ids are passed as a copy, so clearing gpsLocationIds later does not alter a
        // request in flight.
        ManagerTimeline.getInstance().loadTimelinePosts(filterStrings, cityIds, new ArrayList<Integer>(gpsLocationIds), allCities, null, loadedPages + 1, 20, new Callback<TimelineResponse>() {
            @Override
            public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response) {
                if (generation != requestGeneration) {
                    return;
                }
                loading = false;

                // A body can be null, for example on an HTTP error reply; newDataLoaded then
                // changes nothing, but the loading flag is already cleared so paging can retry.
                newDataLoaded(response.body());
                LoadingDialog.dismissDefault(getApplicationContext());

                mSwipeView.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<TimelineResponse> call, Throwable t) {
                if (generation != requestGeneration) {
                    return;
                }

                // The message comes from ApplicationMobileRadio.apiError; nothing is appended, so
                // loadedPages stays the same and the next call asks for the same page again.
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 25), Toast.LENGTH_SHORT).show();

                loading = false;
                LoadingDialog.dismissDefault(getApplicationContext());

                mSwipeView.setRefreshing(false);
            }
        });
    }

    /**
     * Appends one page, counts it and notifies the adapter. On the first non-null page it also
     * tries to scroll to forceScrollPost. If no loaded post has its id, the position stays 0 and
     * the list scrolls to its top row. The match is found by id and mapped through fixPosition,
     * and a negative result skips the scroll.
     */
    private void newDataLoaded(TimelineResponse response) {
        if (response != null) {
            lastResponse = response;
            // Only non-null replies count as a page, so loadedPages + 1 in loadItems stays the
            // page still to be fetched.
            loadedPages++;
            posts.addAll(response.getPosts());

            ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();

            if (forceScrollPost != null) {
                int forceScrollPosition = 0;
                for (int i=0;i<posts.size();i++) {
                    if (posts.get(i).getId() == forceScrollPost.getId()) {
                        forceScrollPosition = fixPosition(i);
                        break;
                    }
                }

                if (forceScrollPosition >= 0) {
                    list.smoothScrollToPosition(forceScrollPosition);
                }
            }
            forceScrollPost = null;
        }
    }

    /**
     * Returns true exactly once per preferences store: the first call finds the flag unset, writes
     * it synchronously and returns true, and every later call returns false.
     */
    private boolean canShowFilterInfo() {
        SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(getApplicationContext());
        final String TIMELINE_FILTER_NOTIFY = "MR_timeline_filter_info";

        if (!prefs.getBoolean(TIMELINE_FILTER_NOTIFY, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(TIMELINE_FILTER_NOTIFY, true);
            editor.commit();
            return true;
        }

        return false;
    }

    /**
     * Binds the list and the optional swipe layout and installs an adapter over the static posts
     * plus up to two info rows. Its item lookups go through fixPosition, and getView also triggers
     * the next page and binds the buttons, the post menu and the collapsed description of each
     * post.
     */
    private void prepareList() {
        list = (ListView)findViewById(R.id.swipe_target);
        mSwipeView = (SwipeToLoadLayout) findViewById(R.id.listSwipe);

        if (mSwipeView != null) {
            // A zero delay ends the refresh animation as soon as setRefreshing(false) is called
            // from the request callbacks.
            mSwipeView.setRefreshCompleteDelayDuration(0);
            mSwipeView.setOnRefreshListener(this);
        }

        list.setAdapter(new BaseAdapter() {
            // Post count plus one row per raised info flag; 20 posts with both flags give 22 rows.
            @Override
            public int getCount() {
                int ret = 0;
                if (posts != null) {
                    ret = posts.size();
                }

                if (gpsInfoRequired || filterInfoRequired) {
                    ret += gpsInfoRequired && filterInfoRequired ? 2 : 1;
                }

                return ret;
            }

            // The adapter position is shifted past the info rows first; a negative result means an
            // info row, which has no post and yields null.
            @Override
            public Object getItem(int i) {
                i = fixPosition(i);

                if (i < 0) {
                    return null;
                }

                if (posts != null && i < posts.size()) {
                    return posts.get(i);
                }
                return null;
            }

            // Falls back to 0 for info rows and positions without a post.
            @Override
            public long getItemId(int i) {
                i = fixPosition(i);

                if (i < 0) {
                    return 0;
                }

                TimelinePost post = (TimelinePost)getItem(i);

                return (post != null) ? post.getId() : 0;
            }

            // A fresh row is inflated on every call and all listeners are bound anew; the recycled
            // view argument is not reused. Info rows get the info layout with no data bound. Post
            // rows show title, HTML description, first image, like count, date and icon, followed
            // by the action buttons and the post menu.
            @Override
            public View getView(final int i, final View view, final ViewGroup viewGroup) {
                LayoutInflater vi = (LayoutInflater) viewGroup.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View v;
                final TextView tvTitle;

                final TextView tvLikes;

                final TextView tvDescription;
                final TextView date;
                final ImageView ivImage;
                final ImageView ivIcon;

                // Post index for this row, negative for the info rows above the posts.
                int position = fixPosition(i);
                if ((gpsInfoRequired || filterInfoRequired) && position < 0) {
                    v = vi.inflate(R.layout.list_item_timeline_info, viewGroup, false);
                }
                else {
                        v = vi.inflate(R.layout.list_item_timeline, viewGroup, false);

                        tvTitle = (TextView) v.findViewById(R.id.tvNadpis);

                        tvLikes = (TextView)v.findViewById(R.id.likes);

                        tvDescription = (TextView)v.findViewById(R.id.tvObsah);

                        ivImage = (ImageView)v.findViewById(R.id.ivImage);
                        ivIcon = (ImageView)v.findViewById(R.id.ivIcon);

                        date = (TextView)v.findViewById(R.id.datum);

                    // Passes the raw position because getItem does the info-row shift itself.
                    final TimelinePost p = (TimelinePost)getItem(i);

                    tvTitle.setText(p.getTitle());

                    // The description is rendered as HTML; the collapse step below later replaces
                    // it with plain text cut to three lines.
                    HtmlText.from(p.getDescription()).into(tvDescription);

                    // Only the first image with a path is shown; without one the image view takes
                    // no space.
                    if (p.getImages() != null && p.getImages().size() > 0 && p.getImages().get(0).getPath() != null) {
                        ivImage.setVisibility(View.VISIBLE);

                        Glide.with(ApplicationMobileRadio.appContext).load(p.getImages().get(0).getPath()).
                            centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).into(ivImage);
                    }
                    else {
                        ivImage.setVisibility(View.GONE);
                    }

                    tvLikes.setText(p.getLikesCount() + " to se mi l\u00edb\u00ed");

                    date.setText(p.publishedString(ActivityTimeline.this));

                    // The icon starts transparent and stays so when the post has no icon path.
                    ivIcon.setImageResource(android.R.color.transparent);

                    if (p.getIconPath() != null) {
                        Glide.with(ApplicationMobileRadio.appContext).load(p.getIconPath()).
                            centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivIcon);
                    }

                    // Endless paging: binding one of the last two posts, positions 18 or 19 of 20,
                    // asks for the next page while none is loading and the last reply reports one.
                    if (!loading && position > posts.size() - 3 && lastResponse != null && lastResponse.hasNextPage()) {
                        loadItems();
                    }

                    int colorInactive = Color.parseColor("#888888");
                    int colorActive = Color.parseColor("#20A7DA");

                    LinearLayout llButtons = (LinearLayout)v.findViewById(R.id.llButtons);
                    // Buttons are rebuilt from the post on every bind.
                    llButtons.removeAllViews();

                    // Each entry is a label at index 0 and an action name at index 1; the action
                    // decides what a tap does.
                    final ArrayList<ArrayList<String>> buttons = p.buttons(ActivityTimeline.this);
                    for (int j=0;j<buttons.size();j++) {
                        final ArrayList<String> button = buttons.get(j);

                        final TextView b = new TextView(ActivityTimeline.this);
                        b.setText(button.get(0));
                        b.setId(j);

                        // Weight 1 gives every button an equal share of the row.
                        final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                        if (j != 0) {
                            // The one-pixel left margin lets the row background show through as a
                            // divider between buttons.
                            lparams.setMargins(1, 0, 0, 0); // border
                        }

                        llButtons.addView(b);
                        b.setLayoutParams(lparams);
                        b.setBackgroundColor(Color.parseColor("#F8F8F8"));
                        b.setTextColor(colorInactive);
                        b.setGravity(Gravity.CENTER);

                        // A like button is drawn active when the post is already liked.
                        if ("like".equals(button.get(1))) {
                            if (p.isLiked()) {
                                b.setTextColor(colorActive);
                            }
                        }

                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String actionName = button.get(1);
                                if ("like".equals(actionName)) {
                                    ManagerTimeline.getInstance().likePost(p, new Callback<JSONObject>() {
                                        @Override
                                        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {

                                            // The count moves by the old like state before the
                                            // state is flipped: a liked post with 5 likes drops to
                                            // 4 and becomes unliked. The row's text view and
                                            // button are updated in place without rebinding.
                                            p.setLikesCount(p.getLikesCount() + (p.isLiked() ? -1 : +1));

                                            tvLikes.setText(p.getLikesCount() + " to se mi l\u00edb\u00ed");

                                            p.setLiked(!p.isLiked());

                                            b.setTextColor(p.isLiked() ? colorActive : colorInactive);
                                        }

                                        @Override
                                        public void onFailure(Call<JSONObject> call, Throwable t) {
                                            t.printStackTrace();
                                        }
                                    });

                                } else if ("share".equals(actionName)) {

                                    // Builds the text body and opens the system chooser with an
                                    // ACTION_SEND plain-text intent; the subject is set only when
                                    // the post has a title.
                                    String shareBody = "";

                                    if (p.getTitle() != null) {
                                        shareBody = p.getTitle() + "\n";
                                    }

                                    if (p.getDescription() != null) {
                                        shareBody = p.getDescription() + "\n";
                                    }

                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    if (p.getTitle() != null) {
                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, p.getTitle());
                                    }
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(sharingIntent, "Share using"));

                                } else if ("contact_author".equals(actionName)) {
                                    // Both contact actions open the same message screen for this
                                    // post.
                                    startActivity(ActivityTimelineMessage.createActivityIntent(p, ActivityTimeline.this));
                                } else if ("contact_police".equals(actionName)) {
                                    startActivity(ActivityTimelineMessage.createActivityIntent(p, ActivityTimeline.this));
                                } else if ("city_news".equals(actionName)) {
                                    // The city news action opens the settings screen.
                                    startActivity(new Intent(ActivityTimeline.this, ActivitySettings.class));
                                }
                            }
                        });
                    }

                    // The button bar is hidden when the post offers no actions.
                    v.findViewById(R.id.post_buttons_container).setVisibility(buttons.size() == 0 ? View.GONE : View.VISIBLE);

                    // The menu toggle appears only when the post allows a menu; a tap shows or
                    // hides the menu below it.
                    v.findViewById(R.id.collapseLl).setVisibility(p.isPostMenuPossible() ? View.VISIBLE : View.GONE);
                    if (p.isPostMenuPossible()) {
                        final LinearLayout collapseView = (LinearLayout) v.findViewById(R.id.collapseMenu);

                        v.findViewById(R.id.collapseLl).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                collapseView.setVisibility(collapseView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                            }
                        });

                        final TextView tvAction1 = (TextView) collapseView.findViewById(R.id.tvMarkAsSolved);
                        final View vSeparator = collapseView.findViewById(R.id.vSeparator);
                        final TextView tvAction2 = (TextView) collapseView.findViewById(R.id.tvDelete);

                        // Each action shows only when the post permits it, and the separator only
                        // when both do.
                        tvAction1.setVisibility(p.isResolvePossible() ? View.VISIBLE : View.GONE);
                        vSeparator.setVisibility(p.isResolvePossible() && p.isDeletePossible() ? View.VISIBLE : View.GONE);
                        tvAction2.setVisibility(p.isDeletePossible() ? View.VISIBLE : View.GONE);

                        if (p.isResolvePossible()) {
                            tvAction1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A successful resolve changes nothing on screen; only a
                                    // failure is reported with a toast.
                                    ManagerTimeline.getInstance().resolvePost(p, new Callback<JSONObject>() {
                                        @Override
                                        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                        }

                                        @Override
                                        public void onFailure(Call<JSONObject> call, Throwable t) {
                                            t.printStackTrace();
                                            Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 26), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }

                        if (p.isDeletePossible()) {
                            tvAction2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ManagerTimeline.getInstance().deletePost(p, new Callback<JSONObject>() {
                                        @Override
                                        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                            // Removes the post from the shared list and redraws;
                                            // the row count shrinks by one, while loadedPages is
                                            // unchanged.
                                            posts.remove(p);
                                            ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(Call<JSONObject> call, Throwable t) {
                                            t.printStackTrace();
                                            Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 27), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                    }

                    // Once a post is expanded its flag stays set on the post object, so later
                    // binds show the full text without collapsing it again.
                    if (!p.moreTextRequired) {

                        // Posted to run after the text view is laid out, when getLineCount and
                        // getLayout have values.
                        tvDescription.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tvDescription.getLineCount() >3) {
                                    // The visible end of the third line, index 2. For example, if
                                    // it ends at character 120, the text becomes the first 107
                                    // characters plus "... " and the 9 of "Show more".
                                    int len = tvDescription.getLayout().getLineVisibleEnd (2);
                                    // Text longer than three lines is capped at three and ends in
                                    // a clickable show-more link.
                                    tvDescription.setMaxLines(3);
                                    String moreString = LocaleHelper.getString(R.string.post_button_show_more);
                                    String newText = tvDescription.getText().toString().substring(0, len-4-moreString.length()) + "... " + moreString;
                                    SpannableString ss = new SpannableString(newText);

                                    ClickableSpan clickableSpan = new ClickableSpan() {

                                        @Override
                                        public void onClick(View textView) {
                                            // Expanding re-renders the full HTML description with
                                            // no line limit and marks the post so it stays
                                            // expanded.
                                            HtmlText.from(p.getDescription()).into(tvDescription);
                                            tvDescription.setMaxLines(Integer.MAX_VALUE);
                                            tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
                                            p.moreTextRequired = true;
                                        }
                                    };

                                    // Start of the link text, searched from the end so that the
                                    // same words inside the description are not picked.
                                    int start = newText.lastIndexOf(moreString);


                                    ss.setSpan(tvDescription.getTypeface(), 0, start + moreString.length(), 33);
                                    ss.setSpan(clickableSpan, start, start + moreString.length(), 33);
                                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#20A7DA")), start, start + moreString.length(), 33);


                                    tvDescription.setText(ss);
                                    // LinkMovementMethod is what lets the ClickableSpan receive
                                    // taps inside the text view.
                                    tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                        });
                    }
                }

                return v;
            }
        });
    }

    /**
     * Pull-down on the swipe layout starts over from page 1.
     */
    @Override
    public void onRefresh() {
        updateData();
    }

    /**
     * After the parent handles the city change the timeline reloads from page 1; the filter dialog
     * also calls this with null.
     */
    @Override
    protected void didSelectCity(MRCitySettings newCity) {
        super.didSelectCity(newCity);
        updateData();
    }

    /**
     * Starts over from page 1. Clearing loading lets loadItems start even while an older request
     * is in flight, and that request's reply is then dropped by the generation check. The list is
     * emptied and redrawn before the new request, so old posts disappear at once.
     */
    private void updateData() {
        loading = false;
        lastResponse = null;
        loadedPages = 0;
        posts.clear();
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
        loadItems();
    }

    // region GPS
    private void checkGPS() {

        // A missing stamp reads as 0, so the first check after install always runs.
        long lastCheckTime = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).getLong("MR_checkGPS", 0);
        Date currentTime = new Date();

        long difference = currentTime.getTime() - lastCheckTime;

        // check at most once every 30 minutes
        if (difference >= 1800000L) {

            // Without an enabled location provider nothing is registered, and the check time stays
            // unchanged, so the next start tries again.
            if (LocationService.locationProviderEnabled(this)) {

                // Listens for both the location-updated and the location-disabled broadcast under
                // the same prefix that the location request below uses.
                registerLocalReciever(mLocationReceiver, LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_UPDATED"),
                        LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_DISABLED"));


                LocationService.getLocation(getApplication(), null, "PHOTO_REPORT_");
            }
        }
    }

    /**
     * Stamps the current time as the last location check; checkGPS skips further checks for the
     * next 30 minutes.
     */
    private void updateGPSCheckDate() {
        SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(getApplicationContext()).edit();
        editor.putLong("MR_checkGPS", new Date().getTime());
        editor.commit();
    }

    /**
     * Maps an adapter position to a post index by subtracting the info rows. With both rows,
     * positions 0 and 1 give -2 and -1, the info rows, and position 2 gives post 0.
     */
    private int fixPosition(int i) {
        if (gpsInfoRequired || filterInfoRequired) {
            i -= (gpsInfoRequired && filterInfoRequired) ? 2 : 1;
        }

        return i;
    }
    // endregion GPS
}
