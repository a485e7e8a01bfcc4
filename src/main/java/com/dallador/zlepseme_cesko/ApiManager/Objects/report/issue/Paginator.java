/*
 * Holds the paging block of a list response: Gson fills each field from the JSON key in its
 * annotation, and no field is checked or derived.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue;

import com.google.gson.annotations.SerializedName;

public class Paginator {

    @SerializedName("perPage")
    public int perPage;

    @SerializedName("total")
    public int total;

    @SerializedName("count")
    public int count;

    @SerializedName("lastPage")
    public int lastPage;

    @SerializedName("firstItem")
    public int firstItem;

    @SerializedName("lastItem")
    public int lastItem;

    @SerializedName("currentPage")
    public int currentPage;

    @SerializedName("hasMorePages")
    public boolean hasMorePages;

}
