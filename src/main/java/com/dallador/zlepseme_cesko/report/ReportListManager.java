/*
 * Keeps the report list's shared state as a singleton: the selected category filters, the loaded
 * reports, the page counter and the category list. loadFilters must run first. It restores the
 * saved filters from one of two SharedPreferences files, chosen by whether a city account id is
 * given. In account mode it also registers a receiver and starts the category download. When
 * categories arrive, fillCategoryDataSource trims the filter to the known ids, unregisters the
 * receiver and calls loadData. loadData fetches map reports or paged account reports, appends them
 * to reports and broadcasts REPORT_LIST_GET_REPORTS_NOTIFICATION.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.HelperIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.manager.ManagerReportsMap;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReportsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportListManager {
    /**
     * Action broadcast by receivedReports each time a batch of reports has been appended.
     */
    public static String REPORT_LIST_GET_REPORTS_NOTIFICATION = "REPORT_LIST_GET_REPORTS_NOTIFICATION";

    private static ReportListManager mInstance;

    /**
     * Null selects map mode and the "map_filter" preferences file; non-null selects account mode
     * and the "IssueManagement_filter" file.
     */
    public Integer mCityAccountId;
    public String mCityTitle;

    // Filters
    public boolean selectedAllFilters = false;
    /**
     * Sent to both the map query and the account query, and saved under "onlySolved".
     */
    public boolean filterTypeSolved = false;
    /**
     * Sent only to the account query; it defaults to true when nothing has been saved.
     */
    public boolean filterTypeReported = false;
    public boolean filterChanged = false;
    /**
     * Default keys for map mode, copied into filter when no saved filter exists and no city
     * account is set.
     */
    public final List<String> allFilter = new ArrayList<>(Arrays.asList("zmapujto", "animalDetective", "lostAndFound", "praiseIt", "police"));
    /**
     * Selected category keys; in account mode matchCategoryFilter reduces them to category ids
     * written as strings.
     */
    public List<String> filter = new ArrayList<>();

    // Data
    public ArrayList<BaseIssue> reports = new ArrayList<>();

    /**
     * Location used for the automatic load that fillCategoryDataSource starts once categories
     * arrive.
     */
    public Location userLocation = null;
    public Location lastLoadLocation = null;
    public boolean canZoom = true;

    public List<BaseIssueCategory> categoryDataSource = new ArrayList<>();
    /**
     * Count of leaf category items, compared with filter size to decide selectedAllFilters.
     */
    public int categoryItemCount = 0;
    /**
     * Forwarded to ReportManager.loadCategory when categories are requested.
     */
    public Integer categoryReadOnlyId = null; // zde ukladam id kategorie, ktera je pouze pro cteni

    // pagination
    private int page = 1;
    /**
     * Copied from the account paginator after each successful page; map mode never changes it.
     */
    public  boolean  hasMorePages = false;

    /**
     * Set at the start of every load; only receivedReports clears it, so it stays true after a
     * failed or empty response.
     */
    public boolean loadingData = false;

    /**
     * Creates the shared instance lazily on first call; after resetManager the next call builds
     * one with default state.
     */
    public static ReportListManager getInstance() {
        if (mInstance == null)
        {
            mInstance = new ReportListManager();
        }
        return mInstance;
    }
    /**
     * Stores the city context before anything else, because loadData and matchCategoryFilter read
     * these fields later.
     */
    public void loadFilters(Context context, final Integer cityAccountId, final String cityTitle, Integer categoryReadOnlyId) {
        this.mCityAccountId = cityAccountId;
        this.mCityTitle = cityTitle;
        this.categoryReadOnlyId = categoryReadOnlyId;

        SharedPreferences preferences;
        if(cityAccountId == null) {
            preferences = context.getSharedPreferences("map_filter", context.MODE_PRIVATE);
        }
        else {
            preferences = context.getSharedPreferences("IssueManagement_filter", context.MODE_PRIVATE);
            // Created fresh on each account-mode call so fillCategoryDataSource can unregister
            // exactly this receiver.
            didReceiveCategory = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fillCategoryDataSource(context);
                }
            };

            // From API 33 the overload that takes an export flag is used; older releases only
            // offer the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(didReceiveCategory, new IntentFilter(ReportManager.ISSUE_REPORT_GET_CATEGORY), Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(didReceiveCategory, new IntentFilter(ReportManager.ISSUE_REPORT_GET_CATEGORY));
            }

            // The receiver is registered before the request starts, so the completion broadcast
            // cannot arrive unheard.
            ReportManager.getInstance().loadCategory(context, categoryReadOnlyId, cityAccountId);
        }

        // Filter string that helps to catch only needed categories in all AccountIssue (can be null)
        String filterString = preferences.getString("map_filter", null);
        this.filterTypeSolved = preferences.getBoolean("onlySolved", false);
        this.filterTypeReported = preferences.getBoolean("onlyReported", true);



        // A saved filter replaces the list. Without one, map mode selects all five default keys.
        // Account mode leaves the list as it is for matchCategoryFilter to fill.
        if(filterString != null) {
            filter = new Gson().fromJson(filterString, new TypeToken<List<String>>(){}.getType());
        }
        else if(mCityAccountId==null) {
            filter.addAll(allFilter);
        }
    }
    private BroadcastReceiver didReceiveCategory;
    /**
     * Runs once per loadFilters. It takes the category list ReportManager has just built, so that
     * list must be complete when the broadcast fires.
     */
    private void fillCategoryDataSource(Context context){
        categoryDataSource = ReportManager.getInstance().category;

        List<BaseIssueCategory> categoriesItems = HelperIssueCategory.getCategoryItems(categoryDataSource);
        categoryItemCount = categoriesItems.size();

        matchCategoryFilter();

        // For example, 6 leaf items and a filter of 6 ids gives true; this holds because
        // matchCategoryFilter has just dropped unknown ids.
        selectedAllFilters = categoryItemCount == filter.size();

        // Unregistering here keeps later category broadcasts from starting another load.
        if(didReceiveCategory != null){
            context.unregisterReceiver(didReceiveCategory);
        }
        // The three-argument overload passes refresh true, so loading starts again from page 1
        // with an empty list.
        loadData(context, userLocation, false);
    }
    /**
     * Keeps only filter entries that match a current category id, and falls back to all ids if
     * none remain. For categories 3 and 5, a filter ["3","9"] becomes ["3"] and a filter ["9"]
     * becomes ["3","5"].
     */
    private void matchCategoryFilter(){
        List<BaseIssueCategory> categoriesItems = HelperIssueCategory.getCategoryItems(categoryDataSource);
        List<String> allItems = new ArrayList<>();
        for (BaseIssueCategory category: categoriesItems) {
            allItems.add(String.valueOf(category.id));
        }
        filter.retainAll(allItems);

        if(filter.isEmpty()) {
            filter.addAll(allItems);
        }
    }

    public void loadData(final Context context, Location location, boolean canZoom){
        loadData(context, location, canZoom, true);
    }
    /**
     * With refresh false the page counter and list are kept, so the next account page is appended
     * to what is already shown.
     */
    public void loadData(final Context context, Location location, boolean canZoom, boolean refresh){
        if(refresh) {
            this.page = 1;
            this.reports.clear();
        }
        loadingData = true;

        this.canZoom = canZoom;
        SharedPreferences.Editor editor;
        if(mCityAccountId == null) {
            editor = context.getSharedPreferences("map_filter", context.MODE_PRIVATE).edit();
            // The map query gets the location and filter but no page number, so page and
            // hasMorePages are left untouched.
            ManagerReportsMap.getInstance().reportsForLocation(location, null, filter, filterTypeSolved, new Callback<SavedReportsResponse>() {
                @Override
                public void onResponse(Call<SavedReportsResponse> call, Response<SavedReportsResponse> response) {
                    // A response without a body or reports sends no broadcast and leaves
                    // loadingData true.
                    if(response.body() != null && response.body().reports != null) {
                        reports.addAll(response.body().reports);
                        receivedReports(context);
                    }
                }

                @Override
                public void onFailure(Call<SavedReportsResponse> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
        else {
            editor = context.getSharedPreferences("IssueManagement_filter", context.MODE_PRIVATE).edit();
            ReportApiManager.getInstance().getAccountReports(mCityAccountId, filterTypeSolved, filterTypeReported, filter, page, new Callback<Issue.IssueList>() {
                @Override
                public void onResponse(Call<Issue.IssueList> call, Response<Issue.IssueList> response) {
                    // Any missing link in the response chain is sent to onFailure, which shows the
                    // error toast.
                    if(response.body() == null || response.body().data == null || response.body().data.accountIssues == null || response.body().data.accountIssues.issues == null || response.body().data.accountIssues.paginator == null) {
                        onFailure(call, new Throwable("null object"));
                    }
                    else {
                        // The page counter advances only after a complete response, so a failed
                        // page is requested again on the next call.
                        page++;
                        hasMorePages = response.body().data.accountIssues.paginator.hasMorePages;
                        reports.addAll(response.body().data.accountIssues.issues);
                        receivedReports(context);

                    }
                }

                @Override
                public void onFailure(Call<Issue.IssueList> call, Throwable t) {
                    // Cancelled calls stay silent; other failures show a toast with code 83.
                    if (!call.isCanceled()) {
                        Toast.makeText(context, ApplicationMobileRadio.apiError(t, 83), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Filters are saved as soon as the request is issued, not on response, under the keys
        // loadFilters reads back.
        editor.putString("map_filter", new Gson().toJson(filter));
        editor.putBoolean("onlySolved", filterTypeSolved);
        editor.putBoolean("onlyReported", filterTypeReported);

        // commit writes synchronously, so the next loadFilters sees these values.
        editor.commit();
    }

    /**
     * Called only after reports were appended; it clears loadingData and tells listeners to
     * re-read reports.
     */
    private void receivedReports(Context context){
        loadingData = false;
        Intent intent = new Intent(REPORT_LIST_GET_REPORTS_NOTIFICATION);
        context.sendBroadcast(intent);
    }

    public boolean hasCity(){
        return mCityAccountId != null;
    }

    /**
     * Drops only the static reference; callers that still hold the old instance keep using its
     * state.
     */
    public void resetManager(){
        mInstance = null;
    }

}
