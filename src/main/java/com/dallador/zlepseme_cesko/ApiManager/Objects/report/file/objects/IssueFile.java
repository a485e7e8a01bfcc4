/*
 * Wraps an issue file given by a URL string and adds only Parcelable support to the base class.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.objects;

import android.os.Parcel;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;

public class IssueFile extends BaseIssueFile {

    public IssueFile(String url) {
        super(url);
    }

    //region Parcelable
    public static final Creator<IssueFile> CREATOR = new Creator<IssueFile>() {
        @Override
        public IssueFile createFromParcel(Parcel in) {
            return new IssueFile(in);
        }

        @Override
        public IssueFile[] newArray(int size) {
            return new IssueFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing is added beyond the base fields, so the parcel constructor reads only through
        // super and both sides stay in the same order.
        super.writeToParcel(dest, flags);
    }

    protected IssueFile(Parcel in) {
        super(in);
    }
    //endregion
}
