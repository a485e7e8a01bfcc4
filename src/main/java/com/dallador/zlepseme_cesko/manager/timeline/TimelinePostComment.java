/*
 * Holds one comment parsed from JSON, reading its string timestamps through
 * TimelinePost.parseDate, and derives up to two initials from the author's signature.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.Date;

import org.json.JSONObject;

public class TimelinePostComment {
    int id = 0;
    String text = null;
    String userSignature = null;
    Date createdAt = null;
    Date updatedAt = null;
    Integer author = null;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getUserSignature() {
        return userSignature;
    }

    /**
     * Takes the first letter of the first two space-separated words of the trimmed signature: "ab
     * cd ef" gives "ac", a single word gives one letter, and a null or blank signature gives an
     * empty string.
     */
    public String getInicials() {

        String inicials = "";

        if (userSignature == null) {
            return inicials;
        }

        // Splitting on runs of spaces keeps double spaces from producing empty words; a blank
        // signature yields one empty element, which the length check below skips.
        String[] signatureArr = userSignature.trim().split(" +");

        if (signatureArr.length > 0 && signatureArr[0].length() > 0) {
            inicials += signatureArr[0].substring(0, 1);
        }

        if (signatureArr.length > 1){
            inicials += signatureArr[1].substring(0, 1);
        }

        return inicials;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Integer getAuthor() {
        return author;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Unlike a post's createdAt, comment timestamps are plain strings, so parseDate receives them
     * directly; missing or unparseable values become null.
     */
    public TimelinePostComment(JSONObject json) {
        this.id = UtilJson.getInt(json, "id", this.id);
        this.text = UtilJson.getString(json, "text", this.text);
        this.userSignature = UtilJson.getString(json, "userSignature", this.userSignature);
        this.createdAt = TimelinePost.parseDate(null, UtilJson.getString(json, "createdAt", null));
        this.updatedAt = TimelinePost.parseDate(null, UtilJson.getString(json, "updatedAt", null));
        this.author = UtilJson.getInteger(json, "cmUserId", this.author);
    }
}
