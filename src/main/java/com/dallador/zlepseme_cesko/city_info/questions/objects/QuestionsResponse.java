/*
 * Wraps one response for city questions, holding paging numbers from meta.pagination and the
 * questions under data. data is read as an array, and when that fails, as a single object, so a
 * list answer and a single-question answer end up in the same list. hasNextPage compares the
 * parsed page numbers to tell callers whether more pages exist.
 */
package com.dallador.zlepseme_cesko.city_info.questions.objects;

import com.dallador.zlepseme_cesko.util.UtilJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Trieda QuestionsResponse sluzi pre JSON Objekty otazok
//Trieda vytvara celkovy pocet, pocet na stranu, aktualnu stranu, celkovy pocet stran otazok
public class QuestionsResponse{

    int total = 0;
    int count = 0;
    int per_page = 0;
    int current_page = 0;
    int total_pages = 0;

    ArrayList<Question> mQuestions = new ArrayList<>();

    public QuestionsResponse(JSONObject json){
        // A missing meta or pagination object is caught and leaves all five counters at 0.
        try {
            JSONObject meta = json.getJSONObject("meta");
            JSONObject pagination = meta.getJSONObject("pagination");

            total = UtilJson.getInt(pagination, "total", total);
            count = UtilJson.getInt(pagination, "count", count);
            per_page = UtilJson.getInt(pagination, "per_page", per_page);
            current_page = UtilJson.getInt(pagination, "current_page", current_page);
            total_pages = UtilJson.getInt(pagination, "total_pages", total_pages);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If element i is not an object, the questions before it stay in the list and the
            // single-object fallback below also fails, since data is an array.
            JSONArray questions = json.getJSONArray("data");
            for (int i = 0; i < questions.length(); i++){
                mQuestions.add(new Question(questions.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();

            try {
                // Reached when data is missing or is not an array, such as one object returned for
                // a single question.
                JSONObject question_obj = json.getJSONObject("data");
                mQuestions.add(new Question(question_obj));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public int getCount() {
        return count;
    }

    public int getCurrentPage() {
        return current_page;
    }

    public int getPerPage() {
        return per_page;
    }

    public List<Question> getQuestions() {
        // Returns the backing list itself, so changes made by callers show in this response.
        return mQuestions;
    }

    public int getTotal() {

        return total;
    }

    public int getTotalPages() {
        return total_pages;
    }
// Ci existuje dalsia strana otazok
    public boolean hasNextPage(){
        // For example, with 3 pages this gives true on page 2 and false on page 3; with no
        // pagination both values are 0 and it gives false.
        return total_pages > current_page;
    }
}
