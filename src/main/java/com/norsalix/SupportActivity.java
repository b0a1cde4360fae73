/*
 * Shows a paged list of support tickets for one service, loaded from a remote API, with
 * pull-to-refresh, endless scrolling, a button that opens a new-ticket screen, and a tap on a row
 * that opens its details. The activity owns loader id 0, a SupportLoader that builds an encoded
 * request on a background thread, parses the JSON list and accumulates pages. The activity's items
 * field takes each delivered copy, and the inner adapter renders it plus a trailing status row.
 * Scrolling near the end forces the next page, while a refresh resets the loader's paging state
 * and fetches page one again. The static loadedCount is shared between the loader's reset and its
 * fetch, and it becomes the start offset of the next request.
 */
package com.norsalix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ngload.EzzeLib;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Service;
import com.norsalix.model.SupportItem;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;
import com.norsalix.util.StatusStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<SupportItem>>, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Running total of items received across pages. Because it is static, every loader instance
     * shares it: resetState zeroes it, and each non-empty page adds its length and copies the
     * total into nextStart. For example, pages of 10 and then 7 items leave it at 17, so the third
     * request asks for start 17.
     */
    private static int loadedCount = 0;
    /**
     * Taken from the launching Intent's "SERV" extra. Its name becomes the title and its code is
     * passed to the loader; onCreate uses it at once, so the extra has to be present.
     */
    private Service service;
    /**
     * The configured domain when AppConfig has one, otherwise the fixed base, with the controller
     * segment appended. onCreateLoader recomputes it, so a domain change is picked up the next
     * time the loader is created.
     */
    private String serverUrl;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private FloatingActionButton addButton;

    /**
     * First visible row saved across recreation. A value of -1 means no restore is pending;
     * onLoadFinished applies a pending value once, after data exists, and then sets it back to -1.
     */
    private int restoredPosition;
    private int restoredTop;

    /**
     * True from a pull-to-refresh until the next onLoadFinished. While it is set, the status row
     * hides both its spinner and its text, because the swipe indicator is already showing
     * progress.
     */
    private boolean refreshing = false;

    /**
     * Rows the adapter shows. Each non-empty delivery replaces this list, and reloadItems clears
     * it. The loader delivers a new ArrayList each time, so clearing this list leaves the loader's
     * accumulated pages untouched.
     */
    private ArrayList<SupportItem> items = new ArrayList<>();
    /**
     * The adapter reads items and the loader state straight from the activity, so a notify call
     * after each change is what keeps the ListView in step with them.
     */
    private SupportListAdapter adapter = new SupportListAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The extra must hold a Service, because the next line reads its name right away.
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getName());

        // Picks the configured domain when one is set; otherwise the request goes to the fixed
        // base URL.
        if (AppConfig.getDomain(this) != null) {
            serverUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController();
        } else {
            serverUrl = "https://api.example/" + EzzeLib.getController();
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.supportContainer);
        listView = (ListView) findViewById(R.id.lvSupportList);

        addButton = (FloatingActionButton) findViewById(R.id.normal_plus);
        addButton.setOnClickListener(this);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue),
                getResources().getColor(R.color.green), getResources().getColor(R.color.orange),
                getResources().getColor(R.color.purple));
        refreshLayout.setOnRefreshListener(this);

        // The activity is its own scroll and click listener; onScroll is what drives paging.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Destroying and then re-initialising loader 0 on every resume throws away the cached
        // pages. Returning from a detail or new-ticket screen therefore fetches page one afresh
        // through a new onCreateLoader call instead of re-delivering old results.
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        int id = item.getItemId();

        // The up arrow and the back key both finish with a slide-right animation, the reverse of
        // the slide_in used when screens are opened from here.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            r = true;
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            res = true;
        } else
            res = super.onKeyDown(keyCode, event);

        return res;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("SER", service);
        // Pixel offset of the first visible child, or 0 when the list has no children yet. Saved
        // together with the position, it lets the same row come back at the same offset: row 12
        // scrolled 30 px above the top is saved as position 12 and top -30.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        outState.putInt("position", listView.getFirstVisiblePosition());
        outState.putInt("top", top);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate and before onResume, so the loader created on resume uses the
            // restored service.
            service = (Service) savedInstanceState.getSerializable("SER");
        }

        // To restore scroll location
        if (savedInstanceState != null) {
            // A missing key yields -1, which onLoadFinished treats as nothing to restore.
            restoredPosition = savedInstanceState.getInt("position", -1);
            restoredTop = savedInstanceState.getInt("top", 0);
        } else {
            restoredPosition = -1;
            restoredTop = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases loader 0 together with its cached pages before the activity goes away.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Set before reloading so the status row hides its spinner at once. Passing keepShowing as
        // true forces the reset even while a load is already in flight.
        refreshing = true;
        reloadItems(true, null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Intentionally blank -- see
        // onScroll(AbsListView, int, int, int)
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Requests the next page when the last visible row reaches the row before the end. For
        // example, 20 items plus the status row give totalItemCount 21; with first visible 12 and
        // 8 visible, 20 >= 20 triggers a load. Because onScroll fires many times, the isLoading
        // check keeps a page in flight from being requested twice, and visibleItemCount 0 skips
        // layout passes made before any row exists.
        if ( !isLoading() && hasMorePages() && visibleItemCount != 0 &&
                firstVisibleItem + visibleItemCount >= (totalItemCount - 1)) {

            forceLoad();
        }
    }

    /**
     * When no load is running, or keepShowing is true, this clears the rows, resets the loader's
     * paging with the given filter and forces page one. While a load is running and keepShowing is
     * false, it does nothing.
     */
    public void reloadItems(boolean keepShowing, final String filter) {
        if ( ! isLoading() || keepShowing) {
            items.clear();
            // Invalidating right after the clear stops the list from drawing rows that no longer
            // exist while the new page is fetched.
            adapter.notifyDataSetInvalidated();
            ((SupportLoader)
                    (Loader) getSupportLoaderManager().getLoader(0))
                    .resetState(filter);
            forceLoad();
        }
    }

    /**
     * Does nothing when loader 0 has not been created.
     */
    private void forceLoad() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null)
            loader.forceLoad();
    }

    /**
     * Reports busy when no loader exists yet. That blocks onScroll from paging and makes getCount
     * add the status row to an empty list.
     */
    private boolean isLoading() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        return loader != null ?
                ((SupportLoader) loader).isLoading() : true;
    }

    /**
     * Reports no more pages when no loader exists.
     */
    private boolean hasMorePages() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        return loader != null ? ((SupportLoader) loader).hasMorePages() : false;
    }

    public boolean hasError() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        return loader != null ? ((SupportLoader) loader).hasError() : false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter disables the status row, so positions that reach this method fall within
        // items.
        SupportItem item = items.get(position);

        // Now load the details Activity
        Intent intent = new Intent(this, SupportMessageActivity.class);
        // The detail screen receives the chosen item under the "SPP" key.
        intent.putExtra("SPP", item);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public Loader<ArrayList<SupportItem>> onCreateLoader(int id, Bundle args) {
        // Check service URL
        if (AppConfig.getDomain(this) != null) {
            serverUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController();
        } else {
            serverUrl = "https://api.example/" + EzzeLib.getController();
        }
        // The loader gets the service code, or an empty string when no service is set.
        return new SupportLoader(this, serverUrl, service != null ? service.getCode() : "");
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SupportItem>> loader, ArrayList<SupportItem> data) {
        // A null or empty delivery keeps the current rows. After reloadItems has cleared them, a
        // failed first page therefore leaves the list empty, and only the status row shows.
        if (data != null && data.size() > 0) {
            items = data;
        }

        adapter.notifyDataSetChanged();

        // Now we can restore the last scroll location:
        if (restoredPosition != -1) {
            // The saved scroll position is applied once, after real rows exist, and then cleared
            // so later pages don't jump the list back.
            listView.setSelectionFromTop(restoredPosition, restoredTop);
            restoredPosition = -1;
        }

        // Clears the refresh state and the swipe spinner on every delivery, including failed ones.
        refreshing = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SupportItem>> loader) {
        // Intentionally blank
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, NewSupportActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Static nested loader, so it holds only the context it is given. It accumulates pages in
     * results and tracks nextStart, which is the next offset or -1 when paging has stopped. The
     * loading and error flags are volatile because the background fetch writes them and the UI
     * thread reads them.
     */
    private static class SupportLoader extends AsyncTaskLoader<ArrayList<SupportItem>> {

        private Context context;
        private String url;
        private String serviceId;
        private List<SupportItem> results;
        private volatile boolean loading;
        private volatile boolean error;
        private volatile int nextStart = -1;

        private String filter = null;

        public SupportLoader(Context context, String url, String serviceId) {
            super(context);
            this.context = context;
            this.url = url;
            this.serviceId = serviceId;
            resetState(null);
        }

        /**
         * Returns the loader to first-page state. Setting loading to true makes isLoading report
         * busy until the forced load delivers, and a null results makes the next delivery start a
         * new list instead of appending to old pages.
         */
        private void resetState(final String filter) {
            error = false;
            nextStart = 0;
            loadedCount = 0;
            loading = true;
            results = null;

            // Store the filter
            this.filter = filter;
        }

        public ArrayList<SupportItem> fetchSupportList() {
            // This runs on the background thread through loadInBackground(). The flag stays set until
            // appendResults or onStopLoading() clears it.
            loading = true;

            ArrayList<SupportItem> supports = new ArrayList<SupportItem>();
            Map<String, String> params = new HashMap<String, String>();
            params.put(EzzeLib.getAction(), ApiKeys.supportListAction());
            params.put(EzzeLib.getToken(), SessionUtil.getToken(context));

            Map<String, String> innerParams = new HashMap<String, String>();
            // The page offset goes in the inner map together with a fixed list-field value taken
            // from ApiKeys.
            innerParams.put(ApiKeys.SUPPORT_FIELDS[0], ApiKeys.SUPPORT_FIELDS[4]);
            innerParams.put(ApiKeys.PAGING_FIELDS[3], String.valueOf(nextStart));

            // Assign all inner parameters into the Ezze parameter
            params.put(EzzeLib.getParameter(), ParamEncoder.encode(innerParams));
            // The inner map is encoded into a single value of the outer map, and the outer map is
            // encoded again into the one parameter the request carries.
            String apiParams = ParamEncoder.encode(params);
            Logger.log(apiParams);

            // Now build http request
            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            request.setMethod(EzzeLib.getMethod());
            request.addParam(EzzeLib.getDefaultAction(), apiParams);
            Logger.log(nextStart + request.describe());

            // Check network connectivity first
            if (NetworkUtil.isConnected(context)) {
                // connectivity is available
                // Create API client and fetch response
                String response = ApiClient.send(request);
                // A fetch cancelled by a refresh or a reset leaves the shared count to the next one
                if (isLoadInBackgroundCanceled()) {
                    // Returns before parsing, so loadedCount and nextStart stay as the reset or
                    // the next fetch leaves them.
                    return null;
                }

                // TextUtils.isEmpty already covers null, so either check alone rejects a missing
                // body.
                if (response != null && !TextUtils.isEmpty(response)) {
                    // Process returned response

                    Logger.log(response);
                    error = false;

                    try {
                        JSONObject json = new JSONObject(response.trim());

                        // The "response" field must equal VALID, ignoring case. The "data" field
                        // is a string that holds JSON, so it is parsed a second time.
                        if (json.getString("response").equalsIgnoreCase("VALID")) {

                            // Get support list data array
                            JSONObject spDataObj = new JSONObject(json.getString("data"));
                            JSONArray spListArr = spDataObj.getJSONArray("list");

                            if (spListArr.length() > 0) {

                                // Every element needs all five string fields. A missing field
                                // throws JSONException, which the catch below turns into an error
                                // that stops paging, yet the rows already added are still
                                // returned.
                                for (int i = 0; i < spListArr.length(); i++) {
                                    JSONObject spObj = spListArr.getJSONObject(i);

                                    SupportItem item = new SupportItem();
                                    item.setId(spObj.getString("id"));
                                    item.setTitle(spObj.getString("title"));
                                    item.setMessage(spObj.getString("message"));
                                    item.setStatus(spObj.getString("status"));
                                    item.setShowDate(spObj.getString("showDate"));

                                    supports.add(item);
                                }

                                // Increase total loaded count
                                loadedCount += spListArr.length();
                                // The next request starts after everything received so far.
                                nextStart = loadedCount;
                            } else {
                                // Set error that nothing was found
                                error = true;
                                // An empty page counts as an error and stops paging. After 17
                                // rows, an empty third page leaves 17 rows followed by the error
                                // status row.
                                nextStart = -1;
                            }

                        } else {
                            // Set error based on API status
                            error = true;
                            nextStart = -1;
                        }

                    } catch (JSONException e) {
                        // JSON parsing error occurred
                        // set error to true
                        error = true;
                        nextStart = -1;
                        e.printStackTrace();
                    }

                } else {
                    // API request failed
                    error = true;
                    nextStart = -1;
                }

            } else {
                // No network connectivity
                error = true;
                nextStart = -1;
            }

            // Failure paths also return this list, often empty. appendResults adds nothing from an
            // empty list, and onLoadFinished ignores it.
            return supports;
        }

        /**
         * A null argument only re-delivers the cached pages, as onStartLoading() does. Otherwise the first page
         * becomes results and later pages are appended. A fresh copy is delivered so the
         * activity's list stays separate from this accumulation.
         */
        public void appendResults(final ArrayList<SupportItem> res) {
            // Cleared before delivery, so onLoadFinished, getCount and onScroll see the loader as
            // idle.
            loading = false;
            if (res != null) {
                if (results == null) {
                    results = res;
                } else {
                    results.addAll(res);
                }
            }
            // While the loader is stopped, pages are kept but not delivered; onStartLoading
            // re-delivers them later.
            if (isStarted()) {
                // Calls super.deliverResult directly; calling this class's own deliverResult would loop back into
                // appendResults.
                super.deliverResult(results == null ? null
                        : new ArrayList<SupportItem>(results));
            }
        }

        // Called when loading starts: re-deliver cached results or load new ones
        @Override
        protected void onStartLoading() {
            // After resetState or onReset() clears results, starting again fetches anew instead of
            // re-delivering old pages.
            if (results != null) {
                // Passing null re-delivers the cached pages without fetching.
                appendResults(null);
            } else {
                // With nothing cached, starting the loader fetches the page at nextStart.
                forceLoad();
            }
        }

        // Called when a load is forced: counts as loading before the background task starts
        @Override
        protected void onForceLoad() {
            // Set on the UI thread at once, so a burst of onScroll calls cannot force a second
            // load before the background task begins.
            loading = true;
            super.onForceLoad();
        }

        // Called when loading stops
        @Override
        protected void onStopLoading() {
            // Cancels any fetch in flight. A cancelled fetch returns early without touching the
            // paging counters.
            loading = false;
            cancelLoad();
        }

        // Called when the loader is reset
        @Override
        protected void onReset() {
            // onReset drops the cached pages, so a restart fetches instead of re-delivering.
            super.onReset();
            onStopLoading();
            results = null;
        }

        public boolean isLoading() {
            return loading;
        }

        /**
         * nextStart is -1 after any failed or empty page, which is what ends endless scrolling.
         */
        public boolean hasMorePages() {
            return nextStart != -1;
        }

        public boolean hasError() {
            return error;
        }

        // Appends delivered results to those already loaded
        @Override
        public void deliverResult(ArrayList<SupportItem> data) {
            // AsyncTaskLoader calls this on the UI thread with each background result; routing it
            // through appendResults merges the page and hands on a copy.
            appendResults(data);
        }

        // Runs in the background
        @Override
        public ArrayList<SupportItem> loadInBackground() {
            return fetchSupportList();
        }
    }

    /**
     * Inner adapter with two view types: 0 for a ticket row and 1 for the single status row at the
     * end. It reads items, refreshing and the loader state from the activity.
     */
    private class SupportListAdapter extends BaseAdapter {

        private Context context;

        public SupportListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because the status row is disabled while ticket rows stay clickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            // Ticket rows use the item's hashCode as their id, and the status row uses -1.
            return true;
        }

        @Override
        public int getCount() {
            // +1 for the status row at the end of the list
            int count = items.size();
            // Adds the status row while the first page is loading with nothing shown, while more
            // pages remain, or after a failed fetch. For example, 17 items with nextStart 17 give
            // 18 rows, and after an empty page the error flag keeps the count at 18.
            if ((isLoading() && items.size() == 0)
                    || hasMorePages()
                    || hasError()) {
                ++count;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the last item is the status row.
            return position >= items.size() ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // 0 is the only view type that has information
            return getItemViewType(position) == 0 ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // 0 is the only view type that has information
            return getItemViewType(position) == 0
                    ? items.get(position).hashCode() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                // This is the last item
                if (convertView == null) {
                    // The adapter was built with the activity as its context, so this cast reaches
                    // its inflater.
                    convertView = ((SupportActivity) context).getLayoutInflater()
                            .inflate(R.layout.list_item_status, parent, false);
                }
                // The status row has three states: hidden during a pull-to-refresh, a blank text
                // line after an error, and a spinner with "Loading..." otherwise.
                if (refreshing) {
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    convertView.findViewById(R.id.text1).setVisibility(View.GONE);
                } else if (hasError()) {
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText(" ");
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText("Loading...");
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                }
            } else {

                // Used a view holder to improve the performance
                ViewHolder holder;
                // A recycled row already carries its holder as a tag, so the view lookups happen
                // only when a row is first inflated.
                if (convertView == null) {
                    convertView = ((SupportActivity) context).getLayoutInflater().inflate(R.layout.support_list_row, parent, false);

                    // Now create the view holder
                    holder = new ViewHolder();
                    holder.subjectView = (TextView) convertView.findViewById(R.id.txtSubject);
                    holder.dateTimeView = (TextView) convertView.findViewById(R.id.txtDateTime);
                    holder.descriptionView = (TextView) convertView.findViewById(R.id.txtDescription);
                    holder.statusView = (TextView) convertView.findViewById(R.id.txtStatus);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final SupportItem item = items.get(position);
                holder.subjectView.setText(item.getTitle());
                holder.dateTimeView.setText(item.getShowDate());
                holder.descriptionView.setText(item.getMessage());
                // Styles the status view from the status string before its text is set.
                StatusStyle.apply(holder.statusView, item.getStatus());
                holder.statusView.setText(item.getStatus());
            }

            return convertView;
        }

        /**
         * Caches the four text views of one row view between recyclings.
         */
        private class ViewHolder {
            TextView subjectView;
            TextView dateTimeView;
            TextView descriptionView;
            TextView statusView;
        }
    }
}
