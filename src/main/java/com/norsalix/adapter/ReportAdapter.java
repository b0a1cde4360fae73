/*
 * Fills report_list_row views from a list of Report items, showing each report's title, count and
 * total.
 */
package com.norsalix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norsalix.R;
import com.norsalix.model.Report;

import java.util.ArrayList;

public class ReportAdapter extends ArrayAdapter<Report> {

    public ReportAdapter(Context context, ArrayList<Report> reports) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, reports);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are refilled, and all three texts are set on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.report_list_row, parent, false);
        }
        // The count is shown with a suffix; for example, 12 becomes "12 requests".
        Report report = getItem(position);
        ((TextView) convertView.findViewById(R.id.txtTitle)).setText(report.getTitle());
        ((TextView) convertView.findViewById(R.id.txtCount)).setText(report.getCount() + " requests");
        ((TextView) convertView.findViewById(R.id.txtTotal)).setText(report.getTotal());
        return convertView;
    }
}
