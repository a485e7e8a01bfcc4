package com.dallador.zlepseme_cesko.notification.manager.response;

import com.dallador.zlepseme_cesko.notification.NotifDetail;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * One notification of the user's inbox. detail names what it opens: a post (timelineId), an
 * issue (issueId) or its own text as a page (html).
 */
public class MRNotification {

    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

    public int id = 0;
    public String icon = null;
    public String title = null;
    public String text = null;
    public Date sentAt = null;
    public boolean read = false;
    /**
     * Set by the list when the row shows the whole text instead of two lines.
     */
    public boolean showFullText = false;

    private JSONObject detail = null;
    /**
     * The object this notification was read from, so that a parcel can carry it.
     */
    public JSONObject json = null;

    public MRNotification(JSONObject json) {
        this.json = json;
        id = UtilJson.getInt(json, "id", id);
        icon = UtilJson.getString(json, "icon", icon);
        title = UtilJson.getString(json, "title", title);
        text = UtilJson.getString(json, "text", text);
        read = UtilJson.getBoolean(json, "read", read);
        detail = UtilJson.getJSONObject(json, "detail");
        String sent = UtilJson.getString(json, "sentAt", null);
        if (sent != null) {
            try {
                sentAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(sent);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hasDetail() {
        return getNotifiDetail() != null;
    }

    /**
     * The first detail key present decides, in NotifDetailType order. Null without a known key.
     */
    public NotifDetail getNotifiDetail() {
        if (detail == null) return null;
        for (NotifDetail.NotifDetailType type : NotifDetail.NotifDetailType.values()) {
            if (!detail.has(type.keyValue)) continue;
            if (type == NotifDetail.NotifDetailType.HTML_DETAIL) return new NotifDetail(this);
            return new NotifDetail(UtilJson.getInt(detail, type.keyValue, 0), type);
        }
        return null;
    }

    /**
     * True when the text holds HTML tags.
     */
    public boolean isHtmlText() {
        return text != null && HTML_TAG.matcher(text).find();
    }
}
