/*
 * Loads the user's services once in onCreate and shows them in a grid. When the device is online,
 * onCreate encodes the service-list action and the session token into one parameter and starts
 * ServicesTask, which posts the request off the main thread. The task's onPostExecute parses the
 * reply, saves each service to ContactDatabase and appends it to the services list that
 * ServiceAdapter reads. A tap indexes that same list by position and opens a screen chosen by the
 * service's type, passing the service along. ServiceGridView reports scroll direction through the
 * ScrollDetectListener callbacks, which show or hide the action bar.
 */
package com.norsalix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.ngload.EzzeLib;
import com.norsalix.database.ContactDatabase;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Service;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's services from the portal in a grid; a tap opens the service's screen. Scrolling down
 * hides the action bar and scrolling up shows it.
 */
public class DashboardActivity extends AppCompatActivity implements ScrollDetectListener, AdapterView.OnItemClickListener {

    /**
     * Shared by the adapter and the click handler, and a grid position is an index into it. It
     * must only change on the main thread, as it does in onPostExecute, and each change must be
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Service> services = new ArrayList<>();
    /**
     * Reads services directly, so new data only needs a notify call, not a new adapter.
     */
    private ServiceAdapter adapter = new ServiceAdapter();
    /**
     * Shows serv_error when loading fails or the portal rejects the request.
     */
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_layout);
        getSupportActionBar().setTitle(AppConfig.getBrandName(this));

        messageText = (TextView) findViewById(R.id.txtMessage);
        ServiceGridView gridView = (ServiceGridView) findViewById(R.id.gvServices);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnDetectScrollListener(this);

        // When offline, only a toast appears and the grid stays empty; nothing retries the load
        // later.
        if (NetworkUtil.isConnected(this)) {
            // The action and token are encoded together by ParamEncoder and sent as one parameter
            // under EzzeLib's default-action key. The request is posted to the domain and the
            // controller joined by a slash.
            Map<String, String> params = new HashMap<>();
            params.put(EzzeLib.getAction(), ApiKeys.servicesAction());
            params.put(EzzeLib.getToken(), SessionUtil.getToken(this));

            HttpRequest request = new HttpRequest();
            request.setUrl(AppConfig.getDomain(this) + "/" + EzzeLib.getController());
            request.setMethod(EzzeLib.getMethod());
            request.addParam(EzzeLib.getDefaultAction(), ParamEncoder.encode(params));
            new ServicesTask().execute(request);
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onScrollUp() {
        getSupportActionBar().show();
    }

    @Override
    public void onScrollDown() {
        getSupportActionBar().hide();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the grid that is backed by services, so it is within the list's
        // range.
        Service service = services.get(position);
        Class<?> screen;
        switch (service.getType()) {
            case "request":
                screen = RequestActivity.class;
                break;
            case "sms":
                screen = SMSActivity.class;
                break;
            case "prepaid":
                screen = PrepaidActivity.class;
                break;
            case "history":
                screen = HistoryActivity.class;
                break;
            case "report":
                screen = ReportActivity.class;
                break;
            case "support":
                screen = SupportActivity.class;
                break;
            case "fund":
                screen = FundRequestActivity.class;
                break;
            case "payment":
                screen = PayHistoryActivity.class;
                break;
            // A type outside these eight opens nothing. That includes a different case such as
            // "SMS", because a switch on strings is case-sensitive.
            default:
                return;
        }
        // The service is sent under "SERV", the same key RequestFragment uses for its arguments.
        startActivity(new Intent(this, screen).putExtra("SERV", service));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private class ServicesTask extends AsyncTask<HttpRequest, Void, String> {

        @Override
        protected String doInBackground(HttpRequest... requests) {
            return ApiClient.send(requests[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread, so views and the list can be changed here. Any failure ends
            // in the catch and shows serv_error: a null reply, bad JSON, a missing field or an
            // unparsable colour.
            try {
                JSONObject json = new JSONObject(response.trim());
                // The status is compared without regard to case, so "valid" also passes.
                if (!json.getString("response").equalsIgnoreCase("VALID")) {
                    messageText.setText(R.string.serv_error);
                    return;
                }
                // The data field is a JSON string inside the reply, so it is parsed a second time
                // before the services array is read.
                JSONArray rows = new JSONObject(json.getString("data")).getJSONArray("services");
                // Opened once for the whole loop and closed after it.
                ContactDatabase database = new ContactDatabase(DashboardActivity.this);
                database.open();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    Service service = new Service();
                    service.setCode(row.getString("code"));
                    service.setName(row.getString("name"));
                    service.setType(row.getString("type"));
                    service.setConfirmMode(row.getInt("confirm"));
                    service.setNumberMinLength(row.getInt("min_length"));
                    service.setNumberMaxLength(row.getInt("max_length"));
                    service.setMinAmount(row.getDouble("min_amount"));
                    service.setMaxAmount(row.getDouble("max_amount"));
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; for
                    // example, "#FF0000" gives opaque red. An unparsable string throws into the
                    // catch.
                    service.setColor(Color.parseColor(row.getString("color")));
                    database.saveService(service);
                    services.add(service);
                }
                database.close();
                // Redraws the grid from the newly filled list.
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Logger.log(e.getMessage() + " ");
                messageText.setText(R.string.serv_error);
            }
        }
    }

    private class ServiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, because the list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so the avatar and the name are both reset on every call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.service_grid_item, parent, false);
            }
            // The avatar is a round badge showing the name's first letter in bold white capitals
            // on the service colour; for example, "prepaid" gives "P".
            Service service = services.get(position);
            ((ImageView) convertView.findViewById(R.id.imgAvatar)).setImageDrawable(TextDrawable.builder().beginConfig()
                    .textColor(Color.WHITE).useFont(Typeface.DEFAULT).toUpperCase().bold().endConfig()
                    .buildRound(service.getName().substring(0, 1), service.getColor()));
            ((TextView) convertView.findViewById(R.id.txtName)).setText(service.getName());
            return convertView;
        }
    }
}
