/*
 * Holds one reply to a city question, read from the reply's data object that Question passes in.
 * The constructor copies the id, the text, the mrUserId and mrUserName values and the two nested
 * date objects. Missing keys keep the defaults, so numbers stay 0 and the text, name and dates
 * stay null.
 */
package com.dallador.zlepseme_cesko.city_info.questions.objects;

import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.Date;

import org.json.JSONObject;

//Trieda QuestionReply reprezentuje JSON objekt pre odpovede na otazky
public class QuestionReply{

    int id = 0;
    int mrUserId = 0;
    String text;
    String mrUserName;

    Date createdAt;
    Date updatedAt;

    public QuestionReply(JSONObject json){
        // Question calls this only after checking that the data object is not null.
        id = UtilJson.getInt(json, "id", 0);
        text = UtilJson.getString(json, "text", text);
        mrUserId = UtilJson.getInt(json, "mrUserId", mrUserId);
        mrUserName = UtilJson.getString(json, "mrUserName", mrUserName);

        createdAt = TimelinePost.parseDate(UtilJson.getJSONObject(json, "createdAt"), null);
        updatedAt = TimelinePost.parseDate(UtilJson.getJSONObject(json, "updatedAt"), null);
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public int getMrUserId() {
        return mrUserId;
    }

    public String getMrUserName() {
        return mrUserName;
    }

    public String getText() {
        return text;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
