/*
 * Holds one city question parsed from a JSON object, with its optional reply, and turns the
 * reply's date and the question status into styled text for a TextView. The constructor reads the
 * plain fields, the nested date objects through TimelinePost.parseDate, and a reply found under
 * reply.data. getInfoString works from that parsed state. It returns null without a reply;
 * otherwise it returns a relative time label, followed outside group views by a bold status label.
 * Both parts use the given TextView's own line spacing, color and typeface.
 */
package com.dallador.zlepseme_cesko.city_info.questions.objects;

import android.content.Context;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.Date;

import lt.neworld.spanner.Span;
import lt.neworld.spanner.SpanBuilder;
import lt.neworld.spanner.Spanner;
import lt.neworld.spanner.Spans;

import org.json.JSONObject;

/*Dana trieda reprezentuje JSON objekt pre OTAZKY. JSON kluce su jasne
*id
*cityId - id mesta
*status - stav otazky
* */
public class Question{

    /**
     * Defaults kept when the JSON is null or a key is missing.
     */
    int id = 0;
    int cityId = 0;
    int status = 0;
    int userId = 0;
    String text;

    Date createdAt;
    Date updatedAt;

    QuestionReply reply;

    public Question(JSONObject json) {
        // A null JSON leaves every field at its default, so the text, both dates and the reply
        // stay null.
        if (json != null){
            //Parsovanie JSONu do premennych
            id = UtilJson.getInt(json, "id", 0);
            cityId = UtilJson.getInt(json, "cityId", cityId);
            status = UtilJson.getInt(json, "status", status);
            text = UtilJson.getString(json, "text", text);

            userId = UtilJson.getInt(json, "userId", userId);

            // Dates are read from nested JSON objects, with null passed as the fallback value.
            createdAt = TimelinePost.parseDate(UtilJson.getJSONObject(json, "createdAt"), null);
            updatedAt = TimelinePost.parseDate(UtilJson.getJSONObject(json, "updatedAt"), null);

            JSONObject json_reply = UtilJson.getJSONObject(json, "reply");

            // A reply is created only when both the reply object and its data object are present;
            // otherwise reply stays null and getInfoString returns null.
            if (json_reply != null){
                JSONObject reply_data = UtilJson.getJSONObject(json_reply, "data");

                if (reply_data != null){
                    reply = new QuestionReply(reply_data);
                }
            }
        }
    }
    //Metoda vypise info o statuse otazky a odpovedi na otazku
    public Spannable getInfoString(Context context, boolean group, final TextView textView){
        // Without a reply no text is built and the caller gets null.
        if (reply != null){

            // Line spacing span whose value is read from the given TextView when the span is
            // built.
            Span space = Spans.custom(new SpanBuilder() {
                @Override
                public Object build() {
                    return textView.getLineSpacingExtra();
                }
            });

            String string;
            String reply_type;

            // Starts empty; the date part and the status part are appended only when their
            // conditions hold, so the result can stay empty.
            Spanner spanner = new Spanner("");

            // Format datumu poslednej zmeny odpovede
            if (reply.getUpdatedAt() != null){
                Date updated = reply.getUpdatedAt();

                // Yesterday is tested before today; any other date falls into days, weeks, months
                // or years counted back from now.
                if (isYesterday(updated)){
                    string = LocaleHelper.getString(R.string.question_reply_date_yesterday);
                }
                else if (DateUtils.isToday(updated.getTime())){
                    string = LocaleHelper.getString(R.string.question_reply_date_today);
                }
                else {
                    // Whole days between now and the update, rounded toward zero, so 36 hours
                    // gives 1 and 3.5 days gives 3.
                    int days = (int)((new Date().getTime() - updated.getTime()) / (1000*60*60*24));

                    // Thresholds use the absolute day count: under 7 shows days, under 28 shows
                    // weeks, under 336 shows months of four weeks, and anything longer shows years
                    // of twelve such months. For example, 100 days gives 14 weeks and so 3 months,
                    // while 400 days gives 57 weeks, 14 months and so 1 year.
                    if (Math.abs(days) < 7){
                        string = LocaleHelper.getString(R.string.question_reply_date_before) + days + " "+LocaleHelper.getString(R.string.question_reply_date_days);

                    }
                    else if ((Math.abs(days)/7) < 4){
                        int weeks = Math.abs(days) / 7;

                        string = LocaleHelper.getString(R.string.question_reply_date_before) + weeks + " "+LocaleHelper.getQuantityString(R.plurals.question_reply_date_weeks, weeks);
                    }
                    else if (((Math.abs(days)/7)/4) < 12){
                        int month = (Math.abs(days) / 7)/4;

                        string = LocaleHelper.getString(R.string.question_reply_date_before) + month + " "+LocaleHelper.getQuantityString(R.plurals.question_reply_date_months, month);
                    }
                    else {
                        int years = ((Math.abs(days) / 7)/4)/12;

                        string = LocaleHelper.getString(R.string.question_reply_date_before) + years + " "+LocaleHelper.getQuantityString(R.plurals.question_reply_date_years, years);
                    }
                }

                if (string != null){
                    // Five spaces separate the date from the status part that may follow.
                    spanner.append(string, space, Spans.foreground(textView.getCurrentTextColor()), Spans.custom(new SpanBuilder() {
                        @Override
                        public Object build() {
                            return textView.getTypeface();
                        }
                    })).append("     ");
                }
            }

            // The status label is skipped in group views and for status 4 or higher; statuses 0 to
            // 3 index the four labels below.
            if (!group && status < 4){
                int[] resIds = {R.string.question_reply_info_status_0,
                        R.string.question_reply_info_status_1,
                        R.string.question_reply_info_status_2,
                        R.string.question_reply_info_status_3};
                // Nastavenie textu StatusBoardu otazok
                reply_type = LocaleHelper.getString(R.string.question_reply_info_reply_type);
                // The label and the status word share spacing, color and typeface; only the status
                // word is bold.
                spanner.append(reply_type, space, Spans.foreground(textView.getCurrentTextColor()), Spans.custom(new SpanBuilder() {
                    @Override
                    public Object build() {
                        return textView.getTypeface();
                    }
                }))
                        .append(" " + LocaleHelper.getString(resIds[status]), space, Spans.foreground(textView.getCurrentTextColor()), Spans.custom(new SpanBuilder() {
                            @Override
                            public Object build() {
                                return textView.getTypeface();
                            }
                        }), Spans.bold());
            }

            return spanner;
        }
        return null;
    }
    //Metoda zisti, ci datum pripada na vcerajsi den
    private boolean isYesterday(Date date) {
        // Moves the date forward by one day in milliseconds and asks whether that lands today, so
        // an update at 22:00 the previous day becomes 22:00 today and counts as yesterday.
        long now = date.getTime();
        now += 86400000L;
        return DateUtils.isToday(now);
    }

    public int getCityId() {
        return cityId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getId() {
        return id;
    }

    public QuestionReply getReply() {
        return reply;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public int getUserId() {
        return userId;
    }
}
