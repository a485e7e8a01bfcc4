/*
 * Holds a numeric id and an icon URL for a campaign type, and converts it to and from a JSON
 * object with the keys "id" and "iconPicture". A null source, whether an IconType or JSON, resets
 * the fields to 0 and null. The static helpers turn a JSON array into a map keyed by id, write
 * such a map back out, and narrow it to a chosen list of ids.
 */
package com.dallador.zlepseme_cesko.detail.campaign;

import android.util.Log;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconType {

    private int mId;
    private String mIconUrl;

    public IconType() {
        mId = 0;
        mIconUrl = null;
    }

    public IconType(JSONObject json) {
        mId = 0;
        mIconUrl = null;
        fromJson(json);
    }

    public IconType(int id, String iconUrl) {
        mId = id;
        mIconUrl = iconUrl;
    }

    public void set(IconType icon) {
        if (icon != null) {
            mId = icon.getId();
            mIconUrl = icon.getIconUrl();
        }
        else {
            mId = 0;
            mIconUrl = null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        UtilJson.put(json, "id", mId);
        UtilJson.put(json, "iconPicture", mIconUrl);
        return json;
    }

    public void fromJson(JSONObject json) {
        if (json != null) {
            mId = UtilJson.getInt(json, "id", 0);
            mIconUrl = UtilJson.getString(json, "iconPicture", null);
        }
        else {
            mId = 0;
            mIconUrl = null;
        }
    }

    /**
     * The output order follows the map's iteration order. Null entries are skipped, and a null map
     * yields null rather than an empty array.
     */
    public static JSONArray toJsonArray(Map<Integer, IconType> iconTypes) {
        if (iconTypes == null)
            return null;

        JSONArray jsonArray = new JSONArray();
        for(IconType item: iconTypes.values()) {
            if (item != null)
                jsonArray.put(item.toJson());
        }
        return jsonArray;
    }

    /**
     * Elements that are not JSON objects are logged and skipped. If two elements share an id, the
     * later one replaces the earlier, and an element with no "id" is stored under key 0.
     */
    public static Map<Integer, IconType> fromJsonArray(JSONArray array) {
        if (array == null)
            return null;

        Map<Integer, IconType> iconTypes = new HashMap<>();
        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject item = array.getJSONObject(i);
                IconType icon = new IconType(item);
                iconTypes.put(icon.getId(), icon);
            }
            catch (JSONException ex) {
                Log.w("IconType", "Failed to parse icon type item: " + ex);
            }
        }
        return iconTypes;
    }

    /**
     * Returns null if either argument is null, and an empty map for an empty id list. Ids missing
     * from source are skipped, so the result may have fewer entries than selectedIds.
     */
    public static Map<Integer, IconType> getSelection(Map<Integer, IconType> source, List<Integer> selectedIds) {
        Map<Integer, IconType> selection = null;

        if ((source != null) && (selectedIds != null)) {
            selection = new HashMap<>();

            for(int id: selectedIds) {
                if (source.containsKey(id))
                    selection.put(id, source.get(id));
            }
        }

        return selection;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public int getId() {
        return mId;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public void setId(int id) {
        mId = id;
    }
}
