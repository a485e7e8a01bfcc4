/*
 * Models a comment on an issue by reusing the base issue fields and adding an optional status
 * change, its text and its attached files. The comment text is exposed through getDescription and
 * the status change through getStatus. Code written against BaseIssue can therefore display
 * comments and issues alike. CreateComment wraps the response body that returns a newly created
 * comment.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.objects.IssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;

import java.util.ArrayList;

public class IssueComment extends BaseIssue {

    @SerializedName("status_change")
    public IssueStatus statusChange;

    /**
     * The JSON key "text" fills this field, which getDescription then exposes.
     */
    @SerializedName("text")
    public String description;

    public ArrayList<IssueFile> files = new ArrayList<>();

    public IssueComment() {}

    @Override
    public ArrayList<? extends BaseIssueFile> getListFile() {
        // On first access, hand the deserialized files over to the shared base list
        if (_files == null) {
            _files = files;
            files = null;
        }
        return super.getListFile();
    }

    @Override
    public String getDescription() {
        if (description != null)
            return description;
        return super.getDescription();
    }

    @Override
    public IssueStatus getStatus() {
        // The value is null when the comment did not change the status; the base then returns null
        // as well.
        if (statusChange != null)
            return statusChange;
        return super.getStatus();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // These fields are appended after the base ones, in the same order the Parcel constructor
        // reads them. The status change is stored as its ordinal, with -1 standing for null.
        dest.writeInt(this.statusChange == null ? -1 : this.statusChange.ordinal());
        dest.writeString(this.description);
        dest.writeTypedList(files);
    }

    protected IssueComment(Parcel in) {
        super(in);
        int tmpStatusChange = in.readInt();
        this.statusChange = tmpStatusChange == -1 ? null : IssueStatus.values()[tmpStatusChange];
        this.description = in.readString();
        this.files = in.createTypedArrayList(IssueFile.CREATOR);
    }

    public static final Creator<IssueComment> CREATOR = new Creator<IssueComment>() {
        @Override
        public IssueComment createFromParcel(Parcel source) {
            return new IssueComment(source);
        }

        @Override
        public IssueComment[] newArray(int size) {
            return new IssueComment[size];
        }
    };

    public static class CreateComment {

        public Data data;

        public static class Data {

            public IssueComment createComment;

        }

    }

}
