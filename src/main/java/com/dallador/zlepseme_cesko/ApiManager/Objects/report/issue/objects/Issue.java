/*
 * Models a full issue as the API returns it, adding comments, status, description and typed files
 * to the base fields. It overrides the base accessors so that they expose these values. Parceling
 * keeps the base layout and appends this class's own fields after it. The nested classes are Gson
 * wrappers for three response bodies: a data object holding an issue list with paging info, a
 * single issue, or a newly created issue.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.objects.IssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.Paginator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Issue extends BaseIssue {

    public List<IssueComment> comments = new ArrayList<>();

    public IssueStatus status;

    public String description;

    /**
     * Receives the files array from the JSON under this field's own name. getListFile later moves
     * the list into the shared base field.
     */
    private ArrayList<IssueFile> files = new ArrayList<>();

    public Issue() {}

    /**
     * Sorts the comments field in place, newest first, and returns that same list, so the field
     * keeps the new order for every later reader. A pair in which either date is missing or
     * unparsable compares as equal and keeps its relative position.
     */
    public List<IssueComment> getSortedComments() {
        Collections.sort(comments, new Comparator<IssueComment>() {
            @Override
            public int compare(IssueComment o1, IssueComment o2) {
                if (o1.getCreatedAtDate() != null && o2.getCreatedAtDate() != null)
                    return o2.getCreatedAtDate().compareTo(o1.getCreatedAtDate());
                else return 0;
            }
        });
        return comments;
    }

    @Override
    public String getUrlImage() {
        // The first file's image location serves as the preview image. An empty list falls back to
        // the base value, which is null.
        if (!getListFile().isEmpty()) {
            return getListFile().get(0).getImageLocation();
        }
        return super.getUrlImage();
    }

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
    public IssueStatus getStatus() {
        if (status != null)
            return status;
        return super.getStatus();
    }

    @Override
    public String getDescription() {
        if (description != null)
            return description;
        return super.getDescription();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(comments);
        // The status is stored as its enum ordinal, with -1 standing for null. Reading it back
        // depends on IssueStatus keeping the same constant order between write and read.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeString(this.description);
        dest.writeTypedList(files);
    }

    protected Issue(Parcel in) {
        super(in);
        this.comments = in.createTypedArrayList(IssueComment.CREATOR);
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : IssueStatus.values()[tmpStatus];
        this.description = in.readString();
        this.files = in.createTypedArrayList(IssueFile.CREATOR);
    }

    public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel source) {
            return new Issue(source);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };

    public static class IssueList {
        @SerializedName("data")
        public Data data;

        public static class Data {

            /**
             * Gson fills this field from either "publicIssues" or "myIssues", so one class parses
             * both listing responses.
             */
            @SerializedName(value = "publicIssues", alternate = {"myIssues"})
            public AccountIssues accountIssues;

            public static class AccountIssues {

                @SerializedName("data")
                public List<Issue> issues;

                @SerializedName("paginatorInfo")
                public Paginator paginator;

            }

        }

    }

    public static class GetIssue {
        public Data data;
        public static class Data {
            public Issue issue;
        }
    }

    public static class CreateIssue {
        public Data data;
        public static class Data {
            public Issue createIssue;
        }
    }
}
