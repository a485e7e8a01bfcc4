/*
 * Holds one attached file's id, name and url read from a JSON object. The initial values 0, null
 * and null are passed to UtilJson as the fallbacks.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import com.dallador.zlepseme_cesko.util.UtilJson;

import org.json.JSONObject;

public class TimelinePostFile
{
    Integer id = 0;
    String name = null;
    String url = null;

    public TimelinePostFile(JSONObject jFile)
    {
        id = UtilJson.getInt(jFile, "id", id);
        name = UtilJson.getString(jFile, "name", name);
        url = UtilJson.getString(jFile, "url", url);
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
