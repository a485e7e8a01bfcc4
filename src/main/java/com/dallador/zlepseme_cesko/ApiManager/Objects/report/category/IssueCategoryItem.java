/*
 * Leaf category that adds file and location requirement states and a country code to the base
 * fields. Gson reads these from their snake_case JSON keys, and the parcel writes them after the
 * base fields. Its group reference lets HelperIssueCategory place the item under a group.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.category;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class IssueCategoryItem extends BaseIssueCategory {

    @SerializedName("file_requirement")
    public CategoryState fileRequirement;
    @SerializedName("location_requirement")
    public CategoryState locationRequirement;
    /**
     * Has no annotation, so Gson maps it from the key issueCategoryGroup.
     */
    public IssueCategoryGroup issueCategoryGroup;
    @SerializedName("country_code")
    public String countryCode;

    public IssueCategoryItem() {
    }

    /**
     * Reads the base fields, then this class's in the order writeToParcel writes them. The group
     * is not written: in a tree it holds this item among its sub-categories.
     */
    protected IssueCategoryItem(Parcel in) {
        super(in);
        // Enums are Serializable, so the states go through writeSerializable and readSerializable
        // in the same order, and a null state stays null.
        this.fileRequirement = (CategoryState) in.readSerializable();
        this.locationRequirement = (CategoryState) in.readSerializable();
        this.countryCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.fileRequirement);
        dest.writeSerializable(this.locationRequirement);
        dest.writeString(this.countryCode);
    }

    public static final Creator<IssueCategoryItem> CREATOR = new Creator<IssueCategoryItem>() {
        @Override
        public IssueCategoryItem createFromParcel(Parcel source) {
            return new IssueCategoryItem(source);
        }

        @Override
        public IssueCategoryItem[] newArray(int size) {
            return new IssueCategoryItem[size];
        }
    };

    public enum CategoryState {
        @SerializedName("disabled")
        DISABLED("disabled"),
        @SerializedName("optional")
        OPTIONAL("optional"),
        @SerializedName("required")
        REQUIRED("required");

        /**
         * The value argument is not stored; Gson maps JSON strings to constants through the
         * SerializedName annotations.
         */
        CategoryState(String value) {
        }

        public boolean isDisable() {
            return equals(DISABLED);
        }

        public boolean isRequired() {
            return equals(REQUIRED);
        }
    }

}
