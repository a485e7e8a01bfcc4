/*
 * Parses a paged comment listing from a JSON response into pagination counters and a list of
 * TimelinePostComment objects. The counters come from meta.pagination in their own try block, so a
 * missing meta leaves them at zero without stopping the comment parsing. Comments come from
 * "data", read as an array or, failing that, as one object. hasNextPage compares the stored page
 * counters.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelinePostCommentResponse {
    int total = 0;
    int count = 0;
    int perPage = 0;
    int currentPage = 0;
    int totalPages = 0;

    private List<TimelinePostComment> comments = new ArrayList<>();

    public TimelinePostCommentResponse(JSONObject object) {
        try {
            JSONObject meta = object.getJSONObject("meta");
            JSONObject pagination = meta.getJSONObject("pagination");
            total = UtilJson.getInt(pagination, "total", total);
            count = UtilJson.getInt(pagination, "count", count);
            perPage = UtilJson.getInt(pagination, "per_page", perPage);
            currentPage = UtilJson.getInt(pagination, "current_page", currentPage);
            totalPages = UtilJson.getInt(pagination, "total_pages", totalPages);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each array element becomes a comment. A JSONException, even one thrown partway through
        // the loop, drops into the single-object branch, and comments already added are kept.
        try {
            JSONArray jdata = object.getJSONArray("data");
            for (int i = 0; i < jdata.length(); i++) {
                comments.add(new TimelinePostComment(jdata.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();

            try {
                JSONObject jdata = object.getJSONObject("data");
                comments.add(new TimelinePostComment(jdata));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<TimelinePostComment> getComments() {
        return comments;
    }

    /**
     * Example: current_page 2 with total_pages 3 gives true. With meta missing, both stay 0 and
     * this returns false.
     */
    public boolean hasNextPage() {
        return currentPage < totalPages;
    }
}
