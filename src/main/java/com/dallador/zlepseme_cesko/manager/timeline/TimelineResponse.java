/*
 * Parses one page of timeline posts from a JSON "data" field, which may be an array of posts or a
 * single post object. The page number is not read from the JSON; the caller supplies it through
 * setCurrentPage.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineResponse {

    /**
     * The page size the paging check assumes: only a full page counts as a sign that more posts
     * may follow.
     */
    public static final int perPage = 10;

    private List<TimelinePost> posts = new ArrayList<>();
    private int currentPage = 0;

    public TimelineResponse(JSONObject object) {
        try {
            JSONArray jdata = object.getJSONArray("data");
            for(int i = 0; i < jdata.length(); i++)
                posts.add(new TimelinePost(jdata.getJSONObject(i)));


        } catch (JSONException e) {
            // Reached when "data" is missing or is not an array. Posts added before a failing
            // element are kept.
            e.printStackTrace();

            try {
                JSONObject jdata = object.getJSONObject("data");
                posts.add(new TimelinePost(jdata));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean hasNextPage() {
        // Example: 10 posts gives true and 7 gives false. A final page of exactly 10 posts also
        // reports true.
        return posts.size() == perPage;
    }

    public int getCount() {
        return posts.size();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPerPage() {
        return perPage;
    }

    public List<TimelinePost> getPosts() {
        return posts;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

}
