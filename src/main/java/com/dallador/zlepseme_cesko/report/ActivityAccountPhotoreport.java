/*
 * Screen where the user picks a city account and then opens that account's reports. A RecyclerView
 * first lists the user's own city settings that have issue management enabled, then accounts near
 * the device's location; when the search field has text, it lists server search results instead.
 * onCreate builds the adapter, loads the accounts, registers a location receiver and requests a
 * location. The first usable location is stored in mLocation and triggers the nearby query.
 * Network results are written into the adapter's lists on the UI thread, and dataSetChanged drops
 * the adapter's cached row layout so it is rebuilt. Tapping an eligible row closes this screen and
 * starts the reports tab with the account id and title as extras.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.nearestAccounts.NearestAccountsResponse;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarTitleWithItemsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityAccountPhotoreport extends ActivityBase {

    private Location mLocation;

    private Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_photoreport);

        ((NavigationBarTitleWithItemsView)findViewById(R.id.navigation_bar)).setRightIconItem(
                getResources().getDrawable(R.mipmap.button_photo_image_remove), -1) ;
        ((NavigationBarTitleWithItemsView)findViewById(R.id.navigation_bar)).rightIconItem.setOnClickListener(v-> finish());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // mAdapter is assigned inside this expression, so the listener callbacks below can reach
        // it once the adapter exists.
        recyclerView.setAdapter(mAdapter = new Adapter(
            new AdapterListener() {
                @Override
                public void search(String query) {
                    // search is called from the adapter's Timer thread, so adapter state is
                    // changed on the UI thread. An empty or null query, for example after the
                    // field is cleared, sets isSearch false and brings back the accounts and
                    // nearby layout.
                    runOnUiThread(() -> {
                        mAdapter.isSearch = (query != null) && (!"".equals(query));
                        mAdapter.dataSetChanged();
                    });
                    // With a null or empty query this reloads the nearby list (limit 10) rather
                    // than a search.
                    loadNearest(query);
                }

                @Override
                public void openReportsFor(int accountId, String cityTitle) {
                    // The picker is finished before the reports screen starts, so pressing back
                    // from the reports does not return here.
                    finish();
                    ActivityAccountPhotoreport.openReportsFor(ActivityAccountPhotoreport.this, accountId, cityTitle, null);
                }

                @Override
                public Context getContext() {
                    return ActivityAccountPhotoreport.this;
                }
            }
        ));

        loadAccounts();

        // All three location outcomes go to one receiver. The actions use the same "PHOTO_REPORT_"
        // prefix that the getLocation request below passes.
        registerLocalReciever(this, this.new LocationBroadcastCallback(),
                LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_UPDATED"),
                LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_UNAVAILABLE"),
                LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_DISABLED"));
        // The request is made after registration, so a broadcast sent in reply cannot arrive
        // before the receiver is listening.
        LocationService.getLocation(this, null, "PHOTO_REPORT_");
    }

    @Override
    protected void prepareTexts(){
        super.prepareTexts();
        setTextToView(LocaleHelper.getString(R.string.report_select_account_title), R.id.navigation_title);
    }

    //Loading
    private void loadAccounts(){
        // On failure, or when the body is null, mAccounts stays at the empty list created in the
        // Adapter constructor.
        ManagerUser.getInstance().allUserCitySettings(ManagerUser.getInstance().user, new Callback<List<MRCitySettings>>() {
            @Override
            public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
                List<MRCitySettings> settings = response.body();
                if(settings == null)
                    return;

                ArrayList<MRCitySettings> filtered = new ArrayList<>();
                for(MRCitySettings s : settings){
                    // Only accounts with issue management enabled are listed. Example: 3 settings
                    // where one lacks it give 2 ACCOUNT rows.
                    if(s.modulesIssueManagement)
                        filtered.add(s);
                 }

                runOnUiThread(()-> {
                    mAdapter.mAccounts = filtered;
                    mAdapter.dataSetChanged();
                });
            }

            @Override
            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
            }
        });
    }

    /**
     * This does nothing until a location has arrived. A search typed before then only switches the
     * layout, and shows whatever mResults already holds.
     */
    private void loadNearest(String query){
        if(mLocation == null)
            return;

        final boolean willSearch = (query != null) && (!"".equals(query));

        // Old matches are cleared at once, so earlier results are not shown while the new request
        // is running.
        if(willSearch)
            runOnUiThread(()-> {
                mAdapter.mResults = new ArrayList<>();
                mAdapter.dataSetChanged();
            });

        // Searches ask for up to 50 accounts; the nearby list asks for 10.
        ApiManager.getInstance().nearestAccounts(mLocation, query, willSearch ? 50 : 10, new Callback<NearestAccountsResponse>() {
            @Override
            public void onResponse(Call<NearestAccountsResponse> call, Response<NearestAccountsResponse> response) {
                // A missing body or account list keeps the data currently shown.
                if((response.body() == null) || (response.body().accounts == null))
                    return;

                runOnUiThread(()-> {
                    // willSearch was captured when the request was sent, so the response fills the
                    // list that matches that request.
                    if (willSearch) {
                        mAdapter.mResults = response.body().accounts;
                    } else {
                        mAdapter.mNearest = response.body().accounts;
                    }
                    mAdapter.dataSetChanged();
                });
            }

            @Override
            public void onFailure(Call<NearestAccountsResponse> call, Throwable t) {
                ApplicationMobileRadio.apiError(t, 94);
            }
        });
    }

    /**
     * CITY_CATEGORY_ID is added only when a category is given, so the target can tell that no
     * category was passed.
     */
    public static void openReportsFor(Context context, int accountId, String cityTitle, Integer categoryId){
        Intent intent = new Intent(context, ActivityReportsTab.class);
        intent.putExtra("CITY_ACCOUNT_ID", accountId);
        intent.putExtra("CITY_TITLE", cityTitle);
        if (categoryId != null) {
            intent.putExtra("CITY_CATEGORY_ID", categoryId);
        }
        context.startActivity(intent);
    }

    /**
     * This is an inner class because it writes mLocation and calls loadNearest on the enclosing
     * activity.
     */
    protected class LocationBroadcastCallback extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = LocationService.extractLocation(intent);
            // When no location can be extracted, the receiver stays registered and waits for a
            // later broadcast.
            if(location == null)
                return;

            // The receiver unregisters after the first usable location, so the nearby list is
            // loaded once per screen from that fix.
            unregisterLocalReceiver(context, this);
            mLocation = location;

            loadNearest(null);
        }
    }

    /**
     * The adapter reaches the activity only through this interface. getContext supplies the
     * activity context used to open the browser from a row.
     */
    private interface AdapterListener{
        void search(String query);
        void openReportsFor(int accountId, String cityTitle);
        Context getContext();
    }

    /**
     * Every row is described by a view-type code in one flat list (getTypes). Positions are turned
     * into section indexes by subtracting the first index of that code.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>{

        private static final int SEARCH = 1;
        private static final int TITLE = 2;
        private static final int ACCOUNT = 3;
        private static final int NEAREST = 4;
        private static final int SEARCH_NEAREST_RESULTS = 5;

        /**
         * Cached row layout; null means getTypes rebuilds it on the next call.
         */
        private ArrayList<Integer> types = null;
        /**
         * Inflated once and returned for every SEARCH holder, so the typed query lives in a single
         * EditText while the list is rebuilt.
         */
        private View mSearchView = null;

        public boolean isSearch = false;
        public ArrayList<MRCitySettings> mAccounts;
        /**
         * Stays null until the first nearby response. getTypes checks for null before reading it.
         */
        public ArrayList<NearestAccountsResponse.NearestAccount> mNearest;
        public ArrayList<NearestAccountsResponse.NearestAccount> mResults;

        private AdapterListener mListener;

        /**
         * The pending debounce timer; each edit replaces it.
         */
        private Timer searchTimer = null;

        private class ViewHolder extends RecyclerView.ViewHolder{

            public int type;

            public ViewHolder(View itemView, int type) {
                super(itemView);
                this.type = type;
            }

            /**
             * Own accounts pass no distance, so prepareAccountData takes its no-distance branch,
             * which always opens the reports.
             */
            public void prepareAccount(Context context, MRCitySettings account) {
                prepareAccountData(context, account.accountId, account.getCityName(), account.getCityLogo(), null, false, null);
            }

            public void prepareAccount(Context context, NearestAccountsResponse.NearestAccount account) {
                prepareAccountData(context, account.getAccountId(), account.getName(), account.getLogo(),
                        account.getDistance(), account.isHasIssueManagement(), account.getIssueSystemUri());
            }

            private void prepareAccountData(Context context, int accountId, String title, String logoUrl, Double distance, boolean hasIssueManagement, String issueUri) {
                // Holders are recycled, so the click listener is cleared first. Otherwise a row
                // showing an unsupported account could keep an earlier row's listener.
                itemView.setOnClickListener(null);

                Glide.with(ApplicationMobileRadio.appContext).load(logoUrl).fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into((ImageView)itemView.findViewById(R.id.accountIV));
                ((TextView)itemView.findViewById(R.id.nameTV)).setText(title);
                ((TextView)itemView.findViewById(R.id.nameTV)).setTextColor(Color.parseColor("#222222"));
                // The link icon, and the browser click below, appear only for accounts that have
                // their own issue system address.
                itemView.findViewById(R.id.linkIV).setVisibility((issueUri != null) ? View.VISIBLE : View.GONE);

                if(issueUri != null) {
                    UtilRes.setImageTint((ImageView) itemView.findViewById(R.id.linkIV), AccountConfigManager.sharedManager().getThemeColor());
                    itemView.setOnClickListener(v -> ActivityBase.openDeviceBrowserFor(context, issueUri));
                }

                if(distance != null) {
                    // Formatting with %.0f rounds half up. Example: 850.4 gives "850m", 2350 gives
                    // 2.35 and then "2km", and 999.6 stays in metres as "1000m".
                    String distanceStr = (distance < 1000)
                            ? String.format("%.0fm", distance)
                            : String.format("%.0fkm", (distance/1000));

                    // Distance, info icon and info text are shown only for nearby and search rows.
                    itemView.findViewById(R.id.paramsLL).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.distanceTV)).setText(distanceStr);

                    // There are three cases. An own issue system keeps the browser click set
                    // above. No issue management greys the name and leaves the row unclickable.
                    // Otherwise the info is cleared and the row opens the reports. The grey is
                    // undone by the colour reset above when the row is recycled.
                    if(issueUri != null) {
                        ((ImageView) itemView.findViewById(R.id.infoIV)).setImageResource(R.drawable.account_own_system);
                        ((TextView) itemView.findViewById(R.id.infoTV)).setText(R.string.report_select_account_has_own_issue_management);
                    }else if (!hasIssueManagement){
                        ((ImageView) itemView.findViewById(R.id.infoIV)).setImageResource(R.drawable.account_not_support);
                        ((TextView)itemView.findViewById(R.id.nameTV)).setTextColor(Color.parseColor("#999999"));
                        ((TextView) itemView.findViewById(R.id.infoTV)).setText(R.string.report_select_account_has_no_issue_management);
                    } else {
                        ((ImageView) itemView.findViewById(R.id.infoIV)).setImageDrawable(null);
                        ((TextView) itemView.findViewById(R.id.infoTV)).setText(null);

                        itemView.setOnClickListener(v -> mListener.openReportsFor(accountId, title));
                    }
                }else {
                    // Own accounts hide the parameters area and always open the reports.
                    itemView.findViewById(R.id.paramsLL).setVisibility(View.GONE);
                    itemView.setOnClickListener(v -> mListener.openReportsFor(accountId, title));
                }
            }
        }

        /**
         * mNearest is deliberately left null here. mAccounts and mResults start empty, so getTypes
         * can read their sizes.
         */
        public Adapter(AdapterListener listener){
            mAccounts = new ArrayList<>();
            mResults = new ArrayList<>();
            mListener = listener;
        }

        /**
         * Rows always start with SEARCH then TITLE. Example of the normal layout with 2 accounts
         * and 3 nearby: [1,2,3,3,2,4,4,4], which is 8 rows.
         */
        private ArrayList<Integer> getTypes(){
            if(types != null)
                return types;

            // This local list hides the types field until it is stored at the end.
            ArrayList<Integer> types = new ArrayList<>();
            types.add(SEARCH);
            types.add(TITLE);

            // The search layout is SEARCH, TITLE, then one row per result. It returns before
            // caching, so it is rebuilt on every call.
            if(isSearch) {
                if (mResults.size() > 0)
                    types.addAll(Collections.nCopies(mResults.size(), SEARCH_NEAREST_RESULTS));
                // search results are rebuilt on every call
                return types;
            } else {
                if (mAccounts.size() > 0)
                    types.addAll(Collections.nCopies(mAccounts.size(), ACCOUNT));

                // A second TITLE is always added, so the "closest" heading shows even when no
                // nearby accounts are loaded.
                types.add(TITLE);

                if ((mNearest != null) && (mNearest.size() > 0))
                    types.addAll(Collections.nCopies(mNearest.size(), NEAREST));
            }

            this.types = types;
            return types;
        }

        @Override
        public int getItemCount() {
            return getTypes().size();
        }

        @Override
        public int getItemViewType(int position) {
            return getTypes().get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The SEARCH row hands back the shared search view instead of inflating a new one.
            if (viewType == SEARCH) {
                if(mSearchView == null)
                    mSearchView = inflater.inflate(R.layout.item_account_photoreport_search, parent, false);
                return new ViewHolder(mSearchView, viewType);

            }else if (viewType == TITLE) {
                View view = inflater.inflate(R.layout.item_account_photoreport_title, parent, false);
                return new ViewHolder(view, viewType);

            } else { //ACCOUNT, NEAREST, SEARCH_NEAREST_RESULTS
                View view = inflater.inflate(R.layout.item_account_photoreport_account, parent, false);
                return new ViewHolder(view, viewType);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each bind sets the tint and hint and attaches text and editor listeners to the
            // shared search field.
            if(holder.type == SEARCH){

                UtilRes.setImageTint(((ImageView)holder.itemView.findViewById(R.id.searchIV)), AccountConfigManager.sharedManager().getThemeColor());
                ((EditText)holder.itemView.findViewById(R.id.searchET)).setHint(LocaleHelper.getString(R.string.report_select_account_search_hint));
                ((EditText)holder.itemView.findViewById(R.id.searchET)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // This is a debounce. Each edit cancels the pending search and schedules a
                        // new one 800 ms later, so only the last edit in a burst of typing sends a
                        // query, and it runs on the Timer's thread.
                        if (searchTimer != null) {
                            searchTimer.cancel();
                        }

                        searchTimer = new Timer();
                        searchTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mListener.search(s != null ? s.toString() : null);
                            }
                        }, 800);
                    }
                });
                ((EditText)holder.itemView.findViewById(R.id.searchET)).setOnEditorActionListener((v, actionId, event) -> {
                    // Done or Enter only hides the keyboard and consumes the event. The search
                    // itself still comes from the text watcher.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        Util.hideSoftInput(v, 0);
                        return true;
                    }
                    return false;
                });
            }else if(holder.type == TITLE){
                // Position 1 is always the first heading, either search results or my accounts.
                // Any other TITLE is the second heading of the normal layout, at index 2 plus the
                // number of accounts.
                String title = (position == 1)
                        ? LocaleHelper.getString(isSearch
                            ? R.string.report_select_account_search_results
                            : R.string.report_select_account_my_accounts)
                        : LocaleHelper.getString(R.string.report_select_account_closest);

                ((TextView)holder.itemView.findViewById(R.id.titleTV)).setText(title);
            }else{

                // Example with the layout [1,2,3,3,2,4,4,4]: position 6 is NEAREST, the first
                // NEAREST is at index 5, so relativePosition is 1 and mNearest.get(1) is bound.
                int relativePosition = position - getFirstIndexForType(holder.type);

                if(holder.type == ACCOUNT){
                    holder.prepareAccount(mListener.getContext(), mAccounts.get(relativePosition));
                }else if(holder.type == NEAREST){
                    holder.prepareAccount(mListener.getContext(), mNearest.get(relativePosition));
                }else if(holder.type == SEARCH_NEAREST_RESULTS){
                    holder.prepareAccount(mListener.getContext(), mResults.get(relativePosition));
                }
            }
        }

        public int getFirstIndexForType(int type) {
            // indexOf returns the first occurrence. It is called only for a type the bound holder
            // has, so the type is present in the list.
            return getTypes().indexOf(type);
        }

        //Public Functions
        public void dataSetChanged(){
            // The cached layout must be dropped before notifying. A plain notifyDataSetChanged
            // would keep the old row count and types while the lists have changed.
            types = null;
            notifyDataSetChanged();
        }

    }
}
