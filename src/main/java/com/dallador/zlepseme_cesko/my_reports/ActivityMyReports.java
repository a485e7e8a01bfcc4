/*
 * Lists the user's saved reports in a pull-to-refresh RecyclerView, with an empty-state panel and
 * an add button that both lead to starting a new report. loadItems asks ManagerReportsMap for the
 * page after lastResponse.currentPage and appends the answer to the adapter's posts. checkCount
 * then shows or hides the empty panel and the add button from the post count. A pull-to-refresh
 * goes through updateData, which empties the list and resets the paging state before loading
 * again. The loading flag and loadGeneration counter are shared with the asynchronous callbacks,
 * so overlapping requests neither start twice nor apply outdated answers.
 */
package com.dallador.zlepseme_cesko.my_reports;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerReportsMap;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReportsResponse;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.reports_map.MyReportsFragment;
import com.dallador.zlepseme_cesko.util.UtilRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMyReports extends ActivityCity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout mSwipe = null;
    private MyReportsFragment.MyReportsAdapter mAdapter;
    public LinearLayout mNoContentLl = null;
    private TextView mBtnAdd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean justCreated) {
        super.onCreate(savedInstanceState, justCreated);

        // Views and listeners are set up only on the first creation; later calls stop after the
        // superclass step.
        if(!justCreated) return;

        mSwipe = findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = findViewById(R.id.swipe_target);

        // listen for pull-to-refresh
        if(mSwipe != null) {
            mSwipe.setOnRefreshListener(this);
        }

        mNoContentLl = findViewById(R.id.noContentLl);
        mBtnAdd = findViewById(R.id.navigation_right_text_item);

        // setup recyclerview adapter for list of reports
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is kept in mAdapter because loadItems, updateData and checkCount read and
        // change its posts list.
        recyclerView.setAdapter(mAdapter = new MyReportsFragment.MyReportsAdapter(this));

        registerViewClick(findViewById(R.id.navigation_left_item));

        loadItems();
        // Hides the empty panel while the first request runs, so it does not appear before any
        // answer arrives.
        checkCount(false);

        // One listener serves both the empty panel's button and the add button: it sets the static
        // flag on ActivityCitySelectReport before starting it, then finishes this screen.
        View.OnClickListener box_oc = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCitySelectReport.onCreateForceAutomaticLocation = true;
                startBottomTabActivity(ActivityCitySelectReport.class);
                finish();
            }
        };

        if(mNoContentLl != null) {
            mNoContentLl.findViewById(R.id.startReportButton).setOnClickListener(box_oc);
            // The start button and the panel's card both take the account's confirm color.
            UtilRes.setBackgroundDrawableTint(mNoContentLl.findViewById(R.id.startReportButton), AccountConfigManager.sharedManager().getConfirmColor());
            ((CardView) mNoContentLl.findViewById(R.id.noContentBackgroundView)).setCardBackgroundColor(AccountConfigManager.sharedManager().getConfirmColor());
        }

        if(mBtnAdd != null) mBtnAdd.setOnClickListener(box_oc);
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.menu_item_my_reports, R.id.navigation_title);
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);

        setTextToView(R.string.my_reports_no_content_add, R.id.navigation_right_text_item);
        setTextToView(R.string.my_reports_no_content_message, R.id.info_tv);
        setTextToView(R.string.my_reports_no_content_add_one, R.id.startReportButton);
    }


    // view content layout
    @Override
    public boolean setContentView() {
        if(!super.setContentView()) return false;

        setContentView(R.layout.activity_my_reports);

        return true;
    }

    @Override
    public void finish() {
        super.finish();
        lastResponse = null;
    }

    @Override
    public void onClick(View v, int id) {
        switch(id){
            case R.id.navigation_left_item:
                finish();
                break;

        }
    }

    /**
     * The indicator is switched off here and switched on again by loadItems, which updateData
     * calls.
     */
    @Override
    public void onRefresh() {
        // hide swipe layout refreshing
        if(mSwipe != null) mSwipe.setRefreshing(false);
        updateData();
    }

    /**
     * Resetting loading, the page state and the list before reloading makes the next request start
     * again at page 1 and replace the shown reports rather than extend them.
     */
    public void updateData(){
        loading = false;
        lastResponse = null;
        mAdapter.posts.clear();
        mAdapter.notifyDataSetChanged();

        loadItems();
    }

    protected boolean loading = false;
    protected SavedReportsResponse lastResponse = null;
    /**
     * Identifies the latest request; answers of older requests are ignored.
     */
    private int loadGeneration = 0;

    public void loadItems() {
        if(loading) return;
        loading = true;
        // A new generation number lets callbacks of any earlier request see that they are
        // outdated; for example, a refresh during request 1 starts request 2, and the answer to
        // request 1 is then dropped.
        final int generation = ++loadGeneration;

        // continue from the last loaded page, if any
        int page = 0;
        // With no earlier answer, page stays 0 and page 1 is requested; after an answer whose
        // currentPage is 1, the next call requests page 2.
        if(lastResponse != null) {
            page = lastResponse.currentPage;
        }

        // set loading bar
        if(mSwipe != null) mSwipe.setRefreshing(true);

        ManagerReportsMap.getInstance().userReportsList(page + 1, 99999999, new Callback<SavedReportsResponse>() {
            @Override
            public void onResponse(Call<SavedReportsResponse> call, Response<SavedReportsResponse> response) {
                if (generation != loadGeneration) return;
                // hide refreshing indicator
                if(mSwipe != null) mSwipe.setRefreshing(false);

                // update result value
                SavedReportsResponse body = response.body();
                // A missing body keeps the earlier lastResponse and list, so the count check below
                // still reflects the reports already shown.
                if(body != null) {
                    lastResponse = body;
                    mAdapter.posts.addAll(body.reports);
                }

                checkCount();

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<SavedReportsResponse> call, Throwable t) {
                // Outdated failures are ignored too, so they cannot clear loading while a newer
                // request is still running.
                if (generation != loadGeneration) return;
                checkCount();

                loading = false;
                // hide swipe layout refreshing
                if(mSwipe != null) mSwipe.setRefreshing(false);
            }
        });
    }

    /**
     * The empty panel is shown only once an adapter exists and holds no posts.
     */
    protected void checkCount() {
        if(mAdapter != null) {
            checkCount(mAdapter.posts.size() == 0);
        } else checkCount(false);
    }

    protected void checkCount(boolean visible) {
        if(mNoContentLl != null) mNoContentLl.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The add button is hidden while the empty panel shows or the list is empty, so only one
        // add control is visible at a time; INVISIBLE keeps its space in the navigation bar.
        if(mBtnAdd != null) mBtnAdd.setVisibility(visible == true || mAdapter.posts.size() <= 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
