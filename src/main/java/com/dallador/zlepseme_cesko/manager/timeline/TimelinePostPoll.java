/*
 * Builds a poll from JSON: its id, an expiry date parsed through TimelinePost.parseDate, a result
 * mode matched against the ResultMode strings, and the options read from options.data.
 * getTotalAnswers sums the option answer counts once and caches the sum. After option counts
 * change, resetTotalAnswers must be called so the next call sums again. isInPast compares the
 * expiry with the current time.
 */
package com.dallador.zlepseme_cesko.manager.timeline;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelinePostPoll
{
    /**
     * Each constant carries the exact string used by the JSON "resultMode" field. equalsName
     * compares against that string, not the constant name, so "publicWhenExpired" matches
     * _publicWhenExpired.
     */
    public enum ResultMode
    {
        _public("public"),
        _private("private"),
        _publicWhenExpired("publicWhenExpired")
        ;// --/enum ResultMode

        private final String name;

        ResultMode(String name) {
            this.name = name;
        }
        public boolean equalsName(String a)
        {
            return name.equals(a);
        }
        /**
         * This overloads equals rather than overriding Object.equals. A null argument compares the
         * name with null and gives false.
         */
        public boolean equals(ResultMode a)
        {
            return this.equalsName(a != null ? a.name : null);
        }
    }
// Atributy
    int id = 0;
    Date valid = null;
    ResultMode resultMode = null;
    List<TimelinePostPollOption> options = new ArrayList<>();
    Integer _totalAnswers = null;

    public TimelinePostPoll(JSONObject jPoll)
    {
        id = UtilJson.getInt(jPoll, "id", id);

        // Valid To
        valid = TimelinePost.parseDate(null, UtilJson.getString(jPoll, "validTo", null));

        // Result Mode
        String jResultMode = UtilJson.getString(jPoll, "resultMode", null);
        // An absent or unknown value leaves resultMode null, so callers of getResultMode must
        // handle null.
        if(jResultMode != null)
        {
            if(ResultMode._public.equalsName(jResultMode))
                resultMode = ResultMode._public;

            else if(ResultMode._private.equalsName(jResultMode))
                resultMode = ResultMode._private;

            else if(ResultMode._publicWhenExpired.equalsName(jResultMode))
                resultMode = ResultMode._publicWhenExpired;
        }

        JSONArray jOptions = UtilJson.getJSONArray(UtilJson.getJSONObject(jPoll, "options"), "data");
        for(int i = 0; i < jOptions.length(); i++)
        {
            // A malformed option is rethrown unchecked, so it aborts the whole constructor instead
            // of being skipped.
            try {
                options.add(new TimelinePostPollOption(jOptions.getJSONObject(i)));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // --/Options
    }

    public Integer getId() {
        return id;
    }

    public int getTotalAnswers()
    {
        // Example: options with 3, 0 and 5 answers give 8. That stays cached until
        // resetTotalAnswers clears it, even if setAnswers changes an option.
        if(this._totalAnswers == null)
        {
            this._totalAnswers = 0;
            for(TimelinePostPollOption a: getOptions())
                this._totalAnswers += a.answers;
        }
        return this._totalAnswers == null ? 0 : this._totalAnswers.intValue();
    }

    public boolean isInPast()
    {
        // A poll with no expiry date counts as not expired.
        if(valid == null)
            return false;
        return valid.before(new Date());
    }

    public List<TimelinePostPollOption> getOptions() {
        return options;
    }

    public ResultMode getResultMode() {
        return resultMode;
    }

    public Date getValid() {
        return valid;
    }

    public void resetTotalAnswers()
    {
        this._totalAnswers = null;
    }
}
