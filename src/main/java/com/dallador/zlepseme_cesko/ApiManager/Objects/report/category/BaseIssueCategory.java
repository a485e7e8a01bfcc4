/*
 * Models a report category as a Parcelable tree node: its subCategories list makes the tree, its
 * fields come from JSON through Gson, and it travels between Android components as a parcel.
 * getTitle returns a string resource looked up by code when ApplicationMobileRadio.isZcApp() is
 * false, and the server-provided name otherwise. Equality compares id alone, so lists can match
 * instances that came from different responses.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;

import java.util.ArrayList;
import java.util.List;

public class BaseIssueCategory implements Parcelable {
    /**
     * -1 means no id was set; because equals compares ids only, any two categories still at -1 are
     * equal.
     */
    public int id = -1;
    protected String name;
    public List<BaseIssueCategory> subCategories = new ArrayList<>();
    public int categorySubStep = 1;
    @SerializedName("is_anonymous_allowed")
    public boolean isAnonymous = false;
    protected String code;

    protected String getTranslationPrefix() {
        return "";
    }

    /**
     * Builds a resource name from the prefix and code, and treats a lookup result equal to that
     * name as no translation. Example: empty prefix and code "x" give "x", and if the lookup
     * returns "x", name is returned.
     */
    public String getTitle() {
        if(!ApplicationMobileRadio.isZcApp() && code != null) {
            String s = getTranslationPrefix() + code;
            String trans = ApplicationMobileRadio.getStringResourceByName(ApplicationMobileRadio.appContext,s);

            if (!s.equals(trans)) {
                return trans;
            } else {
                return name;
            }
        }else {
            return name;
        }
    }

    public boolean isAnonymousAllowed() {
        return isAnonymous;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof BaseIssueCategory && ((BaseIssueCategory) object).id == this.id;
    }

    public BaseIssueCategory() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
     * made to the other.
     */
    protected BaseIssueCategory(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.subCategories = new ArrayList();
        in.readList(this.subCategories, BaseIssueCategory.class.getClassLoader());
        this.categorySubStep = in.readInt();
        this.isAnonymous = in.readByte() != 0;
        this.code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeList(this.subCategories);
        dest.writeInt(this.categorySubStep);
        dest.writeByte(this.isAnonymous ? (byte) 1 : (byte) 0);
        dest.writeString(this.code);
    }

    public static final Creator<BaseIssueCategory> CREATOR = new Creator<BaseIssueCategory>() {
        @Override
        public BaseIssueCategory createFromParcel(Parcel source) {
            return new BaseIssueCategory(source);
        }

        @Override
        public BaseIssueCategory[] newArray(int size) {
            return new BaseIssueCategory[size];
        }
    };
}
