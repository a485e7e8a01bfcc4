/*
 * Reads an image's full path and thumbnail path from a JSON object, first unwrapping a nested
 * "data" object when one is present.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import com.dallador.zlepseme_cesko.util.UtilJson;

import org.json.JSONObject;

public class MRImage {
    private String path = null;
    private String thumbnail = null;

    public MRImage(JSONObject json) {
        // With null input both fields stay null; TimelinePost relies on this to skip an absent
        // single image.
        if (json == null) return;

        // MR api sends image url under data, trying to catch it
        JSONObject data = UtilJson.getJSONObject(json, "data");
        if (data != null) {
            json = data;
        }

        this.path = UtilJson.getString(json, "path", this.path);
        this.thumbnail = UtilJson.getString(json, "pathThumbnail", this.thumbnail);
    }

    public String getPath() {
        return path;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
