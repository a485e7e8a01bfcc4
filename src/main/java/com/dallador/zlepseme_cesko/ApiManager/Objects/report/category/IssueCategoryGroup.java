/*
 * Category group node that adds an expansion flag to the base fields and writes it to a parcel
 * after them.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.category;

import android.os.Parcel;

public class IssueCategoryGroup extends BaseIssueCategory {
    public boolean isExpanded = false;

    public IssueCategoryGroup() {
    }

    /**
     * The flag is read after the base fields because writeToParcel writes it after them; changing
     * only one side misaligns the parcel.
     */
    protected IssueCategoryGroup(Parcel in) {
        super(in);
        this.isExpanded = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.isExpanded ? (byte) 1 : (byte) 0);
    }

    public static final Creator<IssueCategoryGroup> CREATOR = new Creator<IssueCategoryGroup>() {
        @Override
        public IssueCategoryGroup createFromParcel(Parcel source) {
            return new IssueCategoryGroup(source);
        }

        @Override
        public IssueCategoryGroup[] newArray(int size) {
            return new IssueCategoryGroup[size];
        }
    };
}
