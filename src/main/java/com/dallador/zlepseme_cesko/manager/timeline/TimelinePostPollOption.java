/*
 * One poll choice parsed from JSON: its id, its title, the "isSelected" flag and the "answerCount"
 * total. The answer count and the selected flag can both be changed after parsing.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import com.dallador.zlepseme_cesko.util.UtilJson;

import org.json.JSONObject;

public class TimelinePostPollOption
{
    int id = 0;
    boolean selected = false;
    String title = null;
    int answers = 0;

    public TimelinePostPollOption(JSONObject jOption)
    {
        id = UtilJson.getInt(jOption, "id", 0);
        selected = UtilJson.getBoolean(jOption, "isSelected", selected);
        title = UtilJson.getString(jOption, "title", title);
        answers = UtilJson.getInt(jOption, "answerCount", answers);
    }

    public Integer getId() {
        return id;
    }

    public void setAnswers(int ac)
    {
        // Negative counts are clamped to zero, so setAnswers(-1) stores 0. The owning poll's
        // cached total stays the same until resetTotalAnswers is called.
        this.answers = Math.max(ac, 0);
    }
    public int getAnswers() {
        return answers;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
