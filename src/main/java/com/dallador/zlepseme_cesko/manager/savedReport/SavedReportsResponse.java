/*
 * Wraps a JSON page of saved reports, turning each element of its data array into a SavedReport.
 */
package com.dallador.zlepseme_cesko.manager.savedReport;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedReportsResponse {

    public int total = 0;
    public int count = 0;
    public int perPage = 0;
    public int currentPage = 0;
    public int totalPages = 0;

    public ArrayList<SavedReport> reports = new ArrayList<>();

    public SavedReportsResponse(JSONObject object) {
        try {
            // A missing array or an unreadable element stops parsing, keeping the reports built so
            // far, and total and count stay 0. This constructor leaves the paging fields at 0.
            JSONArray data = object.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                reports.add(new SavedReport(data.getJSONObject(i)));
            }

            this.total = reports.size();
            this.count = reports.size();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
