/*
 * Loads the report list through a Loader and shows it in a list view. onCreateView starts the
 * loader, and onCreateLoader builds the portal request from the report action and the session
 * token. onLoadFinished then sets a ReportAdapter on the result, or shows a no-result toast.
 */
package com.norsalix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ngload.EzzeLib;
import com.norsalix.adapter.ReportAdapter;
import com.norsalix.loader.ReportLoader;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Report;
import com.norsalix.network.HttpRequest;
import com.norsalix.util.AppConfig;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The report list as a tab page.
 */
public class ReportFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Report>> {

    private ListView reportList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_layout, container, false);
        reportList = (ListView) view.findViewById(R.id.lvReportList);
        // initLoader reuses an existing loader with id 0 and calls onCreateLoader only when none
        // exists. forceLoad then starts a fresh load each time the view is created.
        getLoaderManager().initLoader(0, null, this).forceLoad();
        return view;
    }

    @Override
    public Loader<ArrayList<Report>> onCreateLoader(int id, Bundle args) {
        Map<String, String> params = new HashMap<>();
        params.put(EzzeLib.getAction(), ApiKeys.getReportAction());
        params.put(EzzeLib.getToken(), SessionUtil.getToken(getActivity()));

        HttpRequest request = new HttpRequest();
        request.setUrl(AppConfig.getDomain(getActivity()) + "/" + EzzeLib.getController());
        request.setMethod(EzzeLib.getMethod());
        request.addParam(EzzeLib.getDefaultAction(), ParamEncoder.encode(params));
        // ReportLoader receives the finished request; its result arrives in onLoadFinished.
        return new ReportLoader(getActivity(), request);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Report>> loader, ArrayList<Report> data) {
        // A null result and an empty result both show the same no_result toast and leave the list
        // without an adapter.
        if (data != null && data.size() > 0) {
            reportList.setAdapter(new ReportAdapter(getActivity(), data));
        } else {
            Toast.makeText(getActivity(), R.string.no_result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Left empty because there is nothing here to release.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Report>> loader) {
    }
}
