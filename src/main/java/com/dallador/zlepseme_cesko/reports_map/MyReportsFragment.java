/*
 * Lists the current user's reports in a swipe-to-refresh RecyclerView, paging them in from one of
 * two sources. loadItems picks the source: with no city account id in ReportListManager it asks
 * ManagerReportsMap for saved reports, otherwise it asks ReportApiManager for the author's issues
 * in that city, using the filter settings held in ReportListManager. Both callbacks append to the
 * adapter's posts list and record the returned page, and updateData clears both so loading starts
 * again from page one. When ReportListManager has a city, the adapter shows a ReportsFilterView as
 * row 0, wired back to the fragment, and shifts every report down by one. publishedString
 * separately builds a relative or absolute time followed by a coloured status text.
 */
package com.dallador.zlepseme_cesko.reports_map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerReportsMap;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReport;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReportsResponse;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.report.ReportListManager;
import com.dallador.zlepseme_cesko.reports_map.view.ReportsFilterView;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also serves as its own refresh listener, so a pull gesture on mSwipe lands in onRefresh.
 */
public class MyReportsFragment extends BaseReportsMapFragment  implements  SwipeRefreshLayout.OnRefreshListener {

    private MyReportsAdapter mAdapter;
    private SwipeRefreshLayout mSwipe = null;
    private boolean allFiltersSelected = false;
    private boolean filterChanged = false;
    private boolean filterTypeSolved = false;
    private List<String> filter = new ArrayList<>();
    /**
     * Only read in renderReports; while it stays false, each renderReports call starts loadItems.
     */
    private boolean filledFilterByCategoryOnStart = false;

    /**
     * Inflates fragment_my_reports and stores it in the inherited view field as well as returning
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_my_reports, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mSwipe is null-checked at every use, so the list still loads if the layout has no
        // swipeRefreshLayout.
        mSwipe = view.findViewById(R.id.swipeRefreshLayout);
        if (mSwipe != null) {
            mSwipe.setOnRefreshListener(this);
        }

        RecyclerView  recyclerView = view.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter receives the fragment so its header row can forward button clicks and hand
        // itself back through setFilterView.
        mAdapter = new MyReportsAdapter(getActivity(), this);
        recyclerView.setAdapter(mAdapter);
        prepareView(savedInstanceState);
    }

    @Override
    public void renderReports(ArrayList<BaseIssue> reports, boolean showAllCategories) {
        if(!filledFilterByCategoryOnStart) {
            loadItems();
        }
    }

    @Override
    public void onRefresh() {
        // Hides the pull indicator at once; loadItems switches it on again while the reload runs.
        if (mSwipe != null) {
            mSwipe.setRefreshing(false);
        }

        updateData();
    }

    /**
     * Order matters: loading must be cleared first or loadItems would return at once, currentPage
     * is nulled so the request asks for page 1, and posts is emptied so the new results are not
     * appended to the old list.
     */
    public void updateData() {
        loading = false;
        currentPage = null;
        mAdapter.posts.clear();
        mAdapter.notifyDataSetChanged();
        loadItems();
    }

    /**
     * Holds report rows in posts; when ReportListManager has a city, an extra filter header sits
     * at position 0 in front of them.
     */
    public static class MyReportsAdapter extends RecyclerView.Adapter<MyReportsAdapter.ViewHolder> {
        public ArrayList<BaseIssue> posts = new ArrayList<>();
        private Context mContext;
        private MyReportsFragment mFragment;

        /**
         * Leaves mFragment null, and binding the header row calls into mFragment, so this form
         * only suits a list shown while ReportListManager has no city.
         */
        public MyReportsAdapter(Context context) {
            mContext = context;
        }

        public MyReportsAdapter(Context context, MyReportsFragment fragment) {
            mContext = context;
            mFragment = fragment;
        }

        @Override
        public int getItemViewType(int position) {
            if (ReportListManager.getInstance().hasCity() && position == 0) {
                return 1;
            }
            return 2;
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The header is built in code rather than inflated, stretched to the parent's width
            // and as tall as its content.
            if (viewType == 1) {
                ReportsFilterView filterView = new ReportsFilterView(parent.getContext());
                filterView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                return new ViewHolder(filterView, parent);
            }
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.reports_map_list_item, parent, false);
            return new ViewHolder(view, parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                ((ReportsFilterView) holder.view).prepareTexts();
                // Both header buttons share one listener that forwards the clicked button's tag,
                // cast to Integer, to the fragment along with the adapter's context.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            mFragment.rightNavigationItemActionFor((Integer)v.getTag(), mContext);
                    }
                };
                ((ReportsFilterView) holder.view).categoryButton.setOnClickListener(clickListener);
                ((ReportsFilterView) holder.view).stateButton.setOnClickListener(clickListener);
                // Hands the freshly bound header to the fragment, then returns before any report
                // data is read for this row.
                mFragment.setFilterView((ReportsFilterView) holder.view);
                return;
            }
            // Undoes the header offset: with a city set and 5 posts there are 6 rows, and position
            // 3 maps to posts index 2; without a city positions map one to one.
            int realPosition = position - (ReportListManager.getInstance().hasCity() ? 1 : 0);
            final BaseIssue item = posts.get(realPosition);

            final ImageView image = (ImageView) holder.view.findViewById(R.id.iconIV);
            TextView titleTV = holder.view.findViewById(R.id.titleTV);
            TextView placeTV = (TextView) holder.view.findViewById(R.id.place_tv);
            TextView stateTV = (TextView) holder.view.findViewById(R.id.state_tv);

            // The dimension is truncated to whole pixels and used as both width and height of the
            // requested bitmap.
            int imageDimen = (int) mContext.getResources().getDimension(R.dimen.report_map_list_item_image_width);

            // load image
            image.setImageDrawable(null);
            // Rows are recycled, so the image view is tagged with the item it shows; the callback
            // below only sets the bitmap if the tag still holds that same item, so a late load
            // cannot land on a row now showing another report.
            image.setTag(R.id.iconIV, item);
            // Only the first file of a report is shown; with no files the image stays cleared.
            if (!item.getListFile().isEmpty()) {
                BaseIssueFile imgFile = (BaseIssueFile) item.getListFile().get(0);
                imgFile.getImage(mContext, imageDimen, imageDimen, new BaseIssueFile.Callback<Bitmap>() {
                    @Override
                    public Void onCall(BaseIssueFile param, Bitmap imageBitmap) {
                        if (image.getTag(R.id.iconIV) == item) {
                            image.setImageBitmap(imageBitmap);
                        }
                        return null;
                    }

                    // Failures with a null throwable or an UnknownHostException are dropped
                    // silently; any other error shows a short toast with the text from
                    // ApplicationMobileRadio.apiError.
                    @Override
                    public void onError(BaseIssueFile param, Throwable t) {
                        // not show error network resources
                        if (t instanceof UnknownHostException || t == null) {
                            return;
                        }

                        Toast.makeText(mContext, ApplicationMobileRadio.apiError(t, 88), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // prepare title
            String title = LocaleHelper.getString(R.string.reports_map_list_title) +
                    "  #" + item.id + " - ";
            // The category comes from a cached lookup for saved reports and from the issue's own
            // category otherwise; for id 42 with category "Road" the text is the list title, "
            // #42 - Road", and with no category it ends in " - ".
            if (item instanceof SavedReport) {
                String categoryTitle = ReportsMapListFragment.getCachedTitle(((SavedReport)item).category);
                if (categoryTitle != null) {
                    title += categoryTitle;
                }
            } else if (item instanceof Issue) {
                Issue issue = (Issue) item;
                if (issue.issueCategory != null && issue.issueCategory.getTitle() != null) {
                    title += issue.issueCategory.getTitle();
                }
            }
            titleTV.setText(title);

            // prepare date and state
            if (item.getStatus() != null) {
                // Shows elapsed time or a d.M.y date together with the state, only when the item
                // has a status.
                stateTV.setText(Util.elapsedTimeOrDateAndState(item.getCreatedAtDate(), item.getStatus(), "d.M.y"));
            }

            // prepare place
            if (item instanceof SavedReport) {
                // Only saved reports carry a place; visibility is set in both branches because
                // recycled rows can switch between saved reports and issues, and GONE frees the
                // field's space.
                SavedReport savedReport = (SavedReport) item;
                placeTV.setVisibility(View.VISIBLE);
                placeTV.setText(savedReport.place != null ? savedReport.place : "");
            } else {
                placeTV.setVisibility(View.GONE);
            }

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the detail screen for the item captured when this row was bound.
                    ActivityReportDetail.show(mContext ,item);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra row is counted for the header whenever a city is set, matching the offset
            // in onBindViewHolder.
            return posts.size() + (ReportListManager.getInstance().hasCity() ? 1 : 0);
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            ViewGroup parent;

            public ViewHolder(@NonNull View itemView, ViewGroup parent1) {
                super(itemView);
                view = itemView;
                parent = parent1;
            }
        }

    }



    /**
     * Set for the whole time a request is outstanding; it is cleared by updateData and in
     * onFailure, and while it is set loadItems does nothing.
     */
    protected boolean loading = false;
    /**
     * Page number last reported by the server; null means nothing has been loaded, so the next
     * request is for page 1.
     */
    protected Integer currentPage = null;

    public void loadItems() {
        if(loading) return;

        loading = true;

        // Requests page + 1: with currentPage null it asks for page 1, and after the server
        // reports page 2 it asks for page 3.
        int page = 0;
        if(currentPage != null) {
            page = currentPage;
        }

        if (mSwipe != null) {
            mSwipe.setRefreshing(true);
        }

        // No city account id means the user's saved reports are listed; otherwise the author's
        // issues for that city account are listed with the solved, reported and category filters
        // from ReportListManager.
        if(ReportListManager.getInstance().mCityAccountId == null) {
            ManagerReportsMap.getInstance().userReportsList(page + 1, 99999999, new Callback<SavedReportsResponse>() {
                @Override
                public void onResponse(Call<SavedReportsResponse> call, Response<SavedReportsResponse> response) {
                    if (mSwipe != null) {
                        mSwipe.setRefreshing(false);
                    }
                    if (response.body() != null) {
                        // The page comes from the response body; notifyDataSetChanged runs even
                        // when the body is null, which keeps the list as it was.
                        currentPage = response.body().currentPage;
                        // success
                        mAdapter.posts.addAll(response.body().reports);
                    }
                    mAdapter.notifyDataSetChanged();

                }

                @Override
                public void onFailure(Call<SavedReportsResponse> call, Throwable t) {
                    loading = false;

                    if (mSwipe != null) {
                        mSwipe.setRefreshing(false);
                    }
                }
            });
        }
        else {

            ReportApiManager.getInstance().getAuthorReports(ReportListManager.getInstance().mCityAccountId, ManagerUser.getInstance().user.getCmId(), ReportListManager.getInstance().filterTypeSolved, ReportListManager.getInstance().filterTypeReported,
                    ReportListManager.getInstance().filter,  page + 1, new Callback<Issue.IssueList>() {
                        @Override
                        public void onResponse(Call<Issue.IssueList> call, Response<Issue.IssueList> response) {
                            if(mSwipe != null) {
                                mSwipe.setRefreshing(false);
                            }
                            if(response.body() != null)
                            {
                                // Page and issues are nested under data.accountIssues, with the
                                // page number inside its paginator.
                                currentPage = response.body().data.accountIssues.paginator.currentPage;
                                // success
                                mAdapter.posts.addAll(response.body().data.accountIssues.issues);
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(Call<Issue.IssueList> call, Throwable t) {
                            loading = false;

                            if(mSwipe != null) {
                                mSwipe.setRefreshing(false);
                            }
                        }
                    });
        }
    }

    @Override
    protected void willHideDialog(Context context) {
        // A changed filter reloads the list from page 1 before the base class goes on hiding the
        // dialog.
        if(ReportListManager.getInstance().filterChanged){
            updateData();
        }

        super.willHideDialog(context);
    }

    /**
     * Returns the time text and status joined by two spaces, or null when either part is missing,
     * including a null date, a null status or an empty status string.
     */
    public SpannableString publishedString(Context context, Date published, IssueStatus adminState, Typeface typefaceText, int colorText)
    {
        String published_title = null;
        String time = null;
        int number = -1;

        if (published != null) {

            Calendar datetime = Calendar.getInstance();
            datetime.setTime(published);

            Date currentDate = new Date();
            // diff is negative for past dates, and the absolute values below make a time in the
            // future read the same as one equally far in the past.
            long diff = published.getTime() - currentDate.getTime();

            long seconds = Math.abs((diff) / 1000);
            // Minutes are the remainder within the hour: 90 minutes ago gives diff = -5,400,000
            // ms, hours = 1 and minutes = |-90 % 60| = 30.
            long minutes = Math.abs((diff / (60 *  1000) % 60));
            long hours = Math.abs((diff / (60 *  60 * 1000)));
            seconds = Math.abs((seconds % 60));


            // Under 24 hours only the largest unit is kept: 90 minutes ago gives number 1 with
            // "h", 45 minutes ago gives 45 with "m", and under a minute uses the fixed
            // less-than-a-minute string.
            if (hours < 24) {
                if (hours >= 1) {
                    time = "h";
                    number = (int) hours;
                }
                else if (minutes >= 1){
                    time = "m";
                    number = (int) minutes;
                }
                else {
                    published_title = LocaleHelper.getString(R.string.notification_before_less_then_minute);
                }
            }
            else {
                // From 24 hours on an absolute day.month form is used, with the month shifted from
                // Calendar's zero base: 8:07 on the 5th of March gives "5.3 v 08:07".
                String dateTimeString = String.format("%02d:%02d", datetime.get(Calendar.HOUR_OF_DAY), datetime.get(Calendar.MINUTE));
                published_title = datetime.get(Calendar.DAY_OF_MONTH) + "." + (datetime.get(Calendar.MONTH) + 1) + " v " + dateTimeString;
            }
        }

        if (time != null && number != -1) {
            // The number and unit letter are filled into the localized
            // notification_before_value_time pattern, replacing any earlier title.
            published_title = String.format(LocaleHelper.getString(R.string.notification_before_value_time), number, time);
        }

        String approvedString = null;

        if (adminState != null) {
            approvedString = adminState.statusString();
        }
        // An empty status counts as no status, so the method returns null instead of a trailing
        // gap.
        if (approvedString != null && approvedString.equals("")) {
            approvedString = null;
        }

        if (published_title != null && approvedString != null) {
            // The whole text first gets colorText, and the typeface object when one is given.
            SpannableString  cs   = new SpannableString(published_title + "  " +  approvedString);

            if (typefaceText != null) {
                cs.setSpan(typefaceText, 0, cs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            cs.setSpan(new ForegroundColorSpan(colorText), 0, cs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // color the status text

            String approvedCS = cs.toString();
            // The status part is found by its first occurrence in the joined text and given a
            // fixed colour over the base one.
            int startIndexApproved = approvedCS.indexOf(approvedString);
            int endIndexApproved = startIndexApproved + approvedString.length();
            cs.setSpan(new ForegroundColorSpan(Color.parseColor("#28CE82")), startIndexApproved, endIndexApproved, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return cs;
        }
        return null;
    }
}
