/*
 * Shows the reports held by the shared ReportListManager as a vertical RecyclerView, with a filter
 * header as the first row when the manager has a city. The fragment inflates its layout and wires
 * the adapter in prepareView. renderReports refreshes the adapter before handing the reports to
 * the base class. The adapter reads counts and items straight from the manager at bind time, loads
 * each report's first file as a thumbnail in the background, and asks the manager for the next
 * page as binding nears the end of the list. Category titles for saved reports are looked up in
 * the photo report manager's groups and memoized in a static map.
 */
package com.dallador.zlepseme_cesko.reports_map;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReport;
import com.dallador.zlepseme_cesko.photo.Group;
import com.dallador.zlepseme_cesko.photo.Service;
import com.dallador.zlepseme_cesko.report.ReportListManager;
import com.dallador.zlepseme_cesko.reports_map.view.ReportsFilterView;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportsMapListFragment extends BaseReportsMapFragment
{
    private RecyclerView    mList = null;
    private Adapter         mAdapter;

    public ReportsMapListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.fragment_reports_map_list, container, false);
        this.prepareView(savedInstanceState);

        return this.view;
    }

    @Override
    public void onDestroy()
    {
        // Dismisses the progress indicator before teardown so one started by a load does not stay
        // on screen after the fragment is gone.
        ProgressHUD.dismiss();
        super.onDestroy();
    }

    /**
     * Update interface
     */
    @Override
    protected void prepareView(Bundle savedInstanceState)
    {
        super.prepareView(savedInstanceState);

        // The list may be absent from the layout; then no adapter is created and renderReports
        // skips the notify.
        this.mList = (RecyclerView) this.view.findViewById(R.id.swipe_target);

        if(this.mList != null) {

            // Uses the layout manager defined below, which catches IndexOutOfBoundsException
            // during layout.
            this.mList.setLayoutManager(new WrapContentLinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false));

            this.mAdapter = new Adapter(this);
            this.mList.setAdapter(this.mAdapter);
        }
        // The add-new-report text background, arrow and circle are all tinted with the account's
        // confirm color.
        int confirmColor = AccountConfigManager.sharedManager().getConfirmColor();
        UtilRes.setBackgroundDrawableTint(this.view.findViewById(R.id.tv_add_new_report), confirmColor);
        UtilRes.setImageTint((ImageView)this.view.findViewById(R.id.add_new_report_arrow), confirmColor);
        UtilRes.setBackgroundDrawableTint(this.view.findViewById(R.id.add_new_report_circle), confirmColor);
    }

    @Override
    protected void loadData(Location location, boolean showProgress, Context context)
    {
        super.loadData(location, showProgress, context);
    }

    @Override
    public void renderReports(ArrayList<BaseIssue> reports, boolean isMapMoving)
    {
        if(this.mAdapter != null) {
            // The adapter keeps no copy of the rows and reads them from ReportListManager, so a
            // full refresh is all it needs.
            this.mAdapter.notifyDataSetChanged();
        }

        super.renderReports(reports, isMapMoving);
    }

    /**
     * Static memo from service code to title, shared by all instances and never cleared; codes
     * that resolve to null are not stored, so they are searched again on every call.
     */
    private static HashMap<String, String> cachedListNames = new HashMap<>();
    /**
     * Returns the title of the first Service whose code matches, searching each group's services
     * in order; returns null when no groups are available or nothing matches.
     */
    public static String getCachedTitle(String code) {
        if(cachedListNames.containsKey(code)) {
            return cachedListNames.get(code);
        }
        // When groups are not loaded, getCachedCategoryList is called first and the array is read
        // again afterwards, which may still give null.
        if(ManagerPhotoReport.getInstance().getGroupArray() == null) {
            ManagerPhotoReport.getInstance().getCachedCategoryList();
        }
        List<Group> groupArray = ManagerPhotoReport.getInstance().getGroupArray();
        if(groupArray != null) {
            for(Group g : groupArray) {
                for(Service s : g.getServiceArray()) {
                    if(s.code.equals(code)) {
                        String title = s.getTitle();
                        cachedListNames.put(code, title);
                        return title;
                    }
                }
            }
        }
        return null;
    }

    //Adapter for list
    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder>
    {
        /**
         * Owning fragment, used for resources, context, filter actions, the header reference and
         * opening report details.
         */
        private ReportsMapListFragment mContext;

        public Adapter(ReportsMapListFragment context) {
            this.mContext = context;
        }

        /**
         * Row 0 is the filter header (type 1) only when the manager has a city; every other row is
         * a report (type 2).
         */
        @Override
        public int getItemViewType(int position) {
            if((ReportListManager.getInstance().hasCity()) && position == 0) {
                return 1;
            }
            return 2;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header is built in code with full width and wrap-content height; report rows are
            // inflated from the item layout.
            if(viewType == 1) {
                ReportsFilterView view = new ReportsFilterView(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new Adapter.ViewHolder(view, parent);
            }
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.reports_map_list_item, parent, false);
            return new Adapter.ViewHolder(view, parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int viewType = this.getItemViewType(position);
            if(viewType == 1) {
                ((ReportsFilterView) holder.view).prepareTexts();
                // Both filter buttons share one listener; the clicked view's Integer tag
                // (CATEGORY_TAG or STATE_TAG) is passed as the action to
                // rightNavigationItemActionFor.
                View.OnClickListener click = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Adapter.this.mContext.rightNavigationItemActionFor((Integer) view.getTag(), Adapter.this.mContext.getContext());
                    }
                };
                ((ReportsFilterView) holder.view).categoryButton.setOnClickListener(click);
                ((ReportsFilterView) holder.view).stateButton.setOnClickListener(click);
                // Hands the bound header to the fragment so it can reach the filter view.
                this.mContext.setFilterView(((ReportsFilterView) holder.view));
                return;
            }


            // Skips the header row; e.g. with a city, position 3 maps to report index 2, without
            // one to index 3.
            int reportIndex = position - (ReportListManager.getInstance().hasCity() ? 1 : 0);

            BaseIssue r = ReportListManager.getInstance().reports.get(reportIndex);

            ImageView image = (ImageView)holder.view.findViewById(R.id.iconIV);
            TextView title = (TextView)holder.view.findViewById(R.id.titleTV);
            TextView place = (TextView)holder.view.findViewById(R.id.place_tv);
            TextView state = (TextView)holder.view.findViewById(R.id.state_tv);
            int imageSize = (int)this.mContext.getResources().getDimension(R.dimen.report_map_list_item_image_width);
            // Clears the recycled image and its tag first, so the previous report's thumbnail is
            // not shown and its pending load is ignored.
            image.setImageDrawable(null);
            image.setTag(null);
            if(!r.getListFile().isEmpty()) {
                BaseIssueFile imageFile = (BaseIssueFile) r.getListFile().get(0);
                // The tag records which file this ImageView is waiting for; the callback compares
                // against it.
                image.setTag(imageFile);
                imageFile.getImage(this.mContext.getContext(), imageSize, imageSize, new BaseIssueFile.Callback<Bitmap>() {
                    @Override
                    public Void onCall(BaseIssueFile file, Bitmap bitmap)
                    {
                        // Drops the bitmap if the view has been rebound to another report or
                        // cleared before the load finished.
                        if (image.getTag() != imageFile) {
                            return null;
                        }
                        image.setImageBitmap(bitmap);
                        return null;
                    }

                    @Override
                    public void onError(BaseIssueFile file, Throwable throwable)
                    {
                        // Unknown-host failures are ignored silently; any other error shows a
                        // short toast with the API error text.
                        if (throwable instanceof UnknownHostException) {
                            return;
                        }
                        Toast.makeText(Adapter.this.mContext.getContext(), ApplicationMobileRadio.apiError(throwable, 88), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Title is the localized prefix, "  #", the id and " - ", followed by the category
            // title when known; e.g. id 42 gives prefix + "  #42 - " + title.
            String titleStr = LocaleHelper.getString(R.string.reports_map_list_title) + "  #" + r.id + " - ";
            boolean isSavedReport = (r instanceof SavedReport);
            if(isSavedReport) {
                // Saved reports carry only a category code, which is turned into a title through
                // getCachedTitle; an unknown code leaves the title ending in " - ".
                String cachedTitle = ReportsMapListFragment.getCachedTitle(((SavedReport) r).category);
                if (cachedTitle != null) {
                    titleStr += cachedTitle;
                }
            } else if (r instanceof Issue) {
                Issue issueR = (Issue) r;
                if (issueR.issueCategory != null && issueR.issueCategory.getTitle() != null) {
                    titleStr += issueR.issueCategory.getTitle();
                }
            }


            title.setText(titleStr);

            // State text combines elapsed time or a d.M.y date with the status, and is set only
            // when a status exists.
            if(r.getStatus() != null) {
                state.setText(Util.elapsedTimeOrDateAndState(r.getCreatedAtDate(), r.getStatus(), "d.M.y"));
            }

            if(isSavedReport) {
                SavedReport savedReport = (SavedReport) r;
                // The place line appears only for saved reports, with an empty string when no
                // place is stored.
                place.setVisibility(View.VISIBLE);
                place.setText(savedReport.place != null ? savedReport.place : "");
            } else {
                place.setVisibility(View.GONE);
            }

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.showReportDetail(r);
                }
            });

            // Loads the next page when the bound report is the third from the end, unless a load
            // is running or no pages remain; e.g. with 20 reports, index 17 becomes 19, equal to
            // 20 - 1, and triggers loadData. Lists with fewer than three reports never reach it.
            if(!ReportListManager.getInstance().loadingData)
            {
                reportIndex += 2;
                if(reportIndex == ReportListManager.getInstance().reports.size() - 1) {
                    if(ReportListManager.getInstance().hasMorePages) {
                        ReportListManager.getInstance().loadData(this.mContext.getContext(), ReportListManager.getInstance().lastLoadLocation, false, false);
                    }
                }
            }
        }



        @Override
        public int getItemCount()
        {
            // Report count plus one for the header row when a city is set.
            return ReportListManager.getInstance().reports.size() + (ReportListManager.getInstance().hasCity() ? 1 : 0);
        }

        /**
         * Keeps the item view and the parent it was created in.
         */
        protected static class ViewHolder extends RecyclerView.ViewHolder
        {
            View view;
            ViewGroup parent;

            public ViewHolder(View itemView, ViewGroup parent)
            {
                super(itemView);
                this.view = itemView;
                this.parent = parent;
            }
        }
    }



    /**
     * LinearLayoutManager whose only change is catching IndexOutOfBoundsException thrown while
     * laying out children.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // If laying out children throws IndexOutOfBoundsException, the error is logged and
            // that layout pass is abandoned instead of crashing the app.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("TAG", "WrapContentLinearLayoutManager::RecyclerView - catch");
            }
        }
    }
}
