/*
 * Draft for a comment on an issue, with photos kept in the "comment_images" directory and
 * Parcelable support that only delegates to the base class.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.Nullable;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;

import java.util.ArrayList;

public class CreateIssueComment extends BaseCreateIssue {

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected CreateIssueComment(Parcel in) {
        super(in);
    }

    /**
     * Lets Android rebuild a comment draft from a Parcel, such as one saved in a Bundle.
     */
    public static final Creator<CreateIssueComment> CREATOR = new Creator<CreateIssueComment>() {
        @Override
        public CreateIssueComment createFromParcel(Parcel in) {
            return new CreateIssueComment(in);
        }

        @Override
        public CreateIssueComment[] newArray(int size) {
            return new CreateIssueComment[size];
        }
    };
    //endregion

    public CreateIssueComment(@Nullable Context context) {
        // A null Context is allowed here and leaves the photo directory null.
        super(context, "comment_images");
    }

    @Override
    public ArrayList<? extends BaseIssueFile> getListFile() {
        // Creates the list on first use and again after deleteFiles, so callers get an empty list
        // instead of null.
        if (_files == null) {
            _files = new ArrayList<>();
        }
        return super.getListFile();
    }
}
