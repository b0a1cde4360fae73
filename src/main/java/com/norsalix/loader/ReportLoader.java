/*
 * Runs on the loader's background thread and sends the request through ApiClient. It checks that
 * the JSON field response equals VALID, ignoring case, then parses the data field, which holds
 * JSON as a string, and turns each entry of its report array into a Report.
 */
package com.norsalix.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.norsalix.model.Report;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the report request it is given and reads the rows; null when the portal can't be read or
 * refuses.
 */
public class ReportLoader extends AsyncTaskLoader<ArrayList<Report>> {

    private HttpRequest request;

    public ReportLoader(Context context, HttpRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public ArrayList<Report> loadInBackground() {
        String response = ApiClient.send(request);
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response.trim());
            if (!json.getString("response").equalsIgnoreCase("VALID")) {
                return null;
            }
            // data is a string that itself holds JSON, so it is parsed a second time; an empty
            // report array gives an empty list rather than null.
            JSONArray rows = new JSONObject(json.getString("data")).getJSONArray("report");
            ArrayList<Report> reports = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Report report = new Report();
                report.setTitle(row.getString("title"));
                report.setCount(row.getInt("count"));
                report.setTotal(row.getString("total"));
                reports.add(report);
            }
            return reports;
        } catch (JSONException e) {
            Logger.log(e.getMessage() + " ");
            return null;
        }
    }
}
