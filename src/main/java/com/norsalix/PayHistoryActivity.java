/*
 * Shows a paged, pull-to-refresh list of payment history entries with a total above it. A single
 * loader with id 0 fetches one page per forced load on a background thread. It posts the current
 * item offset to the server and parses the JSON reply into Payment objects, then keeps every page
 * and hands the activity a fresh copy of the whole list on each delivery. Scrolling near the end
 * requests the next page, and a swipe clears everything and restarts from offset zero. The adapter
 * appends a status footer row while more pages may come or the last fetch failed, and the static
 * totalAmount field carries the total from the background fetch to the UI.
 */
package com.norsalix;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ngload.EzzeLib;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Payment;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayHistoryActivity extends
        AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<Payment>>,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {
    private PaymentsAdapter adapter;
    private EzzeLoadApplication app;
    private TextView totalView;

    private SwipeRefreshLayout swipeRefresh;

    private ListView listView;
    /**
     * Rows shown by the adapter; it is replaced by each delivered copy in onLoadFinished and
     * cleared in reload, so it never shares storage with the loader's accumulated list.
     */
    private ArrayList<Payment> payments = new ArrayList<>();

    /**
     * Written on the loader's background thread from the reply's total field, but only put on
     * screen in onLoadFinished when the delivered list is non-empty.
     */
    public static String totalAmount = "0000";

    /**
     * True from a swipe until the next delivery; while set, the footer row hides both its spinner
     * and its text so only the swipe indicator shows.
     */
    private boolean refreshing = false;
    /**
     * First visible position and its pixel offset, re-applied after the next delivery; -1 means
     * nothing to restore. Starting at 0 means the very first load also scrolls to the top.
     */
    private int savedPosition=0,savedTop=0;
    private static int page = 0;
    /**
     * Built in onCreate before initLoader, because onCreateLoader hands it to the loader.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.payment_history_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        adapter = new PaymentsAdapter(this);
        app = (EzzeLoadApplication) getApplicationContext();
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.phistoryContainer);
        listView = (ListView) findViewById(R.id.lvPHistoryList);
        listView.setOnScrollListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setAdapter(adapter);
        totalView = (TextView) findViewById(R.id.txtTotalReceive);

        swipeRefresh.setColorSchemeColors(ContextCompat
                .getColor(this, R.color.blue), ContextCompat
                .getColor(this, R.color.green), ContextCompat
                .getColor(this, R.color.orange), ContextCompat
                .getColor(this, R.color.purple));
        swipeRefresh.setOnRefreshListener(this);

        // Uses the configured domain when one exists, otherwise the fixed fallback host; either
        // way the controller path from EzzeLib is appended.
        if (AppConfig.getDomain(this) != null) {
            url = AppConfig.getDomain(this) + "/" + EzzeLib.getController();
        } else {
            url = "https://api.example/" + EzzeLib.getController();
        }
        // Creates loader 0 or reconnects to an existing one; its onStartLoading fetches the first
        // page when it holds no data yet.
        getSupportLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records the first visible row and how far its top sits from the list's top (0 when the
        // list has no children), so the same scroll spot can be re-applied once data arrives
        // again.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        int index = listView.getFirstVisiblePosition();
        outState.putInt("position", index);
        outState.putInt("top", top);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key yields -1, which makes onLoadFinished skip restoring.
            savedPosition = savedInstanceState.getInt("position", -1);
            savedTop = savedInstanceState.getInt("top", 0);
        } else {
            savedPosition = -1;
            savedTop = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Discards loader 0 together with its cached pages and offset, so a newly created activity
        // starts again from offset zero.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow and the back key both finish with the same slide animation instead of the
        // default transition.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Load the next page once the list nears its end
        if (!isLoading() && hasMore() && visibleItemCount != 0) {
            // Fires when the last visible row reaches the row before the end. Example: 20 payments
            // plus the footer give totalItemCount 21; with firstVisibleItem 12 and 8 visible rows,
            // 12 + 8 = 20 >= 20, so the next page is requested. The isLoading check keeps repeated
            // scroll events from asking for the same page again.
            if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                startLoad();
            }
        }
    }

    public void reload(boolean resetData) {
        // Runs when idle, or always when resetData is set, in which case the forced load cancels
        // any fetch still in flight. Clearing and invalidating first removes the old rows from the
        // screen, and resetState returns the loader to offset zero with no cached list so the next
        // delivery holds only new pages.
        if (!isLoading() || resetData) {
            payments.clear();
            adapter.notifyDataSetInvalidated();
            ((PaymentsLoader) getSupportLoaderManager().getLoader(0)).resetState();
            startLoad();
        }
    }

    private void startLoad() {
        // Forcing the load goes through onForceLoad, which marks the loader as loading before the
        // background fetch starts.
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    private boolean isLoading() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            return ((PaymentsLoader) loader).isLoading();
        }
        // With no loader yet this reports loading, which keeps onScroll from requesting a page.
        return true;
    }


    private boolean hasMore() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            return ((PaymentsLoader) loader).hasMore();
        }
        // Without a loader there is nothing more to fetch.
        return false;
    }

    public boolean hasError() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            return ((PaymentsLoader) loader).hasError();
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // Set before reload so that footer rows rebuilt during the reload hide their spinner.
        refreshing = true;
        reload(true);
    }

    @Override
    public Loader<ArrayList<Payment>> onCreateLoader(int i, Bundle bundle) {
        return new PaymentsLoader(this, url);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Payment>> loader, ArrayList<Payment> payments) {
        // A null or empty delivery keeps the rows and total already shown, while a non-empty one
        // replaces both. The adapter is notified in either case so the footer follows the loader's
        // new loading, more and error flags.
        if (payments != null && payments.size() > 0) {
            this.payments = payments;
            totalView.setText(totalAmount);
        }
        adapter.notifyDataSetChanged();
        // Restores the saved scroll spot only once, on the first delivery after creation or
        // restore; the swipe indicator is then stopped whatever the outcome.
        if (savedPosition != -1) {
            listView.setSelectionFromTop(savedPosition, savedTop);
            savedPosition = -1;
        }
        refreshing = false;
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Payment>> loader) {

    }

    /**
     * Holds the accumulated list, the next offset and the status flags across fetches. page is the
     * next item offset to request, with -1 meaning no more pages. The flags are volatile because
     * the background fetch writes them and the main thread reads them.
     */
    private static class PaymentsLoader extends AsyncTaskLoader {

        private List<Payment> payments;
        private volatile boolean loading, error;
        private volatile int page = -1;
        private Context context;
        private String url;

        @Override
        public void deliverResult(Object data) {
            appendPayments((ArrayList<Payment>) data);
        }

        @Override
        public Object loadInBackground() {
            return fetchPayments();
        }

        public PaymentsLoader(Context context, String url) {
            super(context);
            this.context = context;
            this.url = url;
            // Starts in the loading state with no cached list, so onStartLoading fetches at once.
            resetState();

        }

        /**
         * Returns to offset zero with no cached list and no error, so the next delivery contains
         * only newly fetched pages.
         */
        private void resetState() {
            error = false;
            page = 0;
            loading = true;
            payments = null;
        }

        /**
         * Builds one request for the page at the current offset and turns the reply into Payment
         * objects. The offset goes into an inner map that is encoded and nested under the
         * parameter key, and the whole map is encoded again and sent as a single value under the
         * default action key. Any failure, invalid reply or empty payments array sets error and
         * page to -1, which stops paging until resetState.
         */
        public ArrayList<Payment> fetchPayments() {
            loading = true;
            ArrayList<Payment> payments = new ArrayList<>();
            Map<String, String> params = new HashMap<>();
            params.put(EzzeLib.getAction(), ApiKeys.paymentHistoryAction());
            params.put(EzzeLib.getToken(),SessionUtil.getToken(context));

            Map<String, String> map = new HashMap<>();
            map.put(ApiKeys.paramKeys[3],String.valueOf(page));

            params.put(EzzeLib.getParameter(),ParamEncoder.encode(map));

            String data = ParamEncoder.encode(params);

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setUrl(url);
            httpRequest.setMethod(EzzeLib.getMethod());
            httpRequest.addParam(EzzeLib.getDefaultAction(),data);

            Logger.log("" + page + page);
            if (NetworkUtil.isConnected(context)) {
                Logger.log(httpRequest.describe());
                String response = ApiClient.send(httpRequest);
                // A fetch cancelled by a reload or a stop leaves the offset to the next one
                if (isLoadInBackgroundCanceled()) {
                    return null;
                }
                if (response != null && !TextUtils.isEmpty(response)) {
                    Logger.log(response);
                    error = false;
                    try {
                        JSONObject jsonResponse = new JSONObject(response.trim());
                        // Only a response field of VALID, in any case, is accepted; the data field
                        // holds a JSON string that is parsed a second time to reach total and
                        // payments.
                        if(jsonResponse.getString("response").equalsIgnoreCase("VALID")){

                            JSONObject jsonObject=new JSONObject(jsonResponse.getString("data"));
                            // Stored even when the payments array turns out empty, though the
                            // activity only shows it alongside a non-empty delivery.
                            totalAmount = jsonObject.getString("total");
                            JSONArray jsonArray=jsonObject.getJSONArray("payments");

                            // A non-empty array advances the offset by its length, e.g. offset 0
                            // with 20 rows becomes 20 for the next request; an empty array is
                            // handled like a failure and ends paging.
                            if(jsonArray.length()>0){
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject object=jsonArray.getJSONObject(i);
                                    Payment payment=new Payment();
                                    payment.setTitle(object.getString("title"));
                                    payment.setNote(object.getString("note"));
                                    payment.setAmount(object.getString("amount"));
                                    payment.setShowDate(object.getString("showDate"));
                                    payments.add(payment);
                                }
                                // The offset of the next page
                                page+=jsonArray.length();

                            }else{
                                error = true;
                                page = -1;
                            }
                        }else{
                            error = true;
                            page = -1;
                        }

                    } catch (JSONException e) {
                        error = true;
                        page = -1;
                        e.printStackTrace();
                    }
                } else {
                    error = true;
                    page = -1;
                }
            } else {
                error = true;
                page = -1;
            }
            return payments;
        }

        /**
         * Merges a page into the cached list (the first page becomes the list itself) and delivers
         * a copy only while started, so the activity clearing its own list cannot empty the cache.
         * A null argument just re-delivers the cache, and null is delivered while nothing is
         * cached.
         */
        public void appendPayments(ArrayList<Payment> newPayments) {
            loading = false;

            if (newPayments != null) {
                if (payments == null) {
                    payments = newPayments;
                } else {
                    payments.addAll(newPayments);
                }
            }

            if (isStarted()) {
                super.deliverResult(payments == null ? null : new ArrayList<>(payments));
            }
        }

        @Override
        protected void onStartLoading() {
            // On a restart with cached data the list is re-delivered without a new request; with
            // no cache the first page is fetched.
            if (payments != null) {
                appendPayments(null);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onForceLoad() {
            // Marks loading on the main thread before the background task begins, so onScroll
            // cannot request the same page twice.
            loading = true;
            super.onForceLoad();
        }

        @Override
        protected void onStopLoading() {
            // Cancelling lets a fetch in flight bail out at its isLoadInBackgroundCanceled check
            // without moving the offset.
            loading = false;
            cancelLoad();
        }


        @Override
        protected void onReset() {
            // Stops any fetch and drops the cache; page and error keep their values.
            super.onReset();
            onStopLoading();
            payments = null;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean hasMore() {
            // -1 is the marker set on any failure or empty page.
            return page != -1;
        }

        public boolean hasError() {
            return error;
        }

    }

    /**
     * Shows one row per payment plus at most one status footer of view type 1, which never accepts
     * clicks.
     */
    private class PaymentsAdapter extends BaseAdapter {

        private Context context;

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        public PaymentsAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * The footer exists while the first page loads into an empty list, while more pages may
         * come, or after an error. Example: 20 rows with more pages gives 21; once an empty page
         * sets the error flag and ends paging, the count stays 21 with a blank footer.
         */
        @Override
        public int getCount() {
            // One extra row for the loading/status footer
            return payments.size()
                    + (((isLoading() && payments.size() == 0) || hasMore() || hasError()) ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {

            // Every position past the payments is the footer.
            return position >= payments.size() ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItemViewType(position) == 0 ? payments.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            // Payment hash codes serve as the ids behind hasStableIds, and the footer gets -1.
            return getItemViewType(position) == 0 ? payments.get(position)
                    .hashCode() : -1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The footer has three states: no content during a swipe refresh, a blank text after
            // an error, and a spinner with text while pages are loading.
            if (getItemViewType(position) == 1) {
                if (convertView == null){
                    convertView = getLayoutInflater().inflate(R.layout.list_item_status, parent, false);
                }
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
                // Row views are reused with their holder in the tag, so the four TextViews are
                // looked up once per inflated row.
                PaymentRowHolder holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.payment_history_list_row, parent, false);
                    holder = new PaymentRowHolder();
                    holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
                    holder.noteView = (TextView) convertView.findViewById(R.id.txtNote);
                    holder.amountView = (TextView) convertView.findViewById(R.id.txtAmount);
                    holder.showTimeView = (TextView) convertView.findViewById(R.id.txtShowTime);
                    convertView.setTag(holder);
                } else {
                    holder = (PaymentRowHolder) convertView.getTag();
                }

                Payment data = payments.get(position);
                holder.titleView.setText(data.getTitle());
                holder.noteView.setText(data.getNote());
                holder.amountView.setText(data.getAmount());
                holder.showTimeView.setText(data.getShowDate());

            }
            return convertView;
        }

        private class PaymentRowHolder {
            TextView titleView, noteView, amountView, showTimeView;
        }

    }
}
