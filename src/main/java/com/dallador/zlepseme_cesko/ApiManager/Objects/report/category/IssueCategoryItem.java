package com.dallador.zlepseme_cesko.ApiManager.Objects.report.category;

import com.google.gson.annotations.SerializedName;

public class IssueCategoryItem extends BaseIssueCategory {

    @SerializedName("file_requirement")
    public CategoryState fileRequirement;
    @SerializedName("location_requirement")
    public CategoryState locationRequirement;
    /**
     * When present, getSubCategories nests this item under the group with the same id. Null keeps
     * the item at the top level.
     */
    public IssueCategoryGroup issueCategoryGroup;
    @SerializedName("country_code")
    public String countryCode;

    /**
     * Gson maps the JSON strings to constants via SerializedName.
     */
    public enum CategoryState {
        @SerializedName("disabled")
        DISABLED("disabled"),
        @SerializedName("optional")
        OPTIONAL("optional"),
        @SerializedName("required")
        REQUIRED("required");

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
