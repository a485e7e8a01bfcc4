/*
 * Holds, as a singleton, the issue being drafted and the category tree used when reporting.
 * loadCategory fetches category pages one after another and merges each page into category. After
 * the last page it broadcasts ISSUE_REPORT_GET_CATEGORY, which ReportListManager listens for.
 * prepareNewIssue creates a draft and preselects a category when the tree leaves only one possible
 * choice.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.HelperIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryGroup;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryItem;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.BaseCreateIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.CreateIssue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportManager {

    /**
     * Broadcast once, after the final category page has been merged.
     */
    public static String ISSUE_REPORT_GET_CATEGORY = "ISSUE_REPORT_GET_CATEGORY";

    private static ReportManager mInstance;

    /**
     * The current draft; cleanIssue releases its files and receiver and sets it to null.
     */
    public BaseCreateIssue issue;
    /**
     * Page 1 and cleanCategory replace this list instead of clearing it, so anyone holding the old
     * reference keeps the old contents.
     */
    public List<BaseIssueCategory> category = new ArrayList<>();


    public static ReportManager getInstance() {
        if (mInstance == null)
        {
            mInstance = new ReportManager();
        }
        return mInstance;
    }

    // Issue
    public void prepareNewIssue(Context context) {
        // The category check below only helps if categories were loaded before this call; with an
        // empty list the draft has no category.
        issue = new CreateIssue(context);

        // pokud existuje pouze jedna kategorie, uloz ji.
        if(category.size() == 1 ){
            // A single group is used only when it has exactly one child and that child is a leaf
            // item. A group inside a group, or several top-level entries, leaves issueCategory
            // unset.
            if(category.get(0) instanceof IssueCategoryGroup){
                // pokud existuje pouze jedna sub kategorie, uloz ji.
                if(((IssueCategoryGroup)category.get(0)).subCategories.size() == 1 && ((IssueCategoryGroup)category.get(0)).subCategories.get(0) instanceof IssueCategoryItem){
                    issue.issueCategory = ((IssueCategoryGroup)category.get(0)).subCategories.get(0);
                }
            }
            else{
                issue.issueCategory = category.get(0);
            }
        }
    }

    // Category
    public void loadCategory(final Context context, final Integer categoryId, final int accountId){
        // Starts from page 1, which also resets the accumulated list.
        loadCategory(context, categoryId, accountId, 1);
    }
    public void loadCategory(final Context context, final Integer categoryId, final int accountId, final int page) {
        if(page == 1){
            this.category = new ArrayList<>();
        }
        ReportApiManager.getInstance().getReportCategory(accountId, page, new Callback<HelperIssueCategory>() {
            @Override
            public void onResponse(Call<HelperIssueCategory> call, Response<HelperIssueCategory> response) {


                if(response.body() == null || response.body().data == null) {
                    onFailure(call, new Throwable("null object"));
                }
                else {
                    // getSubCategories gets the categoryId and the list built so far, and its
                    // result replaces the list, so pages are merged in order.
                    ReportManager.this.category = response.body().getSubCategories(categoryId, ReportManager.this.category);

                    // The next page is requested only from this callback, so there is at most one
                    // category request in flight.
                    if(response.body().hasMore()){
                        loadCategory(context, categoryId, accountId, page + 1);
                    }
                    else{

                        // vsechny kategorie prijali
                        Intent intent = new Intent(ReportManager.ISSUE_REPORT_GET_CATEGORY);
                        context.sendBroadcast(intent);
                    }



                }
            }

            @Override
            public void onFailure(Call<HelperIssueCategory> call, Throwable t) {
                // A failed page stops the chain without the completion broadcast, so listeners
                // waiting for categories are not called.
                if (!call.isCanceled()) {
                    Toast.makeText(context, ApplicationMobileRadio.apiError(t, 80), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void cleanCategory(){
        this.category = new ArrayList<>();
    }
    /**
     * Deletes the draft's files and unregisters its receiver before dropping it; a null draft is
     * ignored.
     */
    public void cleanIssue(Context context) {
        if (issue != null) {
            issue.deleteFiles();
            issue.unregisterReceiver(context);
            issue = null;
        }
    }

    /**
     * Resets the selection state inside the current category tree through HelperIssueCategory.
     */
    public void resetCategoriesSubStep(){
        HelperIssueCategory.resetCategories(category);
    }

    public ExcludedReportLocation checkExcludedMatchForLocation(Location location) {
       return null;
    }
}
