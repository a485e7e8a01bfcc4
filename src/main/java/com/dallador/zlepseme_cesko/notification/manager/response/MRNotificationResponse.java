/*
 * Builds one page of the inbox from a list response. The page numbers come from meta.pagination,
 * and each object in the data array becomes one MRNotification, kept in array order.
 */
package com.dallador.zlepseme_cesko.notification.manager.response;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the inbox: its notifications and the page position from meta.pagination.
 */
public class MRNotificationResponse {
    public int page = 0;
    public int totalPages = 0;
    public List<MRNotification> items = new ArrayList<>();

    public MRNotificationResponse(JSONObject json) {
        JSONObject pagination = UtilJson.getJSONObject(UtilJson.getJSONObject(json, "meta"), "pagination");
        page = UtilJson.getInt(pagination, "current_page", page);
        totalPages = UtilJson.getInt(pagination, "total_pages", totalPages);
        JSONArray data = UtilJson.getJSONArray(json, "data");
        // A missing data array leaves items empty. optJSONObject returns null for entries that are
        // not objects, so those are skipped and items can be shorter than the array.
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) items.add(new MRNotification(item));
            }
        }
    }
}
