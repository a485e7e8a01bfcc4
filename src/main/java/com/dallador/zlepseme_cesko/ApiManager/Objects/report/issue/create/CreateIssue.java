/*
 * Draft for a new issue whose photos go to the "issue_images" directory. It adds an anonymity
 * flag, a file list created empty when missing, and a category change that resets the draft.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create;

import android.content.Context;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;

import java.util.ArrayList;

public class CreateIssue extends BaseCreateIssue {

    public CreateIssue(Context context) {
        super(context, "issue_images");
    }

    public Boolean isAnonymous = false;

    //region Files

    @Override
    public ArrayList<? extends BaseIssueFile> getListFile() {
        if (_files == null) {
            _files = new ArrayList<>();
        }
        return super.getListFile();
    }

    //endregion

    //region CATEGORY

    public void setNewCategory(BaseIssueCategory category) {
        issueCategory = category;
        isAnonymous = false;
        // Changing category drops every photo, cancelling any running upload and deleting the
        // local file, and clears the location.
        deleteFiles();
        mLocation = null;
    }

    //endregion
}
