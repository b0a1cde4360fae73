/*
 * Shows a list of reports for the service passed in the launching intent under the "SERV" extra.
 * Each time the screen resumes and the device is online, it shows a progress dialog and starts
 * loader 0. onCreateLoader builds an HttpRequest that posts the report action and session token,
 * encoded together, to the base URL, and a ReportLoader runs it. onLoadFinished fills the list or
 * shows a no-result toast, and dismisses the dialog in both cases; the loader is destroyed with
 * the activity.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.ngload.EzzeLib;
import com.norsalix.adapter.ReportAdapter;
import com.norsalix.loader.ReportLoader;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Report;
import com.norsalix.model.Service;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportActivity extends AppCompatActivity  implements LoaderManager.LoaderCallbacks<ArrayList<Report>>{

    /**
     * The configured domain from AppConfig plus the controller path, or a fixed default domain
     * when none is configured; it must be set in onCreate before any load, because onCreateLoader
     * reads it.
     */
    private String baseUrl;
    /**
     * Backing list handed to each new ReportAdapter; a successful load clears and refills it
     * rather than replacing it.
     */
    private ArrayList<Report> reports;
    /**
     * Created by each online loadReport call and dismissed in onLoadFinished; it stays null if the
     * first load was skipped for lack of a network.
     */
    private ProgressDialog progressDialog;
    // Widgets
    private ListView reportList;
    private Service service;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);

        // Back enabled
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Initialize Service
        service = (Service)getIntent().getSerializableExtra("SERV");

        // Set Custom Title
        getSupportActionBar().setTitle(service.getName());

        // Init Widgets
        reportList = (ListView) findViewById(R.id.lvReportList);

        // Initialize Url
        if (AppConfig.getDomain(this) != null)
            baseUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController() ;
        else
            baseUrl = "https://service.example/" + EzzeLib.getController();

        // init Reports ArrayList
        reports = new ArrayList<>();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("SER",service);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    /**
     * The action bar Up button acts like Back: it finishes with a slide-out animation and reports
     * the item as handled, while other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean backOptionSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            default:
                backOptionSelected = super.onOptionsItemSelected(item);
        }
        return backOptionSelected;
    }

    /**
     * Back finishes the screen with the same slide animation as Up and consumes the key; every
     * other key falls through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean backOptionSelected = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            default:
                backOptionSelected = super.onKeyDown(keyCode,event);
        }
        return backOptionSelected;
    }

    /**
     * Runs on first show and again on every return to the screen, so the report list is fetched
     * again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Load Report
       loadReport();
    }

    private void loadReport(){
        // Offline, only a toast is shown and neither the dialog nor the loader starts. Online,
        // initLoader with id 0 hands back the existing loader if one is alive, so forceLoad is
        // what starts a fresh fetch on a repeat visit.
        if(NetworkUtil.isConnected(this)){
            progressDialog = ProgressDialog.show(this,"",this.getResources().getString(R.string.opt_loading));
            getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        }else{
            Toast.makeText(this, this.getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Must match the id 0 used by initLoader in loadReport, or this call would target a
        // different loader.
        int VISIT_REPORT_LOADER_ID = 0;
        getSupportLoaderManager().destroyLoader(VISIT_REPORT_LOADER_ID);
        super.onDestroy();
    }

    @Override
    public Loader<ArrayList<Report>> onCreateLoader(int id, Bundle args) {
        // Init Parameters
        Map<String,String> params = new HashMap<>();
        // The action and token are encoded by ParamEncoder into one string, which the request
        // below sends as the single value of the default-action parameter.
        params.put(EzzeLib.getAction(),ApiKeys.getReportAction());
        params.put(EzzeLib.getToken(), SessionUtil.getToken(this));
        String encodedParams = ParamEncoder.encode(params);
        Logger.log(encodedParams);

        // Http Request Object
        HttpRequest request = new HttpRequest();
        request.setUrl(baseUrl);
        request.setMethod(EzzeLib.getMethod());
        request.addParam(EzzeLib.getDefaultAction(), encodedParams);

        // Init ReportLoader
        return new ReportLoader(this,request);
    }

    /**
     * Null and empty results are handled alike: the current list is left untouched and a long
     * no-result toast is shown. Non-empty data replaces the list contents and a new adapter is
     * attached.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<Report>> loader, ArrayList<Report> data) {
        // For Data Not null
        if(data != null && data.size() > 0){
            reports.clear();
            reports.addAll(data);
            ReportAdapter adapter = new ReportAdapter(this,reports);
            reportList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
            Toast.makeText(ReportActivity.this, ReportActivity.this.getResources().getString(R.string.no_result),Toast.LENGTH_LONG).show();
        }
        // Dismiss Progress Dialog
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Report>> loader) {
        // Do nothing
    }

}
